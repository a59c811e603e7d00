/*
 * Mutable pair of long bounds. The default constructor starts empty, with min at Long.MAX_VALUE
 * and max at Long.MIN_VALUE, so the first extend call sets both.
 */
package app.study;

public class MinMax implements MinMaxView {
    public long min;
    public long max;

    public MinMax() {
        this(Long.MAX_VALUE, Long.MIN_VALUE);
    }

    public MinMax(long min, long max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public long getMax() {
        return this.max;
    }

    @Override
    public long getMin() {
        return this.min;
    }

    @Override
    public void setMax(long max) {
        this.max = max;
    }

    @Override
    public void setMin(long min) {
        this.min = min;
    }

    /**
     * Long.MAX_VALUE in either argument means no value and is skipped. For example, on {5,10},
     * extend(3, Long.MAX_VALUE) gives {3,10}.
     */
    public void extend(long min, long max) {
        if (min != Long.MAX_VALUE && min < this.min)
            this.min = min;

        if (max != Long.MAX_VALUE && max > this.max)
            this.max = max;
    }

    @Override
    public String toString() {
        return "MinMax{" +
            "min=" + min +
            ", max=" + max +
            '}';
    }
}
