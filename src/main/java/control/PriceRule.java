/*
 * Holds price display settings (decimals, denominator, tick digits), creates Price objects
 * configured with them, and parses text back into prices. Text is read as a plain decimal, as
 * "whole num/den", or as tick form "whole'digits", chosen from the same settings. fromRule builds
 * a rule from a numeric type and its parameter text. As a ValueFormatter it formats scaled longs
 * through createPrice.
 */
package control;

import app.strings.UiStrings;
import app.study.ValueFormatter;
import text.CoreUtils;
import utils.AppContextFacade;
import utils.MessageUtils;
import utils.NumberUtils;
import utils.StringHelper;

public class PriceRule implements ValueFormatter {
    /**
     * Double.MIN_VALUE is the smallest positive double, not the most negative one; parseDecimal
     * returns it for "none" or text with no numeric characters.
     */
    public final static Double MIN_PRICE = Double.MIN_VALUE;
    public final static Double MAX_PRICE = Double.MAX_VALUE;
    /**
     * Localized "none" text from UiStrings; isNoneToken compares against it exactly and
     * case-sensitively.
     */
    public static final String NONE_TOKEN = UiStrings.get(UiStrings.NONE);

    /**
     * These three settings have the same meaning as the fields of the same names on Price, and
     * createPrice passes them on.
     */
    public int decimals;
    public int denominator;
    public int digitsInLastPosition;
    public boolean allowNegative = false;
    public boolean fractionAllowed;

    public Integer ruleType;
    public String ruleParams;

    public PriceRule() {
    }

    /**
     * The text is first reduced with StringHelper.keepNumeric. The literal "none", in any case,
     * and text with nothing numeric both give MIN_PRICE rather than null.
     */
    public static Price parseDecimal(String text, int decimals) {
        String nonZeroString = StringHelper.keepNumeric(text);
        Double newValue = text.equalsIgnoreCase("none") || CoreUtils.isEmpty(nonZeroString) ? MIN_PRICE : NumberUtils.parseNumber(nonZeroString);
        Price price = new Price(newValue);

        price.setDecimals(decimals);

        return price;
    }

    /**
     * Copies all seven settings through the setters; every field is a primitive, Integer or
     * String, so the copy shares no mutable state with the source.
     */
    public static PriceRule copyOf(PriceRule priceRule) {
        PriceRule copy = new PriceRule();

        copy.setRuleType(priceRule.ruleType);
        copy.setRuleParams(priceRule.ruleParams);
        copy.setDecimals(priceRule.decimals);
        copy.setDenominator(priceRule.denominator);
        copy.setDigitsInLastPosition(priceRule.digitsInLastPosition);
        copy.setFractionAllowed(priceRule.fractionAllowed);
        copy.setAllowNegative(priceRule.allowNegative);

        return copy;
    }

    public static PriceRule createDefault() {
        PriceRule defaultRule = new PriceRule();

        defaultRule.setDecimals(2);
        return defaultRule;
    }

    /**
     * Decimals start at 2 and stay at 2 when type is null or params are empty. Type 1 sets
     * decimals from params; types 2 and 3 set the denominator; any other type changes nothing.
     * Non-numeric params throw NumberFormatException to the caller.
     */
    public static PriceRule fromRule(Integer type, String params) {
        PriceRule rule = new PriceRule();

        rule.setRuleType(type);
        rule.setRuleParams(params);
        rule.setDecimals(2);

        if (null != type && !CoreUtils.isEmpty(params)) {
            if (type == 1) {
                int dp = Integer.parseInt(params);

                rule.setDecimals(dp);
            } else if (type == 2) {
                int denom = Integer.parseInt(params);

                rule.setDenominator(denom);
            } else if (type == 3) {
                int denom = Integer.parseInt(params);

                rule.setDenominator(denom);
            } else if (type == 4) {
                // Params are "digits,denominator", so "8,32" gives 8 tick digits and denominator
                // 32; without a comma, substring(0, -1) throws.
                int commaIndex = params.indexOf(',');
                int digits = Integer.parseInt(params.substring(0, commaIndex));
                int denom = Integer.parseInt(params.substring(commaIndex + 1));

                rule.setDenominator(denom);
                rule.setDigitsInLastPosition(digits);
            }
        }

        return rule;
    }

    public static boolean isMaxPrice(Double price) {
        // Double.equals is used, so null gives false rather than an exception.
        return MAX_PRICE.equals(price);
    }

    public static boolean isNoneToken(CharSequence text) {
        return text != null && NONE_TOKEN.contentEquals(text);
    }

    public static boolean isMinPrice(Double price) {
        return MIN_PRICE.equals(price);
    }

    /**
     * Leading "-" sets the sign, and the whole part is the text before the quote. Abs of the whole
     * part, times sign, makes the fraction negative too: "-101'165" gives -(101 + 0.515625). No
     * quote, or a trailing quote, gives a fraction of 0.
     */
    public final Price parseFraction(String value) {
        int firstQuote = value.indexOf('\'');
        int length = value.length();
        int sign = value.startsWith("-") ? -1 : 1;
        int wholePart = firstQuote == 0 ? 0 : new Double(Double.parseDouble(value.substring(0, firstQuote == -1 ? length : firstQuote))).intValue();
        // One tick is 1/(denominator * digitsInLastPosition). At most as many digits are read as
        // the tick's own fraction text has. The digits are divided by 10 and by the denominator,
        // then snapped to the nearest tick. With 32 and 8, "165" gives 16.5/32 = 0.515625, which
        // is 132 ticks of 1/256.
        double fractionPart = ((firstQuote == -1 || firstQuote == length - 1) ? 0 :
                ((int) Math.floor(Integer.parseInt(value.substring(firstQuote + 1, Math.min(createPrice(1.0 / (denominator * digitsInLastPosition)).getFractionPart().replace("'", "").length() + firstQuote + 1, length))) / 10.0 / denominator / (1.0 / (denominator * digitsInLastPosition)) + 0.5)) * (1.0 / (denominator * digitsInLastPosition)));
        double finalValue = (Math.abs(wholePart) + fractionPart) * sign;
        Price price = new Price(finalValue, denominator);

        price.setDigitsInLastPosition(digitsInLastPosition);

        return price;
    }

    public Integer getRuleType() {
        return ruleType;
    }

    public void setRuleType(Integer ruleType) {
        this.ruleType = ruleType;
    }

    public String getRuleParams() {
        return ruleParams;
    }

    public void setRuleParams(String ruleParams) {
        this.ruleParams = ruleParams;
    }

    @Override
    public String format(long value, long divisor) {
        // For value 12345 and divisor 100, the price is 123.45, formatted by toString, which
        // applies formatText.
        return createPrice((double) value / divisor).toString();
    }

    public void setFractionAllowed(boolean fractionAllowed) {
        this.fractionAllowed = fractionAllowed;
    }

    public boolean isFractionAllowed() {
        return fractionAllowed;
    }

    public void setAllowNegative(boolean allowNegative) {
        this.allowNegative = allowNegative;
    }

    public boolean isAllowNegative() {
        return allowNegative;
    }

    public int getDecimals() {
        return decimals;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    public int getDenominator() {
        return denominator;
    }

    public void setDenominator(int denominator) {
        this.denominator = denominator;
    }

    public void setDigitsInLastPosition(int digitsInLastPosition) {
        this.digitsInLastPosition = digitsInLastPosition;
    }

    public Price createPrice(double v) {
        // Decimals are copied when non-zero, or for rule type 1, so a type 1 rule with 0 decimals
        // makes Price show Double.toString text instead of Price's default 2 decimals.
        Price p = denominator == 0 ? new Price(v) : new Price(v, denominator);

        if (decimals != 0 || Integer.valueOf(1).equals(ruleType))
            p.setDecimals(decimals);

        if (digitsInLastPosition != 0)
            p.setDigitsInLastPosition(digitsInLastPosition);

        return p;
    }

    public Price toPriceOrNull(Double value) {
        return value == null ? null : createPrice(value);
    }

    /**
     * Parses price from string value.
     *
     * @param value text to parse
     * @return parsed price, or null
     */
    public Price parsePrice(String value) {
        return parsePriceSafe(value, false);
    }

    /**
     * The text is passed through AppContextFacade.resolveName before parsing. Tick digits choose
     * parseFraction, otherwise a denominator chooses parseFractional, otherwise parseDecimal. Any
     * exception gives null.
     */
    public Price parsePriceSafe(String text, boolean quietly) {
        if (CoreUtils.isEmpty(text))
            return null;

        Price price = null;
        String txt = AppContextFacade.resolveName(text);

        try {
            if (digitsInLastPosition == 0) {
                if (denominator == 0)
                    price = parseDecimal(txt, decimals);
                else
                    price = parseFractional(txt);
            } else
                price = parseFraction(txt);
        } catch (Exception e) {
            // Failures are not logged when quietly is set or the text is a single space.
            if (!MessageUtils.equalsIgnoreCaseSafe(" ", txt) && !quietly)
                MessageUtils.logErrorWithCause(String.format("Failed to parse '%s'", txt), e);
        }

        return price;
    }

    /**
     * Empty or unparseable text gives MAX_VALUE, the no-price marker, instead of null.
     */
    public double parseValue(final String text) {
        Price parsedPrice = parsePrice(text);

        return parsedPrice != null ? parsedPrice.getValueObject().doubleValue() : Double.MAX_VALUE;
    }

    public Double parseBoxed(String text) {
        Price price = parsePrice(text);

        return price != null ? price.getValueObject() : null;
    }

    /**
     * Only the presence of '/' decides: tick settings and resolveName are not used, and parse
     * exceptions reach the caller.
     */
    public Price parseAuto(final String text) {
        return text.indexOf('/') == -1 ? parseDecimal(text, decimals) : parseFractional(text);
    }

    public String toString() {
        return "PriceRule[decimals=" + decimals + ", denominator=" + denominator + ", digitsInLastPosition=" + digitsInLastPosition + "]";
    }

    public boolean isFractional() {
        return denominator != 0 && !hasDigitsInLastPosition();
    }

    public boolean hasDigitsInLastPosition() {
        return digitsInLastPosition != 0;
    }

    /**
     * Accepts "n", "n/d", "w n/d", "w n" and a leading "-". A denominator written in the text is
     * used only for the arithmetic; the resulting Price carries the rule's denominator.
     */
    public final Price parseFractional(String text) {

        final boolean noWhiteSpaces = text.indexOf(' ') == -1;
        final int weirdSplitIdx = noWhiteSpaces ? 0 : text.indexOf(' ');
        final int slashIdx = text.indexOf('/', noWhiteSpaces ? 0 : weirdSplitIdx);
        final Price price;

        // Text such as "7" parses as an int, so "7.5" throws NumberFormatException.
        if (noWhiteSpaces && slashIdx < 0) {
            // a whole number without a fraction part
            price = new Price(Integer.parseInt(text), denominator);
        } else {
            String illegal32ndPrice = null;
            String legalPrice32nds = null;
            int localDenominator = denominator;
            int dashPosition = slashIdx == -1 ? text.length() : slashIdx;

            if (slashIdx != -1) {
                int intValue = Integer.parseInt(text.substring(slashIdx + 1));

                localDenominator = intValue;
            }

            int sign = text.startsWith("-") ? -1 : 1;

            if (0 != weirdSplitIdx)
                illegal32ndPrice = text.substring(sign == -1 ? 1 : 0, weirdSplitIdx);

            // Start of the numerator: 0 for "3/8", 1 for "-3/8", and one past the space for "5
            // 3/8" or "-5 3/8".
            int illegalLength = weirdSplitIdx == 0 && sign != -1 ? weirdSplitIdx : weirdSplitIdx + 1;

            legalPrice32nds = text.substring(illegalLength, dashPosition);

            final long integer32ndPart = CoreUtils.isEmpty(illegal32ndPrice) ? 0 : Long.parseLong(illegal32ndPrice);

            long legal32nd = Long.parseLong(legalPrice32nds.trim());

            // "5 3/8" gives 5 + 3/8 = 5.375, and "-5 3/8" gives -5.375. "5 3" with no slash
            // divides by the rule's denominator.
            price = new Price(sign * (integer32ndPart + (legal32nd / (double) localDenominator)), denominator);
        }
        return price;
    }

    /** The price rounded to the rule's decimals; MAX_PRICE (no price) and fractional rules keep it as is. */
    public double roundPrice(Double value) {
        if (value == null) {
            return 0.0;
        }
        if (isMaxPrice(value) || denominator != 0 || value.isNaN() || value.isInfinite()) {
            return value;
        }
        // Going through BigDecimal.valueOf rounds the decimal text, so 1.005 with 2 decimals gives
        // 1.01.
        return java.math.BigDecimal.valueOf(value).setScale(decimals, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    /** The price in the text, or null (no log when it does not parse). */
    public Price findPrice(String text) {
        return parsePriceSafe(text, true);
    }

    /** The price increment in the text (same format as a price). */
    public Price parseIncrement(String text) {
        return parsePrice(text);
    }
}
