/*
 * Defines the orders-table "Last" column. Each row shows its order label, rows sort as doubles,
 * and the column tracks the LAST and RTT_LAST market-data fields. Its cells are LastColumnHolder
 * instances, which add pips and a tick drawn at a fixed offset. The column weight and tick offset
 * are read from resources once, when the class loads.
 */
package app.jaltavio;

import android.view.View;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.orders.ui.OrderRow;
import app.orders.ui.TextColumn;
import app.shared.ui.table.ColumnBase;
import app.sorting.ValueComparator;
import app.tablemodel.ListItem;

import sab.gt.app.R;

public class LastColumn extends TextColumn {

	/**
	 * Static, so every LastColumn instance shares the resource values read at class load.
	 */
	public static final int columnWeight = AndroidResources.getInteger(R.integer.orders_last_column_weight);
	public static final int tickOffset = AndroidResources.getDimensionPixels(R.dimen.orders_last_column_tick_offset);

	public LastColumn() {
		super("o.lst", columnWeight, 5, AndroidResources.getString(R.string.LAST));
		setSortOrder(ValueComparator.DOUBLE_ORDER);
	}

    public static int getTickOffset() {
        return tickOffset;
    }

	@Override
	public String format(OrderRow row) {
		return row.getOrder().getOrderLabel();
	}

	@Override
	public Integer[] getFieldIds() {
		return new Integer[]{
				MarketDataField.LAST,
				MarketDataField.RTT_LAST
		};
	}

	@Override
	public ColumnBase createCell(View view) {
		// The holder takes this column, so its updates go through this format and the shared tick
		// offset.
		return new LastColumnHolder(this, view, getIconRes(), getWeight());
	}

	@Override
	public Object getDetailValue(ListItem item) {
		return toNumber(item);
	}
}
