/*
 * Order-entry screen with alert actions: submission callback, dialogs, condition selection,
 * refresh from an AlertInfo, subscription access, finishing and button checks.
 */
package app.alerts;

import android.content.Intent;

import alerts.AlertInfo;
import app.shared.activity.orders.OrderEntryView2;

public interface OrderScreen extends OrderEntryView2 {
    void alertSubmitted();
    void showDialog(int createId);
    Intent getIntent();
    void showConditionSelect(String str);
    void updateFromAlertInfo(AlertInfo alertInfo2);
    SubscriptionView getTheSubscription();
    void finish();
    void checkButtons();
}
