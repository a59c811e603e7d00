/*
 * Takes the max or min of two longs while skipping any value flagged by
 * MessageUtils.isZeroOrMaxLong. If either value is flagged, v2 is returned when it isn't flagged,
 * otherwise v1 is returned, even if v1 is flagged too.
 */
package app.study;

import utils.MessageUtils;

public abstract class LongBounds
{

    public static long maxIgnoringUnset(long v1, long v2)
    {
        if(MessageUtils.isZeroOrMaxLong(v2) || MessageUtils.isZeroOrMaxLong(v1)) {
            return !MessageUtils.isZeroOrMaxLong(v2) ? v2 : v1;
        } else {
            return Math.max(v2, v1);
        }
    }

    public static long minIgnoringUnset(long v1, long v2)
    {
        if(MessageUtils.isZeroOrMaxLong(v2) || MessageUtils.isZeroOrMaxLong(v1)) {
            return !MessageUtils.isZeroOrMaxLong(v2) ? v2 : v1;
        } else {
            return Math.min(v2, v1);
        }
    }
}
