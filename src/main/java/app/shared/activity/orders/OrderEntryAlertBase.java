/*
 * Order-type drop-down that checks the chosen type against staged orders on the panel. An order
 * counts as blocked when the panel controller has staged orders and the order is not an OCA
 * secondary. While blocked, an IB algo selection is an error state, and LIMIT_ON_CLOSE or
 * MARKET_ON_CLOSE require confirmation. Both cases drive the subtitle text and the alert dialogs.
 * Choosing a non-algo type on a new order also moves the data holder out of algo drop-down mode.
 */
package app.shared.activity.orders;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.compat.AndroidResources;

import java.util.ArrayList;

import orders.OrderType;
import orders.OrderTypeToken;

import res.StringIds2;

import app.shared.ui.AlertDialogFragment;

import text.CoreUtils;

public abstract class OrderEntryAlertBase extends OrderTypeDropDown {

	public final OrderEntryDataHolder dataHolder;

	public OrderEntryAlertBase(OrderViewHost activity, ArrayList controllers, View parent, OrderEntryBase.ValueChangeListener listener, OrderEntryDataHolder dataHolder) {
		super(activity, controllers, parent, listener);
		this.dataHolder = dataHolder;
	}

	/**
	 * True only when a panel controller exists, it has staged orders, and this order is not the
	 * OCA secondary.
	 */
	private boolean isBlocked() {
		OrderController orderController = dataHolder.getPanelController();
		return orderController != null && orderController.hasStagedOrders() && !dataHolder.isOcaSecondary();
	}

	@Override
	public void applyValue(Object data) {
		super.applyValue(data);
		OrderType orderType = getSelectedValue();
		// After a non-algo type is picked on a new order, a drop-down still in algo mode is reset
		// to BasicMode so the two stay consistent.
		if (orderType != null && !orderType.getOrderType().tokenType.isIbAlgo()) {
			if (dataHolder.isNewOrder()) {
				if (dataHolder.getDropDownMode().ibAlgo()) {
					dataHolder.applyDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode, false, false);
				}
			}
		}
	}

	@Override
	public String getSubtitle() {
		// The error state is checked before confirmation, so an algo block message wins over the
		// on-close message.
		if (isErrorState()) {
			return AndroidResources.getString(StringIds2.algo_blocked_by_staged_orders);
		} else if (requiresConfirmation(getSelectedValue())) {
			return String.format(AndroidResources.getString(StringIds2.order_type_blocked_by_staged_orders), getSelectedValue().getOrderType().getLabel());
		} else {
			return super.getSubtitle();
		}
	}

	public final boolean isErrorState() {
		return isBlocked() && isIbAlgoSelected();
	}

	/**
	 * Checks only the on-close order types LIMIT_ON_CLOSE and MARKET_ON_CLOSE; an unset type never
	 * requires confirmation.
	 */
	public final boolean requiresConfirmation(OrderType orderType) {
		return isBlocked() && !OrderType.isUnset(orderType) && (CoreUtils.objectsEqual(orderType.getOrderType(), OrderTypeToken.LIMIT_ON_CLOSE) || CoreUtils.objectsEqual(orderType.getOrderType(), OrderTypeToken.MARKET_ON_CLOSE));
	}

	/**
	 * Its result is what isValueAllowed returns. The error and confirmation cases give false, and
	 * LIMIT or MARKET while an algo is selected gives true. Anything else falls through to the
	 * parent's isValueAllowed.
	 */
	public boolean shouldIgnoreOrder(OrderType orderType) {

		if (isErrorState()) {
			return false;
		}

		if (requiresConfirmation(orderType)) {
			return false;
		}

		if (isIbAlgoSelected() && orderType != null &&
			(CoreUtils.objectsEqual(orderType.getOrderType(), OrderTypeToken.LIMIT) ||
			CoreUtils.objectsEqual(orderType.getOrderType(), OrderTypeToken.MARKET))
		) {
			return true;
		}

		return super.isValueAllowed(orderType);
	}

	@Override
	public boolean isValueAllowed(Object value) {
		return shouldIgnoreOrder((OrderType) value);
	}

	public final void showAlert(String message) {
		// The host activity must be a FragmentActivity, as the cast shows; the fragment shows the
		// message with a single OK button.
		FragmentManager fm = ((FragmentActivity) host().getActivity()).getSupportFragmentManager();

		final AlertDialogFragment f = new AlertDialogFragment();
		f.setArguments(AlertDialogFragment.createFragmentBundle(0, null, message, AndroidResources.getString(StringIds2.ok), null));
		f.show(fm, null);

	}

	/**
	 * Uses the same checks as getSubtitle, but reads the order type from the data holder instead
	 * of the drop-down selection, and shows nothing when neither case applies.
	 */
	public void showPendingAlert() {
		if (isErrorState()) {
			showAlert(AndroidResources.getString(StringIds2.algo_blocked_by_staged_orders));
		} else {
			OrderType orderType = dataHolder.getOrderTypeInfo();
			if (orderType != null && requiresConfirmation(orderType)) {
				showAlert(String.format(AndroidResources.getString(StringIds2.order_type_blocked_by_staged_orders), orderType.getOrderType().getLabel()));
			}
		}
	}
}
