/*
 * An abstract ColumnViewHolder for cells that show a Record. Subclasses supply formatRecord, which
 * getTicketText calls for Record tickets. Both color hooks take measureWidth's result as a color
 * override unless it is Integer.MAX_VALUE.
 */
package app.shared.ui.table;

import android.view.View;

import control.OrderTicket;
import control.Record;

import app.shared.util.BaseUIUtil;
import app.tablemodel.ListItem;

public abstract class RecordCellColumn extends ColumnViewHolder {

	public RecordCellColumn(final View cellView, final int decoratorView, final int width) {
		super(cellView, decoratorView, width);
	}

	@Override
	public int getDefaultColor(final ListItem item) {
		// Integer.MAX_VALUE acts as a marker meaning no color override, so the
		// value's signed colour is used.
		final int color = measureWidth(item);
		return color == Integer.MAX_VALUE ? BaseUIUtil.getValueColor(getValue(item), getViewContext()) : color;
	}

	@Override
	public int getAdjustedColor(final ListItem item, final int color) {
		final int positionWidth = measureWidth(item);
		// This uses the same marker as getDefaultColor: Integer.MAX_VALUE defers to the superclass
		// adjustment, and any other value replaces the color.
		return positionWidth == Integer.MAX_VALUE ? super.getAdjustedColor(item, color) : positionWidth;
	}

	public abstract String formatRecord(final Record record);

	@Override
	public String getTicketText(final OrderTicket ticket) {
		// Tickets that are not Records show an empty string.
		return ticket instanceof Record ? formatRecord((Record)ticket) : "";
	}
}
