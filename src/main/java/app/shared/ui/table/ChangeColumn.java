/*
 * Defines the change column, a two-span SimpleTextColumn. Its value comes from Record.getChange,
 * while its cell shows Record.getFormattedChange. The constructor flag picks its width from two
 * resource integers. Its cell, a RecordCellColumn, works out pips from the raw change before the
 * superclass binds the row.
 */
package app.shared.ui.table;

import static res.LabelKeys.CHANGE_PRICE_NEG_WIDTH;
import static res.LabelKeys.CHANGE_PRICE_POS_WIDTH;
import static res.StringIds2.CHANGE_SHORT;
import static res.StringIds2.CHANGE_TITLE;
import static res.ViewIds.CELL_LAYOUT_ACCENT;
import static res.ViewIds.DEFAULT_CHANGE_CELL;

import android.view.View;

import control.OrderTicket;
import control.Record;

import app.shared.util.BaseUIUtil;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.sorting.ValueComparator;
import app.tablemodel.ListItem;

public class ChangeColumn extends SimpleTextColumn implements Column.ColumnSpan {
	public static final int widthPositive = AndroidResources.getInteger(CHANGE_PRICE_POS_WIDTH);
	public static final int widthNegative = AndroidResources.getInteger(CHANGE_PRICE_NEG_WIDTH);

	/**
	 * This is an instance field, so each column owns the array that getWidths returns.
	 */
	public final Integer[] codes = new Integer[] { MarketDataField.CHANGE };

	/** The change column at its positive-change width (the scanner row's secondary column). */
	public ChangeColumn() {
		this(true);
	}

	public ChangeColumn(final boolean widthPositive) {
		// The parameter shadows the static widthPositive, which is why the width choice uses
		// class-qualified names.
		super("q.ch", widthPositive ? ChangeColumn.widthPositive : ChangeColumn.widthNegative, 5, CELL_LAYOUT_ACCENT, new String[] {
			AndroidResources.getString(CHANGE_SHORT)
		});
	}

	@Override
	public String getHeaderText() {
		return AndroidResources.getString(CHANGE_TITLE);
	}

	@Override
	public Integer[] getWidths() {
		return codes;
	}

	@Override
	public String formatValue(final OrderTicket ticket) {
		return ((Record)ticket).getChange();
	}

	@Override
	public int span() {
		// The value 2 is this column's answer to Column.ColumnSpan, so it takes two span units.
		return 2;
	}

	@Override
	public ColumnBase createCell(final View view) {
		final int columnIndex = getColumnIndex();
		// A positive column index is used as the decorator view id; an index of 0 or below falls
		// back to DEFAULT_CHANGE_CELL.
		final int decoratorView = columnIndex > 0 ? columnIndex : DEFAULT_CHANGE_CELL;
		return new RecordCellColumn(view, decoratorView, getColumnWidth()) {

			@Override
			public void bindItem(final ListItem item, final int position) {
				// Pips are set before super.bindItem, and they come from getChange rather than
				// from the formatted text the cell displays.
				CellDecorations.applyPips(ColorizedColumn.asGroupColumn(item), getValueView(), getChangeText(item));
				super.bindItem(item, position);
			}

			@Override
			public String getTicketText(final OrderTicket ticket) {
				final String text = super.getTicketText(ticket);
				BaseUIUtil.setDescriptionByMode(view, text, "CHANGE_PRICE_COLUMN");
				return text;
			}

			@Override
			public String formatRecord(final Record record) {
				return record.getFormattedChange();
			}

			public final String getChangeText(final ListItem item) {
				final OrderTicket ticket = RecordColumn2.getRecord(item);
				// Rows without a Record give an empty string, which decimalPlaces turns into 0
				// pips.
				return ticket instanceof Record ? ((Record)ticket).getChange() : "";
			}
		};
	}

	public static Column createColumn() {
		return Column.applyDefaultsWithSort(new ChangeColumn(true), ValueComparator.DOUBLE_ORDER);
	}
}
