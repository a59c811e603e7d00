/*
 * Shows a quantity picker with a CashQuantityPanel. The constructor stores the quantity callback,
 * label and flags, binds them to the panel with applyData, and updates the panel's cash state when
 * the switch starts checked. updateData rebuilds the panel in the wheel container, then re-applies
 * the value, intent, callback and bound data in that order.
 */
package app.wheel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import res.LayoutIds;
import res.ViewIds;
import app.shared.ui.component.CashQuantityPanel;
import app.shared.ui.component.PriceWheelController;

public class SharesWheelEditorDialog extends PickerDialogBase {
    public final CashQuantityPanel.QuantityCallback listener;
    public final String label;
    public boolean switchChecked;
    public final boolean cashEnabled;
    public final boolean sharesEnabled;

    public SharesWheelEditorDialog(Activity activity, Intent intent, ResultListener listener,
                                   ViewGroup wheelContainer, View anchorView,
                                   CashQuantityPanel.QuantityCallback callback,
                                   String label, boolean switchChecked, boolean initialCashEnabled,
                                   boolean initialSharesEnabled) {
        super(activity, intent, listener, wheelContainer, anchorView);

        this.listener = callback;
        this.label = label;
        this.cashEnabled = initialSharesEnabled;
        this.sharesEnabled = initialCashEnabled;
        this.switchChecked = switchChecked;

        // Runs after the fields are set, because it binds them to the panel.
        applyData();

        final CashQuantityPanel panel = (CashQuantityPanel) getPanel();
        if (switchChecked) {
            panel.updateCashState(initialCashEnabled, initialSharesEnabled);
        }
    }

    @Override
    public int getScreenHeight(Intent intent) {
        int height = super.getScreenHeight(intent);

        // One item height is always removed, and a second one when the intent's cash/shares switch
        // extra is true. Example: 1920 px with 74 px items gives 1846, or 1772 with the switch.
        final int offset = getItemWidth();
        height = height - offset;

        if (intent != null) {
            boolean withBonus = intent.getBooleanExtra("sab.gt.activity.wheeleditor.qty.cash.shares.switch", false);
            if (withBonus) {
                height = height - offset;
            }
        }
        return height;
    }

    public final void applyData() {
        final CashQuantityPanel panel = (CashQuantityPanel) getPanel();
        panel.bindCashOption(listener, label, cashEnabled, switchChecked);
    }

    public void updateData(Intent intent, String newLabel, boolean cashChecked, boolean sharesChecked) {
        this.switchChecked = cashChecked;
        final ViewGroup container = (ViewGroup) getContentView().findViewById(ViewIds.wheel_container);
        // populateContent creates a new panel, so every later step here, applyData included, has
        // to run again against it.
        populateContent(container);
        setValue(newLabel, sharesChecked);
        applyIntent(intent);
        ((PriceWheelController) getPanel()).setCallback(callback);
        applyData();
    }

    public void setCashEnabled(boolean enabled) {
        getPanel().setWheelsVisible(enabled);
    }

    public void setValue(String value, boolean isCashSelected) {
        ((CashQuantityPanel) getPanel()).setValue(value, isCashSelected);
    }

    @Override
    public ViewGroup createContentView(Context context) {
        final int layoutId = LayoutIds.quantity_wheel_editor;
        return (ViewGroup) LayoutInflater.from(context).inflate(layoutId, null);
    }

    @Override
    public void populateContent(ViewGroup contentRoot) {
        setWheel(new CashQuantityPanel(contentRoot));
    }
}
