/*
 * Adds text sizing and an element and axis model to the base chart. Each PdfChartElement holds an
 * array of values and two axes. The base chart calls reserveSpace to trim the plot rectangle once
 * per axis, drawAll to paint every value through the subclass's drawValue, and the label methods,
 * which delegate to the axes. PdfChartAxis maps values to pixels and back linearly between
 * minValue and maxValue, and formats values with a US-locale pattern. Its measuring and drawing
 * methods do nothing until a subclass overrides them.
 */
package sab.gt.activity.pdf;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Set;

import sab.gt.app.R;

public abstract class PdfTextChart extends PdfChartBase {
    /**
     * Assigned in init, which the base constructor calls before this class's field initializers
     * run; because this field has no initializer, that assignment is kept.
     */
    public float fontSize;

    public PdfTextChart(boolean isMobile, Resources resources, PdfChartElement... elements) {
        super(isMobile, resources);
        addElements(elements);
    }

    @Override public void drawContent(Canvas canvas, int w, int h) {
        // Set before the base draw so that the axis measurement in computeBounds uses this size.
        paint.setTextSize(fontSize);
        super.drawContent(canvas, w, h);
    }

    public int getFontSizeId() {
        return R.dimen.pdf_font_size;
    }

    @Override public void init(boolean isMobile, Resources resources) {
        super.init(isMobile, resources);
        // Mobile uses a fixed 20 pixels; otherwise the size is the dimension named by
        // getFontSizeId, which subclasses may override, though it runs during construction before
        // their fields are initialized.
        fontSize = isMobile ? 20f : getDimension(resources, getFontSizeId());
    }

    public abstract static class PdfChartElement {
        public PdfChartAxis primaryAxis;
        public PdfChartAxis secondaryAxis;
        public Object[] values;

        public PdfChartElement(PdfChartAxis primaryAxis, PdfChartAxis secondaryAxis, Object[] values) {
            this.primaryAxis = primaryAxis;
            this.secondaryAxis = secondaryAxis;
            this.values = values;
        }

        public static void drawBar(Canvas canvas, Paint paint, int x1, int y1, int x2, int y2, int color) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x1, y1, x2, y2, paint);
        }

        public static void drawBarLine(Canvas canvas, Paint paint, int x1, int y1, int x2, int y2, int color) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            // Draws a 3-pixel band centred on y1, 1.5 pixels on each side, from x1 to x2.
            float lineWidth = 1.5f;
            canvas.drawRect(x1, y1 - lineWidth, x2, y1 + lineWidth, paint);
        }

        public Object[] getValues() {
            return values;
        }

        public void reserveSpace(Rect bounds, Set used, Paint paint) {
            int thickness;
            // used comes from computeBounds and is shared by all elements, so a shared axis trims
            // the bounds once; for example a vertical primary axis measuring 12 on bounds with
            // bottom 99 moves the bottom to 87.
            if (!used.contains(primaryAxis)) {
                thickness = primaryAxis.measure(bounds, paint);
                if (primaryAxis.isVertical()) {
                    bounds.bottom -= thickness;
                } else {
                    bounds.top += thickness;
                }
                used.add(primaryAxis);
            }
            if (!used.contains(secondaryAxis)) {
                thickness = secondaryAxis.measureLabels(bounds, paint, values);
                if (secondaryAxis.isVertical()) {
                    bounds.left += thickness;
                } else {
                    bounds.right -= thickness;
                }
                used.add(secondaryAxis);
            }
        }

        public abstract void drawValue(Canvas canvas, Paint paint, int i, Object value, Rect arrowBounds, Rect bounds);

        public void drawAll(Canvas canvas, Paint paint, Rect bounds, int priceDecimalPlaces, int markerDecimalPlaces) {
            // One Rect is reused for every value, so drawValue must not keep a reference to it.
            Rect arrowBounds = new Rect();
            for (int i = 0, n = values.length; i < n; i++) {
                drawValue(canvas, paint, i, values[i], arrowBounds, bounds);
            }
        }

        public void drawPrimaryAxisLabels(Canvas canvas, Paint paint, Rect bounds, int padding) {
            primaryAxis.drawLabels(paint, canvas, values, bounds, padding);
        }

        public void drawSecondaryAxisLabels(Canvas canvas, Paint paint, Rect bounds) {
            secondaryAxis.drawGuides(paint, canvas, values, bounds);
        }

        public PdfChartAxis getPrimaryAxis() {
            return primaryAxis;
        }

        public PdfChartAxis getSecondaryAxis() {
            return secondaryAxis;
        }
    }

    public abstract static class PdfChartAxis {
        public DecimalFormat format;
        public DecimalFormat displayFormat;
        public final double minValue;
        public final double maxValue;
        public double defaultValue;

        public PdfChartAxis(double minValue, double maxValue, double defaultValue, String pattern) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.defaultValue = defaultValue;
            setPattern(pattern);
        }

        public String formatValue(double value) {
            return format.format(value);
        }

        public String formatDisplayValue(double value) {
            return displayFormat.format(value);
        }

        public int measure(Rect bounds, Paint paint) {
            return 0;
        }

        public int measureLabels(Rect bounds, Paint paint, Object[] values) {
            return 0;
        }

        public void drawLabels(Paint paint, Canvas canvas, Object[] values, Rect bounds, int padding) {
        }

        public void drawGuides(Paint paint, Canvas canvas, Object[] values, Rect bounds) {
        }

        /** The display format shows one more fraction digit than the value format. */
        public void setPattern(String pattern) {
            format = new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.US));
            // The clone keeps format unchanged when the display digits are raised: pattern "0.00"
            // formats at most two decimals, and the display format at most three.
            displayFormat = (DecimalFormat) format.clone();
            displayFormat.setMaximumFractionDigits(displayFormat.getMaximumFractionDigits() + 1);
        }

        public int toPixel(Double value, int pixelLength) {
            if (value == null) {
                return (int) minValue;
            }
            // Linear map truncated toward zero: with min 0, max 200 and 100 pixels, the value 50
            // gives 25, and toValue below turns pixel 25 back into 50.
            return (int) ((pixelLength / (maxValue - minValue)) * (value - minValue));
        }

        public boolean isVertical() {
            // Vertical by default, which makes reserveSpace trim the bottom for a primary axis and
            // the left side for a secondary axis.
            return true;
        }

        public double toValue(int pixel, int pixelLength) {
            return minValue + ((double) pixel / pixelLength) * (maxValue - minValue);
        }
    }
}
