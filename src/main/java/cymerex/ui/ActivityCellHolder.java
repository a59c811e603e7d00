/*
 * Binds a portfolio position row that has convert and close-balance buttons. updateValue stores
 * the position's cached name in currency, which both click handlers pass on. It then sets the
 * button state from the current account type and from the position's buy and sell permissions; for
 * cash positions only currency is updated. showCloseBalanceButton and getAmountColor style the
 * close-balance button from the sign of the amount.
 */
package cymerex.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import account.Account;

import control.Control;

import text.CoreUtils;

import app.compat.AndroidResources;
import app.portfolio.columns.TextColumn;
import app.tablemodel.ListItem;

import portfolio.Position;

import app.activity.base.BaseActivity;
import sab.gt.activity.converter.ConverterActivity;
import app.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment;
import sab.gt.app.R;
import app.shared.ui.table.CellHolder;
import app.shared.util.BaseUIUtil;

/**
 * Cell holder with the convert and close balance buttons
 */

public class ActivityCellHolder extends CellHolder {
    public String currency;
    public final Button convertButton;
    public final Button closeBalanceButton;
    public final TextView cashPositionWarning;
    /**
     * Read once when the class loads and shared by every holder.
     */
    public static final String closeBalanceLabel = AndroidResources.getString(R.string.CLOSE_BALANCE);

    public ActivityCellHolder(Activity activity, View itemView) {
        super(itemView);

        convertButton = (Button) itemView.findViewById(R.id.convert_button);
        // The handlers read currency when clicked, so they act on whichever position was bound
        // last.
        convertButton.setOnClickListener(v -> onConvertClicked(activity, v));

        closeBalanceButton = (Button) itemView.findViewById(R.id.close_balance_button);
        closeBalanceButton.setOnClickListener(v -> onCloseBalanceClicked(activity, v));

        cashPositionWarning = (TextView) itemView.findViewById(R.id.cash_position_warning);
    }

    @Override
    public void updateValue(ListItem position) {
        Position p = TextColumn.portfolioOf(position);
        currency = p.getCachedName();

        // nothing to update for cash positions
        if (!p.isCashPosition()) {
            // When the current account is not of the account type, the else branch shows a
            // warning, disables convert and hides close balance.
            if (Account.isAccountTypeAccount(Control.getInstance().getCurrentAccount())) {
                convertButton.setEnabled(true);
                cashPositionWarning.setVisibility(View.GONE);
                String amount = p.getAmount();
                // Close balance is offered only when the amount is not blank and buying or selling
                // is allowed.
                if(CoreUtils.isNotBlank(amount) && (p.isBuyAllowed() || p.isSellAllowed())) {
                    if(p.isZeroBalance()) {
                        // zero balance: the button remains hidden
                        closeBalanceButton.setVisibility(View.GONE);
                    } else  {
                        // position has a balance
                        if(p.isBuyAllowed()) {
                            // Buy is checked first: when both are allowed, the button is shown
                            // enabled, and a sell-only position shows it disabled.
                            showCloseBalanceButton(closeBalanceLabel , amount, true);
                        } else if(p.isSellAllowed()) {
                            showCloseBalanceButton(closeBalanceLabel , amount, false);
                        }
                    }
                } else {
                    closeBalanceButton.setVisibility(View.GONE);
                }
            } else {
                cashPositionWarning.setVisibility(View.VISIBLE);
                cashPositionWarning.setText(R.string.FX_CONV_PLEASE_SELECT_ACCOUNT_WARNING);
                convertButton.setEnabled(false);
                closeBalanceButton.setVisibility(View.GONE);
            }
        }
    }

    // initialize button content based on the sign of the amount and whether it is enabled
    public final void showCloseBalanceButton(String label, String amount, boolean enabled) {
        // Example: amount "-250" with enabled true picks buy_blue_100. A non-negative amount on a
        // disabled button picks common_red_25.
        final int amountTextRes = getAmountColor(BaseUIUtil.isNegative(amount), enabled);

        closeBalanceButton.setText(label);
        closeBalanceButton.setTextColor(amountTextRes);
        closeBalanceButton.setEnabled(enabled);
        // set it visible always
        closeBalanceButton.setVisibility(View.VISIBLE);
    }

    public final int getAmountColor(boolean isNegative, boolean enabled) {
        int colorAttr;
        if (!isNegative) {
            colorAttr = enabled ? R.attr.common_red_100 : R.attr.common_red_25;
        } else {
            colorAttr = enabled ? R.attr.buy_blue_100 : R.attr.buy_blue_25;
        }
        // The attribute is resolved against the view's theme to get a color value.
        return BaseUIUtil.getThemeColor(getViewContext(), colorAttr);
    }

    public final void onConvertClicked(Activity activity, View v) {
        // Casts activity to BaseActivity; any other Activity type fails with ClassCastException.
        ConverterActivity.startActivity((BaseActivity) activity, currency);
    }

    public final void onCloseBalanceClicked(Activity activity, View v) {
        // open bottom sheet to close balance
        BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(activity, currency, "cls1pch");
    }
}
