/*
 * Cell for LastColumn. On each update it decorates the value TextView with pips taken from the
 * row's order label, adds a tick using the order's contract multiplier and the column's fixed
 * offset, and then hands the item to the base TextCell update.
 */
package app.jaltavio;

import android.view.View;
import android.widget.TextView;

import app.orders.ui.OrderRow;
import app.orders.ui.TextColumn;
import app.shared.ui.table.CellDecorations;
import app.tablemodel.ListItem;

import orders.OrderRecord2;

/**
 * Holder for {@link LastColumn}
 */
public class LastColumnHolder extends TextColumn.TextCell {

	private final LastColumn column;

	public LastColumnHolder(LastColumn column, View view, int icon, int weight) {
		column.super(view, icon, weight);

		this.column = column;
	}

	@Override
	public void updateValue(ListItem item) {

		TextView valueView = getValueView();

		// Assumes every item bound to this cell is an OrderRow; any other ListItem throws
		// ClassCastException.
		OrderRow order = (OrderRow)item;
		String orderText = column.format(order);
		CellDecorations.applyPips(order, valueView, orderText);
		OrderRecord2 record = order.getOrder();
		// A row with no order record passes 0 as the multiplier.
		CellDecorations.setTickWithOffset(valueView, record == null ? 0 : record.getContractMultiplier(),
				LastColumn.getTickOffset());

		super.updateValue(item);
	}
}
