/*
 * Interface for a screen that hosts a condition editor: its intent, activity and views, caption,
 * price-rule controller, selected percent and price, and discarding.
 */
package app.alerts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import control.Price;

public interface ConditionHost {
    Intent getIntent();
    Activity getActivity();
    <T extends View> T findViewById(int id);
    void setCaption(String caption);
    PriceRuleController getTheSubscription();
    int getSelectedPercent();
    void processPriceRules();
    Price getSelectedPrice();
    void discardAndFinish();
}
