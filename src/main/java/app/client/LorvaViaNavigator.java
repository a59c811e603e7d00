/*
 * Implements ActivityNavigator by sending each navigation request to a LorvaVia activity. It
 * builds cashout and direct-debit intents for the direct-debit activity, and it starts the
 * enable-user, UUID recovery or IxneDex screens. It also recognises the direct-debit activity so
 * transaction data can be forwarded to it.
 */
package app.client;

import app.config.ActivityNavigator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import activity.lorvavia.directdebit.LorvaViaDdActivity;
import sab.gt.activity.lorvavia.enableuser.LorvaViaEnableUserActivity;
import sab.gt.activity.lorvavia.enableuser.IxneDexActivity;
import sab.gt.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity;
import app.shared.util.DirectDebitUtils.DirectDebitTransaction;

public class LorvaViaNavigator implements ActivityNavigator {
    /**
     * The method creates an intent used to start LorvaViaDdActivity.
     *
     * @param activity Activity
     * @return intent
     */
    @Override
    public Intent createCashoutIntent(Context activity) {
        // Cashout reuses the direct-debit activity's start intent, with the fixed arguments 1 and
        // false.
        return LorvaViaDdActivity.createStartIntent(activity, 1, false);
    }

    @Override
    public Intent createDirectDebitIntent(Context context, DirectDebitTransaction ddTran) {
        return LorvaViaDdActivity.createStartIntent(context, ddTran);
    }

    @Override
    public void startEnableUser(Fragment fragment, boolean update) {
        LorvaViaEnableUserActivity.startLorvaViaEnableUserActivity(fragment, update);
    }

    @Override
    public void startRecovery(Context context, boolean revoke, boolean recovery) {
        // revoke takes priority over recovery: revoke=true, recovery=true opens UUID recovery.
        // With both false, the enable-user screen starts with false.
        if (revoke) {
            LorvaViaUuidRecoveryActivity.startLorvaViaUuidRecoveryActivity(context, true);
        } else if (recovery) {
            IxneDexActivity.startIxneDexActivity(context, true);
        } else {
            LorvaViaEnableUserActivity.startLorvaViaEnableUserActivity(context, false);
        }
    }

    @Override
    public boolean isDirectDebitActivity(Activity activity) {
        return activity instanceof LorvaViaDdActivity;
    }

    @Override
    public void handleTransData(Activity activity, DirectDebitTransaction ddTran) {
        // Any other activity silently ignores the transaction data; the instanceof check
        // guarantees the cast below succeeds.
        if (isDirectDebitActivity(activity)) {
            ((LorvaViaDdActivity)activity).handleIncomeTransData(ddTran);
        }
    }
}
