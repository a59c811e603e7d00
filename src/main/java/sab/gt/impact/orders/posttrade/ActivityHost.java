/*
 * Lets a host expose its BaseActivity and a dismiss callback; the nested helper returns that
 * activity as a Context.
 */
package sab.gt.impact.orders.posttrade;

import android.content.Context;

import app.activity.base.BaseActivity;

public interface ActivityHost {
    void onDismiss();

    BaseActivity activity();

    abstract class ActivityHostHelper {
        public static Context activityContext(ActivityHost activityHost) {
            return activityHost.activity();
        }
    }
}
