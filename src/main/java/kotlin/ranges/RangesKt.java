/*
 * Static forwarders for clamping and range helpers. Each passes its arguments unchanged to
 * RangesKt___RangesKt, which this class also extends. Overloads exist only for the types declared
 * here: coerceAtLeast for double, int and long, coerceAtMost for int and long, and coerceIn for
 * float and int.
 */
package kotlin.ranges;

public abstract class RangesKt extends RangesKt___RangesKt {
    public static double coerceAtLeast(double value, double minimumValue) {
        return RangesKt___RangesKt.coerceAtLeast(value, minimumValue);
    }

    public static int coerceAtMost(int value, int maximumValue) {
        return RangesKt___RangesKt.coerceAtMost(value, maximumValue);
    }

    public static float coerceIn(float value, float minimumValue, float maximumValue) {
        return RangesKt___RangesKt.coerceIn(value, minimumValue, maximumValue);
    }

    public static int coerceAtLeast(int value, int minimumValue) {
        return RangesKt___RangesKt.coerceAtLeast(value, minimumValue);
    }

    public static long coerceAtMost(long value, long maximumValue) {
        return RangesKt___RangesKt.coerceAtMost(value, maximumValue);
    }

    public static int coerceIn(int value, int minimumValue, int maximumValue) {
        return RangesKt___RangesKt.coerceIn(value, minimumValue, maximumValue);
    }

    public static long coerceAtLeast(long value, long minimumValue) {
        return RangesKt___RangesKt.coerceAtLeast(value, minimumValue);
    }

    /**
     * Includes both ends and steps down by one, so downTo(3, 0) gives 3, 2, 1, 0.
     */
    public static IntProgression downTo(int from, int to) {
        return RangesKt___RangesKt.downTo(from, to);
    }

    /**
     * Excludes the upper end, so until(0, 3) gives 0, 1, 2, and until(3, 3) is empty.
     */
    public static IntRange until(int from, int to) {
        return RangesKt___RangesKt.until(from, to);
    }
}
