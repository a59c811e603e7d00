/*
 * Reads fixed-position GMT timestamps into a Calendar and formats them as local time, and also
 * extracts hour and minute parts and renders coarse durations. Parsing sets the given Calendar to
 * GMT and fills it field by field. toLocalCalendar then moves that same Calendar to the default
 * zone, and formatTime and formatDate read their fields from it.
 */
package utils;

import app.compat.AndroidResources;
import app.shared.activity.login.LanguageManager;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import res.StringIds2;

public abstract class TimeUtil
{
    public static final TimeZone UTC_ZONE;
    public static final TimeZone DEFAULT_ZONE;
    public static final SimpleDateFormat DISPLAY_DATE_FORMAT;
    
    public static int digitAt(final String text, final int index) {
        // Character.digit returns -1 for a non-digit, so malformed text gives wrong numbers rather
        // than an exception; an index past the end throws StringIndexOutOfBoundsException.
        return Character.digit(text.charAt(index), 10);
    }
    
    public static int hoursOf(final long millis) {
        return Math.max(0, (int)(millis / 3600000L));
    }
    
    public static int minutesOf(final long millis) {
        // Gives the minutes within the hour: 5400000 ms is 5400 s, which is 1800 after % 3600, or
        // 30 minutes; negative input gives 0.
        return Math.max(0, (int)(millis / 1000L) % 3600 / 60);
    }
    
    public static Date parseUtc(final String timestamp) {
        return parseUtcInto(timestamp, Calendar.getInstance());
    }
    
    // Parses a "yyyyMMdd HH:mm:ss" style timestamp given in GMT.
    public static Date parseUtcInto(final String timestamp, final Calendar calendar) {
        calendar.setTimeZone(TimeUtil.UTC_ZONE);
        // Year is read from characters 0 to 3, month from 4 to 5, day from 6 to 7, and the time
        // from 9 to 10, 12 to 13 and 15 to 16; characters 8, 11 and 14 are never read, so any
        // separator there is accepted.
        final int year = digitAt(timestamp, 0) * 1000 + digitAt(timestamp, 1) * 100 + digitAt(timestamp, 2) * 10 + digitAt(timestamp, 3);
        final int month = digitAt(timestamp, 4) * 10 + digitAt(timestamp, 5);
        final int day = digitAt(timestamp, 6) * 10 + digitAt(timestamp, 7);
        final int hour = digitAt(timestamp, 9) * 10 + digitAt(timestamp, 10);
        final int minute = digitAt(timestamp, 12) * 10 + digitAt(timestamp, 13);
        final int second = digitAt(timestamp, 15) * 10 + digitAt(timestamp, 16);
        calendar.set(1, year);
        // Calendar months start at 0, so the parsed month is lowered by one. The numbered
        // constants are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND.
        calendar.set(2, month - 1);
        calendar.set(5, day);
        calendar.set(11, hour);
        calendar.set(12, minute);
        calendar.set(13, second);
        calendar.set(14, 0);
        return calendar.getTime();
    }
    
    public static Calendar toLocalCalendar(final String timestamp, final Calendar calendar) {
        final Date date = parseUtcInto(timestamp, calendar);
        // The zone changes only after parsing, because parseUtcInto sets GMT itself; setting the
        // time again makes the fields read back in local time.
        calendar.setTimeZone(TimeUtil.DEFAULT_ZONE);
        calendar.setTime(date);
        return calendar;
    }
    
    public static void appendTimePart(final int value, final StringBuffer sb, final boolean appendColon) {
        // Pads single-digit values with a leading zero: 7 gives "07" and 12 gives "12".
        if (value < 10) {
            sb.append("0");
        }
        sb.append(value);
        if (appendColon) {
            sb.append(":");
        }
    }
    
    public static String formatTime(final String timestamp, final Calendar calendar) {
        final Calendar localCalendar = toLocalCalendar(timestamp, calendar);
        final StringBuffer sb = new StringBuffer();
        appendTimePart(localCalendar.get(11), sb, true);
        appendTimePart(localCalendar.get(12), sb, true);
        appendTimePart(localCalendar.get(13), sb, false);
        return sb.toString();
    }
    
    public static String formatDate(final String timestamp, final Calendar calendar) {
        final Calendar localCalendar = toLocalCalendar(timestamp, calendar);
        final StringBuffer sb = new StringBuffer();
        // Short month name for the app locale. calendar is the same object that toLocalCalendar
        // returned, so it already holds the local fields.
        sb.append(calendar.getDisplayName(2, 1, LanguageManager.getAppLocale()));
        sb.append(" ");
        sb.append(calendar.get(5));
        sb.append(" ");
        appendTimePart(localCalendar.get(11), sb, true);
        appendTimePart(localCalendar.get(12), sb, true);
        appendTimePart(localCalendar.get(13), sb, false);
        return sb.toString();
    }
    
    public static String formatDuration(final long millis) {
        // Only the exact tag "en" selects the English resources. The largest whole unit wins and
        // the remainder is dropped, so 90 minutes gives 1 hour; anything under one second,
        // including negative input, gives null.
        final boolean isEnglish = LanguageManager.getAppLanguageTag().equals("en");
        final TimeUnit milliseconds = TimeUnit.MILLISECONDS;
        final long days = milliseconds.toDays(millis);
        if (days > 0L) {
            return AndroidResources.getFormattedString(isEnglish ? StringIds2.duration_days_en : StringIds2.duration_days, days);
        }
        final long hours = milliseconds.toHours(millis);
        if (hours > 0L) {
            return AndroidResources.getFormattedString(isEnglish ? StringIds2.duration_hours_en : StringIds2.duration_hours, hours);
        }
        final long minutes = milliseconds.toMinutes(millis);
        if (minutes > 0L) {
            return AndroidResources.getFormattedString(isEnglish ? StringIds2.duration_minutes_en : StringIds2.duration_minutes, minutes);
        }
        final long seconds = milliseconds.toSeconds(millis);
        if (seconds > 0L) {
            return AndroidResources.getFormattedString(isEnglish ? StringIds2.duration_seconds_en : StringIds2.duration_seconds, seconds);
        }
        return null;
    }
    
    static {
        UTC_ZONE = TimeZone.getTimeZone("GMT");
        // Read once when the class loads, so toLocalCalendar does not see later changes to the
        // default zone.
        DEFAULT_ZONE = TimeZone.getDefault();
        DISPLAY_DATE_FORMAT = new SimpleDateFormat("EEE. MMM d");
    }
}
