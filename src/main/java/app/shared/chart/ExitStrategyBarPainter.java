/*
 * Bar graph painter that treats every point as visible when told to paint all, labels its markers
 * buy and sell in exit strategy mode, and draws no legend.
 */
package app.shared.chart;

import chart.ChartPaintSettings;
import chart.TimeAxisRenderer;
import app.compat.AndroidResources;
import res.StringIds2;
import app.study.PriceDataSource;
import app.study.SeriesLayout;

/**
 * Bar graph for exit strategy mode.
 */
public class ExitStrategyBarPainter extends BarGraphPainter {

    @Override
    public boolean isPointVisible(float x, ChartPaintSettings paintSettings, SeriesLayout layoutSettings)
    {
        // Paint-all overrides the range test, so every x counts as visible.
        return paintSettings.isPaintAll() || isInRange(paintSettings, x, layoutSettings);
    }

    public ExitStrategyBarPainter(PriceDataSource source, boolean useDayScale, TimeAxisRenderer timeAxisRenderer, ChartView.Mode chartMode) {
        super(source, useDayScale, timeAxisRenderer);

        //    set buy and sell marker labels
        if (chartMode == ChartView.Mode.exitStrategy) {
            String buyLabel = AndroidResources.getString(StringIds2.buy_label);
            String sellLabel = AndroidResources.getString(StringIds2.sell_label);
            getMarkerLabels().setLabels(buyLabel, sellLabel);
        }
    }

    @Override
    public ChartLegendPainter createLegend() { return null; }
}
