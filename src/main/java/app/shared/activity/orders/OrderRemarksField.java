/*
 * A read-only remarks row that shows either the order's type key or its exchange, with a matching
 * caption. reset makes the row read-only only when the layout has the row and the holder's order
 * carries either of those values.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import orders.OrderDisplayModel;

import res.StringIds2;
import res.ViewIds;

import text.CoreUtils;

public class OrderRemarksField extends TextOrderParamItem {
	
	public final OrderEntryDataHolder holder;

	public OrderRemarksField(Activity activity, OrderEntryDataHolder holder, View parent) {
		super(activity, parent, ViewIds.order_remarks);
		this.holder = holder;
	}

	@Override
	public void applyValue(Object value) {
		OrderDisplayModel orderModel = (OrderDisplayModel) value;
		// Order type
		String orderType = orderModel.getOrderTypeKey();
		// The order type takes precedence; the exchange is shown only when the type key is empty.
		// If both are empty, the row is left unchanged.
		if (CoreUtils.isNotEmpty(orderType)) {
			getDropDownSetup()
			.setTextRes(StringIds2.order_type);
			getValueText().setText(orderType);
			return;
		}
		// Exchange
		String exchange = orderModel.getExchange();
		if (CoreUtils.isNotEmpty(exchange)) {
			getDropDownSetup()
			.setTextRes(StringIds2.exchange);
			getValueText().setText(exchange);
			return;
		}
	}
	
	/** The screen's layout has the remarks row (ViewIds.order_remarks). */
	public boolean isSupported() {
		return getButtonView() != null;
	}

	@Override
	public void reset() {
		BaseOrderEntryDataHolder baseHolder = holder;
		OrderDisplayModel order = baseHolder != null ? baseHolder.getOrder() : null;
		// Requires the remarks row in the layout, an order, and a non-blank type key or exchange.
		boolean isVisible = isSupported()
				&& order != null
				&& CoreUtils.anyNotBlank(order.getOrderTypeKey(),
						order.getExchange());
		setReadOnly(isVisible);
	}

}
