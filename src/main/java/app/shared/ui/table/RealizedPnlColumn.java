/*
 * Defines the realized profit-and-loss column. Values come from Record.getRealizedPnl and the
 * requested field is MarketDataField.REALIZED_PNL. The constructor flag picks its width between
 * two resource integers. Its cell formats through the column's formatValue and sets the view
 * description. createColumn uses the positive width with DOUBLE_ORDER sorting.
 */
package app.shared.ui.table;

import static res.LabelKeys.PNL_NEG_WIDTH;
import static res.LabelKeys.PNL_POS_WIDTH;
import static res.StringIds2.PNL_SHORT;
import static res.StringIds2.PNL_TITLE;
import static res.ViewIds.CELL_LAYOUT_SIGNED;
import static res.ViewIds.DEFAULT_REALIZED_PNL_CELL;

import android.view.View;

import control.OrderTicket;
import control.Record;

import app.shared.util.BaseUIUtil;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.sorting.ValueComparator;

public class RealizedPnlColumn extends RecordColumn2 {

	public static final int widthPositive = AndroidResources.getInteger(PNL_POS_WIDTH);
	public static final int widthNegative = AndroidResources.getInteger(PNL_NEG_WIDTH);

	public RealizedPnlColumn(final boolean widthPositive) {
		// The parameter shadows the static widthPositive, so that field is class-qualified;
		// widthNegative is not shadowed.
		super("q.rlz.pnl", widthPositive ? RealizedPnlColumn.widthPositive : widthNegative, 5, CELL_LAYOUT_SIGNED, new String[] {
			AndroidResources.getString(PNL_SHORT)
		});
	}

	@Override
	public String getHeaderText() {
		return AndroidResources.getString(PNL_TITLE);
	}

	@Override
	public Integer[] getWidths() {
		// A new one-element array is returned on every call.
		return new Integer[] { MarketDataField.REALIZED_PNL };
	}

	@Override
	public String formatValue(final OrderTicket ticket) {
		return ((Record)ticket).getRealizedPnl();
	}

	@Override
	public ColumnBase createCell(final View view) {
		final int columnIndex = getColumnIndex();
		// A positive column index becomes the decorator id; otherwise DEFAULT_REALIZED_PNL_CELL is
		// used.
		final int decoratorView = columnIndex > 0 ? columnIndex : DEFAULT_REALIZED_PNL_CELL;
		// The cell is an anonymous RecordColumn whose formatRecord reuses formatValue, so the cell
		// shows the same getRealizedPnl string the column reports.
		return new RecordColumn(view, decoratorView, getColumnWidth()) {

			@Override
			public String getTicketText(final OrderTicket ticket) {
				// The description is set from the superclass text, so it matches what the cell
				// displays.
				final String pnl = super.getTicketText(ticket);
				BaseUIUtil.setDescriptionByMode(view, pnl, "REALIZED_PNL_COLUMN");
				return pnl;
			}

			@Override
			public String formatRecord(final Record record) {
				return formatValue(record);
			}
		};
	}

	public static Column createColumn() {
		return Column.applyDefaultsWithSort(new RealizedPnlColumn(true), ValueComparator.DOUBLE_ORDER);
	}
}
