/*
 * Account drop-down whose picker is an account allocation dialog instead of the list popup. The
 * dialog is set to send no change request, change no account and ignore privacy mode, and its
 * result goes through AccountSelectionCallback. The preferred-account feature flag picks the
 * dialog class. Both onPrimarySelected and the list path through onValueChanged hand the account
 * to the owning OrderParamItemAccount.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import account.Account;
import app.compat.AndroidResources;
import control.AllowedFeatures;
import res.StringIds2;
import app.shared.account.ExpandableAllocationDialog;
import app.shared.account.ExpandableAllocationDisplayMode;
import shared.app.BaseAlertDialog;
import app.shared.util.ExpandedTouchDelegate;

/**
 * Drop-down that picks the primary account through an allocation dialog
 */
public class PrimaryChooser extends DropDownItem {

    public final OrderParamItemAccount owner;

    /**
     *
     * @param orderParamItem outer class
     * @param dropDownHost host
     */
    public PrimaryChooser(OrderParamItemAccount orderParamItem, DropDownHost dropDownHost) {
        super(dropDownHost);
        owner = orderParamItem;
    }

    public static void access$000(PrimaryChooser chooser, Account account) {
        chooser.onPrimarySelected(account);
    }

    @Override
    public void showPicker(Activity act, View anchorView) {
        Bundle args = new Bundle();
        args.putBoolean(ExpandableAllocationDialog.KEY_SEND_CHANGE_REQUEST, false);
        args.putBoolean(ExpandableAllocationDialog.KEY_CHANGE_ACCOUNT, false);
        args.putString("expandable_allocation_display_mode", ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT.name());
        args.putBoolean(ExpandableAllocationDialog.KEY_RESPECT_PRIVACY_MODE, false);
        BaseAlertDialog dialog;
        AccountSelectionCallback selectAccountCallback = new AccountSelectionCallback(this);

        if(AllowedFeatures.isPreferredAccountEnabled()) {
            dialog = owner.new DefaultAccountDialog(act, args, selectAccountCallback);
        } else {
            dialog = owner.new BaseAccountDialog(act, args, selectAccountCallback);
        }
        trackDialog(dialog);
        dialog.show();
    }

    public final void onPrimarySelected(Account account) {
        OrderParamItemAccount.selectAccount(owner, account);
    }

    public void onPrimaryChanged(Account oldValue, Account newValue) {
        onPrimarySelected(newValue);
    }

    @Override
    public void onValueChanged(Object oldValue, Object newValue) {
        // Items must be Account objects; the old value is passed on, but only the new one is used.
        onPrimaryChanged((Account) oldValue, (Account) newValue);
    }

    @Override
    public ExpandedTouchDelegate createHelper() { return null; }

    @Override
    public int measureWidth() {
        // Adds 0.8 of the extra label's width when the primary chooser is enabled; += on an int
        // truncates, e.g. 150 plus 0.8*51 = 190.8 gives 190.
        int width = super.measureWidth();
        if(OrderParamItemAccount.getController().isPrimaryChooserEnabled()) {
            width += 0.8 * getTextPaint().measureText(AndroidResources.getString(StringIds2.primary_chooser_extra_label));
        }
        return width;
    }
}
