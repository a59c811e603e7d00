/*
 * Manual-cancel-time dialog used when closing a cash balance. It stores the currency symbol and
 * order origin in a bundle. On start, it installs a confirm action that opens the close-currency
 * bottom sheet with those values and the chosen time in milliseconds.
 */
package trading.activity.orders;

import app.config.AppServices;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment;
import sab.gt.app.R;
import app.shared.activity.orders.ManualCancelTimeDialog;

import account.Account;

public class CashBalanceManualCancelTimeDialog extends ManualCancelTimeDialog {

    public final static String CLOSED_CURRENCY_SYMBOL = "CLOSED_CURRENCY_SYMBOL";
    public final static String ORDER_ORIGIN = "ORDER_ORIGIN";

    /**
     * Only the symbol and origin go into the bundle, which the confirm action later reads back
     * through getArguments().
     */
    public void setCashBalanceCloseInitialArguments(final Account accountInfo, final String currencySymbol, final String orderOrigin) {
        Bundle params = new Bundle();
        params.putString(CLOSED_CURRENCY_SYMBOL, currencySymbol);
        params.putString(ORDER_ORIGIN, orderOrigin);
        super.setInitialArguments(params, R.string.MANUAL_ORDER_TIME, R.string.CLOSE_BALANCE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is installed again on every start. Its action uses whichever activity is
        // current when it runs and does nothing unless that activity is a FragmentActivity.
        setOnAlertDialogFragmentListener(ManualCancelTimeDialog.createOnAlertDialogFragmentListener( new Runnable() {
                @Override
                public void run() {
                    Activity activity = AppServices.currentActivity();
                    if (activity instanceof FragmentActivity) {
                        BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(activity, ((FragmentActivity) activity).getSupportFragmentManager(),
                                getArguments().getString(CLOSED_CURRENCY_SYMBOL), getArguments().getString(ORDER_ORIGIN), getValuesInMilliSeconds(), null);
                    }
                }
            }, null, null));
    }
}
