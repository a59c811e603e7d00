package app.shared.chart;

import android.content.Context;

import utils.StringVector;

/**
 * The chart period choices of the settings dialog.
 */
public class ChartSettingsAdapter extends OptionAdapter {

    public ChartSettingsAdapter(StringVector periods, Context context) {
        super(periods, context);
    }

    @Override
    public OptionAdapter.Option[] createOptions(StringVector periods) {
        // One ChartPeriod per entry, in the same order; findOrAdd adds a period that is not yet known.
        final ChartSettingsDialog.ChartPeriod[] result = new ChartSettingsDialog.ChartPeriod[periods.size()];
        for (int i = 0; i < periods.size(); i++) {
            result[i] = ChartSettingsDialog.ChartPeriod.findOrAdd(periods.getItem(i));
        }
        return result;
    }
}
