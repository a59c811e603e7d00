package app.alerts;

import app.contract.state.ContractSelectedParcelable;
import app.shared.activity.base.ActivityStateHost;

import control.Control;
import control.PriceRule;

import orders.OrderRulesCallback;
import orders.OrderRulesParams;
import orders.OrderRulesResponse;

import text.CoreUtils;
import utils.MessageUtils;

/**
 * Price-rule state of a condition screen: the contract the price condition is on, the rules
 * response once it arrives, the rule key waiting for it, the price picked from it, the percent of
 * a percent condition and the host that redraws the price rules.
 */
public class PriceRulesScreen {
    /** The subscription that runs the rules' applier on the screen (PriceRuleApplier). */
    public final ActivityStateHost owner;
    public ConditionHost rulesHandler;
    public OrderRulesResponse rulesResponse;
    public boolean rulesApplied;
    public String pendingRuleKey;
    public Double price;
    /** The price condition's contract (conid@exchange) and its description (its symbol); null before one is chosen. */
    public String conidEx;
    public String description;
    /** The percent of a percent condition. */
    public int percent;

    public PriceRulesScreen(ConditionHost rulesHandler) {
        this(null, rulesHandler);
    }

    public PriceRulesScreen(ActivityStateHost owner, ConditionHost rulesHandler) {
        this.owner = owner;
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

    /** A contract was picked: its rules are loaded and the price starts at their limit price. */
    public void applyRule(ContractSelectedParcelable contract) {
        conidEx = contract.getConidEx();
        description = contract.getQuote().getSymbol();
        pendingRuleKey = null;
        requestRules();
    }

    /**
     * A stored price condition is edited: its contract, description and price text (the rule key
     * the price is looked up by once the rules arrive).
     */
    public void setRange(String conidEx, String description, String value) {
        this.conidEx = conidEx;
        this.description = description;
        this.pendingRuleKey = value;
        requestRules();
    }

    /** Asks for the contract's order rules; the applier takes the reply to the screen. */
    public void requestRules() {
        rulesApplied = false;
        rulesResponse = null;
        if (CoreUtils.isEmpty(conidEx)) {
            return;
        }
        final String requested = conidEx;
        Control.getInstance().sendOrderOnce(new OrderRulesParams(requested, 'B', null, null), new OrderRulesCallback() {
            @Override
            public void onRulesReceived(OrderRulesResponse response) {
                // A reply for a contract that was replaced meanwhile is dropped.
                if (CoreUtils.stringsEqual(requested, conidEx)) {
                    rulesResponse = response;
                    new PriceRuleApplier(PriceRulesScreen.this, owner).start();
                }
            }

            @Override
            public void onError(String error) {
                MessageUtils.logError("PriceRulesScreen: order rules of " + requested + " failed: " + error);
            }
        });
    }

    /** The rules arrived and the price was taken from them. */
    public boolean isActive() {
        return rulesApplied;
    }

    /** The price format of the contract's rules; null before they arrive. */
    public PriceRule getSettings() {
        return rulesResponse != null ? rulesResponse.getPriceRuleSet() : null;
    }

    /** The current price (the rules' limit price or the edited condition's price); 0 before the rules. */
    public double getRatio() {
        return price != null ? price.doubleValue() : 0;
    }

    /** The price step at the given price, from the rules' increments. */
    public double transform(double limit) {
        String increment = rulesResponse != null ? rulesResponse.getPriceIncrementFor(limit) : null;
        return CoreUtils.isEmpty(increment) ? 0 : Double.parseDouble(increment);
    }

    public int getLimit() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /** A new screen of the same condition takes over: it is the one that redraws now. */
    public void setMode(ConditionHost rulesHandler) {
        this.rulesHandler = rulesHandler;
    }

    public String getCaption() {
        return conidEx;
    }

    public String getDescription() {
        return description;
    }
}
