/*
 * Holds a fixed double value with mutable display settings and renders it as decimal text,
 * fraction text such as "3 2/8", or tick text after a quote, caching the result. format picks the
 * style from denominator and digitsInLastPosition and builds it from getIntegerPart, getSeparator
 * and getFractionPart. setDecimals and setDigitsInLastPosition clear the cache. Static helpers do
 * side-dependent arithmetic on raw doubles, where Double.MAX_VALUE marks a missing price and is
 * passed through rather than computed with.
 */
package control;

import java.math.BigDecimal;

import text.CoreUtils;
import utils.AppContextFacade;
import utils.MessageUtils;
import utils.NumberUtils;
import utils.StringHelper;

public class Price {

    public final double value;
    /**
     * Defaults to 2; setDecimals clears cachedText, but writing this public field directly leaves
     * stale cached text.
     */
    public int decimals = 2;
    /**
     * Non-zero switches fraction display to tick form: "'", the numerator, then extra digits from
     * scaleToInt.
     */
    public int digitsInLastPosition;
    /**
     * Output of format without formatText applied; null or empty means it is rebuilt on the next
     * call.
     */
    public String cachedText;
    /**
     * 0 means decimal display; any other value shows the fraction part in units of 1/denominator.
     */
    public int denominator;

    public Price(double value) {
        this.value = value;
    }

    public Price(double value, int denominator) {
        this.value = value;
        this.denominator = denominator;
    }

    /**
     * Null or MAX_VALUE gives MAX_VALUE. Otherwise side 'B' adds 1 and any other side subtracts 1,
     * floored at 0, so 5 gives 6 for 'B' and 4 for 'S', and 0.5 for 'S' gives 0.
     */
    public static double increaseByTick(char side, Double p) {
        double price = Double.MAX_VALUE;

        if (p != null && p != Double.MAX_VALUE) {
            double addValue = side == 'B' ? 1 : -1;

            price = p == Double.MAX_VALUE ? 0 : Math.max(0, p + addValue);
        }

        return price;
    }

    /**
     * MAX_VALUE stays MAX_VALUE; null is treated as 0. Side 'B' subtracts 1 and any other side
     * adds 1, floored at 0, so 5 gives 4 for 'B' and 6 for 'S'.
     */
    public static double decreaseByTick(final char side, Double p) {
        double ret = (p == null || p != Double.MAX_VALUE) ? 0 : Double.MAX_VALUE;
        double price = (p != null) ? p : 0.0;//zero when no price is given
        double addValue = side == 'B' ? -1 : 1;

        if (price != Double.MAX_VALUE) {
            ret = Math.max(0, price + addValue);
        }

        return ret;
    }

    /**
     * BigDecimal.valueOf works from each double's shortest decimal text, so 0.1 + 0.2 gives
     * exactly 0.3. Side 'B' adds q3 to q2, any other side subtracts it, and MAX_VALUE in either
     * input gives MAX_VALUE.
     */
    public static double adjustValue(char q1, double q2, double q3) {
        double price = Double.MAX_VALUE;

        if (q3 != Double.MAX_VALUE && q2 != Double.MAX_VALUE) {
            BigDecimal bigDecimal2 = BigDecimal.valueOf(q2);
            BigDecimal bigDecimal3 = BigDecimal.valueOf(q3);
            price = (q1 == 'B' ? bigDecimal2.add(bigDecimal3) : bigDecimal2.subtract(bigDecimal3)).doubleValue();
        }

        return price;

    }

    /**
     * Side 'B' gives q3 - q2 and other sides give q2 - q3, so 10 and 12 give 2 for 'B' and -2 for
     * 'S'.
     */
    public static double computeDifference(char q1, double q2, double q3) {
        double price = Double.MAX_VALUE;

        if (q3 != Double.MAX_VALUE && q2 != Double.MAX_VALUE) {
            BigDecimal bigDecimal2 = BigDecimal.valueOf(q2);
            BigDecimal bigDecimal3 = BigDecimal.valueOf(q3);
            price = (q1 == 'B' ? bigDecimal3.subtract(bigDecimal2) : bigDecimal2.subtract(bigDecimal3)).doubleValue();
        }

        return price;
    }

    /**
     * Inverse of applyCommission. With commissions 5 on the addition path, 105 gives 100 with
     * "amt" and 105 / 1.05 = 100 as a percent. On the subtraction path, 95 gives 100 in both
     * modes. A side and flags matching neither path give MAX_VALUE.
     */
    public static final double backOutPrice(double commissions, double price, String tag95, boolean contractProfit, boolean trigger95, char side) {

        if (MessageUtils.isZeroOrMax(commissions))
            return Double.MAX_VALUE;

        double commissionsToPrice = commissions / 100;

        if (isAddition(contractProfit, trigger95, side))
            return CoreUtils.stringsEqual(tag95, "amt") ? price - commissions : price / (1 + commissionsToPrice);
        else if (isSubtraction(contractProfit, trigger95, side))
            return CoreUtils.stringsEqual(tag95, "amt") ? price + commissions : price / (1 - commissionsToPrice);
        else
            return Double.MAX_VALUE;
    }

    /**
     * Example: price = 100, commissions = 5 on the addition path gives 105 with "amt" or 100 * 1.05 = 105 as a
     * percent. Zero or MAX_VALUE inputs give MAX_VALUE.
     */
    public static double applyCommission(double price, double commissions, String tag95, boolean contractProfit, boolean trigger95, char side) {
        if (MessageUtils.isZeroOrMax(price) || MessageUtils.isZeroOrMax(commissions)) {
            return Double.MAX_VALUE;
        }

        double commissionsToPrice = commissions / 100;

        if (isAddition(contractProfit, trigger95, side))
            return (CoreUtils.stringsEqual(tag95, "amt")) ? price + commissions : price * (1 + commissionsToPrice);
        else if (isSubtraction(contractProfit, trigger95, side))
            return (CoreUtils.stringsEqual(tag95, "amt")) ? price - commissions : price * (1 - commissionsToPrice);
        else
            return Double.MAX_VALUE;
    }

    public static String formatScaled(double value, int scale) {
        return Long.toString(scaleToInt(value, scale));
    }

    /**
     * Rounds x to the nearest 1/scale, then returns tenths of that, truncated. For x = 0.5 and
     * scale 8: 4, then 4 / 8 = 0.5, times 10 gives 5. For x = 0.125: 1, then 0.125 * 10 = 1.25,
     * which gives 1.
     */
    public static int scaleToInt(double x, int scale) {
        double scaleDivisor = scale;
        long rounded = (long) NumberUtils.roundHalfUp(x * scaleDivisor);
        return (int) ((rounded / scaleDivisor) * 10);
    }

    /**
     * A tag other than "amt" makes the quantity a percent of p. For p = 200, q3 = 5 as a percent
     * gives 10 and q2 = 8 as an amount gives 8, so the result is true. MAX_VALUE in any input
     * gives false.
     */
    public static boolean isGreaterThan(double p, double q2, double q3, String tag55, String tag95) {
        boolean ret = false;

        if (q2 != Double.MAX_VALUE && q3 != Double.MAX_VALUE && p != Double.MAX_VALUE) {
            double amount95 = !CoreUtils.stringsEqual(tag95, "amt") ? q3 * p / 100 : q3;
            double amount55 = !CoreUtils.stringsEqual(tag55, "amt") ? q2 * p / 100 : q2;
            ret = amount95 > amount55;
        }

        return ret;
    }

    /**
     * An unset price is null or Double.MAX_VALUE.
     **/
    public static boolean isUnset(Double price) {
        return price == null || price == Double.MAX_VALUE;
    }

    /**
     * With both flags true, a side counts as both addition and subtraction; callers test
     * isAddition first, so addition wins. A side other than 'B' or 'S' matches neither.
     */
    public static boolean isAddition(boolean contractProfit, boolean trigger95, char side) {
        return (side == 'B' && contractProfit) || ('S' == side && trigger95);
    }

    public static boolean isSubtraction(boolean contractProfit, boolean trigger95, char side) {
        return ('S' == side && contractProfit) || (side == 'B' && trigger95);
    }

    /**
     * Only value is compared; decimals, denominator and tick settings are ignored.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Price price = (Price) o;

        return CoreUtils.objectsEqual(value, price.value);
    }

    public final String format(boolean applyText) {
        String text = cachedText;

        // An empty cache, including the "" stored for MAX_VALUE, is rebuilt each call.
        if (CoreUtils.isEmpty(text)) {
            if (value == Double.MAX_VALUE) {
                text = "";
                this.cachedText = "";
            } else {
                if (denominator == 0) {
                    if (decimals == 0) {
                        // With no denominator and 0 decimals, Java's default text is used, for
                        // example "12.0".
                        text = Double.toString(value);
                    } else {
                        text = formatDecimal();
                    }
                } else {
                    text = formatFraction();
                }

                this.cachedText = text;
            }
        }

        return applyText ? AppContextFacade.formatText(text).toString() : text;
    }

    public void setDecimals(int nc) {
        this.cachedText = null;
        decimals = nc;
    }

    public void setDigitsInLastPosition(int digitsInLastPosition) {
        this.cachedText = null;
        this.digitsInLastPosition = digitsInLastPosition;
    }

    public String getFractionPart() {
        if (value == Double.MAX_VALUE)
            return "0";

        // The fraction is taken from the truncated value and made non-negative, so -3.25 gives
        // 0.25.
        double fraction = Math.abs(value - (int) value);

        if (denominator == 0) {
            int scale = decimals;
            long multiplier = 1;

            while (scale > 0) {
                multiplier *= 10;
                scale--;
            }

            long rounded = (long) NumberUtils.roundHalfUp(fraction * multiplier);
            int asInt = (int) rounded;
            // The modulo drops a carry that rounding pushes into the whole part. For 1.996 with 2
            // decimals, 99.6 rounds to 100, which becomes 0 here, while getIntegerPart rounds
            // 199.6 to 200 and gives 2, together "2.00".
            int ret = (int) (Math.abs(asInt) % multiplier);

            return NumberUtils.formatRange(ret, decimals);
        } else {
            // With denominator 32, 0.515625 gives 16.5, so asInt is 16 and the 0.5 remainder
            // becomes tick digits. Without tick digits, 3.25 with denominator 8 gives "2/8", and a
            // zero numerator gives "".
            double ret = decimals == 0 ? fraction * denominator : fraction * denominator;
            int asInt = (int) (value <= -1.0 ? Math.abs(ret) : ret);

            if (digitsInLastPosition == 0)
                return asInt == 0 ? "" : StringHelper.concat3(Integer.toString(asInt), "/", Integer.toString(denominator));

            return StringHelper.concat3("'", NumberUtils.formatRange(asInt, Integer.toString(denominator).length()), getTickDigits(ret - asInt));
        }

    }

    public final String getTickDigits(final double fraction) {
        return formatScaled(fraction, digitsInLastPosition);
    }

    /**
     * Scaling by 10^decimals and rounding half up lets rounding carry into the whole part. The
     * long division truncates toward zero, so -0.5 with 2 decimals gives -50 / 100 = 0, and
     * MAX_VALUE gives 0.
     */
    public int getIntegerPart() {
        int scale = decimals;
        long divisor = 1;

        while (scale > 0) {
            divisor *= 10;
            scale--;
        }

        double scaledValue = value != Double.MAX_VALUE ? value * divisor : 0.0;
        long rounded = (long) NumberUtils.roundHalfUp(scaledValue);
        int intValue = (int) rounded;

        return (int) (intValue / divisor);
    }

    public String getIntegerText() {
        String integerText = Integer.toString(getIntegerPart());

        // Adds the sign that getIntegerPart loses for values between -1 and 0, so -0.5 shows as
        // "-0".
        return value < 0 && !integerText.startsWith("-") ? "-" + integerText : integerText;

    }

    public String getSeparator() {
        // Tick form needs no separator because its fraction part already starts with "'".
        return digitsInLastPosition == 0 ? (denominator == 0 ? "." : " ") : "";
    }

    public String toString() {
        return format(true);
    }

    public final String formatDecimal() {
        StringBuffer res = new StringBuffer();
        res.append(getIntegerText()).append('.').append(getFractionPart());
        return res.toString();
    }

    /**
     * A zero whole part gives "0'..." in tick form, the bare fraction such as "1/4" otherwise, or
     * "0" for zero. A whole value gives just the integer, for example "3". Otherwise 3.25 with
     * denominator 8 gives "3 2/8" and -3.25 gives "-3 2/8".
     */
    public final String formatFraction() {
        String fractionString = getFractionPart();

        int integerPart = getIntegerPart();

        if (integerPart == 0) {
            if (digitsInLastPosition != 0) {
                return value < 0 ? "-" + '0' + fractionString : '0' + fractionString;
            } else {
                return value < 0 ? '-' + fractionString : value > 0 ? fractionString : '0' + "";
            }
        } else if (CoreUtils.isEmpty(fractionString)) {
            return Integer.toString(integerPart);
        }

        StringBuffer result = new StringBuffer(Integer.toString(integerPart));
        String separator = getSeparator();

        result.append(separator);

        result.append(fractionString);

        return result.toString();
    }

    public String formatPlain() {
        return format(false);
    }

    public double getValue() {
        return value;
    }

    public Double getValueObject() {
        return new Double(value);
    }

    /**
     * BigDecimal.valueOf uses the double's shortest decimal text, so 0.1 gives exactly 0.1 rather
     * than its binary expansion.
     */
    public java.math.BigDecimal getDecimal() {
        return java.math.BigDecimal.valueOf(getValue());
    }

    public Double getRawValue() {
        return getValueObject();
    }

    public double doubleValue() {
        return getValue();
    }

    public double asDouble() {
        return getValue();
    }
}
