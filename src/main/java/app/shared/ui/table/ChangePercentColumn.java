/*
 * Defines the change-percent column. Values come from Record.getChangePercent and the requested
 * field is MarketDataField.CHANGE_PERCENT. Its cell is a RecordCellColumn that formats through the
 * column's own formatValue and sets the view description. The constructor flag chooses the width
 * between two resource integers.
 */
package app.shared.ui.table;

import static res.LabelKeys.CHANGE_PCT_NEG_WIDTH;
import static res.LabelKeys.CHANGE_PCT_POS_WIDTH;
import static res.StringIds2.CHANGE_PCT_SHORT;
import static res.StringIds2.CHANGE_PCT_TITLE;
import static res.ViewIds.CELL_LAYOUT_SIGNED;
import static res.ViewIds.DEFAULT_CHANGE_PERCENT_CELL;

import android.view.View;

import control.OrderTicket;
import control.Record;

import app.shared.util.BaseUIUtil;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.sorting.ValueComparator;

public class ChangePercentColumn extends RecordColumn2 {

	public static final int widthPositive = AndroidResources.getInteger(CHANGE_PCT_POS_WIDTH);
	public static final int widthNegative = AndroidResources.getInteger(CHANGE_PCT_NEG_WIDTH);

	public final Integer[] codes = new Integer[] { MarketDataField.CHANGE_PERCENT };

	public ChangePercentColumn(final boolean widthPositive) {
		// The parameter widthPositive shadows the static field, so the positive width is
		// class-qualified; widthNegative is not shadowed and needs no qualifier.
		super("q.ch.pct", widthPositive ? ChangePercentColumn.widthPositive : widthNegative, 5, CELL_LAYOUT_SIGNED, new String[] {
			AndroidResources.getString(CHANGE_PCT_SHORT)
		});
	}

	@Override
	public String getHeaderText() {
		return AndroidResources.getString(CHANGE_PCT_TITLE);
	}

	@Override
	public Integer[] getWidths() {
		return codes;
	}

	@Override
	public String formatValue(final OrderTicket ticket) {
		return ((Record)ticket).getChangePercent();
	}

	@Override
	public ColumnBase createCell(final View view) {
		final int columnIndex = getColumnIndex();
		// A positive column index becomes the decorator id; otherwise DEFAULT_CHANGE_PERCENT_CELL
		// is used.
		final int decoratorView = columnIndex > 0 ? columnIndex : DEFAULT_CHANGE_PERCENT_CELL;
		return new RecordCellColumn(view, decoratorView, getColumnWidth()) {

			@Override
			public String getTicketText(final OrderTicket ticket) {
				// super.getTicketText returns "" for tickets that are not Records, and the
				// description is then set to that empty string.
				final String changePercent = super.getTicketText(ticket);
				BaseUIUtil.setDescriptionByMode(view, changePercent, "CHANGE_PERCENT_COLUMN");
				return changePercent;
			}

			@Override
			public String formatRecord(final Record record) {
				// RecordCellColumn has already checked the type, so the cast inside formatValue
				// always holds here.
				return formatValue(record);
			}
		};
	}

	public static Column createColumn() {
		return Column.applyDefaultsWithSort(new ChangePercentColumn(true), ValueComparator.DOUBLE_ORDER);
	}
}
