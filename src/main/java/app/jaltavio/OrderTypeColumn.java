/*
 * Defines the orders-table "Type" column. Its text is the order's root order id when one is set.
 * Otherwise it is the time-in-force key, replaced by its OrderTypeToken API name when the key maps
 * to a specified token. Rows sort as strings and the column tracks the ORDER_TYPE field.
 */
package app.jaltavio;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.orders.ui.OrderRow;
import app.orders.ui.TextColumn;
import app.sorting.ValueComparator;

import orders.OrderTypeToken;

import sab.gt.app.R;

import text.CoreUtils;

public class OrderTypeColumn extends TextColumn {

	public static final int columnWeight = AndroidResources.getInteger(R.integer.orders_type_column_weight);

	public OrderTypeColumn() {
		super("o.ty", columnWeight, 5, AndroidResources.getString(R.string.ORDER_TYPE_2));

		setSortOrder(ValueComparator.STRING_ORDER);
	}

	@Override
	public String getHeaderText() {
		// The header shows the short TYPE string, while the constructor passes ORDER_TYPE_2 as the
		// column's title.
		return AndroidResources.getString(R.string.TYPE);
	}

	@Override
	public String format(OrderRow row) {

		String parentOrderId = row.getOrder().getRootOrderId();
		String timeInForce = parentOrderId;
		// Negated isNotEmpty, so this branch runs only when the root id is empty. For example,
		// with a root id of "A1" the text is "A1" and time in force is never read.
		if (!CoreUtils.isNotEmpty(parentOrderId)) {
			 timeInForce = row.getOrder().getTimeInForce();
			 OrderTypeToken orderTypeToken = OrderTypeToken.fromKey(timeInForce);
			 // A key with no token, or with an unspecified one, is returned unchanged as the raw
			 // time-in-force text.
			 if (!OrderTypeToken.isNullOrUnspecified(orderTypeToken))
			   timeInForce = orderTypeToken.getApiName();
		}

		return timeInForce;
	}

	@Override
	public Integer[] getFieldIds() {
		return new Integer[]{
				MarketDataField.ORDER_TYPE
		};
	}
}
