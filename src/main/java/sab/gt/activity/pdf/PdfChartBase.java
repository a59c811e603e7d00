/*
 * Lays out and paints a chart made of elements onto an Android canvas. Callers add elements and
 * then draw. drawContent first lets each element reserve axis space, which shrinks a full-canvas
 * rectangle into the plot bounds. It then paints the element bodies clipped to those bounds, draws
 * axis labels outside the clip, and finishes with a border. The shared paint and the bounds field
 * are reused by every step, so colour and style are set again before each phase.
 */
package sab.gt.activity.pdf;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.compat.AndroidResources;
import sab.gt.app.R;

public abstract class PdfChartBase {
    public final List elements = new ArrayList();
    public final Paint paint = new Paint();

    public PdfChartBase(boolean isMobile, Resources resources) {
        // init runs before anti-aliasing is switched on, and an overriding init runs before the
        // subclass's own field initializers.
        init(isMobile, resources);
        paint.setAntiAlias(true);
    }

    public static int getColor(Resources resources, int id) {
        // With null resources the colour comes from AndroidResources instead of the given
        // Resources; getDimension below follows the same rule.
        return resources == null ? AndroidResources.getColor(id) : resources.getColor(id);
    }

    public static int getDimension(Resources resources, int id) {
        return resources == null ? AndroidResources.getDimensionPixels(id) : resources.getDimensionPixelSize(id);
    }

    public void addElements(PdfTextChart.PdfChartElement... elements) {
        for (PdfTextChart.PdfChartElement element : elements) {
            this.elements.add(element);
        }
    }

    public Rect computeBounds(int w, int h) {
        // Starts as the whole canvas, inclusive of its last pixel: a 200x100 canvas gives
        // 0,0,199,99, and each element then trims edges for its axes.
        Rect bounds = new Rect(0, 0, w - 1, h - 1);
        // Shared across all elements, so an axis used by several of them reserves space only once.
        Set used = new HashSet();
        for (Iterator i = elements.iterator(); i.hasNext(); ) {
            PdfTextChart.PdfChartElement element = (PdfTextChart.PdfChartElement) i.next();
            element.reserveSpace(bounds, used, paint);
        }
        return bounds;
    }

    /**
     * Stays null until drawContent runs; drawBorder depends on it being set.
     */
    public Rect bounds;
    public int backgroundColor;

	public final void draw(Canvas canvas, int w, int h) {
        drawContent(canvas, w, h);
    }

    public void drawContent(Canvas canvas, int w, int h) {
        bounds = computeBounds(w, h);
        drawBackground(canvas, w, h);
        drawOverlay(canvas);
        paint.setColor(backgroundColor);
        // The clip keeps element bodies inside the plot area, and restore lifts it so the labels
        // below can draw into the reserved margins.
        canvas.save();
        canvas.clipRect(bounds);
        for (Iterator i = elements.iterator(); i.hasNext();) {
            PdfTextChart.PdfChartElement element = (PdfTextChart.PdfChartElement) i.next();
            element.drawAll(canvas, paint, bounds, w, h);
        }
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
        // Records the axes whose labels are already drawn, so an axis shared by several elements
        // is labelled once.
        Set drawnAxes = new HashSet();
        for (Iterator i = elements.iterator(); i.hasNext();) {
            PdfTextChart.PdfChartElement element = (PdfTextChart.PdfChartElement) i.next();
            drawElement(canvas, element, drawnAxes, w, h);
        }
    	drawBorder(canvas);
    }

    public void drawBackground(Canvas canvas, int w, int h) {
    }

    public void drawOverlay(Canvas canvas) {
    }

    public void init(boolean isMobile, Resources resources) {
        backgroundColor = getColor(resources, R.color.WHITE);
    }

    public final void drawBorder(Canvas canvas) {
		paint.setStyle(Paint.Style.STROKE);
        paint.setColor(backgroundColor);
        canvas.drawRect(bounds, paint);
	}

	public void drawElement(Canvas g, PdfTextChart.PdfChartElement element, Set drawnAxes, int w, int h) {
        PdfTextChart.PdfChartAxis axis = element.getPrimaryAxis();
        if (!drawnAxes.contains(axis)) {
            element.drawPrimaryAxisLabels(g, paint, bounds, w);
            drawnAxes.add(axis);
        }
        PdfTextChart.PdfChartAxis secondaryAxis = element.getSecondaryAxis();
        if (!drawnAxes.contains(secondaryAxis)) {
            element.drawSecondaryAxisLabels(g, paint, bounds);
            drawnAxes.add(secondaryAxis);
        }
    }
}
