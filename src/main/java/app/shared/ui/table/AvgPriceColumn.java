/*
 * Defines the average-price table column. It reads its value from a Record through getAvgPrice and
 * requests the MarketDataField.AVG_PRICE field. Its view holder decorates the value with pips and
 * sets the view's description. createColumn is the factory that wraps a default-width instance
 * with Column.applyDefaultsWithSort and DOUBLE_ORDER sorting.
 */
package app.shared.ui.table;

import static res.StringIds2.AVG_PRICE_SHORT;
import static res.StringIds2.AVG_PRICE_TITLE;
import static res.ViewIds.CELL_LAYOUT;

import android.view.View;

import control.OrderTicket;
import control.Record;

import app.shared.util.BaseUIUtil;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.sorting.ValueComparator;
import app.tablemodel.ListItem;

public class AvgPriceColumn extends RecordColumn2 {

	public AvgPriceColumn(final int columnWidth) {
		super("q.avg.price", columnWidth, 5, CELL_LAYOUT, new String[] {
			AndroidResources.getString(AVG_PRICE_SHORT)
		});
	}

	@Override
	public String getHeaderText() {
		return AndroidResources.getString(AVG_PRICE_TITLE);
	}

	@Override
	public Integer[] getWidths() {
		// A fresh one-element array is built on each call, holding the single market data field
		// this column shows.
		return new Integer[] { MarketDataField.AVG_PRICE };
	}

	@Override
	public String formatValue(final OrderTicket ticket) {
		// The ticket is cast to Record without a check, so callers must pass Record instances.
		return ((Record)ticket).getAvgPrice();
	}

	@Override
	public ColumnBase createCell(final View view) {
		return new ColumnViewHolder(view, getColumnIndex(), getColumnWidth()) {

			@Override
			public void bindItem(final ListItem item, final int position) {
				// The superclass binds first so getValueView holds the current text; the pips
				// count is then worked out from the raw value and the row's group precision.
				super.bindItem(item, position);
				CellDecorations.applyPips(ColorizedColumn.asGroupColumn(item), getValueView(), getValue(item));
			}

			@Override
			public String getTicketText(final OrderTicket ticket) {
				final String price = formatValue(ticket);
				BaseUIUtil.setDescriptionByMode(view, price, "AVG_PRICE_COLUMN");
				return price;
			}
		};
	}

	public static Column createColumn() {
		// The column starts at RecordColumn2.defaultWidth and gets the shared defaults plus
		// DOUBLE_ORDER sorting from Column.applyDefaultsWithSort.
		final RecordColumn2 column = new AvgPriceColumn(RecordColumn2.defaultWidth);
		return Column.applyDefaultsWithSort(column, ValueComparator.DOUBLE_ORDER);
	}
}
