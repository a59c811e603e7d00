/*
 * When onActivity runs, applies a loaded order-rules response to a PriceRulesScreen and then has
 * the screen's rules handler process the rules. A non-empty pending rule key picks its price from
 * the rule set, falling back to the response's limit price, and the key is then cleared. With no
 * pending key, the limit price is set directly.
 */
package app.alerts;

import android.app.Activity;

import control.Price;

import orders.OrderRulesResponse;

import app.shared.activity.base.ActivityStateHost;

import text.CoreUtils;

public class PriceRuleApplier extends ActivityStateHost.ActivityActionState {
    public final PriceRulesScreen screen;

    public PriceRuleApplier(PriceRulesScreen screen, ActivityStateHost host) {
        host.super();
        this.screen = screen;
    }

    @Override
    public void onActivity(Activity activity) {
        OrderRulesResponse response = PriceRulesScreen.rulesResponseOf(this.screen);
        // With no response nothing happens, and the rules are not marked applied.
        if (response != null) {
            PriceRulesScreen.setRulesApplied(this.screen, true);
            if (CoreUtils.isNotEmpty(PriceRulesScreen.pendingRuleKeyOf(this.screen))) {
                Price rule = response.getPriceRuleSet().findPrice(PriceRulesScreen.pendingRuleKeyOf(this.screen));
                PriceRulesScreen.setPrice(this.screen, rule != null ? rule.getValue() : response.getLimitPrice().doubleValue());
                PriceRulesScreen.setPendingRuleKey(this.screen, (String) null);
            } else {
                PriceRulesScreen.setPrice(this.screen, response.getLimitPrice());
            }

            PriceRulesScreen.rulesHandlerOf(this.screen).processPriceRules();
        }
    }
}
