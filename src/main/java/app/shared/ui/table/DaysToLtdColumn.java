/*
 * Defines the calendar-days-to-last-trading-day column. Its value comes from
 * Record.getCalendarDaysToLtd and it requests MarketDataField.DAYS_LTD. Its cell adds pips after
 * binding and sets the description. Unlike the price columns, createColumn uses a width read from
 * resources.
 */
package app.shared.ui.table;

import static res.LabelKeys.DAYS_LTD_WIDTH;
import static res.StringIds2.DAYS_LTD_SHORT;
import static res.StringIds2.DAYS_LTD_TITLE;
import static res.ViewIds.CELL_LAYOUT;

import android.view.View;

import control.OrderTicket;
import control.Record;

import app.shared.util.BaseUIUtil;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.sorting.ValueComparator;
import app.tablemodel.ListItem;

public class DaysToLtdColumn extends RecordColumn2 {

	/**
	 * This width is read once when the class loads; createColumn passes it instead of
	 * RecordColumn2.defaultWidth.
	 */
	public static final int width = AndroidResources.getInteger(DAYS_LTD_WIDTH);

	public DaysToLtdColumn(final int columnWidth) {
		super("q.cldr.days", columnWidth, 5, CELL_LAYOUT, new String[] {
			AndroidResources.getString(DAYS_LTD_SHORT)
		});
	}

	@Override
	public String getHeaderText() {
		return AndroidResources.getString(DAYS_LTD_TITLE);
	}

	@Override
	public Integer[] getWidths() {
		// A new one-element array is built on every call.
		return new Integer[] { MarketDataField.DAYS_LTD };
	}

	@Override
	public String formatValue(final OrderTicket ticket) {
		return ((Record)ticket).getCalendarDaysToLtd();
	}

	@Override
	public ColumnBase createCell(final View view) {
		return new ColumnViewHolder(view, getColumnIndex(), getColumnWidth()) {

			@Override
			public void bindItem(final ListItem item, final int position) {
				super.bindItem(item, position);
				// The pips are computed after super.bindItem, from the same value string the cell
				// shows.
				CellDecorations.applyPips(ColorizedColumn.asGroupColumn(item), getValueView(), getValue(item));
			}

			@Override
			public String getTicketText(final OrderTicket ticket) {
				final String toLtd = formatValue(ticket);
				BaseUIUtil.setDescriptionByMode(view, toLtd, "QUOTES_CALENDAR_DAYS_TO_LTD_COLUMN");
				return toLtd;
			}
		};
	}

	public static Column createColumn() {
		return Column.applyDefaultsWithSort(new DaysToLtdColumn(width), ValueComparator.DOUBLE_ORDER);
	}
}
