/*
 * Volume view of a ChartData: each value is a tick's volume times the lot size, drawn as zero bars
 * from a limit of 0 up to the scaled maximum volume, with no price rule.
 */
package app.study;

import control.PriceRule;

public class VolumeSeries
    extends ChartData.BaseSeries {
    @Override
    public PriceRule getControl() {
        return null;
    }

    @Override
    public long getValueAt(int index) {
        return ((Tick2) ChartData.getTicks(chartData).get(index)).getVolume() * ChartData.getLotSize(chartData);
    }

    @Override
    public long getTotal() {
        // A zero or unset (Long.MIN_VALUE) max volume gives a total of 1; otherwise max 30 and lot
        // 100 give 3,000.
        return ChartData.getMaxVolume(chartData) != 0 &&
            ChartData.getMaxVolume(chartData) != Long.MIN_VALUE
            ? ChartData.getMaxVolume(chartData)
            * ChartData.getLotSize(chartData) : 1L;
    }

    public VolumeSeries(ChartData data) {
        data.super(null);
        this.chartData = data;
    }

    @Override
    public ChartType getHistory() {
        return ChartType.ZBAR;
    }

    public final ChartData chartData;

    @Override
    public long getOffset() {
        return 1;
    }

    @Override
    public long getLimit() {
        return 0;
    }

    @Override
    public long getTimestamp() {
        return getTotal();
    }
}
