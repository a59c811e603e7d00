/*
 * Turns a one-finger vertical drag on the chart into a zoom factor and reports it through the
 * chart's ScaleListener. zoom holds the factor kept between gestures and singleZoom the factor of
 * the drag in progress; computeZoom multiplies them and clamps the result to 1 through 5. Touches
 * are converted to coordinates relative to the chart rect. A gesture needs ACTION_DOWN first,
 * since MOVE and UP measure the drag from the start point it records.
 */
package sab.gt.activity.pdf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import utils.MessageUtils;

public class ZoomHandler {
    public final PdfChartView chart;
    /**
     * The listener is read from the chart once, when this handler is built.
     */
    public final PdfChartView.ScaleListener callback;
    public float zoomStartX;
    public float zoomStartY;
    public float zoomX;
    public float zoomY;
    public float zoom;
    public float singleZoom = 1;

    public ZoomHandler(PdfChartView chart, float zoom) {
    	this.chart = chart;
        this.callback = chart.scaleListener;
        this.zoom = zoom;
    }

    // Vertical drag distance relative to the chart height scales the zoom.
    public float computeSingleZoom() {
        // Dragging down by half the chart height gives 1.5; dragging up by the same amount gives
        // 0.5.
        return 1 + (zoomY - zoomStartY) / chart.getHeight();
    }

    public float computeZoom() {
        // Zoom 2 with singleZoom 1.5 gives 3; zoom 4 with 1.5 gives 6, which is clamped to 5.
        return Math.min(Math.max(zoom * singleZoom, 1), 5);
    }

    public void onTouchEvent(MotionEvent event) {        
        float touchX = event.getX();
        float touchY = event.getY();

        Rect chartRect = chart.getChartRect();
        // Events are ignored until the chart has a rect.
        if (chartRect == null) return;

        float localX = touchX - chartRect.left;
        float localY = touchY - chartRect.top;
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            zoomStartX = localX;
            zoomX = localX;
            zoomStartY = localY;
            zoomY = localY;
            singleZoom = 1;
            MessageUtils.logDebug("ACTION_DOWN zoomStartX=" + zoomStartX + "; zoomStartY=" + zoomStartY + "; zoom=" + computeZoom());
            // The last setState argument is 0 on the first event of a gesture and 1 on the later
            // ones.
            callback.setState(computeZoom(), zoomStartX, 0);

            callback.onScaleBegun();
        } else if (action == MotionEvent.ACTION_MOVE) {
            zoomX = localX;
            zoomY = localY;
            singleZoom = computeSingleZoom();
            MessageUtils.logDebug("ACTION_MOVE zoomX=" + zoomX + "; zoomY=" + zoomY + "; singleZoom=" + singleZoom + ";  zoom=" + computeZoom());
            callback.setState(computeZoom(), zoomX, 1);
            callback.onScaled();
         
        } else if (action == MotionEvent.ACTION_UP) {
            zoomX = localX;
            zoomY = localY;
            singleZoom = computeSingleZoom();
            float newZoom = computeZoom();
            MessageUtils.logDebug("ACTION_UP zoomX=" + zoomX + "; zoomY=" + zoomY + "; singleZoom=" + singleZoom + ";  zoom=" + computeZoom());
            callback.setState(newZoom, zoomX, 1);

            callback.onScaleFinished();

            zoomStartX = 0;
            zoomX = 0;
            zoomStartY = 0;
            zoomY = 0;
            
            // The clamped result becomes the base for the next gesture, so zoom accumulates across
            // drags.
            zoom = newZoom;
            singleZoom = 1;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            zoomStartX = 0;
            zoomX = 0;
            zoomStartY = 0;
            zoomY = 0;
            // Cancel resets all zoom to 1, not just the current drag.
            zoom = 1;
            singleZoom = 1;
            MessageUtils.logDebug("ACTION_CANCEL zoom=" + computeZoom());
            callback.resetScale();
            callback.onScaleFinished();
        }
    }

    public void drawZoomOverlay(Canvas canvas, Paint paint, Rect chartRect) {
        float chartOffset = chartRect.left;

        // Draws a vertical line at the drag start, a horizontal line at half the chart height out
        // to the current x, and text with the zoom values.
        paint.setColor(PdfChartView.COLOR_BAR_BLUE);

        float startX = zoomStartX;
        float combinedZoom = computeZoom();

        if (startX != -1) {
            paint.setStyle(Paint.Style.STROKE);

            float startLineX = chartOffset + startX;
            canvas.drawLine(startLineX, 0, startLineX, chartRect.bottom, paint);

            float endX = zoomX;
            if (endX != -1) {
                canvas.drawLine(startLineX, chartRect.bottom / 2, chartOffset + endX, chartRect.bottom / 2, paint);
                canvas.drawText("chartOffset=" + (double) (startX * (1 - combinedZoom)), chartOffset + 32, paint.getTextSize() * 2, paint);
            }
        }

        canvas.drawText("zoom=" + combinedZoom, chartOffset + 32, paint.getTextSize(), paint);
    }

    /**
     * Clears only the x positions; the zoom factors are kept.
     */
    public void resetZoom() {
        zoomStartX = 0;
        zoomX = 0;
    }
}
