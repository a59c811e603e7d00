package app.shared.chart;

import app.study.PriceDataSource;
import app.study.ValueScaler;
import control.Record;
import text.CoreUtils;

/**
 * The impact app's main series: an area line with the user's position drawn as a line at its
 * average price (record's AVG_PRICE, scaled to the series values by the price multiplier).
 */
public class PositionLinePainter extends AreaPainter {
    public final Record position;
    public final String timePeriod;

    public PositionLinePainter(PriceDataSource source, Record position, String timePeriod) {
        super(source, true);
        this.position = position;
        this.timePeriod = timePeriod;
    }

    @Override
    public String getSubtitle() {
        return timePeriod;
    }

    @Override
    public void drawBarEnd(int left, int right, ValueScaler scaler) {
        super.drawBarEnd(left, right, scaler);
        String avgPrice = position != null ? position.getAvgPrice() : null;
        if (canvas == null || CoreUtils.isEmpty(avgPrice)) {
            return;
        }
        try {
            double price = Double.parseDouble(avgPrice.replace(",", "").trim());
            int y = scaler.toIntPixel(Math.round(price * getDataSource().getPriceMultiplier()));
            drawLineX(left, y, right, y, true, true);
        } catch (NumberFormatException e) {
            // a non-numeric average price (no position) draws no line
        }
    }
}
