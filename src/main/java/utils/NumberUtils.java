/*
 * Static helpers that format numbers for display and parse feed or user text back into numbers.
 * The static block builds shared DecimalFormat instances for the English locale and aliases them
 * under public names. Formatters switch to K, M or B suffixes for large magnitudes, and the
 * parsers report bad input as null or a sentinel instead of throwing, except parseDoubleStrict.
 */
package utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import control.Price;
import control.PriceRule;

import text.CoreUtils;

public abstract class NumberUtils {
    /**
     * Mutable; newFormat and newFormatWithPattern read it on every call, while the prebuilt
     * formats and DEFAULT_LOCALE keep the value it had during static initialization.
     */
    public static Locale locale;
    public static final NumberFormat defaultFormat;
    public static final NumberFormat integerFormat;
    public static final NumberFormat preciseFormat;
    public static final NumberFormat oneDigitFormat;
    /** The locale the formats are built for (the initial value of locale). */
    public static final Locale DEFAULT_LOCALE;
    /** Names of defaultFormat and integerFormat that callers use. */
    public static final NumberFormat DEFAULT_FORMAT;
    public static final NumberFormat INT_FORMAT;

    public static final Locale LOCALE;
    /** The format of amounts (the default number format). */
    public static final NumberFormat amountFormat;

    /** The value with exactly the given number of decimals, no grouping. */
    public static String toString(double value, int decimals) {
        // Built per call so no shared format is altered; toString(1234.5, 2) gives "1234.50".
        NumberFormat format = NumberFormat.getNumberInstance(DEFAULT_LOCALE);
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        return format.format(value);
    }

    /** A money amount: grouped, two decimals. */
    public static String formatCurrency(double value) {
        // Grouping stays on: formatCurrency(1234.5) gives "1,234.50".
        NumberFormat format = NumberFormat.getNumberInstance(DEFAULT_LOCALE);
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format.format(value);
    }

    public static NumberFormat getFormat() {
        return defaultFormat;
    }

    /** Rounds halves away from zero (see roundHalfUp). */
    public static long round(double value) {
        // roundHalfUp(-2.5) is -3, where Math.round(-2.5) would give -2.
        return (long) roundHalfUp(value);
    }

    /** The number, or null for a null, empty or non-numeric text. */
    public static Long parseLongOrNull(String value) {
        if (CoreUtils.isEmpty(value)) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed, so " 42 " parses to 42.
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String formatNumber(double value) {
        return formatWith(value, defaultFormat);
    }

    public static String formatWith(double value, NumberFormat format) {
        // Magnitudes from 1000 up are truncated to long and abbreviated: 1234.7 becomes 1234,
        // formatHundreds(1234) gives "1.2", and the result is "1.2K". A null format falls back to
        // Double.toString.
        if (Math.abs(value) < 1000.0D) {
            return format != null ? format.format(value) : Double.toString(value);
        } else {
            return formatAbbreviated((long) value);
        }
    }

    public static String formatCompact(double value, NumberFormat format) {
        // Abbreviation starts at a million here, not at 1000 as in formatWith: 2,345,678 scales to
        // 2.345678 and oneDigitFormat gives "2.3M".
        if (Math.abs(value) < 1.0E6D) {
            return format == null ? "" + value : format.format(value);
        } else if (Math.abs(value) < 1.0E9D) {
            return oneDigitFormat.format(value / 1000000D) +  "M";
        } else {
            return oneDigitFormat.format(value / 1000000000D) + "B";
        }
    }

    /**
     * Rounds to hundreds, a remainder of 50 or more rounding up, then puts a point before the last
     * digit or drops that digit when it is 0. 1250 gives 13, shown as "1.3"; 2000 gives 20, shown
     * as "2".
     */
    public static String formatHundreds(long amount) {
        long hundreds = amount / 100L;
        String value = Long.toString(amount % 100L >= 50L ? hundreds + 1L : hundreds);
        int lastCharIdx = value.length() - 1;

        if (value.charAt(lastCharIdx) == '0') {
            value = value.substring(0, lastCharIdx);
        } else {
            value = value.substring(0, lastCharIdx) + "." + value.substring(lastCharIdx);
        }
        return value;
    }

    public static String formatAbbreviated(long value) {
        long abs = Math.abs(value);
        // Expects a magnitude of at least 1000; formatWith and formatShort send smaller values
        // elsewhere. Millions are divided by 1000 first, so 1,500,000 becomes
        // formatHundreds(1500), giving "1.5M".
        if (abs >= 1000L && abs < 1000000L) {
            return formatHundreds(value) + "K";
        } else {
            return abs < 1000000000L ? formatHundreds(value / 1000L) + "M" :
                    formatHundreds(value / 1000000L) + "B";
        }
    }

    public static String formatShort(long value) {
        // 999 stays "999"; 1000 becomes "1K".
        if (Math.abs(value) < 1000L) {
            return Long.toString(value);
        } else {
            return formatAbbreviated(value);
        }
    }

    public static DecimalFormat newFormat() {
        // The default pattern is kept and only its symbols are replaced with those of the current
        // locale.
        DecimalFormat decFormatter = new DecimalFormat();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        decFormatter.setDecimalFormatSymbols(symbols);
        return decFormatter;
    }

    public static DecimalFormat newFormatWithPattern(String pattern) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        return new DecimalFormat(pattern, symbols);
    }

    public static boolean isNearZero(String value) {
        Double numericValue = null;
        // Parsing only runs when isNotBlank returns true; any other input returns false.
        if (CoreUtils.isNotBlank(value)) {
            try {
                numericValue = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                MessageUtils.logError("NumberUtils. Can't parse data as Double. Data: " + value);
            }
        }
        // Strictly below 0.01 in magnitude: "0.005" gives true, "0.01" gives false, and unparsable
        // text is logged and gives false.
        return numericValue != null && Math.abs(numericValue) < 0.01D;
    }

    public static String formatRange(int unit, int value) {
        return CoreUtils.padLeft(unit, value);
    }

    public static int clamp(int value, int min, int max) {
        // min is applied last, so it wins when min exceeds max: clamp(5, 10, 0) returns 10.
        return Math.max(min, Math.min(value, max));
    }

    public static Double parseNumber(String value) {
        try {
            // Commas are removed before sanitize, so "1,234.5" becomes "1234.5". Any exception,
            // including the one a null value raises at contains, yields null.
            if (value.contains(",")) {
                StringBuffer sb = new StringBuffer(value);
                StringHelper.removeAllIn(sb, ",");
                value = sb.toString();
            }
            value = CoreUtils.sanitize(value);
            double doubleValue = Double.parseDouble(value);
            return doubleValue;
        } catch (Exception e) {
            return null;
        }
    }

    public static long parseLongRounded(String value) {
        return parseLong(value, ParseLongRoundType.APPLY_ROUND);
    }

    public static long parseLong(String value, ParseLongRoundType roundType) {
        Double dvalue = parseNumber(value);
        if (dvalue != null) {
            // Long.MAX_VALUE marks unparsable input. APPLY_FLOOR floors; any other type uses
            // Math.round, so "2.5" gives 3 and "-2.5" gives -2.
            return (roundType == ParseLongRoundType.APPLY_FLOOR) ? (long) Math.floor(dvalue) : Math.round(dvalue);
        } else {
            return Long.MAX_VALUE;
        }
    }

    public static double parseDoubleStrict(String raw) {
        // Unlike the other parsers here, this one throws on bad text.
        return Double.parseDouble(raw);
    }

    public static double roundHalfUp(double val) {
        // Rounds the magnitude and restores the sign, so halves go away from zero: 2.5 gives 3.0
        // and -2.5 gives -3.0.
        double a = Math.abs(val);
        a = Math.floor(a + 0.5D);
        return val >= 0.0D ? a : -a;
    }

    public static Double parseAmount(String amount) {

        if (CoreUtils.isEmpty(amount)){
            return null;
        }
        // Markers are stripped first; text that held only markers then returns null.
        amount = amount.replace("IPO", "").replace("~","");

        if (CoreUtils.isEmpty(amount)){
            return null;
        }

        if (CoreUtils.stringsEqual(amount, "n/a")){
            return null;
        }
        try {
            double multiply = 1.0;
            char i = amount.charAt(0);
            // A leading character that is neither digit nor sign, such as a currency symbol, is
            // dropped; if that empties the text, the charAt below throws and the catch returns
            // null.
            if (!Character.isDigit(i) && i != '+' && i != '-') {
                amount = amount.substring(1);
            }

            i = amount.charAt(amount.length() - 1);
            // A trailing % is removed without scaling, so "12%" gives 12.0; k, m and b set a
            // multiplier of 1e3, 1e6 or 1e9, so "$1.5K" gives 1500.0. Any other trailing character
            // is left for the parsers below.
            if (!Character.isDigit(i)) {
                if (i == '%') {
                    amount = amount.substring(0, amount.length() - 1);
                }else if (i == 'k' || i == 'K') {
                    amount = amount.substring(0, amount.length() - 1);
                    multiply = 1.0E3;
                } else if (i == 'm' || i == 'M') {
                    amount = amount.substring(0, amount.length() - 1);
                    multiply = 1.0E6;
                } else if (i == 'b' || i == 'B') {
                    amount = amount.substring(0, amount.length() - 1);
                    multiply = 1.0E9;
                }
            }

            amount = amount.replace(",", "");
            // Holds the position of a slash, or of an apostrophe when there is no slash; each
            // picks a PriceRule to parse fractional price text.
            int spaceIdx = amount.indexOf('/');
            String newFraction;
            if (spaceIdx == -1) {
                spaceIdx = amount.indexOf('\'');
                if (spaceIdx == -1) {
                    try {
                        // A failed plain parse falls through to the final return null.
                        return multiply * Double.parseDouble(amount);
                    } catch (NumberFormatException e) {
                        // just ignore
                    }
                } else {
                    PriceRule price = PriceRule.fromRule(4, "4,64");
                    Price parsed = price.parsePrice(amount);
                    if (parsed == null) {
                        return null;
                    }
                    return multiply * parsed.getValue();
                }
            } else {
                newFraction = amount.substring(spaceIdx + 1);
                PriceRule price = PriceRule.fromRule(2, newFraction);
                Price parsed = price.parsePrice(amount);
                if (parsed == null) {
                    return null;
                }
                return multiply * parsed.getValue();
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    public static String formatBigDecimal(Double value) {
        if (value == null)
            return null;
        // BigDecimal.valueOf goes through Double.toString, so the scale equals the decimals that
        // string shows: 1.25 keeps two decimals and 100.0 prints as "100".
        BigDecimal decimal = BigDecimal.valueOf(value);
        DecimalFormat decimalFormat = newFormat();
        decimalFormat.setMaximumFractionDigits(decimal.scale());
        return decimalFormat.format(decimal);
    }

    public static String formatFixed(double value, int numDecimals) {
        // formatFixed(3.14159, 2) gives "3.14".
        return formatFractionRange(value, numDecimals, numDecimals);
    }

    public static String formatFractionRange(double value, int minDecimals, int maxDecimals) {
        // Only the exact values Double.MAX_VALUE and Double.MIN_VALUE (the smallest positive
        // double) count as empty and give ""; a logged formatting failure also gives "".
        boolean isEmpty = CoreUtils.objectsEqual(value, Double.MAX_VALUE) || CoreUtils.objectsEqual(value, Double.MIN_VALUE);
        String result = "";
        if (!isEmpty) {
            DecimalFormat decimalFormat = null;
            try {
                decimalFormat = newFormat();
                decimalFormat.setMinimumFractionDigits(minDecimals);
                decimalFormat.setMaximumFractionDigits(maxDecimals);
                return decimalFormat.format(value);
            } catch (Exception e) {
                MessageUtils.logException(e);
            }
        }
        return result;
    }

    static {
        // Set first because every newFormat call below reads it.
        locale = Locale.ENGLISH;
        defaultFormat = newFormat();
        // Up to two decimals with at least one integer digit, so 0.5 prints "0.5".
        defaultFormat.setMaximumFractionDigits(2);
        defaultFormat.setMinimumIntegerDigits(1);
        // Pattern "#" has no grouping, so 12345 prints "12345"; up to two decimals are allowed.
        integerFormat = newFormatWithPattern("#");
        integerFormat.setMaximumFractionDigits(2);
        preciseFormat = newFormat();
        preciseFormat.setMaximumFractionDigits(4);
        preciseFormat.setMinimumIntegerDigits(1);
        oneDigitFormat = newFormat();
        oneDigitFormat.setMaximumFractionDigits(1);
        // The aliases point at the same objects, so a change made through one shows through the
        // other.
        DEFAULT_LOCALE = locale;
        DEFAULT_FORMAT = defaultFormat;
        INT_FORMAT = integerFormat;
        LOCALE = locale;
        amountFormat = defaultFormat;
    }

    public static enum ParseLongRoundType {
        APPLY_ROUND, APPLY_FLOOR
    }
}
