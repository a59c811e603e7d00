package app.shared.chart;

import java.util.List;

import control.Price;
import control.PriceRule;

import orders.OrderRulesResponse;

/**
 * Price rules of the chart trader: the contract's price rule (format, parse) with the price
 * increments of its order rules. A new instance takes over from the previous one what it is not
 * given (the order rules, the increment and axis lists).
 */
public class PriceRules {
    public final PriceRule priceRule;
    public final OrderRulesResponse orderRules;
    public final List priceIncrementRules;
    public final List priceAxisValues;

    public PriceRules(PriceRule rule, PriceRules previous) {
        this(rule, previous,
            previous != null ? previous.priceIncrementRules : null,
            previous != null ? previous.priceAxisValues : null);
    }

    public PriceRules(PriceRule rule, PriceRules previous, List priceIncrementRules, List priceAxisValues) {
        this.priceRule = rule;
        this.orderRules = previous != null ? previous.orderRules : null;
        this.priceIncrementRules = priceIncrementRules;
        this.priceAxisValues = priceAxisValues;
    }

    /** The order rules bring their own price rule; without one the previous rule stays. */
    public PriceRules(OrderRulesResponse rules, PriceRules previous) {
        this.orderRules = rules != null ? rules : (previous != null ? previous.orderRules : null);
        PriceRule rule = rules != null && rules.hasPriceRuleSet() ? rules.getPriceRuleSet() : null;
        if (rule == null) {
            rule = previous != null ? previous.priceRule : PriceRule.createDefault();
        }
        this.priceRule = rule;
        this.priceIncrementRules = previous != null ? previous.priceIncrementRules : null;
        this.priceAxisValues = previous != null ? previous.priceAxisValues : null;
    }

    public PriceRule getPriceRule() {
        return priceRule;
    }

    /** The price text as the contract shows it (decimals or fraction). */
    public String formatPrice(double price) {
        return priceRule.createPrice(price).toString();
    }

    /** @return the price in the text, or null when it does not parse */
    public Double parsePrice(String text) {
        return priceRule.parseBoxed(text);
    }

    public double parseValue(String text) {
        return priceRule.parseValue(text);
    }

    /**
     * The tick at this price: from the order rules' increment table when there is one, else the
     * smallest step of the price rule (one unit of the last decimal, or one part of the fraction).
     */
    public double getPriceIncrement(double price) {
        if (orderRules != null && orderRules.hasPriceIncrements()) {
            Price tick = priceRule.parseAuto(orderRules.getPriceIncrementFor(price));
            if (tick != null && tick.getValue() > 0) {
                return tick.getValue();
            }
        }
        int denominator = priceRule.getDenominator();
        return denominator != 0 ? 1.0 / denominator : Math.pow(10, -priceRule.getDecimals());
    }

    /** The price moved to the nearest tick (ties to even), as the order rules allow it. */
    public double toValidPrice(double price) {
        double tick = getPriceIncrement(price);
        return tick > 0 ? priceRule.roundPrice(tick * Math.rint(price / tick)) : priceRule.roundPrice(price);
    }

    /**
     * Prices below zero are allowed (the rule's fraction flag, the way AttachOrderState.guessPrice
     * reads it for negative prices).
     */
    public boolean isBuyable() {
        return priceRule.isFractionAllowed();
    }

    /** A zero price is allowed (the rule's allow-negative flag, as AttachOrderState.guessPrice reads it). */
    public boolean isSellable() {
        return priceRule.isAllowNegative();
    }
}
