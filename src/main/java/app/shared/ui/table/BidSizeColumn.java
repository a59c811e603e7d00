/*
 * Defines the bid-size column. Values come from Record.getBidSize and the requested field is
 * MarketDataField.B_SIZE. Its cell only sets the view's description from the text; unlike the
 * price columns it applies no pips. createColumn gives a default-width instance with DOUBLE_ORDER
 * sorting.
 */
package app.shared.ui.table;

import static res.StringIds2.BID_SIZE_SHORT;
import static res.StringIds2.BID_SIZE_TITLE;
import static res.ViewIds.CELL_LAYOUT;

import android.view.View;

import control.OrderTicket;
import control.Record;

import app.shared.util.BaseUIUtil;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.sorting.ValueComparator;

public class BidSizeColumn extends RecordColumn2 {
	/**
	 * One static array is shared by every instance and returned as-is by getWidths, so a caller
	 * that changes it changes it for all bid-size columns.
	 */
	public static final Integer[] codes = new Integer[] { MarketDataField.B_SIZE };

	public BidSizeColumn(final int columnWidth) {
		super("q.bid.sz", columnWidth, 5, CELL_LAYOUT, new String[] {
			AndroidResources.getString(BID_SIZE_SHORT)
		});
	}

	@Override
	public String getHeaderText() {
		return AndroidResources.getString(BID_SIZE_TITLE);
	}

	@Override
	public Integer[] getWidths() {
		return codes;
	}

	@Override
	public String formatValue(final OrderTicket ticket) {
		// The ticket is cast to Record without a check, so only Record tickets may reach this
		// method.
		return ((Record)ticket).getBidSize();
	}

	@Override
	public ColumnBase createCell(final View view) {
		return new ColumnViewHolder(view, getColumnIndex(), getColumnWidth()) {

			@Override
			public String getTicketText(final OrderTicket ticket) {
				final String bidSize = formatValue(ticket);
				// The description is set on the cell's root view each time text is produced, which
				// keeps it in step with the shown value.
				BaseUIUtil.setDescriptionByMode(view, bidSize, "BID_SIZE_COLUMN");
				return bidSize;
			}
		};
	}

	public static Column createColumn() {
		final RecordColumn2 column = new BidSizeColumn(RecordColumn2.defaultWidth);
		return Column.applyDefaultsWithSort(column, ValueComparator.DOUBLE_ORDER);
	}
}
