/*
 * Column for a Record's dividend yield, under the key "q.dvdnd.yld" that getColumnById maps to
 * create(). Its RecordCellColumn formats records through formatValue. Each text fetch also sets
 * the view's description from the text, tagged "DIV_YIELD_COLUMN".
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

public class DividendYieldColumn extends RecordColumn2 {
	
	public static final int YIELD_WIDTH = AndroidResources.getInteger(LabelKeys.dividendYieldWidth);
	
	public DividendYieldColumn() {
		super("q.dvdnd.yld", YIELD_WIDTH, 5, ViewIds.dividendYieldCell, 
				new String[] {AndroidResources.getString(StringIds2.dividendYieldDescription)});
	}
	
	public static Column create() {
		return Column.applyDefaultsWithSort(new DividendYieldColumn(), ValueComparator.DOUBLE_ORDER);
	}

	@Override
	public String getHeaderText() {
		return AndroidResources.getString(StringIds2.dividendYieldHeader);
	}
	
	@Override
	public Integer[] getWidths() {
		return new Integer[] {MarketDataField.FieldId35};
	}

	@Override
	public String formatValue(OrderTicket ot) {
		return ((Record) ot).getDividendYield();
	}
	
	@Override
	public ColumnBase createCell(final View v) {
		return new RecordCellColumn(v, getViewId(), YIELD_WIDTH) {
			@Override
			public String getTicketText(OrderTicket ot) {
				String value = super.getTicketText(ot);
				BaseUIUtil.setDescriptionByMode(v, value, "DIV_YIELD_COLUMN");

				return value;
			}

            @Override
            public String formatRecord(Record record) {
                // Routing back to formatValue makes the cell and the column format a record the
                // same way.
                return DividendYieldColumn.this.formatValue(record);
            }

        };
	}
	
}
