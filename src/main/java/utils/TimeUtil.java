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
    
    public static int digitAt(final String s, final int n) {
        return Character.digit(s.charAt(n), 10);
    }
    
    /**
     * Negative durations clamp to 0. For example, 7,200,000 ms gives 2.
     */
    public static int hoursOf(final long n) {
        return Math.max(0, (int)(n / 3600000L));
    }
    
    /**
     * Gives the minutes within the current hour. For example, 3,720,000 ms gives 62 s % 3600 =
     * 3720 % 3600 = 120, which is 2 minutes.
     */
    public static int minutesOf(final long n) {
        return Math.max(0, (int)(n / 1000L) % 3600 / 60);
    }
    
    public static Date parseUtc(final String s) {
        return parseUtcInto(s, Calendar.getInstance());
    }
    
    // Parses a "yyyyMMdd HH:mm:ss" style timestamp given in GMT.
    public static Date parseUtcInto(final String s, final Calendar calendar) {
        calendar.setTimeZone(TimeUtil.UTC_ZONE);
        final int n = digitAt(s, 0) * 1000 + digitAt(s, 1) * 100 + digitAt(s, 2) * 10 + digitAt(s, 3);
        final int n2 = digitAt(s, 4) * 10 + digitAt(s, 5);
        final int n3 = digitAt(s, 6) * 10 + digitAt(s, 7);
        final int n4 = digitAt(s, 9) * 10 + digitAt(s, 10);
        final int n5 = digitAt(s, 12) * 10 + digitAt(s, 13);
        final int n6 = digitAt(s, 15) * 10 + digitAt(s, 16);
        // Month is 0-based in Calendar, so "20240315" sets month index 2 for March. Milliseconds
        // are zeroed so that equal strings give equal Dates.
        calendar.set(1, n);
        calendar.set(2, n2 - 1);
        calendar.set(5, n3);
        calendar.set(11, n4);
        calendar.set(12, n5);
        calendar.set(13, n6);
        calendar.set(14, 0);
        return calendar.getTime();
    }
    
    public static Calendar toLocalCalendar(final String s, final Calendar calendar) {
        final Date utcInto = parseUtcInto(s, calendar);
        // The zone is switched after parsing, so the same instant is read back in the device zone.
        calendar.setTimeZone(TimeUtil.DEFAULT_ZONE);
        calendar.setTime(utcInto);
        return calendar;
    }
    
    public static void appendTimePart(final int n, final StringBuffer sb, final boolean b) {
        if (n < 10) {
            sb.append("0");
        }
        sb.append(n);
        if (b) {
            sb.append(":");
        }
    }
    
    public static String formatTime(final String s, final Calendar calendar) {
        final Calendar localCalendar = toLocalCalendar(s, calendar);
        final StringBuffer sb = new StringBuffer();
        appendTimePart(localCalendar.get(11), sb, true);
        appendTimePart(localCalendar.get(12), sb, true);
        appendTimePart(localCalendar.get(13), sb, false);
        return sb.toString();
    }
    
    /**
     * The month and day are read from calendar after it has been converted to the local zone, the
     * same object as localCalendar.
     */
    public static String formatDate(final String s, final Calendar calendar) {
        final Calendar localCalendar = toLocalCalendar(s, calendar);
        final StringBuffer sb = new StringBuffer();
        sb.append(calendar.getDisplayName(2, 1, LanguageManager.getAppLocale()));
        sb.append(" ");
        sb.append(calendar.get(5));
        sb.append(" ");
        appendTimePart(localCalendar.get(11), sb, true);
        appendTimePart(localCalendar.get(12), sb, true);
        appendTimePart(localCalendar.get(13), sb, false);
        return sb.toString();
    }
    
    /**
     * Only the largest non-zero unit is shown, so 90 minutes reads as 1 hour. Anything under one
     * second returns null. English uses its own string set.
     */
    public static String formatDuration(final long n) {
        final boolean equals = LanguageManager.getAppLanguageTag().equals("en");
        final TimeUnit milliseconds = TimeUnit.MILLISECONDS;
        final long days = milliseconds.toDays(n);
        if (days > 0L) {
            return AndroidResources.getFormattedString(equals ? StringIds2.duration_days_en : StringIds2.duration_days, days);
        }
        final long hours = milliseconds.toHours(n);
        if (hours > 0L) {
            return AndroidResources.getFormattedString(equals ? StringIds2.duration_hours_en : StringIds2.duration_hours, hours);
        }
        final long minutes = milliseconds.toMinutes(n);
        if (minutes > 0L) {
            return AndroidResources.getFormattedString(equals ? StringIds2.duration_minutes_en : StringIds2.duration_minutes, minutes);
        }
        final long seconds = milliseconds.toSeconds(n);
        if (seconds > 0L) {
            return AndroidResources.getFormattedString(equals ? StringIds2.duration_seconds_en : StringIds2.duration_seconds, seconds);
        }
        return null;
    }
    
    static {
        UTC_ZONE = TimeZone.getTimeZone("GMT");
        // Captured once at class load, so later changes to the device zone are not seen.
        DEFAULT_ZONE = TimeZone.getDefault();
        DISPLAY_DATE_FORMAT = new SimpleDateFormat("EEE. MMM d");
    }
}
