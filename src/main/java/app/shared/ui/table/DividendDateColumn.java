/*
 * Column for a Record's dividend date, under the key "q.dvdnd.date" that getColumnById maps to
 * create(). Its RecordCellColumn formats records through formatValue. Each text fetch also sets
 * the view's description from the text, tagged "DIV_DATE_COLUMN".
 */
package app.shared.ui.table;

import android.view.View;

import app.compat.AndroidResources;

import control.OrderTicket;
import control.Record;

import app.flags.MarketDataField;

import res.LabelKeys;
import res.StringIds2;
import res.ViewIds;

import app.shared.util.BaseUIUtil;

import app.sorting.ValueComparator;

//dividend date
public class DividendDateColumn extends RecordColumn2 {
	
	public static final int DATE_WIDTH = AndroidResources.getInteger(LabelKeys.dividendDateWidth); 
	
	public DividendDateColumn() {
		super("q.dvdnd.date", DATE_WIDTH, 5, ViewIds.dividendDateCell, new String[] {AndroidResources.getString(StringIds2.dividendDateDescription)});
		
	}
	
	public static Column create() {
		return Column.applyDefaultsWithSort(new DividendDateColumn(), ValueComparator.DOUBLE_ORDER);
	}

	@Override
	public String getHeaderText() {
		return AndroidResources.getString(StringIds2.dividendDateHeader);
	}
	
	@Override
	public Integer[] getWidths() {
		return new Integer[] {MarketDataField.FieldId36};
	}

	@Override
	public String formatValue(OrderTicket ot) {
		return ((Record) ot).getDividendDate();
	}

	@Override
	public ColumnBase createCell(final View v) {
		return new RecordCellColumn(v, getViewId(), DATE_WIDTH) {
			@Override
			public String getTicketText(OrderTicket ot) {
				String value = super.getTicketText(ot);
				BaseUIUtil.setDescriptionByMode(v, value, "DIV_DATE_COLUMN");
				
				return value;
			}

            @Override
            public String formatRecord(Record record) {
                // Routing back to formatValue makes the cell and the column format a record the
                // same way.
                return DividendDateColumn.this.formatValue(record);
            }

		};
	}
}
