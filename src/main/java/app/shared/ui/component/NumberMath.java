/*
 * Static price arithmetic for picker panels. Adding, subtracting and snapping to an increment grid
 * work on BigDecimal values built with BigDecimal.valueOf, then pass the result through clampValue
 * and wrap it with the PriceRule, which falls back to PriceRule.createDefault() when null. The
 * parseInput method turns typed text into a Price or null, mapping empty input to zero or to the
 * rule's minimum or maximum price depending on its flags. The class is abstract and only passes
 * null up to PickerPanel.
 */
package app.shared.ui.component;

import control.Price;
import control.PriceRule;

import app.shared.activity.orders.OrderEntryBase;

import text.CoreUtils;

import utils.MessageUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public abstract class NumberMath extends PickerPanel {
    /**
     * Passes null to PickerPanel; the class is used through its static methods.
     */
    protected NumberMath() {
        super(null);
    }

    public static double clampValue(double number, PriceRule rule, Double maxValue) {
        // Values pass unchanged when there is no rule or the rule allows fractions. Otherwise they
        // are bounded by the rule's negative setting and by maxValue, which every caller here
        // passes as the step size.
        if (rule == null || rule.isFractionAllowed()) return number;

        if (rule.isAllowNegative()) {
            number = Math.min(Double.MAX_VALUE - maxValue, Math.max(number, 0));
        } else {
            number = Math.min(Double.MAX_VALUE - maxValue, Math.max(number, maxValue));
        }

        return number;
    }

    public static Price subtract(double priceToSubtract, PriceRule priceRule, double subtractionValue) {
        if (priceRule == null) {
            priceRule = PriceRule.createDefault();
        }

        // BigDecimal.valueOf works from each double's decimal string, so 0.3 minus 0.1 gives
        // exactly 0.2 rather than a nearby binary value.
        BigDecimal bigDecimal = BigDecimal.valueOf(priceToSubtract).subtract(BigDecimal.valueOf(subtractionValue));
        double updatedValue = bigDecimal.doubleValue();
        // The subtraction amount doubles as the clamp's maxValue argument, so the step size
        // affects the bounds.
        updatedValue = clampValue(updatedValue, priceRule, subtractionValue);

        return priceRule.createPrice(updatedValue);
    }

    /** The next multiple of the increment above the value (one increment up from a value on the grid), within the rule's limits. */
    public static Price roundUp(double value, PriceRule priceRule, double increment) {
        return toGrid(value, priceRule, increment, RoundingMode.FLOOR, 1);
    }

    /** The next multiple of the increment below the value (one increment down from a value on the grid), within the rule's limits. */
    public static Price roundDown(double value, PriceRule priceRule, double increment) {
        return toGrid(value, priceRule, increment, RoundingMode.CEILING, -1);
    }

    private static Price toGrid(double value, PriceRule priceRule, double increment, RoundingMode mode, int direction) {
        if (priceRule == null) {
            priceRule = PriceRule.createDefault();
        }
        // A zero or negative increment would make the division below fail or make no sense, so the
        // value is wrapped as it is.
        if (increment <= 0) {
            return priceRule.createPrice(value);
        }
        BigDecimal step = BigDecimal.valueOf(increment);
        // Counts whole steps, rounded toward the value, then moves one more step in the given
        // direction. For example, roundUp(7, rule, 5): 7/5 floors to 1, plus 1 gives 2, so the
        // result is 10; from 10 it gives 2+1, which is 15. roundDown(7, rule, 5): 7/5 ceils to 2,
        // minus 1 gives 1, so the result is 5.
        BigDecimal steps = BigDecimal.valueOf(value).divide(step, 0, mode).add(BigDecimal.valueOf(direction));
        double updatedValue = clampValue(steps.multiply(step).doubleValue(), priceRule, increment);
        return priceRule.createPrice(updatedValue);
    }

    public static Price add(double priceToAdd, PriceRule priceRule, double additionValue) {
        if (priceRule == null) {
            priceRule = PriceRule.createDefault();
        }

        // Exact decimal addition. For example, 0.1 plus 0.2 gives exactly 0.3 before it is
        // converted back to a double.
        BigDecimal bigDecimal = BigDecimal.valueOf(priceToAdd).add(BigDecimal.valueOf(additionValue));
        double updatedValue = bigDecimal.doubleValue();
        updatedValue = clampValue(updatedValue, priceRule, additionValue);
        return priceRule.createPrice(updatedValue);
    }

    public static Price parseInput(String text, boolean allowClearInput, boolean showMaxOnEmpty, boolean showMinOnEmpty, PriceRule priceRule) {
        String value = OrderEntryBase.normalizeText(text);
        boolean keepValue;
        // Empty text is discarded unless clearing is allowed or the maximum should be shown for
        // empty input.
        if (CoreUtils.isEmpty(value) && !allowClearInput && !showMaxOnEmpty) {
            keepValue = false;
        } else {
            keepValue = true;
        }

        if (!keepValue) {
            // Discarded empty input is parsed as zero under the rule.
            value = String.valueOf(0.0);
        }

        if (CoreUtils.isNotBlank(value)) {
            // The rule's "none" token selects the minimum price.
            if (PriceRule.isNoneToken(value)) {
                return priceRule.toPriceOrNull(PriceRule.MIN_PRICE);
            }

            if (MessageUtils.equalsIgnoreCaseSafe(text, " ")) {
                return priceRule.toPriceOrNull(PriceRule.MAX_PRICE);
            }

            try {
                Price price = priceRule.parsePrice(value);
                return price;
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            // Reached only for blank input that was kept. The minimum takes priority when both
            // flags are set.
            if (showMinOnEmpty) {
                return priceRule.toPriceOrNull(PriceRule.MIN_PRICE);
            }

            if (showMaxOnEmpty) {
                return priceRule.toPriceOrNull(PriceRule.MAX_PRICE);
            }
        }

        // Blank input with neither flag set gives null.
        return null;
    }
}
