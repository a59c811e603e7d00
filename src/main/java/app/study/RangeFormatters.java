/*
 * Turns scaled long values (value divided by a denominator) into short labels. chooseFormatter and
 * chooseRangeFormatter pick a formatter by magnitude: large values get a K, M, B or T suffix, and
 * smaller ones get the given PriceRule or a fixed number of decimals. formatValue applies the
 * range variant and places the minus sign by layout direction.
 */
package app.study;

import control.PriceRule;
import app.shared.util.BaseUIUtil;

public abstract class RangeFormatters {

    public static final ValueFormatter FMT_4_DECIMALS = new ValueFormatter() {
        @Override
        public String format(long value, long DENOM) {
            return format4Decimals(value, DENOM);
        }
    };

    public static final ValueFormatter FMT_3_DECIMALS = new ValueFormatter() {
        @Override
        public String format(long value, long DENOM) {
            return format3Decimals(value, DENOM);
        }
    };

    public static final ValueFormatter FMT_2_DECIMALS = new ValueFormatter() {
        @Override
        public String format(long value, long DENOM) {
            return format2Decimals(value, DENOM);
        }
    };

    public static final ValueFormatter FMT_WHOLE = new ValueFormatter() {
        @Override
        public String format(long value, long DENOM) {
            return formatWhole(value, DENOM);
        }
    };

    public static final ValueFormatter FMT_THOUSANDS = new ValueFormatter() {
        @Override
        public String format(long value, long DENOM) {
            return formatThousands(value, DENOM);
        }
    };

    public static final ValueFormatter FMT_MILLIONS = new ValueFormatter() {
        @Override
        public String format(long value, long DENOM) {
            return formatMillions(value, DENOM);
        }
    };

    public static final ValueFormatter FMT_BILLIONS = new ValueFormatter() {
        @Override
        public String format(long value, long DENOM) {
            return formatBillions(value, DENOM);
        }
    };

    public static final ValueFormatter FMT_TRILLIONS = new ValueFormatter() {
        @Override
        public String format(long value, long DENOM) {
            return formatTrillions(value, DENOM);
        }
    };

    /**
     * Thresholds are inclusive except trillions, which needs strictly more than 1e12. For example,
     * value 2500000 with DENOM 100 gives d = 25000, which selects FMT_THOUSANDS and prints 25K.
     */
    public static ValueFormatter chooseFormatter(long value, long DENOM, PriceRule priceRule) {
        double d = (double) value / (double) DENOM;
        if (d > 1e12) {
            return FMT_TRILLIONS;
        } else if (d >= 1e9) {
            return FMT_BILLIONS;
        } else if (d >= 1e6) {
            return FMT_MILLIONS;
        } else if (d >= 1e3) {
            return FMT_THOUSANDS;
        } else
            if (priceRule != null) {
                return priceRule;
            } else if (d <= 0.01 && DENOM >= 100 * 100) {
                return FMT_4_DECIMALS;
            } else if (d <= 0.1 && DENOM >= 100 * 10) {
                return FMT_3_DECIMALS;
            } else if (d <= 1.0) {
                return FMT_2_DECIMALS;
            } else {
                return FMT_WHOLE;
            }
    }

    /**
     * Same shape as chooseFormatter, but the bounds are strict and higher, and thousands start
     * only above 1e5. For example, d = 50000 with no rule and DENOM 100 gives FMT_WHOLE.
     */
    public static ValueFormatter chooseRangeFormatter(long value, long DENOM, PriceRule used) {
        double d = (double) value / (double) DENOM;
        if (d > 1e13) {
            return FMT_TRILLIONS;
        } else if (d > 1e10) {
            return FMT_BILLIONS;
        } else if (d > 1e7) {
            return FMT_MILLIONS;
        } else if (d > 1e5) {
            return FMT_THOUSANDS;
        } else
            if (used != null) {
                return used;
            } else if (d < 100.0 && DENOM >= 1000) {
                return FMT_3_DECIMALS;
            } else if (d < 1000.0) {
                return FMT_2_DECIMALS;
            } else {
                return FMT_WHOLE;
            }
    }

    /**
     * Writes the sign, the integer part, a point, then the fraction scaled by mul and reduced
     * modulo mul, left-padded with zeros to numDigits. For example, num -7, denom 100, two digits
     * gives integer part 0 and fraction "7", padded to "-0.07".
     */
    public static String formatScaled(int numDigits, int mul, long num, long denom) {
        int dec;
        long v = Math.abs(num);
        StringBuilder out = new StringBuilder();

        if (num < 0) {
            out.append('-');
        }

        long dollars = v / denom;
        out.append(dollars);
        out.append('.');

        // pad the fraction with leading zeros up to numDigits
        String fraction = Long.toString((long) ((float) v / denom * mul) % mul);
        for (dec = numDigits - fraction.length(); --dec >= 0; ) {
            out.append('0');
        }

        out.append(fraction);
        return out.toString();
    }

    public static String formatWhole(long num, long denom) {
        return Long.toString(num / denom);
    }

    public static String format2Decimals(long num, long denom) {
        return formatScaled(2, 100, num, denom);
    }

    public static String format3Decimals(long num, long denom) {
        return formatScaled(3, 1000, num, denom);
    }

    public static String format4Decimals(long num, long denom) {
        return formatScaled(4, 10000, num, denom);
    }

    public static String formatBillions(long num, long denom) {
        return String.valueOf(num / denom / 1000000000) + "B";
    }

    /**
     * Integer division drops the remainder, so 1999 with denom 1 prints 1K.
     */
    public static String formatThousands(long num, long denom) {
        return String.valueOf(num / denom / 1000) + "K";
    }

    public static String formatMillions(long num, long denom) {
        return String.valueOf(num / denom / 1000000) + "M";
    }

    public static String formatTrillions(long num, long denom) {
        return String.valueOf(num / denom / 1000000000000l) + "T";
    }

    /**
     * Negative values are formatted by magnitude, so the magnitude thresholds apply to them too.
     * The minus sign goes after the text in right-to-left layouts and before it otherwise.
     */
    public static String formatValue(long num, long denom, PriceRule priceRule) {
        if (num < 0) {
            long v = Math.abs(num);
            return BaseUIUtil.isRtlLayout() ?
                chooseRangeFormatter(v, denom, priceRule).format(v, denom) + "-" :
                "-" + chooseRangeFormatter(v, denom, priceRule).format(v, denom);
        }
        return chooseRangeFormatter(num, denom, priceRule).format(num, denom);
    }
}
