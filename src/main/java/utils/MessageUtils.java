package utils;

import column.WebAppColumnsDescriptorWrapper;
import fix.tag.FieldTags;
import app.flags.BitMask;
import app.flags.MarketDataField;
import text.CoreUtils;
import text.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public abstract class MessageUtils extends CoreUtils {

	public static boolean debugMode = false, multiline = false;

	public static String formatFields(int keyLength, int v, List lines){
		StringBuilder sb = new StringBuilder((multiline) ? "\n" : "");

		for (String[] cols : (List<String[]>)lines){
			if (cols.length==3) {
				String key = (multiline) ? padLeft(cols[0], keyLength) : cols[0],
						maxValue = (multiline) ? padLeft(cols[1], v) : cols[1],
						value = cols[2],
						spaces = (multiline) ? " " : (isNotBlank(cols[1])) ? "|" : "";
				sb.append((multiline) ? maxValue : key).append(spaces)
						.append((multiline) ? key : maxValue)
						.append((multiline) ? " = " : "=").append(value)
						.append((multiline) ? "\n" : "\u0001");
			}
			else sb.append(cols[0]);
		}
		return sb.toString();
	}

	public static void logInfo(String arg) {
		final Logger logger = AsyncLogger.getPrimaryLogger();
		if (null != logger) logger.log(arg);
	}
	
	public static boolean hasItems(Collection arg) {
		return !isNullOrEmpty(arg);
	}

	public static void logDebug(String arg) {
		final Logger logger = AsyncLogger.getPrimaryLogger();
		if (null == logger) return;
		logger.debug(arg);
	}
	
	public static boolean isExtLogEnabled() {
		final Logger logger = AsyncLogger.getPrimaryLogger();
		return null != logger && logger.extLogEnabled();
	}

	public static String capitalize(String arg) {
		if (isEmpty(arg)) return "";
		char start = arg.charAt(0);
		if (Character.isUpperCase(start)) return arg;
		return Character.toUpperCase(start) + arg.substring(1);
	}

	public static boolean isNumeric(String s){
		try {
			Double.parseDouble(s);
			return true;
		}
		catch (final NumberFormatException e) {
			return false;
		}
	}

	public static String describeBitSet(String bs) {
		final StringBuffer sb = new StringBuffer();
		final WebAppColumnsDescriptorWrapper wcw = WebAppColumnsDescriptorWrapper.getInstance();
		final List<Integer> tags = BitMask.toIds(BitMask.fromBase64(bs));
		for (Integer t : tags) {
			String n = MarketDataField.nameOf(t);
			if (isEmpty(n) && null != wcw) n = wcw.getIdByFixTag(t);
			sb.append("[").append(t).append("=")
				.append(null == n ? "UNKNOWN" : n)
				.append("] ");
		}
		return(tags.size() > 0) ? sb.toString() : "no bits set";
	}

	public static boolean equalsIgnoreCaseSafe(String s1, String s2) {
		return (isEmpty(s1)) ? isEmpty(s2) : s1.equalsIgnoreCase(s2);
	}

	public static final Pattern invalidPercentPattern = Pattern.compile("%(?![0-9a-fA-F]{2})");
	public static final Pattern plusPattern = Pattern.compile("\\+");

	public static String decodeUrl(String url, Logger logger) {
		if (isEmpty(url)) return "";

		try {
			// Step 1: Fix invalid percent-encoded sequences
			String fixed = invalidPercentPattern.matcher(url).replaceAll("%25");

			// Step 2: Replace all + with %2B
			fixed = plusPattern.matcher(fixed).replaceAll("%2B");

			// Step 3: Decode
			return URLDecoder.decode(fixed, "UTF-8");
		}
		catch (final UnsupportedEncodingException e) {
			if (null != logger) logger.err("Cannot decode URL: " + url);
		}
		return "";
	}

	public static boolean isZeroOrMax(double amt){
		return isZero(amt) || amt == Double.MAX_VALUE;
	}

	public static boolean isZeroOrMaxLong(long amt){
		return amt == 0 || amt == Long.MAX_VALUE;
	}

	public static boolean isNullOrZeroOrMax(Double d){
		return d== null || isZeroOrMax(d);
	}

	public static boolean isNullOrZero(Integer i){
		return i== null || isZeroOrMaxInt(i);
	}

	public static boolean isFinite(double d) {
		return (d != Double.MAX_VALUE) && !Double.isNaN(d) && !Double.isInfinite(d);
	}

	public static boolean isFiniteNonMin(double d) {
		
		return (d != Double.MIN_VALUE) && isFinite(d);
	}

	public static boolean isZero(double d){
		return (d == 0 || d == 0 || d == -0.);
	}

	public static Integer toIntegerExact(Double d) {
		if (null==d) return null;
		if (d != Math.floor(d) || Double.isInfinite(d)) logError("Cannot safely convert double to integer without precision loss, d="+d);
		return d.intValue();
	}
	
	public static Double toDouble(Integer i) {
		if (null==i) return null;
		return (double)i;
	}

	public static double doubleOrDefault(Double d, double defaultValue) {
		return (d != null ? d : defaultValue);
	}
	public static int intOrDefault(Integer i, int defaultValue) {
		return (i != null ? i : defaultValue);
	}

	public static long longOrDefault(Long l, long defaultValue) {
		return (l != null ? l : defaultValue);
	}

	public static boolean boolOrDefault(Boolean b, boolean defaultValue) {
		return (b != null ? b : defaultValue);
	}

	public static boolean isTrue(AtomicBoolean arg) { return (null != arg && arg.get()); }

	public static String joinList(List lst, String sep) {
		final StringBuffer sb = new StringBuffer();
		if (null != lst) {
			final int len = lst.size();
			for (int a=0; a<len; a++) {
				if (sb.length() > 0) sb.append(sep);
				sb.append(lst.get(a));
			}
		}
		return sb.toString();
	}

	public static void logError(String arg) {
		final Logger logger = AsyncLogger.getPrimaryLogger();
		if (null != logger) logger.err(arg);
	}
	
	public static void logErrorWithCause(String arg, Throwable ex) {
		final Logger logger = AsyncLogger.getPrimaryLogger();
		if (null != logger) logger.err(arg,ex);
	}

	public static void logException(Exception arg) {
		final Logger logger = AsyncLogger.getPrimaryLogger();
		if (null != logger) logger.err(arg);
	}
	
	public static void logWithFlag(String arg, boolean x) {
		final Logger logger = AsyncLogger.getPrimaryLogger();
		if (null != logger) logger.log(arg,x);
	}

	public static void logWarning(String arg) {
		final Logger logger = AsyncLogger.getPrimaryLogger();
		if (null != logger) logger.warning(arg);
	}

	public static boolean isEmptyCollection(Collection arg) {
		return (null == arg || arg.isEmpty());
	}

	public static boolean hasExtLog() {
		final Logger logger = AsyncLogger.getPrimaryLogger();
		return null != logger && logger.extLogEnabled();
	}

	public static CharSequence nullToEmpty(CharSequence arg) {
		return (null == arg) ? "" : arg;
	}

	public static boolean parseBool(String arg) {
		return ("1".equals(arg)) || Boolean.parseBoolean(arg);
	}

	public static String padLeft(String source, int requiredLen){
		StringBuilder sb = new StringBuilder();
		for (int a =source.length(); a<requiredLen; a++) sb.append(" ");
		return sb.append(source).toString();
	}

	// Splits a \u0001-delimited tag=value message and lays it out with resolved tag names
	public static String formatLogMessage(String message) {

		final WebAppColumnsDescriptorWrapper wcw = WebAppColumnsDescriptorWrapper.getInstance();

		List<String[]> ret = new ArrayList<>();
		String[] pairs = message.split("\u0001");

		int maxIdLen = 0, maxNameLen = 0;
		for (String pair : pairs) {
			String[] cols = pair.split("=", 2);
			if (cols.length>1){
				String id = cols[0], text=cols[1];
				try {
					int fieldId = Integer.parseInt(id);
					FieldTags.ActionKey fieldName = FieldTags.forId(fieldId);
					if (null != fieldName) {
						String fName = fieldName.getName();
						maxIdLen = Math.max(maxIdLen, id.length());
						maxNameLen = Math.max(maxNameLen, fName.length());
						if(fieldName.equals(FieldTags.BITSET_FIELD)){
							text += (" " + describeBitSet(text));
						}
						ret.add(new String[]{ id, fName, text });

					} else {
						if (null != wcw) ret.add(new String[]{ id, sanitize(wcw.getIdByFixTag(fieldId)), text });
					}
				} catch (NumberFormatException e){
					logError("Incoming message is malformed. Cannot convert it to user-friendly format for logging.");
					return "";
				}
			}else{
				if (pair.contains("=")) {
					ret.add(new String[]{ cols[0], "", "null" });
				}
				else {
					ret.add(new String[]{ pair });
				}
			}
		}
		return formatFields(maxIdLen, maxNameLen, ret);
	}

	public static boolean isNullOrEmpty(Collection arg) {
		return arg == null || arg.isEmpty();
	}

	public static boolean isNotEmpty(Collection arg) {
		return !isNullOrEmpty(arg);
	}

	public static boolean isNotEmptyCollection(Collection arg) {
		return !isNullOrEmpty(arg);
	}

	public static boolean isNonEmptyCollection(Collection arg) {
		return !isNullOrEmpty(arg);
	}

	public static boolean isNonEmpty(Collection arg) {
		return !isNullOrEmpty(arg);
	}

	public static boolean hasEntries(Collection arg) {
		return !isNullOrEmpty(arg);
	}

	public static boolean hasElements(Collection arg) {
		return !isNullOrEmpty(arg);
	}

	public static void log(String arg) {
		logInfo(arg);
	}

	public static void log(String arg, boolean forceLog) {
		logWithFlag(arg, forceLog);
	}

	public static void i(String arg) {
		logInfo(arg);
	}

	public static void e(String arg) {
		logError(arg);
	}

	public static void warning(String arg) {
		logWarning(arg);
	}

	/** An unexpected condition that is logged as an error. */
	public static void logIssue(String arg) {
		logError(arg);
	}

	public static void logError(String arg, Throwable cause) {
		logErrorWithCause(arg, cause);
	}

	public static void logWarningWithCause(String arg, Throwable cause) {
		logWarning(arg + ": " + AsyncLogger.describe(cause));
	}

	/** Logged when forced or when the extended log is on. */
	public static void logDebug(String arg, boolean forceLog) {
		if (forceLog || hasExtLog()) {
			logDebug(arg);
		}
	}

	/** 0 and Long.MAX_VALUE are the ids of no order. */
	public static boolean isUnsetId(long id) {
		return isZeroOrMaxLong(id);
	}

	public static boolean orFalse(Boolean value, boolean defaultValue) {
		return value != null ? value : defaultValue;
	}
}
