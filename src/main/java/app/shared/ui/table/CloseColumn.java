/*
 * Defines the close-price column. It reads Record.close, requests MarketDataField.CLOSE, and
 * builds a cell that adds pips after binding and sets the view description. It does not override
 * getHeaderText, so the header comes from the superclass. createColumn uses the default width with
 * DOUBLE_ORDER sorting.
 */
package app.shared.ui.table;

import static res.StringIds2.CLOSE_SHORT;
import static res.ViewIds.CELL_LAYOUT;

import android.view.View;

import control.OrderTicket;
import control.Record;

import app.shared.util.BaseUIUtil;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.sorting.ValueComparator;
import app.tablemodel.ListItem;

public class CloseColumn extends RecordColumn2 {

	public final Integer[] codes = new Integer[] { MarketDataField.CLOSE };

	public CloseColumn(final int columnWidth) {
		super("q.close", columnWidth, 5, CELL_LAYOUT, new String[] {
			AndroidResources.getString(CLOSE_SHORT)
		});
	}

	@Override
	public Integer[] getWidths() {
		return codes;
	}

	@Override
	public String formatValue(final OrderTicket ticket) {
		// The ticket is cast to Record unchecked, so non-Record tickets must not reach this
		// method.
		return ((Record)ticket).close();
	}

	@Override
	public ColumnBase createCell(final View view) {
		return new ColumnViewHolder(view, getColumnIndex(), getColumnWidth()) {

			@Override
			public void bindItem(final ListItem item, final int position) {
				// Binding runs first so the value view holds the new text before pips are worked
				// out from it.
				super.bindItem(item, position);
				CellDecorations.applyPips(ColorizedColumn.asGroupColumn(item), getValueView(), getValue(item));
			}

			@Override
			public String getTicketText(final OrderTicket ticket) {
				final String close = formatValue(ticket);
				BaseUIUtil.setDescriptionByMode(view, close, "CLOSE_COLUMN");
				return close;
			}
		};
	}

	public static Column createColumn() {
		return Column.applyDefaultsWithSort(new CloseColumn(RecordColumn2.defaultWidth), ValueComparator.DOUBLE_ORDER);
	}
}
