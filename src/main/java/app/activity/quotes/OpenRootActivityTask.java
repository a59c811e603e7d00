/*
 * Once an activity is available, this task reloads the quotes controller's pages, opens the root
 * screen and clears itself as the pending state. The scanner add callback creates it on success.
 * When that callback's collapseOnDone is set, the root intent is flagged to open in root and
 * started through the navigation menu controller instead of a plain start.
 */
package app.activity.quotes;

import android.app.Activity;
import android.content.Intent;

import app.client.SubscriptionManager;

import app.activity.base.BaseActivity;
import app.activity.base.CollapseController;
import app.activity.navmenu.NavMenuController;
import app.shared.activity.base.ActivityStateHost;

/**
 * A task that opens the root activity.
 */
public class OpenRootActivityTask extends ActivityStateHost.ActivityActionState {
    public final ScannerAddCallback callback;

    public OpenRootActivityTask(ScannerAddCallback callback) {
        // Qualified superclass call: the state is an inner instance of the subscription that ran
        // the add.
        callback.owner.super();
        this.callback = callback;
    }

    @Override
    public void onActivity(Activity activity) {
        openIntent((BaseActivity) activity);
    }

    public void openIntent(BaseActivity baseActivity) {
        if (baseActivity != null){
            final QuotesSubscription subscription = SubscriptionManager.getQuotesController();
            if (subscription != null){
                subscription.reloadPages(false);
            }
            final Intent rootIntent = CollapseController.createRootIntent(baseActivity);

            if (callback.collapseOnDone) {
                rootIntent.putExtra("open_in_root", true);
                NavMenuController.startNavIntent(baseActivity, rootIntent);
            } else {
                baseActivity.startActivity(rootIntent);
            }
            clearCurrentState();
        }
    }
}
