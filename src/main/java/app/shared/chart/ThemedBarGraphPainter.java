package app.shared.chart;

import app.study.Tick2;
import chart.TimeAxisRenderer;
import history.TimeSeriesData;

/**
 * The volume bars below the main series in the impact app: drawn in the theme's overlay colour
 * instead of the profit/loss colours, sharing the main painter's time labels.
 */
public class ThemedBarGraphPainter extends BarGraphPainter {

    public ThemedBarGraphPainter(TimeSeriesData series, boolean readOnly, TimeAxisRenderer mainPainter) {
        super(series.getVolumeSeries(), !readOnly, mainPainter);
    }

    @Override
    public int getPointColor(Tick2 tick, boolean inGroup) {
        return theme != null ? theme.getOverlayColor() : super.getPointColor(tick, inGroup);
    }
}
