/*
 * Services a contract details section needs from its host: a context, activity starts with or
 * without a request code, a new subscription key, read-only/read-write switch logic, a state mask
 * and a child-navigation flag.
 */
package app.activity.contractdetails;

import android.content.Context;
import android.content.Intent;

import app.shared.activity.base.ActivityStateMask;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.RoRwSwitchLogic;

public interface ContractDetailsSectionHost {
    void childNavigation(boolean active);

    BaseSubscription.SubscriptionKey createSubscriptionKey();

    Context getContext();

    RoRwSwitchLogic roRwSwitchLogic();

    void startActivity(Intent intent);

    void startActivityForResult(Intent intent, int requestCode);

    ActivityStateMask states();
}
