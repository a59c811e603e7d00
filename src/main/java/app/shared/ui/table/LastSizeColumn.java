/*
 * Column for a Record's last size, under the key "q.lst.sz". create() builds it at
 * RecordColumn2.defaultWidth, while the constructor accepts any width. Its ColumnViewHolder cell
 * takes its text from formatValue and sets the view's description from it, tagged
 * "LAST_SIZE_COLUMN".
 */
package app.shared.ui.table;

import android.view.View;

import app.compat.AndroidResources;

import control.OrderTicket;
import control.Record;

import app.flags.MarketDataField;

import res.StringIds2;
import res.ViewIds;

import app.shared.util.BaseUIUtil;

import app.sorting.ValueComparator;

public class LastSizeColumn extends RecordColumn2 {
	

	public LastSizeColumn(int columnWidth) {
		super("q.lst.sz", columnWidth, 5, 
			ViewIds.lastSizeCell, new String[] {AndroidResources.getString(StringIds2.lastSizeDescription)});
	}
	public static Column create() {
		return Column.applyDefaultsWithSort(new LastSizeColumn(RecordColumn2.defaultWidth), 
				ValueComparator.DOUBLE_ORDER);
	}
	@Override
	public String getHeaderText() {
		return AndroidResources.getString(StringIds2.lastSizeHeader);
	}
	@Override
	public Integer[] getWidths() {
		 return new Integer[] {MarketDataField.FieldId72};
	}
	@Override
	public String formatValue(OrderTicket ot) {
		// Callers must pass a Record; any other OrderTicket fails the cast.
		return ((Record)ot).getLastSize();
	}

	@Override
	public ColumnBase createCell(final View v) {
		return new ColumnViewHolder(v, getViewId(), getColumnWidth()) {

			@Override
			public String getTicketText(OrderTicket ot) {
				// Formats directly, skipping any base getTicketText, so no non-Record check applies
				// before the cast in formatValue.
				String value = LastSizeColumn.this.formatValue(ot);
				BaseUIUtil.setDescriptionByMode(v, value, "LAST_SIZE_COLUMN");
				
				return value;
			}

		};
	}

}
