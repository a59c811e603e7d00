/*
 * Paints one study line, either as a connected path or as separate dots when the format is DOT, on
 * top of the painting state inherited from AreaPainter. prepare sets the dot radius and hands the
 * parent a LINE or ZBAR chart type. startPath must run before addPoint and finishPath, because
 * both draw with the strokePaint it sets up. addPoint draws each dot at once or extends the shared
 * path, and finishPath strokes that path. The axis, legend and area hooks draw nothing, and the
 * axis hooks simply report success.
 */
package app.shared.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import chart.ChartPaintSettings;
import app.compat.AndroidResources;
import history.StudyLineData;
import res.DimenRes;
import app.study.ChartType;
import app.study.PriceDataSource;
import app.study.RangeFormatters;
import app.study.SeriesLayout;
import app.study.Tick2;
import app.study.ValueFormatter;

public class LinePainter extends AreaPainter {
    /**
     * Upper and lower pixel limits that prepare applies to dotRadius.
     */
    public static final int maxStrokeWidth = AndroidResources.getDimensionPixels(DimenRes.max_dot_radius);
    public static final int minStrokeWidth = AndroidResources.getDimensionPixels(DimenRes.min_dot_radius);
    public final StudyLineData.StudyLineFormat format;
    /**
     * A value of -1 is replaced by the style's line color the first time startPath runs.
     */
    public int color;
    public float dotRadius;
    /**
     * Tells whether the previous point had a value, so addPoint knows whether to join to it or
     * start a new segment.
     */
    public boolean hasPoint;
    public final int strokeWidth;

    public LinePainter(PriceDataSource dataSource, int color, StudyLineData.StudyLineFormat format, int strokeWidth) {
        super(dataSource, true);
        this.color = color;
        this.format = format;
        // The width is given in units and converted to pixels, so a width of 2 becomes twice the
        // pixel size of line_width_unit.
        this.strokeWidth = strokeWidth * AndroidResources.getDimensionPixels(DimenRes.line_width_unit);
    }

    @Override
    public int getPointColor(Tick2 tick, boolean inGroup) {
        return color;
    }

    public StudyLineData.StudyLineFormat getFormat() {
        return format;
    }

    @Override
    public ValueFormatter createFormatter(long high, long low) {
        return RangeFormatters.chooseFormatter(high, low, null);
    }

    @Override
    public void setArea(int left, int prevY, int right, int bottom) {
    }

    @Override
    public boolean drawTimeAxis(ChartPaintSettings settings, float alpha, SeriesLayout layout) {
        return true;
    }

    @Override
    public boolean drawValueAxis(ChartPaintSettings settings, float alpha, long offset, SeriesLayout layout) {
        return true;
    }

    @Override
    public void startPath(int left, int prevY, int right, int bottom, float top) {
        super.startPath(left, prevY, right, bottom, top);
        // -1 means no color was set: take it from the style
        if (color == -1) {
            color = getStyle().getLineColor();
        }
        strokePaint.setColor(color);
        // Dots are filled circles, so the stroke width only matters for the path formats.
        if (format == StudyLineData.StudyLineFormat.DOT) {
            strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(strokeWidth);
        }
    }

    @Override
    public void finishPath(ChartPaintSettings settings, SeriesLayout layout, boolean visibleShadows) {
        // Dots were already drawn one by one in addPoint, so only path formats have anything left
        // to stroke here.
        if (format != StudyLineData.StudyLineFormat.DOT) {
            getCanvas().drawPath(path, strokePaint);
        }
        repaintEmpty();
    }

    @Override
    public boolean prepare(ChartPaintSettings settings, ChartType chartType, SeriesLayout layout) {
        // Half the layout's stroke width, clamped to the range set by the dimension constants; a
        // layout width of 6 gives 3 unless the limits move it.
        dotRadius = (float) Math.min(Math.max(layout.getStrokeWidth()/2.0, minStrokeWidth), maxStrokeWidth);
        // The ZERO_BAR format makes the parent prepare for a ZBAR chart; every other format
        // prepares as LINE.
        return super.prepare(settings, format == StudyLineData.StudyLineFormat.ZERO_BAR ? ChartType.ZBAR : ChartType.LINE, layout);
    }

    @Override
    public void drawLegend(ChartPaintSettings settings, int prevY, SeriesLayout layout) {
    }

    @Override
    public void addPoint(float curX, int prevY, int curY) {
        // Integer.MAX_VALUE marks a missing value; clearing hasPoint makes the next real point
        // start a new segment, which leaves a gap.
        if (curY == Integer.MAX_VALUE) {
              hasPoint = false;
        } else {
            Canvas canvas = getCanvas();
            if (format == StudyLineData.StudyLineFormat.DOT) {
                canvas.drawCircle(curX, curY, dotRadius, strokePaint);
            } else {
                // The first point records lastX2 and opens the path; firstPoint is cleared only
                // for path formats.
                if (firstPoint) {
                    lastX2 = curX;
                    path.moveTo(curX, curY);
                    firstPoint = false;
                } else {
                    // After a gap the point is moved to rather than joined, so no line crosses the
                    // missing values.
                    if (hasPoint) {
                        path.lineTo(curX, curY);
                    } else {
                        path.moveTo(curX, curY);
                    }
                }
            }
            hasPoint = true;
        }
        // lastX advances even for missing values.
        lastX = curX;
    }
}
