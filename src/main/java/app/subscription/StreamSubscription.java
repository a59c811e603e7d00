/*
 * Acts as the PriceRuleController for a PriceRulesScreen that it builds in its constructor. Rule,
 * limit, ratio, caption and range calls go straight to that screen. Validation text that arrives
 * through setLabel is routed to showError and held in errorMessage.
 */
package app.subscription;

import app.client.SubscriptionManager;

import app.contract.state.ContractSelectedParcelable;
import control.PriceRule;
import app.alerts.ConditionHost;
import app.alerts.PriceRuleController;
import app.alerts.PriceRulesScreen;

import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;

/**
 * Price-rule controller that keeps no stream of its own. Every operation is forwarded to its
 * PriceRulesScreen; messages (an invalid price) are shown by the subscription itself.
 */
public class StreamSubscription extends ActivityStateHost implements PriceRuleController {
    public final PriceRulesScreen screen;
    /**
     * Field initializers run before the constructor body, so errorMessage already exists when the
     * screen is built.
     */
    public final ActionMessageState errorMessage = new ActionMessageState();
    
    public StreamSubscription(BaseSubscription.SubscriptionKey key, ConditionHost conditionHost) {
        super(key);
        SubscriptionManager.addSubscription(this);
        // this is handed over before screen is assigned, so anything the PriceRulesScreen
        // constructor calls back on this object sees screen as null.
        screen = new PriceRulesScreen(this, conditionHost);
    }
    
    /**
     * Empty, as is unsubscribe: nothing is started or stopped here, only the registration with
     * SubscriptionManager made in the constructor.
     */
    @Override
    public void subscribe() {
    }
    
    @Override
    public void unsubscribe() {
    }
    
    public double transform(double limit) {
        return screen.transform(limit);
    }
    
    @Override
    public void applyRule(ContractSelectedParcelable contractSelectedParcelable) {
        screen.applyRule(contractSelectedParcelable);
    }
    
    public int getLimit() {
        return screen.getLimit();
    }
    
    public PriceRule getSettings() {
        return screen.getSettings();
    }
    
    public boolean isActive() {
        return screen.isActive();
    }
    
    public double getRatio() {
        return screen.getRatio();
    }
    
    /**
     * Lets the screen take a different ConditionHost after construction.
     */
    public void setMode(ConditionHost conditionHost) {
        screen.setMode(conditionHost);
    }
    
    @Override
    public void setPercent(int percent) {
        screen.setPercent(percent);
    }
    
    @Override
    public String getCaption() {
        return screen.getCaption();
    }
    
    @Override
    public String getDescription() {
        return screen.getDescription();
    }
    
    /** The condition's validation text (an invalid price) is shown to the user. */
    @Override
    public void setLabel(String label) {
        showError(label);
    }

    public void showError(String message) {
        errorMessage.showMessage(message);
    }
    
    @Override
    public void setRange(String min, String max, String step) {
        screen.setRange(min, max, step);
    }
}
