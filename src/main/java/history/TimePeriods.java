/*
 * Converts period strings such as "3m" into seconds of trading time, and maps a bar size to a
 * wider period. All state is static and shared: the static block fills unitSeconds and
 * nextPeriodMap once, and parseSeconds reads unitSeconds and adds results to parsedCache. The two
 * wrappers only fix the fallback value, and "1w" comes out as 126000 seconds rather than a
 * calendar week.
 */
package history;

import java.util.Enumeration;
import java.util.Hashtable;

import utils.ObjectVector;

public abstract class TimePeriods {
    public static Hashtable unitSeconds = new Hashtable();
    /**
     * Keyed by the exact input string; it only grows, one entry per distinct string whose prefix
     * parsed or that had no prefix.
     */
    public static Hashtable parsedCache = new Hashtable();
    /**
     * nextPeriod returns null for any size not listed, for example "2h".
     */
    public static Hashtable nextPeriodMap = new Hashtable();

    public static final ObjectVector standardPeriods = new ObjectVector(
            new String[] { "1d", "1w", "2w", "1m", "3m", "6m", "1y", "2y", "5y"}
    );

    static {
        unitSeconds.put("s", new Long(1));
        unitSeconds.put("min", new Long(60));
        unitSeconds.put("h", new Long(60 * 60));
        // A "d" is a seven hour trading day, 25200 seconds; the larger units build on it: a week
        // of 5 days, a month of 20, a year of 52 weeks.
        unitSeconds.put("d", new Long(7 * 60 * 60)); // 7 hours in trading day
        unitSeconds.put("w", new Long(5 * 7 * 60 * 60));
        unitSeconds.put("m", new Long(20 * 7 * 60 * 60));
        unitSeconds.put("y", new Long(52 * 5 * 7 * 60 * 60));

        nextPeriodMap.put("1min", "2h");
        nextPeriodMap.put("5min", "1d");
        nextPeriodMap.put("15min", "1d");
        nextPeriodMap.put("30min", "1w");
        nextPeriodMap.put("1h", "1w");
        nextPeriodMap.put("1d", "1m");
    }

    /**
     * Precondition: period is non-null, since Hashtable.get throws NullPointerException on a null
     * key. The unit suffixes all end in different letters, so at most one can match and the key
     * order does not matter. Example: "3m" matches "m" (504000 s) with prefix 3 and gives 1512000.
     * A prefix of zero or less keeps multiplier 1, so "0d" and "-2d" both give 25200. An
     * unparsable prefix such as "xd" also gives 25200 but is not cached, and no match returns
     * defaultValue unchanged.
     */
    public static long parseSeconds(String period, long defaultValue) {
        Object cached = parsedCache.get(period);
        if (cached != null) {
            defaultValue = ((Long)cached).longValue();
        } else {
            boolean needCache = false;
            for (Enumeration e = unitSeconds.keys(); e.hasMoreElements();) {
                String unit = (String) e.nextElement();
                if (period.endsWith(unit)) {
                    long multiplier = 1;
                    int len = period.length() - unit.length();
                    if (len >= 0) {
                        needCache = true;
                        defaultValue = ((Long)unitSeconds.get(unit)).longValue();
                        if (len > 0) {
                            try {
                                long res = Long.parseLong(period.substring(0, len));
                                if (res > 0L) multiplier = res;
                            } catch (NumberFormatException exc) {
                                needCache = false;
                            }
                        }
                    }
                    if (needCache) parsedCache.put(period, new Long(multiplier * defaultValue));
                    defaultValue = multiplier * defaultValue;
                    break;
                }
            }
        }
        return defaultValue;
    }

    public static long parseSecondsOrDefault(String period) {
        // 25200 is the length of one "d" unit, used when no suffix matches.
        return parseSeconds(period, 25200L);
    }

    public static long parseSecondsOrZero(String period) {
        return parseSeconds(period, 0);
    }

    public static String nextPeriod(String period) {
        return (String) nextPeriodMap.get(period);
    }
}
