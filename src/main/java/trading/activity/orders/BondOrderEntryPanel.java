/*
 * Shows bond description data inside a count badge. The constructor binds a BondDataWrapper to the
 * badge's view for the order-entry description field, and bindViews hides the panel once its views
 * are bound. bindRecord pushes each new record's values into that wrapper. createBondFlags builds
 * its flag list from the same field constant the wrapper uses.
 */
package trading.activity.orders;

import android.app.Activity;
import android.view.View;

import control.Record;

import app.flags.IntFlags;
import app.activity.contractdetails.BondDataField;
import app.activity.contractdetails2.BondDataWrapper;
import app.shared.ui.CountBadge;

public class BondOrderEntryPanel extends CountBadge {
    public BondDataWrapper bondData;

    public BondOrderEntryPanel(Activity activity, View parentView, int containerId, int viewId, String text, boolean show) {
        super(parentView, containerId, viewId, text, show);
        this.bondData = new BondDataWrapper(activity, this.getView(), BondDataField.ORDER_ENTRY_DESCRIPTION, BondDataWrapper.DataType.VALUE_TYPE);
    }

    @Override
    public void bindViews(){
        super.bindViews();
        this.hide();
    }

    public IntFlags createBondFlags() {
        return BondDataField.createFlagsList(BondDataField.ORDER_ENTRY_DESCRIPTION);
    }

    public void bindRecord(Record record){
        if (this.bondData != null){
            this.bondData.updateAll(record);
        }
    }
}
