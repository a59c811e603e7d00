/*
 * Cell base for Record rows: text comes from formatRecord, and any item that is not a Record shows
 * an empty string. Both colour getters first use measureWidth(item) and treat Integer.MAX_VALUE as
 * no result. They then fall back to the superclass colour or to the app's value colour.
 */
package app.shared.ui.table;

import android.view.View;

import app.config.AppServices;

import control.OrderTicket;
import control.Record;

import app.tablemodel.ListItem;

public abstract class RecordColumn extends ColumnViewHolder {
	public RecordColumn(View v, int colW, int alignMode) {
		super(v, colW, alignMode);
	}

	@Override
	public int getAdjustedColor(ListItem item, int valueType) {
		int res = measureWidth(item);
		if (res == Integer.MAX_VALUE) {
			res = super.getAdjustedColor(item, valueType);
		}

		return res;
	}

	@Override
	public String getTicketText(OrderTicket ot) {
		return ot instanceof Record ?
				formatRecord((Record) ot) : "";
	}

	public abstract String formatRecord(Record record);

	@Override
	public int getDefaultColor(ListItem item) {
		int res = measureWidth(item);
		if (res == Integer.MAX_VALUE) {
			res = AppServices.getInstance().getValueColor(getValue(item), getViewContext());
		}
		return res;
	}

}
