/*
 * Defines an order-table text column that shows a stop-loss value, alone for filled orders and as
 * value/total quantity otherwise. Each call to show() moves its sort key on through FILL, QTY and
 * NONE. The current sort field drives both getDetailValue, which feeds the double comparator, and
 * isVisible.
 */
package sab.gt.shared.activity.jaltavio;

import text.CoreUtils;

import res.LabelKeys;
import res.StringIds2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.tablemodel.ListItem;

import orders.OrderRecord2;

import sab.gt.shared.orders.OrderStatus;
import app.shared.ui.table.Toggleable;

import app.orders.ui.OrderRow;
import app.orders.ui.TextColumn;

import app.compat.AndroidResources;

import app.sorting.ValueComparator;

import colors.ColorPalette;

public class OrdersFillQtyColumn extends TextColumn implements Toggleable {
	
	public static final int COLUMN_COLOR = AndroidResources.getInteger(LabelKeys.fill_qty_column_color);
	public static final int GREEN_COLOR = ColorPalette.rgb(30, 255, 0);
	public static final int ORANGE_COLOR = ColorPalette.rgb(0xFC, 0x82, 0x00);
	/**
	 * Order of the sort cycle used by show(); NONE is last so the cycle wraps back to FILL.
	 */
	public static final List<FILL_QTY_SORT> SORT_CYCLE = new ArrayList<>(Arrays.asList(FILL_QTY_SORT.FILL, FILL_QTY_SORT.QTY, FILL_QTY_SORT.NONE));
	
	
	public FILL_QTY_SORT sort = FILL_QTY_SORT.NONE;
	
	public OrdersFillQtyColumn() {
		super("o.qt", COLUMN_COLOR, 5, AndroidResources.getString(StringIds2.fill_qty_column_name));
		setSortOrder(ValueComparator.DOUBLE_ORDER);
	}
	
	@Override
	public String getHeaderText() {
		return AndroidResources.getString(StringIds2.fill_qty_header);
	}

	@Override
	public String format(OrderRow item) {
		String result = "";
		OrderRecord2 record = item.getOrder();
		
		// A filled order shows only its stop-loss value, or an empty string when that value is
		// null.
		if (CoreUtils.stringsEqual(OrderStatus.FILLED.getId(), record.getStatusFilter())) {
			if (record.getStopLoss() != null) {
				result = String.valueOf(record.getStopLoss());
			}
		} else {
			String fill = (record.getStopLoss() != null) ? String.valueOf(record.getStopLoss()) : "";
			String total = (record.getTotalQuantity() != null) ? String.valueOf(record.getTotalQuantity()) : "";
			
			// Missing parts stay blank around the slash: stop-loss 3 with total 10 gives "3/10",
			// and a null stop-loss gives "/10".
			result = fill + "/" + total;
		}
		
		return result;
	}
	
	@Override
	public Object getDetailValue(ListItem item) {
		Object result = null;
		OrderRecord2 rec = ((OrderRow)item).getOrder();
		if (sort == FILL_QTY_SORT.FILL) {
			if (rec.getStopLoss() != null) {
				result = Double.valueOf(rec.getStopLoss().doubleValue());
			}
		} else if (sort == FILL_QTY_SORT.QTY) {
			if (rec.getTotalQuantity() != null) {
				result = Double.valueOf(rec.getTotalQuantity().doubleValue());
			}
		} 
	
		// Stays null when sort is NONE, or when the chosen field is null.
		return result;
	}
	
	@Override
	public Integer[] getWidths() {
		return new Integer[] {};
	}
	
	@Override
	public boolean isEnabled() {
		return true;
	}
	
	@Override
	public boolean isVisible() {
		// The column counts as visible only while no sort field is active.
		return sort == null || sort == FILL_QTY_SORT.NONE;
	}
	
	@Override
	public void show() {
		int index = SORT_CYCLE.indexOf(sort);
		// Steps to the next entry and wraps: NONE at index 2 steps to 3, wraps to 0 and yields
		// FILL; a null sort gives index -1, which steps to 0 and also yields FILL.
		index = ++index >= SORT_CYCLE.size() ? 0 : index;
		sort = SORT_CYCLE.get(index);
	}
	
	@Override
	public void hide() {
		sort = FILL_QTY_SORT.NONE;
	}
	
	@Override
	public String toString() {
		return "OrdersFillQtyColumn [sort field=" + sort + "]";
	}

	
	public enum FILL_QTY_SORT { NONE, QTY, FILL };
}
