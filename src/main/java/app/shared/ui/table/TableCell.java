/*
 * Holds the state of an expanded row's chart request: the record and contract key it belongs to,
 * and the ChartPaintData to draw, which starts as a loading placeholder. As a RequestCallback it
 * matches requests whose descriptor equals its key, and it recycles the chart bitmap on dismiss.
 */
package app.shared.ui.table;

import android.graphics.Bitmap;

import app.compat.AndroidResources;
import app.contract2.ContractDescriptor;
import control.Record;
import app.requests.RequestCallback;
import res.StringIds2;
import app.shared.chart.ChartPaintData;
import text.CoreUtils;
import utils.MessageUtils;

public class TableCell implements RequestCallback {
    /**
     * Resolved once when the class loads; every default paint uses this title.
     */
    public final static String loadingTitle = AndroidResources.getString(StringIds2.LOADING_TITLE);
    public final Record record;

    public ChartPaintData chartPaint = createDefaultChartPaint();
    public final ContractDescriptor key;

    public TableCell(Record rec, ContractDescriptor contractKey) {
        record = rec;
        key = contractKey;
    }

    public TableCell(TableCell expandedCell) {
        key = expandedCell.key;
        record = expandedCell.record;
        // The copy shares the same ChartPaintData object, so dismissing either cell recycles the
        // bitmap both use.
        chartPaint = expandedCell.chartPaint;
        if (chartPaint == null) {
            MessageUtils.logError("Null expander chart paint data! Replace with default loading!");
            chartPaint = createDefaultChartPaint();
        }
    }

    @Override
    public void dismiss() {
        // Only the bitmap is recycled; the paint data object stays in place.
        Bitmap image = chartPaint.getBitmap();
        if (image != null) {
            image.recycle();
        }
    }

    @Override
    public String getTitle() {
        return String.valueOf(key);
    }

    @Override
    public String getMessage() {
        return key + " img=" + chartPaint.getBitmap() + " text " + chartPaint.getErrorText();
    }

    @Override
    public boolean matches(Object request) {
        // Requests that are not ContractDescriptors are compared as null.
        return CoreUtils.objectsEqual(
                request instanceof ContractDescriptor ? (ContractDescriptor) request : null, key);
    }

    public ChartPaintData getChartPaint() {
        return chartPaint;
    }

    public void setChartPaint(ChartPaintData chartPaint) {
        this.chartPaint = chartPaint;
    }

    public ContractDescriptor getKey() {
        return key;
    }

    public final ChartPaintData createDefaultChartPaint() {
        return new ChartPaintData(loadingTitle);
    }

    public Record getRecord() {
        return record;
    }
}
