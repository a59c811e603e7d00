/*
 * Base for cells whose text comes from the OrderTicket that RecordColumn2.getRecord finds for an
 * item; rows with no ticket show an empty string. Binding runs updateValue, then bindCell, then
 * bindItem, then the superclass updateValue, so subclasses add their decoration by overriding
 * bindItem. Extra width reaches the cell through ExtraWidthListener and is passed on only to a
 * FixedColumnTextView.
 */
package app.shared.ui.table;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import control.ContractKey;
import control.OrderTicket;
import control.Record;
import app.shared.util.BaseUIUtil;
import app.tablemodel.ListItem;
import app.tablemodel.LoginListItem;

/**
 * Base cell whose text comes from an item's OrderTicket record through getTicketText.
 */
public abstract class ColumnViewHolder extends ColorizedColumn implements ExtraWidthListener {
    public ColumnViewHolder(View view, int columnKey, int maxLength) {
        super(view, columnKey, maxLength);
    }

    public boolean canExpand(LoginListItem item) {
        return item.isEditable();
    }

    /**
     * Returns BaseUIUtil's value color resource only when ContractKey.isZero accepts the trading
     * class (null when no record was found); otherwise returns Integer.MAX_VALUE.
     */
    public int measureWidth(ListItem item) {
        String tradingClass = null;
        OrderTicket record = RecordColumn2.getRecord(item);
        if (record != null) {
            tradingClass = record.getTradingClass();
        }
        return ContractKey.isZero(tradingClass) ?
                BaseUIUtil.getValueColorRes(tradingClass, getValue(item), getTextView().getContext()) : Integer.MAX_VALUE;
    }

    public abstract String getTicketText(OrderTicket rec);

    /** Binds the item; cells that decorate the value override this and call it first. */
    public void bindItem(ListItem item, int position) {
        super.updateValue(item);
    }

    public void bindCell(ListItem item, int position) {
        bindItem(item, position);
    }

    @Override
    public void updateValue(ListItem item) {
        // updateValue has no position, so -1 is passed.
        bindCell(item, -1);
    }

    public void applyStyle(Record rec) {
        // Italic when the record's H1 flag is set, normal otherwise.
        getTextView().setTypeface(null, rec.isH1Set() ? Typeface.ITALIC : Typeface.NORMAL);
    }

    @Override
    public void setExtraWidth(int width) {
        final TextView textView = getTextView();
        if (textView instanceof FixedColumnTextView) {
            ((FixedColumnTextView) textView).extraWidth(width);
        }
    }

    @Override
    public String getValue(ListItem item) {
        OrderTicket rec = RecordColumn2.getRecord(item);
        return rec == null ? "" : getTicketText(rec);
    }

    @Override
    public int getValueType(ListItem item) {
        // Unselected LoginListItems get a status code from their record, source name and
        // editability; everything else gets 3.
        if(item instanceof LoginListItem && !item.isSelected()) {
            LoginListItem loginItem = (LoginListItem) item;
            return BaseUIUtil.getOrderStatusCode(loginItem.record(), loginItem.getSource().getSourceName(), canExpand(loginItem));
        }
        return 3;
    }
}
