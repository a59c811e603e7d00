/*
 * Shows an estimated quantity row. Its value comes from the display model's ratio, its title
 * depends on whether the order is a limit order, and its quantity is always locked. User-style
 * updates (roundAndSetValue, onEstimateChanged) do nothing. The value changes only through
 * applyValue or refreshEstimate, which recomputes a rounded quantity from the rules and the data
 * holder's estimate base.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import app.compat.AndroidResources;
import control.SecurityEventType;
import orders.OrderDisplayModel;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;

import res.StringIds2;

import text.CoreUtils;

import utils.MessageUtils;

import java.util.ArrayList;

public class EstimatedParamItem extends OrderQuantityParamItem {

	public EstimatedParamItem(OrderEntryDataHolder dataHolder, Activity activity, ArrayList data, View container,
							  int layoutId, int labelId, int infoId, int dropDownId, int inputId, int inputContainerId, OrderEntryBase.ValueChangeListener cb) {
		super(dataHolder, activity, data, container, layoutId, labelId, infoId, dropDownId, inputId, inputContainerId, cb);
	}

	@Override
	public void applyValue(Object value) {
		OrderDisplayModel model = (OrderDisplayModel) value;
		Object primaryValue = model.getRatio();

		// A Double ratio is used as it is. Any other value is parsed from its string, and null is
		// parsed from "".
		setDisplayValue(primaryValue instanceof Double ? (Double) primaryValue : parseValue(primaryValue != null ? primaryValue.toString() : ""));
		updateTitle(getRules());
	}

	@Override
	public void roundAndSetValue(boolean add, Double value) {
		// value is not set by default
	}

	@Override
	public BaseOrderEntryDataHolder.ControlType getItemControlType() {
		return BaseOrderEntryDataHolder.ControlType.ESTIMATED;
	}

	@Override
	public void updateVisibility(boolean visible) {
		super.updateVisibility(visible);
		// The secondary views and icon are forced visible after the inherited visibility update.
		setSecondaryVisibility(true);
		setIconVisible(true);
	}

	@Override
	public boolean isQuantityLocked() {
		return true;
	}

	@Override
	public void refreshDisplay(boolean full) {
		// Always asks for a full refresh, whatever argument is passed.
		super.refreshDisplay(true);
	}

	@Override
	public boolean isSellSide() {
		// Inverts the inherited side test.
		return !super.isSellSide();
	}

	@Override
	public boolean canUseEstimate(OrderType tp) {
		return true;
	}

	@Override
	public void onEstimateChanged(Double value) {
		// we do nothing here
	}

	@Override
	public void reset() {
		OrderEntryDataHolder dataHolder = getDataHolder();

		OrderTypeToken tp = dataHolder != null ? dataHolder.getOrderTypeToken() : null;
		// A missing data holder gives an unknown side and a null type, so the row is not
		// read-only. Side 'B' or a LIMIT type makes it read-only.
		char side = dataHolder != null ? dataHolder.side() : SecurityEventType.UNKNOWN.getCode();

		boolean visible = side == 'B' || tp == OrderTypeToken.LIMIT;
		setReadOnly(visible);
	}

	@Override
	public void updateTitle(OrderRulesResponse rules) {
		OrderEntryDataHolder dataHolder = getDataHolder();
		if (dataHolder == null) {
			return;
		}

		OrderTypeToken tp = dataHolder.getOrderTypeToken();

		// LIMIT orders get the limit-estimate title and all others the general one, set as the
		// drop-down hint.
		String s = tp == OrderTypeToken.LIMIT ? AndroidResources.getString(StringIds2.limit_estimate_title) : AndroidResources.getString(StringIds2.estimate_title);
		getDropDownSetup().setHint(s);
		updateEstimateView();
	}

	@Override
	public boolean isRecurringInvestment() {
		return true;
	}

	public void refreshEstimate(Double value, boolean verify) {
		OrderEntryDataHolder dataHolder = getDataHolder();
		if (dataHolder == null) return;

		if (!isValidValue(value)) {
			return;
		}

		// While the editor has focus the estimate is not refreshed, so typed input is not
		// overwritten.
		if (dataHolder.hasEditorFocus()) {
			MessageUtils.logInfo("OrderParamItemEstimateQty.refreshEstimate: editor has focus, don't refresh estimate");
			return;
		}
		double iters = OrderUtils.calculateRoundedQuantity(getRules(), dataHolder.getEstimateBase(), dataHolder.isCashOrder(), value);
		if (isValidValue(iters)) {
			Double currentValue = (Double) getSelectedValue();
			// The display is updated only when the rounded value differs. Only then, with verify
			// set, is the row activated and refreshed.
			if (!CoreUtils.objectsEqual(iters, currentValue)) {
				setDisplayValue(iters);
				if (verify) {
					setActive(true);
					onRefresh();
				}
			}
		}
	}

}
