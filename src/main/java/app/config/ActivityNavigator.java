/*
 * Declares the entry points into the direct-debit, cash-out, enable-user and recovery flows. Some
 * methods return an intent for the caller to start; others start the screen themselves, or handle
 * transaction data, for the given activity, fragment or context.
 */
package app.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.shared.util.DirectDebitUtils;

/**
 * Navigation to the IB Key screens (direct debit, cash-out, enable user, recovery); LorvaViaNavigator implements it.
 */
public interface ActivityNavigator {
    boolean isDirectDebitActivity(Activity activity);
    void startEnableUser(Fragment fragment, boolean update);
    Intent createCashoutIntent(Context ctx);

    Intent createDirectDebitIntent(
            Context ctx,
            DirectDebitUtils.DirectDebitTransaction txn);

    void startRecovery(
            Context ctx,
            boolean revoke,
            boolean recovery);

    void handleTransData(
            Activity activity,
            DirectDebitUtils.DirectDebitTransaction txn);
}
