package app.alerts;

import orders.OrderRulesResponse;

/**
 * Price-rule state of a condition screen: the rules response once it arrives, the rule key waiting
 * for it, the price picked from it and the host that redraws the price rules.
 */
public class PriceRulesScreen {
    public final ConditionHost rulesHandler;
    public OrderRulesResponse rulesResponse;
    public boolean rulesApplied;
    public String pendingRuleKey;
    public Double price;

    public PriceRulesScreen(ConditionHost rulesHandler) {
        this.rulesHandler = rulesHandler;
    }

    public static OrderRulesResponse rulesResponseOf(PriceRulesScreen screen) {
        return screen.rulesResponse;
    }

    public static void setRulesApplied(PriceRulesScreen screen, boolean applied) {
        screen.rulesApplied = applied;
    }

    public static String pendingRuleKeyOf(PriceRulesScreen screen) {
        return screen.pendingRuleKey;
    }

    public static void setPendingRuleKey(PriceRulesScreen screen, String key) {
        screen.pendingRuleKey = key;
    }

    public static void setPrice(PriceRulesScreen screen, Double price) {
        screen.price = price;
    }

    public static ConditionHost rulesHandlerOf(PriceRulesScreen screen) {
        return screen.rulesHandler;
    }
}
