/*
 * Supplies bar size options to the shared option adapter, turning each size string into a bar size
 * entry.
 */
package app.shared.chart;

import android.content.Context;

import utils.StringVector;

public class ChartSettingsTypeAdapter  extends OptionAdapter {

    public ChartSettingsTypeAdapter(StringVector sizes, Context context) {
        super(sizes, context);
    }

    @Override
    public OptionAdapter.Option[] createOptions(StringVector sizes) {
        // The result keeps the input order and length, with each string resolved through
        // findOrAdd.
        final ChartSettingsDialog.BarSize[] result = new ChartSettingsDialog.BarSize[sizes.size()];
        for (int i = 0; i < sizes.size(); i++) {
            String size = sizes.getItem(i);
            result[i] = ChartSettingsDialog.BarSize.findOrAdd(size);
        }
        return result;
    }

}
