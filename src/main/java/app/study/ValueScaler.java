/*
 * Maps source-axis values linearly onto a pixel range, with a drag offset and zoom applied on top
 * and an optional flip that mirrors the target range. scaleToTarget is the forward mapping used by
 * the pixel methods, and toSource inverts it. setState, drag and setDragOffset change the pan and
 * zoom state that every mapping reads.
 */
package app.study;

public class ValueScaler {
    public final double srcMin;
    public final double srcMax;
    public final long trgMin;
    public final long trgMax;
    public final double scale;
    public final boolean flip;
    public float dragOffset;
    public float zoom = 1.0f;

    public ValueScaler(double srcMin, double srcMax, long trgMin, long trgMax) {
        this(srcMin, srcMax, trgMin, trgMax, false);
    }

    public ValueScaler(double srcMin, double srcMax, long trgMin, long trgMax, boolean flip) {
        this.flip = flip;
        this.srcMin = srcMin;
        this.srcMax = srcMax;
        this.trgMin = trgMin;
        this.trgMax = trgMax;
        double diff = this.trgMax - this.trgMin;
        // Pixels per source unit; for example, source 0..100 onto target 0..500 gives 5. A
        // zero-width source range takes the whole target width as its scale, which avoids dividing
        // by zero.
        this.scale = srcMax == srcMin ? diff : diff / (srcMax - srcMin);
    }

    public void setState(PlotPoint view) {
        this.dragOffset = view.getDragOffset();
        this.zoom = view.getZoom();
    }

    public void drag(float dx) {
        this.dragOffset += dx;
    }

    public float getEffectiveScale() {
        return (float) (scale * this.zoom);
    }

    public final double scaleToTarget(float x) {
        // With that scale, x = 20 and dragOffset 10 give 110. Zoom 2 with trgMax 500 then gives
        // (110-500)*2+500 = -280.
        double pixel = (x - srcMin) * scale + trgMin + dragOffset;
        // zoom around the target maximum
        if (zoom != 1.0f)
            pixel = (pixel - trgMax) * zoom + trgMax;
        return pixel;
    }

    public int toIntPixel(long x) {
        if (x == Long.MAX_VALUE)
            return Integer.MAX_VALUE;
        int i = (int) scaleToTarget(x);
        // Flipping mirrors within the target range, so trgMin and trgMax trade places.
        // Long.MAX_VALUE passes through as Integer.MAX_VALUE, marking no value.
        return flip ? (int) (trgMax - i + trgMin) : i;
    }

    public float toPixelFloat(long x) {
        if (x == Long.MAX_VALUE)
            return Integer.MAX_VALUE;
        float pixel = (float) scaleToTarget(x);
        if (flip) {
            pixel = trgMax - pixel;
            pixel = trgMin + pixel;
        }
        return pixel;
    }

    public float getZoom() {
        return zoom;
    }

    public float toPixel(float x) {
        if (x == Long.MAX_VALUE)
            return Integer.MAX_VALUE;
        float a = (float) scaleToTarget(x);
        if (flip) {
            a = trgMax - a;
            a += trgMin;
        }
        return a;
    }

    /** The pixel of the bar at index (bars are laid out by index on the source axis). */
    public float indexToPixel(int index) {
        return toPixel(index);
    }

    public void setDragOffset(float dragOffset) {
        this.dragOffset = dragOffset;
    }

    public double getSrcMax() {
        return srcMax;
    }

    public double getSrcMin() {
        return srcMin;
    }

    public long getTrgMax() {
        return trgMax;
    }

    // inverse of the target mapping: pixel back to source value
    public long toSource(float x) {
        // Undoes scaleToTarget's steps in reverse order (flip, zoom, then offset and scale) and
        // rounds to the nearest long. For example, pixel 110 with the unzoomed example above
        // returns 20.
        if (x == Float.MAX_VALUE)
            return Long.MAX_VALUE;
        if (flip) {
            x = trgMax - x;
            x = trgMin + x;
        }
        if (zoom != 1.0f)
            x = (x - trgMax) / zoom + trgMax;
        return Math.round((x - dragOffset - trgMin) / scale + srcMin);
    }

    /**
     * Builds a scaler over the new source range with the same target and flip, carrying over the
     * current drag offset and zoom.
     */
    public ValueScaler withRange(MinMax minmax) {
        ValueScaler scaler = new ValueScaler(minmax.getMin(), minmax.getMax(), trgMin, trgMax, flip);
        scaler.dragOffset = this.dragOffset;
        scaler.zoom = this.zoom;
        return scaler;
    }

    @Override
    public String toString() {
        return "Scaler[" +
            "scale=" + scale +
            ", srcMin=" + srcMin +
            ", srcMax=" + srcMax +
            ", trgMin=" + trgMin +
            ", trgMax=" + trgMax +
            ", flip=" + flip +
            ", dragOffset=" + dragOffset +
            ']';
    }
}
