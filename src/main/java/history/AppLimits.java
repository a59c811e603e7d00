package history;

/**
 * Lengths of chart intervals and labels in seconds of trading time, as TimePeriods reads them
 * ("15min", "1h", "1d", "2w" ...).
 */
public abstract class AppLimits {

    /** Seconds of a bar interval; one trading day when the label has no known unit. */
    public static long intervalSeconds(String interval) {
        return TimePeriods.parseSecondsOrDefault(interval);
    }

    /** Seconds of an interval label; zero when the label has no known unit. */
    public static long labelSeconds(String label) {
        return TimePeriods.parseSecondsOrZero(label);
    }
}
