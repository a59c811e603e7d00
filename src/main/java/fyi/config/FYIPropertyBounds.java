package fyi.config;

import app.util.ReporterHolder;

/**
 * Minimum, maximum and step of an FYI property value, encoded as {@code min|max|step}
 * or {@code min|max}. A value of -32768 marks an undefined bound.
 * An encoding starting with {@code #} is kept as it is.
 */
public class FYIPropertyBounds implements Cloneable {

    /**
     * Bounds with every value undefined
     */
    public static final FYIPropertyBounds UNDEFINED = new FYIPropertyBounds(-32768.0, -32768.0, -32768.0);

    /**
     * The {@link Double} minimum of the range.
     */
    public final double min;

    /**
     * The {@link Double} maximum of the range.
     */
    public final double max;

    /**
     * The {@link Double} step of the range.
     */
    public final double step;

    /**
     * The pre-computed encoded form of the bounds
     */
    public final String encoded;

    /**
     * The pre-cached hash of this
     */
    public final int hash;

    /**
     * Constructs a {@link FYIPropertyBounds ValueRange} object with a step of 0
     *
     * @param min the minimum of the range
     * @param max the maximum of the range
     */
    public FYIPropertyBounds(final double min, final double max) {
        this(min, max, 0.0);
    }

    /**
     * Constructs a {@link FYIPropertyBounds ValueRange} object with a given encoded form
     *
     * @param min     the minimum of the range
     * @param max     the maximum of the range
     * @param step    the step of the range
     * @param encoded the encoded form
     */
    public FYIPropertyBounds(final double min, final double max, final double step, final String encoded) {
        this.min = min;
        this.max = max;
        this.step = step;
        this.encoded = encoded;
        this.hash = encoded.hashCode();
    }

    /**
     * Constructs a {@link FYIPropertyBounds ValueRange} object
     *
     * @param min  the minimum of the range
     * @param max  the maximum of the range
     * @param step the step of the range
     */
    public FYIPropertyBounds(final double min, final double max, final double step) {
        this.min = min;
        this.max = max;
        this.step = step;

        // All three values defined gives min|max|step, and only min and max defined gives min|max;
        // otherwise the encoding is empty. For example, 1.0, 5.0, 0.5 encodes as "1.0|5.0|0.5".
        this.encoded = allDefined(min, max, step)
                ? min + "|" + max + "|" + step
                : allDefined(min, max) ? min + "|" + max : "";

        this.hash = encoded.hashCode();

    }

    public static boolean allDefined(final double... bounds) {
        for (double d : bounds) {
            if (d == -32768.0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parse one bound from a string
     *
     * @param bounds the split encoded bounds
     * @param index  bound index
     * @return value of the bound in index or -32768 if undefined
     */
    public static final double parseBound(final String[] bounds, final int index) {
        // A missing or empty slot gives -32768; for example, "3||" yields min 3.0 and an undefined
        // max.
        double defaultBound;
        try {
            defaultBound = bounds.length > index
                    ? bounds[index].isEmpty()
                    ? -32768.0
                    : Double.parseDouble(bounds[index])
                    : -32768.0;
        } catch (final NumberFormatException ex) {
            defaultBound = -32768.0;
            ReporterHolder.getInstance().getReporter().err("fyi property bound error " + ex.getMessage());
        }
        return defaultBound;
    }

    /**
     * Parse bounds from their encoded form
     *
     * @param defaultBound the encoded bounds
     * @return FYIPropertyBounds
     */
    public static FYIPropertyBounds parse(final String defaultBound) {
        // A "#" form keeps its text as the encoding with zeros for every value.
        if (defaultBound.startsWith("#")) {
            return new FYIPropertyBounds(0d, 0d, 0d, defaultBound);
        } else {
            final String[] bounds = defaultBound.split("\\|");

            final double min = parseBound(bounds, 0);
            // A single value means min equals max with step 0; for example, "4" gives 4.0|4.0|0.0.
            final double max = bounds.length == 1 ? min : parseBound(bounds, 1);
            final double step = bounds.length == 1 ? 0d : parseBound(bounds, 2);

            return allDefined(min, max, step)
                    ? new FYIPropertyBounds(min, max, step)
                    : allDefined(min, max) ? new FYIPropertyBounds(min, max) : UNDEFINED;
        }
    }

    @Override
    public FYIPropertyBounds clone() {
        // Clone keeps the encoding as it is, so a "#" encoded form is carried over.
        return new FYIPropertyBounds(min, max, step, encoded);
    }

    public String getEncoded() {
        return encoded;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final FYIPropertyBounds that = (FYIPropertyBounds) obj;
        // Equality covers step and encoding, and the hash comes from the encoding, so two equal
        // bounds have the same hash.
        return that.max == max && that.min == min && that.step == step && that.encoded.equals(encoded);
    }

    public double getMax() {
        return max;
    }

    public double getMin() {
        return min;
    }

    public double getStep() {
        return step;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return "FYIPropertyBounds [min=" + min +
               ", max=" + max +
               ", step=" + step +
               ", encoded=" + encoded +
               "]";
    }

}
