/*
 * Price row entry whose value comes from an OrderDisplayModel; each subclass chooses through
 * usesSecondaryPrice whether the adjusted price or the TIF object is shown.
 */
package app.shared.activity.orders;

import orders.CodeLabel;
import orders.OrderDisplayModel;

import res.ViewIds;

public abstract class OrderRowEntry extends PriceEntryController {

    public OrderRowEntry(OrderEntryCallbacks callbacks, OrderEntryBase.ValueChangeListener listener, OrderEntryDataHolder dataHolder) {
        super(dataHolder, callbacks, null, callbacks.findViewById(ViewIds.p0),
              ViewIds.Q, ViewIds.h2, listener, ViewIds.m2, ViewIds.n2,
              ViewIds.o2, ViewIds.p2);
    }

    @Override
    public void applyValue(Object value) {
        // The value must be an OrderDisplayModel; the row hides when the holder hides price items.
        setParsedValue(usesSecondaryPrice()
            ? ((OrderDisplayModel) value).getAdjustedPrice()
            : ((OrderDisplayModel) value).getTifObject());
        setVisibleFlag(!getDataHolder().hidesPriceItems());
    }

    public abstract boolean usesSecondaryPrice();

    @Override
    public CodeLabel getDefaultEntryData() {
        return BaseOrderEntryDataHolder.TYPE_18;
    }

    @Override
    public int getLayoutResId() {
        return ViewIds.Ob;
    }

    @Override
    public void reset() {
        OrderEntryDataHolder holder = getDataHolder();
        // Read-only for attach order types unless the holder allows bypassing verification.
        setReadOnly(holder.isAttachOrderType() && !holder.allowsBypassVerification());
    }

    @Override
    public boolean isRecordBacked() {
        return true;
    }
}
