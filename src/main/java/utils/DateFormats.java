/*
 * Collects shared date and time formatters plus helpers that build timestamps by hand from a
 * Calendar. The fixed-pattern formatters are created once at class load. The three locale-bound
 * ones are built lazily on first request with the app locale and then reused. The create methods
 * return a new formatter on each call, and appendTime is the common time writer behind
 * formatShortStamp and formatTimeStamp.
 */
package utils;

import app.shared.activity.login.LanguageManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("java:S1659")
public abstract class DateFormats {


	/**
	 * Shared by formatCompact, formatDate and parseDate; createCompactFormat builds a separate
	 * instance with the same pattern.
	 */
	public static final SimpleDateFormat compactTimestampFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.ENGLISH);

	/**
	 * The raw offset in milliseconds is divided by 3,600,000 with integer division and read once
	 * at class load. Daylight saving is not included and fractional hours are truncated, so an
	 * offset of +5:30 (19,800,000 ms) gives 5.
	 */
	public static final int timeZoneOffsetHours = Calendar.getInstance().getTimeZone().getRawOffset()/ 3600000;

	public static int getTimeZoneOffsetHours() { return timeZoneOffsetHours; }

	public static final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	/** The time (ms) as a short date and time. */
	public static String dateTimeShortFormat(long timestamp) {
		return dateTimeFormat.format(new java.util.Date(timestamp));
	}

	/** A date alone, short, in the device's locale (the date half of dateTimeFormat). */
	public static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

	/** A time alone, short, in the device's locale (the time half of dateTimeFormat). */
	public static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

	public static final DateFormat monthDayFormat = new SimpleDateFormat("MMM dd");

	public static final DateFormat timeOnlyFormat = new SimpleDateFormat("HH:mm:ss");

	public static final DateFormat englishTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

	public static final DateFormat shortDateFormat = new SimpleDateFormat("M/d/yy");

	public static final DateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);

	public static final DateFormat dayMonthYearFormat = new SimpleDateFormat("dd MMM yy");

	public static final DateFormat dayMonthTimeFormat = new SimpleDateFormat("dd MMM HH:mm");

	/**
	 * Lowercase yyyy is the calendar year; uppercase YYYY would be week-year, which differs near New Year.
	 */
	public static final DateFormat fullTimestampFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");

	public static final DateFormat monthFormat = new SimpleDateFormat("MMM");

	public static final DateFormat dayFormat = new SimpleDateFormat("dd");

	public static final DateFormat yearFormat = new SimpleDateFormat("yyyy");

	public static String buildStampedKey(String prefix, String suffix) {
		final Calendar calendar = Calendar.getInstance();
		// The extra 14 characters size the buffer for a four-digit year and five two-character
		// fields; StringBuffer grows if the text is longer.
		final StringBuffer stringBuffer = new StringBuffer(prefix.length() + suffix.length() + 14);
		stringBuffer.append(prefix);
		stringBuffer.append(calendar.get(1)); // YEAR
		// Calendar months start at 0, so 1 is added to give 1 to 12.
		stringBuffer.append(NumberUtils.formatRange(1 + calendar.get(2), 2)); // MONTH
		stringBuffer.append(NumberUtils.formatRange(calendar.get(5), 2)); // DAY_OF_MONTH
		stringBuffer.append(NumberUtils.formatRange(calendar.get(11), 2)); // HOUR_OF_DAY
		stringBuffer.append(NumberUtils.formatRange(calendar.get(12), 2)); // MINUTE
		stringBuffer.append(NumberUtils.formatRange(calendar.get(13), 2)); // SECOND
		stringBuffer.append(suffix);
		return stringBuffer.toString();
	}

	public static String formatDateTime(long time) {
		return dateTimeFormat.format(new Date(time));
	}

	public static SimpleDateFormat createCompactFormat() {
		return new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.ENGLISH);
	}

	/**
	 * DateFormat.format accepts a Number and treats it as epoch milliseconds, so the boxed Long is
	 * formatted directly.
	 */
	public static String formatCompact(Long build) {
		return compactTimestampFormat.format(build);
	}

	public static String formatDate(Date build){
		return compactTimestampFormat.format(build);
	}

	public static SimpleDateFormat createMillisFormat() {
		return new SimpleDateFormat("HH:mm:ss:SSS", Locale.ENGLISH);
	}

	/**
	 * Overwrites the caller's Calendar with the given time, then writes a yyMMdd HH:mm:ss stamp;
	 * the calendar's time zone decides the fields.
	 */
	public static String formatShortStamp(long arg, final Calendar cal) {
		cal.setTimeInMillis(arg);
		StringBuilder sb = new StringBuilder(20);
		String y = NumberUtils.formatRange(cal.get(Calendar.YEAR),2);
		// Keeps only the last two characters of the year text, so a four-digit year becomes two
		// digits; text of two characters or fewer is kept whole.
		sb.append(y, y.length() > 2 ? y.length() - 2 : 0,y.length());
		sb.append(NumberUtils.formatRange(cal.get(Calendar.MONTH) + 1,2));
		sb.append(NumberUtils.formatRange(cal.get(Calendar.DAY_OF_MONTH),2));
		sb.append(' ');
		appendTime(cal, sb,false);
		return sb.toString();
	}

	/**
	 * Also moves the caller's Calendar to the given time; the result is HH:mm:ss:SSS, with a colon
	 * before the milliseconds.
	 */
	public static String formatTimeStamp(long arg, final Calendar cal) {
		cal.setTimeInMillis(arg);
		StringBuilder sb = new StringBuilder();
		appendTime(cal, sb,true);
		return sb.toString();
	}

	/**
	 * Synchronized so concurrent first calls build only one instance; the locale is read once, so
	 * a later app locale change does not reach this formatter.
	 */
	public static synchronized SimpleDateFormat getLocalizedTimeFormat() {
		if (DateFormats.localizedTimeFormat == null) DateFormats.localizedTimeFormat = new SimpleDateFormat("HH:mm:ss", LanguageManager.getAppLocale());
		return DateFormats.localizedTimeFormat;
	}

	public static synchronized SimpleDateFormat getLocalizedDateFormat() {
		if (DateFormats.localizedDateFormat == null) DateFormats.localizedDateFormat = new SimpleDateFormat("MMM dd, yyyy", LanguageManager.getAppLocale());
		return DateFormats.localizedDateFormat;
	}

	/**
	 * Throws ParseException when the start of the text does not match yyyyMMdd-HH:mm:ss.
	 */
	public static Date parseDate(String arg) throws ParseException {
		return compactTimestampFormat.parse(arg);
	}

	public static synchronized SimpleDateFormat getTimeZoneTimeFormat() {
		if (DateFormats.timeZoneTimeFormat == null) DateFormats.timeZoneTimeFormat = new SimpleDateFormat("HH:mm:ss z", LanguageManager.getAppLocale());
		return DateFormats.timeZoneTimeFormat;
	}

	public static SimpleDateFormat createTimeFormat() {
		return new SimpleDateFormat("HH:mm:ss",Locale.ENGLISH);
	}

	public static void appendTime(Calendar arg, StringBuilder sb, boolean withMillis) {
		sb.append(NumberUtils.formatRange(arg.get(Calendar.HOUR_OF_DAY),2));
		sb.append(':');
		sb.append(NumberUtils.formatRange(arg.get(Calendar.MINUTE),2));
		sb.append(':');
		sb.append(NumberUtils.formatRange(arg.get(Calendar.SECOND),2));
		if (withMillis) {
			sb.append(':');
			sb.append(NumberUtils.formatRange(arg.get(Calendar.MILLISECOND), 3));
		}
	}

	/**
	 * Null until the matching synchronized getter first runs; public, so writes from elsewhere
	 * bypass that lazy setup.
	 */
	public static SimpleDateFormat timeZoneTimeFormat;
	public static SimpleDateFormat localizedTimeFormat;
	public static SimpleDateFormat localizedDateFormat;

}
