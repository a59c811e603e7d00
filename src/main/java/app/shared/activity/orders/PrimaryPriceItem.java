/*
 * Price entry row for the primary price, bound to the primary_price views. It loads the adjusted
 * price from the display model and hides itself when the data holder hides price items.
 */
package app.shared.activity.orders;

import orders.CodeLabel;
import orders.OrderDisplayModel;
import res.ViewIds;

public class PrimaryPriceItem extends PriceEntryController {

    public PrimaryPriceItem(OrderEntryCallbacks controller, OrderEntryBase.ValueChangeListener listener, OrderEntryDataHolder holder) {
        super(holder, controller, null, controller.findViewById(ViewIds.primary_price_row), ViewIds.primary_price_label, ViewIds.primary_price_input, listener, ViewIds.primary_price_decrement, ViewIds.primary_price_increment, ViewIds.primary_price_decrement_fast, ViewIds.primary_price_increment_fast);
    }

    @Override
    public boolean isRecordBacked() {
        return true;
    }

    @Override
    public void applyValue(Object displayOrder) {
        setParsedValue(((OrderDisplayModel) displayOrder).getAdjustedPrice());
        setVisibleFlag(!(getDataHolder()).hidesPriceItems());
    }

    @Override
    public CodeLabel getDefaultEntryData() {
        return BaseOrderEntryDataHolder.TYPE_5;
    }

    @Override
    public int getLayoutResId() {
        return ViewIds.primary_price_layout;
    }

    @Override
    public void reset() {
        OrderEntryDataHolder holder = getDataHolder();
        // Read-only while the holder is enabled, unless the holder allows bypassing verification.
        setReadOnly(holder.isEnabled() && !holder.allowsBypassVerification());
    }

    @Override
    public boolean isFixed() {
        // Stop types make the price fixed and required; all other types allow it to be empty.
        return getDataHolder().isStopType();
    }

    @Override
    public boolean allowsEmpty() {
        return !getDataHolder().isStopType();
    }

}
