package app.shared.chart;

import android.graphics.Path;

import app.study.ChartType;
import app.study.PriceDataSource;
import app.study.SeriesLayout;
import chart.ChartPaintSettings;
import chart.TimeAxisRenderer;

/**
 * Paints a series as one path through its values (line charts and study lines): the bar pass starts
 * the path, every column adds a point, and the end of the pass strokes it.
 */
public class PathPainter extends BarGraphPainter {
    public final Path path = new Path();
    public boolean firstPoint = true;
    public float lastX;
    public int lineWidth;

    public PathPainter(PriceDataSource dataSource, boolean secondaryEnabled, TimeAxisRenderer previous) {
        super(dataSource, secondaryEnabled, previous);
        lineWidth = (int) (2 * getDensity());
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    /** Starts the path of a pass over the plot (minX..maxX, minY..maxY); barWidth is the width of one column. */
    public void startPath(int minX, int maxX, int minY, int maxY, float barWidth) {
        path.reset();
        firstPoint = true;
        strokePaint.setStyle(android.graphics.Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getLineWidth());
    }

    /** Adds the column at x whose value is at y (bottom); top is the plot bottom the column starts from. */
    public void addPoint(float x, int top, int bottom) {
        if (firstPoint) {
            path.moveTo(x, bottom);
            firstPoint = false;
        } else {
            path.lineTo(x, bottom);
        }
        lastX = x;
    }

    /** Strokes the path (no settings: the pass painted nothing) and ends the clip of the pass. */
    public void finishPaint(ChartPaintSettings settings, SeriesLayout layout, boolean lastBarDrawn) {
        if (settings != null && canvas != null && !path.isEmpty()) {
            canvas.drawPath(path, strokePaint);
        }
        path.reset();
    }

    public void finishPath(ChartPaintSettings settings, SeriesLayout layout, boolean lastBarDrawn) {
        finishPaint(settings, layout, lastBarDrawn);
    }

    @Override
    public void beginDraw(ChartPaintSettings settings, ChartType type, SeriesLayout layout) {
        super.beginDraw(settings, type, layout);
        startPath(layout.getLeft(), layout.getRight(), layout.getTop(), layout.getBottom(), layout.getData().getEffectiveScale());
    }

    @Override
    public void drawTickLine(float x, int startY, int endY) {
        addPoint(x, startY, endY);
    }

    @Override
    public void endClip(ChartPaintSettings settings, SeriesLayout layout, boolean lastBarDrawn) {
        finishPath(settings, layout, lastBarDrawn);
        super.endClip(settings, layout, lastBarDrawn);
    }
}
