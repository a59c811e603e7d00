/*
 * Draws a series as a stroked line plus a filled area between that line and a baseline at maxY of
 * the plot. startPath records the baseline and resets the fill path. Each addPoint extends both
 * the line and the fill outline. finishPaint closes the outline along the baseline and draws it,
 * then lets the superclass finish the line. Stroke width comes from a shared default unless fixed
 * width was asked for in the constructor.
 */
package app.shared.chart;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import chart.ChartPaintSettings;
import chart.TimeAxisRenderer;
import app.compat.AndroidResources;
import res.DimenRes;
import app.study.PriceDataSource;
import app.study.SeriesLayout;

/**
 * Paints a line and fills the area below it
 */
public abstract class AreaPainter extends PathPainter {
    /**
     * The fill style is set in the constructor; a gradient shader is attached only for the
     * duration of one fill draw.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Path fillPath = new Path();

    public boolean useFixedWidth;

    /**
     * Read once when the class loads and shared by all instances.
     */
    public static float defaultWidth = AndroidResources.getDimensionWithSystemFallback(DimenRes.area_line_width);
    public static float minWidth = AndroidResources.getDimensionWithSystemFallback(DimenRes.area_min_line_width);
    public int baseY;
    /**
     * X of the first point of the current path, where the fill outline starts and ends on the
     * baseline.
     */
    public float lastX2;

    public AreaPainter(PriceDataSource source, boolean useDayScale) {
        this(source, useDayScale, false);
    }

    public AreaPainter(PriceDataSource source, boolean useDayScale, boolean useFixedWidth) {
        super(source, useDayScale, null);
        this.useFixedWidth = useFixedWidth;
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Calls the superclass finish directly, so the fill outline is neither closed nor drawn, and
     * the null paintSettings never reaches the override below.
     */
    public void repaintEmpty()
    {
        super.finishPaint(null, null, false);
    }

    @Override
    public void finishPaint(ChartPaintSettings paintSettings, SeriesLayout layoutSettings, boolean gradientEnabled) {
        // Closing runs from the last point down to the baseline, then back along it to the first
        // point's x, which gives a closed area.
        if (!fillPath.isEmpty()) {
            fillPath.lineTo(lastX, baseY);
            fillPath.lineTo(lastX2, baseY);

            boolean chartAreaFill = paintSettings.getGradientFillType() == ChartPaintSettings.GradientFillType.CHART_AREA;
            boolean useGradient = chartAreaFill;

            if (useGradient) {
                LinearGradient shader = TimeAxisRenderer.createGradient(paintSettings, layoutSettings, Shader.TileMode.REPEAT);
                fillPaint.setShader(shader);
            }
            // Without animation or a chart-area gradient, the fill is left undrawn.
            if (paintSettings.isAnimated() || useGradient) {
                getCanvas().drawPath(fillPath, fillPaint);
            }
            if (useGradient) {
                // Clears the shader so a later plain fill does not reuse this gradient.
                fillPaint.setShader(null);
            }
        }
        super.finishPaint(paintSettings, layoutSettings, gradientEnabled);
    }

    @Override
    public float getLineWidth()
    {
        if (useFixedWidth)
        {
            return super.getLineWidth();
        }
        else {
            // Stores the default truncated to int but returns it untruncated; for example, 2.5
            // stores 2 and returns 2.5.
            setLineWidth((int) defaultWidth);

            return defaultWidth;
        }
    }

    @Override
    public void startPath(int minX, int maxX, int minY, int maxY, float zeroY) {
        baseY = maxY;
        super.startPath(minX, maxX, minY, maxY, zeroY);

        float strokeWidth = getLineWidth();

        // Keeps the line width only when zeroY exceeds it; for example, width 3 with zeroY 2 falls
        // back to minWidth.
        if (zeroY > strokeWidth) {
            strokeWidth = strokeWidth;
        } else {
            strokeWidth = minWidth;
        }
        strokePaint.setStrokeWidth(strokeWidth);
        fillPath.reset();
    }

    /**
     * Extends the fill path down to the given point.
     */
    @Override
    public void addPoint(float x, int top, int bottom) {
        // The first point is tested before super.addPoint so that the fill starts with a move to
        // the baseline below it.
        if (firstPoint) {
            lastX2 = x;
            fillPath.moveTo(x, baseY);
        }
        super.addPoint(x, top, bottom);
        fillPath.lineTo(x, bottom);
    }
}
