/*
 * Callbacks a chart trader uses to set and read line prices, request snapshots and toggle panels.
 */
package app.shared.chart;

public interface ChartTraderHost {
    void setPrice(ChartTraderLinePriceType priceType, double price);

    Object getCurrentPrice(ChartTraderLinePriceType priceType);

    boolean requestSnapshot();

    void closeRightPanel();

    void showChartTrader(boolean show);
}
