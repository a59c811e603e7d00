/*
 * Holds what is needed to paint one chart: an optional bitmap, a ChartPainter that most queries
 * and touch handling are passed to, an error text, and loading and dirty flags. The base class
 * paints nothing: its draw only reports whether the painter says it is invalidated, and renderTo
 * and takeBitmapFrom do nothing. The Full subclass keeps a stale flag that setChart, reset,
 * onTouch, detach and takeBitmapFrom set. Its renderTo then makes or clears a w×h bitmap, paints
 * it through the painter, hands it to the view and clears the flag.
 */
package app.shared.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

import chart.ChartPaintSettings;
import app.study.ChartType;
import app.study.PlotPoint;

public class ChartPaintData {

    /**
     * Null when built through the error-text constructors. draw, cancel, detach and attach check
     * for that, but isBusy, tryLoad, canScroll, onTouch and getTouchHint call it directly, so they
     * need an instance with a painter.
     */
    public final ChartPainter interaction;
    public final String errorText;
    public boolean loading, dirty;
    public PlotPoint chart;
    public Bitmap bitmap;

    public ChartPaintData(String errorText) {
        this(errorText, false);
    }

    /**
     * Chains with a null bitmap and a null painter, so such an instance carries only the error
     * text and the loading flag.
     */
    public ChartPaintData(String errorText, boolean isLoading) {
        this(null, null, errorText);
        loading = isLoading;
    }

    public ChartPaintData(Bitmap bitmap, ChartPainter interaction, String errorText) {
        this.bitmap = bitmap;
        this.interaction = interaction;
        this.errorText = errorText;
    }

    /**
     * chart is null until setChart is called, and it is passed to setStroke as it stands.
     */
    public void applySettings(ChartPaintSettings paintSetup) {
        paintSetup.setStroke(chart);
    }

    public boolean hasBitmap() {
        return bitmap != null;
    }

    public boolean isBusy() {
        return interaction.isPending();
    }

    public boolean tryLoad(boolean load) {
        return interaction.hasMarkerVisible(load);
    }

    public String describe() {
        return "ChartPaintData[bitmap=" + bitmap + "; isLoading=" + loading + "; errorText=" + errorText + "]";
    }

    public String getErrorText() {
        return errorText;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void reset() {
    }

    /**
     * Leaves the canvas untouched and returns false when there is no painter.
     */
    public boolean draw(Canvas canvas, int w, int h, ChartTheme theme, float timeLabelSize) {
        return interaction != null && interaction.invalidated();
    }

    public void setDirty(boolean b) {
        dirty = b;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean canScroll() {
        return interaction.hasAnyData();
    }

    public boolean onTouch(MotionEvent event, PointF point) {
        return interaction.hitTestMarker(event, point);
    }

    public String getTouchHint(MotionEvent event, PointF point) {
        return interaction.hitTestBar(event, point);
    }

    /** Stops a paint in progress (the bitmap thread is cancelled): the painters' passes end. */
    public void cancel() {
        if (interaction != null) {
            interaction.invalidateAll();
        }
    }

    public ChartPainter getInteraction() {
        return interaction;
    }

    public void renderTo(ChartView view, int w, int h, ChartTheme theme, float timeLabelSize) {
    }

    public boolean takeBitmapFrom(ChartPaintData other) {
        return false;
    }

    public void setChart(PlotPoint chart) {
        this.chart = chart;
    }

    public void detach() {
        if (interaction != null) {
            interaction.clearPending();
        }
    }

    public boolean isDraggable() {
        return false;
    }

    public void attach() {
        if (interaction != null) {
            interaction.invalidateAll();
        }
    }

    public static class Full extends ChartPaintData {
        /**
         * fixed is passed to the painter and also decides isDraggable; clipped goes into the paint
         * settings and gridded into setEnabled.
         */
        public final boolean fixed, clipped, gridded;
        public final ChartView.Mode mode;
        /**
         * True means the bitmap no longer matches the chart state. It starts true so that the
         * first renderTo paints.
         */
        public boolean stale;

        public Full(ChartPainter interaction,
                    boolean fixed, boolean gridded, boolean clipped, ChartView.Mode mode) {
            super(null, interaction, null);
            this.fixed = fixed;
            this.clipped = clipped;
            this.gridded = gridded;
            stale = true;
            this.mode = mode;
        }

        @Override
        public boolean hasBitmap() {
            // Reports true even before any bitmap exists, because renderTo creates one on demand.
            return true;
        }

        @Override
        public String describe() {
            return "ChartPaintData.Full[]";
        }

        @Override
        public Bitmap getBitmap() {
            // While stale, callers get null instead of pixels drawn for an earlier state.
            return stale ? null : bitmap;
        }

        @Override
        public void reset() {
            super.reset();
            stale = true;
        }

        @Override
        public boolean onTouch(MotionEvent event, PointF point) {
            boolean dirty = super.onTouch(event, point);
            // Marked stale whether or not the touch hit anything, so the next renderTo repaints.
            stale = true;
            return dirty;
        }

        @Override
        public boolean draw(Canvas canvas, int w, int h, ChartTheme theme, float timeLabelSize) {
            if (stale) {
                ChartType m = interaction.getChartType();
                // The settings span the whole target from the origin, 0,0 to w,h.
                ChartPaintSettings paintSetup = new ChartPaintSettings(0, 0, w, h, clipped, m);
                paintSetup.setMode(mode);
                applySettings(paintSetup);
                paintSetup.setEnabled(gridded);
                interaction.paint(canvas, paintSetup, timeLabelSize, theme, fixed);
                return interaction.invalidated();
            }
            return false;
        }

        @Override
        public void renderTo(ChartView view, int w, int h, ChartTheme theme, float timeLabelSize) {
            if (stale) {
                Canvas canvas;
                // A new bitmap is made when there is none, it was recycled, or its size differs.
                // For example, an 800×400 bitmap asked to render at 800×480 is replaced. With
                // labels shown it uses ARGB_8888 and keeps alpha; otherwise it uses RGB_565 at 2
                // bytes per pixel instead of 4.
                if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != w || bitmap.getHeight() != h) {
                    boolean labels = theme.isShowLabels();
                    bitmap = Bitmap.createBitmap(w, h, labels ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                    canvas = new Canvas(bitmap);
                } else {
                    // Reuse the existing bitmap by clearing its contents
                    Paint paint = new Paint();
                    boolean labels = theme.isShowLabels();
                    paint.setColor(labels ? Color.TRANSPARENT : theme.getBackgroundColor());
                    paint.setStyle(Paint.Style.FILL);
                    // Under CLEAR every covered pixel becomes all zero whatever colour is set, so
                    // the reused bitmap starts as empty as a new one.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    canvas = new Canvas(bitmap);
                    canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
                }
                draw(canvas, w, h, theme, timeLabelSize);
                view.setImageBitmap(bitmap);
                // Cleared only after the view has the bitmap, so later calls do nothing until
                // something marks the chart stale again.
                stale = false;
            }
        }

        @Override
        public boolean takeBitmapFrom(ChartPaintData other) {
            // Always marks stale and returns true, even when other has no usable bitmap. After
            // adopting one, both objects refer to the same Bitmap, and renderTo reuses it if the
            // size matches.
            stale = true;
            Bitmap bmp = other.bitmap;
            if (bmp != null && !bmp.isRecycled()) {
                bitmap = bmp;
            }
            return true;
        }

        @Override
        public void setChart(PlotPoint chart) {
            super.setChart(chart);
            stale = true;
        }

        @Override
        public void detach() {
            super.detach();
            // Marked stale after the painter's pending work is cleared, so the next render after
            // attaching repaints.
            stale = true;
        }

        @Override
        public boolean isDraggable() {
            return fixed;
        }
    }
}
