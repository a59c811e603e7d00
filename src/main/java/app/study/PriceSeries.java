/*
 * Price view of a ChartData: values are tick closes, and the total and limit come from the chart's
 * max and min, padded when the two are equal. setRange measures the formatted axis labels and
 * stores the widest in the chart, which BaseSeries reports through getTimestamp.
 */
package app.study;

import control.PriceRule;

import java.util.List;

public class PriceSeries extends ChartData.BaseSeries {

    @Override
    public long getTotal() {
        ChartData data = this.chartData;
        // Flat range padding: max and min both 200 give total 220 and limit 180; both 0 give total
        // 1 and limit 0.
        return ChartData.getMaxPrice(data) == ChartData.getMinPrice(data) ? ChartData.getMaxPrice(data) == 0 ? 1 :
               (long) (ChartData.getMaxPrice(data) * 1.1) : ChartData.getMaxPrice(data);
    }

    @Override
    public void setRange(long start, long step) {
        ChartData data = this.chartData;
        ChartData.setWidestPrice(data, 0);
        // step must be positive or the loop never ends. The strict comparison keeps the first of
        // equally long labels. Without a price rule the numeric value is compared in place of a
        // text length.
        for (long value = start; value <= this.getTotal(); value += step) {
            long length =
                ChartData.getPriceRule(data) !=
                null ? ChartData.getPriceRule(data).format(value, ChartData.getFactor(data)).length() : value;
            long widestLength =
                ChartData.getPriceRule(data) != null
                && ChartData.getWidestPrice(data) !=
                Long.MIN_VALUE ?
                ChartData.getPriceRule(data).format(ChartData.getWidestPrice(data), ChartData.getFactor(data)).length() : 0;
            if (length > widestLength) {
                ChartData.setWidestPrice(data, value);
            }
        }

    }

    @Override
    public ChoiceList getMode() {
        return ChartData.getChartLabelSettings(this.chartData);
    }

    @Override
    public long getLimit() {
        ChartData data = this.chartData;
        return ChartData.getMaxPrice(data) == ChartData.getMinPrice(data) ? (long) (ChartData.getMaxPrice(data) * .9) :
               ChartData.getMinPrice(data);
    }

    @Override
    public long getValueAt(int index) {
        return ( (Tick2) (ChartData.getTicks(this.chartData).get(index))
                    ).getClose();
    }


    public PriceSeries(ChartData outer) {
        // outer.super binds the BaseSeries part to the chart; chartData is then set for this
        // class's own getters.
        outer.super(null);
        this.chartData = outer;
    }

    @Override
    public List getLabelsValue(int index, PriceRule rule) {
        return ChartData.getStudiesData(chartData) == null ? null :
               ChartData.getStudiesData(chartData).getLabels(index, rule);
    }

    public final ChartData chartData;
}
