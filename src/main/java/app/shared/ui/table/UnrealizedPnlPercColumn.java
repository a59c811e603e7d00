/*
 * Column for a Record's unrealized P&L percent, under the key "q.urlzd.pnl.perc". Its
 * RecordTextColumn gets record text from formatValue. Each text fetch also sets the description of
 * the cell view's unrealizedPnlPercLabel child, tagged "UNREALIZED_PNL_PERC_COLUMN".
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

public class UnrealizedPnlPercColumn extends RecordColumn2 {
	
	public static final int POSITIVE_WIDTH = AndroidResources.getInteger(LabelKeys.unrealizedPnlPercPositiveWidth);
	public static final int NEGATIVE_WIDTH = AndroidResources.getInteger(LabelKeys.unrealizedPnlPercNegativeWidth);
	
	public UnrealizedPnlPercColumn(boolean positiveFormat) {
		// positiveFormat picks POSITIVE_WIDTH, otherwise NEGATIVE_WIDTH; create() always passes
		// true.
		super("q.urlzd.pnl.perc",  positiveFormat ? POSITIVE_WIDTH : NEGATIVE_WIDTH, 5, 
				ViewIds.unrealizedPnlPercCell, new String[] {AndroidResources.getString(StringIds2.unrealizedPnlPercDescription)});
	}
	
	public static Column create() {
		return Column.applyDefaultsWithSort(new UnrealizedPnlPercColumn(true), ValueComparator.DOUBLE_ORDER);
	}
	
	@Override
	public String getHeaderText() {
		return AndroidResources.getString(StringIds2.unrealizedPnlPercHeader);
	}
	
	@Override
	public Integer[] getWidths() {
		return new Integer[] {MarketDataField.FieldId57};
	}

	@Override
	public String formatValue(OrderTicket ot) {
		return ((Record)ot).getUnrealizedPnlPercent();
	}
 
	@Override
	public ColumnBase createCell(final View v) {
		int width = getViewId();
		// A view id above 0 is used as is, and 0 or below falls back to the label's id. That value
		// goes to RecordTextColumn together with the column width.
		final int calcWidth = width > 0 ? width : ViewIds.unrealizedPnlPercLabel;
		return new RecordTextColumn(v, calcWidth, getColumnWidth()) {
			@Override
			public String getTicketText(OrderTicket ot) {
				String value = super.getTicketText(ot);
				
                            View label=v.findViewById(ViewIds.unrealizedPnlPercLabel);
				BaseUIUtil.setDescriptionByMode(label, value, "UNREALIZED_PNL_PERC_COLUMN");
				
				return value;
			}

			@Override
			public String getRecordText(Record oti) {
				return UnrealizedPnlPercColumn.this.formatValue(oti);
			}
		};
	}
	
}
