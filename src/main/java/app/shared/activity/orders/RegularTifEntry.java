/*
 * Time-in-force drop-down for the order entry screen, with each choice held as a RoutingSpec. It
 * filters choices by the current order type and can force a TIF from the market rules on new
 * MARKET orders. It keeps the current TIF in the item list when that TIF is missing from the
 * rules. Overnight TIF changes in either direction go to the data holder's updateRouting instead
 * of the parent's change notification. The static comparator orders the items by route value,
 * capability count and order-type count.
 */
package app.shared.activity.orders;

import utils.Logger;

import android.view.View;

import app.compat.AndroidResources;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import orders.CodeLabel;
import orders.OrderDisplayModel;
import orders.OrderRules;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.RoutingSpec;
import orders.TimeInForce;

import res.StringIds2;

import text.CoreUtils;

import utils.MessageUtils;

/*
 * a subclass of Regular Order Entry designed to handle only Time In Force selections
 */
public class RegularTifEntry extends OrderEntryBase3 {

	/**
	 * Shared comparator returned by getComparator; it casts both items to RoutingSpec, so the list
	 * must hold only RoutingSpec values.
	 */
	public static final Comparator comparator = new Comparator() {

		@Override
		public int compare(Object leftObj, Object rightObj) {
			return compareRules((RoutingSpec) leftObj, (RoutingSpec) rightObj);
		}
	};

	public RegularTifEntry(OrderEntryDataHolder dataHolder, OrderViewHost host, ArrayList items, View parent, OrderEntryBase.ValueChangeListener listener) {
		super(dataHolder, host, items, parent, listener, "OE regular TIF");
	}

	@Override
	public boolean shouldBeReadOnly() {

		if (super.shouldBeReadOnly() || isForcedTifLocked()) {
			return true;
		}
		return false;
	}

	/** The TIF was forced by the order (setForced) and is locked: it cannot be changed. */
	public boolean isForcedTifLocked() {
		return forced && isLocked();
	}

	/** Not read-only: the switches of the entry can be used. */
	public boolean isEditable() {
		return !isReadOnly();
	}

	/**
	 * Allowed when the TIF has no order-type mask, when no order type is chosen, or when the mask
	 * contains the type; e.g. mask [LIMIT] with MARKET is not allowed.
	 */
	public static boolean isTifAllowed(List orderTypes, OrderTypeToken orderType) {
		return MessageUtils.isEmptyCollection(orderTypes) || OrderTypeToken.isNullOrUnspecified(orderType) || orderTypes.contains(orderType);
	}

	/**
	 * Forces a TIF only for the first MARKET entry, and only when the price increment rules name a
	 * market TIF code. The code is looked up in tifs first, then in the rules' own TIF list if the
	 * first lookup gives a placeholder. Otherwise it returns null.
	 */
	public static RoutingSpec findForcedTif(OrderRulesResponse rulesResponse, List tifs, boolean isInitial, OrderTypeToken orderTypeToken) {

		if (isInitial && OrderTypeToken.MARKET == orderTypeToken) {

			OrderRules priceIncrementRules = rulesResponse != null ? rulesResponse.getPriceIncrementRules() : null;
			String code = priceIncrementRules != null ? priceIncrementRules.getMarketTif() : null;

			if (CoreUtils.isNotEmpty(code)) {
				MessageUtils.logInfo("MainOrderTif.getForceSelectedTif:" + code);

				RoutingSpec tifRouting = (RoutingSpec) OrderUtils.wrapAndFindParamHolder(tifs, code).getValue();

				if (RoutingSpec.isPlaceholder(tifRouting)) {
					List rulesTifs = rulesResponse != null ? rulesResponse.getTifs() : null;
					tifRouting = (RoutingSpec) OrderUtils.wrapAndFindParamHolder(rulesTifs, code).getValue();
				}
				return tifRouting;
			}
		}
		return null;
	}

	public static int compareRules(RoutingSpec left, RoutingSpec right) {
		// A null left sorts first; two nulls also give -1, since left is checked before right.
		if (left == null) {
			return -1;
		}
		if (right == null) {
			return 1;
		}
		// The route order decides first; the capability and order-type list sizes only break
		// ties, in that order.
		int result = left.getRoute().getValue().compareTo(right.getRoute().getValue());
		if (result != 0) {
			return result;
		}
		result = Integer.compare(left.getCapabilities().size(), right.getCapabilities().size());
		if (result != 0) {
			return result;
		}
		return Integer.compare(left.getOrderTypes().size(), right.getOrderTypes().size());
	}

	@Override
	public String getSubtitle() {
		// The parent's subtitle takes priority; otherwise a warning appears only when the selected
		// TIF's mask excludes the current order type.
		String subtitle = super.getSubtitle();
		if (CoreUtils.isNotEmpty(subtitle)) {
			return subtitle;
		}
		final RoutingSpec routing = (RoutingSpec) getSelectedValue();
		final TimeInForce tif = routing != null ? routing.getRoute() : null;
		final List orderTypeMask = routing != null ? routing.getOrderTypes() : null;
		OrderTypeToken orderType = getOrderHolder().getOrderTypeToken();
		if (tif != null && !isTifAllowed(orderTypeMask, orderType)) {
			subtitle = AndroidResources.getFormattedString(StringIds2.tif_not_allowed_for_order_type, tif.getDisplayName(), tif.getValue(), orderType.getLabel(), orderType.getApiName());
		} else {
			subtitle = null;
		}
		return subtitle;
	}

	@Override
	public boolean isAlwaysSelectable() {
		// Selection stays open once the order stage is loaded.
		return getOrderHolder().isStageLoaded();
	}

	@Override
	public CodeLabel getDefaultEntryData() {
		return BaseOrderEntryDataHolder.DEFAULT_TIF;
	}

	@Override
	public boolean isOrthVisible() {
		return getOrderHolder().canApplyOrder(getOrderHolder().getAccount(), (RoutingSpec) getSelectedValue());
	}

	@Override
	public Object readOrthValue(final OrderDisplayModel dataModel) {
		return dataModel.getOrthValue();
	}

	@Override
	public Object readRawValue(final OrderDisplayModel dataModel) {
		// For a new order with rules that are not display-only, the raw value is replaced by the
		// route value of the matching routing. E.g. a raw TIF whose matching routing carries a
		// different route is rewritten to that route.
		Object value = super.readRawValue(dataModel);
		final BaseOrderEntryDataHolder orderHolder = getOrderHolder();
		final OrderRulesResponse rulesResponse = getRules();
		if (orderHolder != null && orderHolder.isNewOrder() && rulesResponse != null && !rulesResponse.isDisplayOnly()) {
			final String valueStr = CoreUtils.toText(value);
			RoutingSpec routing = OrderUtils.findOrderTypeParam(this.getHostRecord(), valueStr, this.getItems());
			if (routing != null && !MessageUtils.stringsEqual(valueStr, routing.getRoute().getValue())) {
				value = routing.getRoute().getValue();
				Logger.log("Overnight detected, changed Time-In-Force=" + routing, true);
			}
		}
		return value;
	}

	@Override
	public boolean isUseAlgoVisible() {
		return getOrderHolder().canShowUseAlgo(getOrderHolder().getAccount(), (RoutingSpec) getSelectedValue());
	}

	@Override
	public Object readUseAlgoValue(final OrderDisplayModel dataModel) {
		return dataModel.getRawMode();
	}

	@Override
	public boolean isOrthSwitchEnabled() {
		// The orth switch stays enabled on a read-only entry, except at stage 1.
		return isEditable() || getOrderHolder().getStage() != 1;
	}

	@Override
	public boolean isUseAlgoSwitchEnabled() {
		return isEditable();
	}

	@Override
	public void reset() {
		super.reset();
		// Read-only only when the side is invalid and bypass verification is either not allowed or
		// cannot rescue an invalid value.
		setReadOnly(!getOrderHolder().isSideValid() && (!getOrderHolder().allowsBypassVerification() || !isValueValid()));
	}

	@Override
	public boolean isValueAllowed(Object value) {
		return isSelectableOrder((RoutingSpec) value);
	}

	@Override
	public boolean isPresetsAvailable() {
		return isUseAlgoVisible();
	}

	@Override
	public void onItemAdded(Object oldValue, Object newValue) {
		applyChange((RoutingSpec) oldValue, (RoutingSpec) newValue);
	}

	@Override
	public void notifyValueChanged(Object oldValue, Object newValue) {
		applySelection((RoutingSpec) oldValue, (RoutingSpec) newValue);
	}

	@Override
	public boolean isSelectableOrder(RoutingSpec value) {
		boolean selectable = super.isSelectableOrder(value);
		if (!selectable) {
			return false;
		}
		List orderTypes = value != null ? value.getOrderTypes() : null;
		// Past the guard above, this reduces to: the TIF fits the current order type, or the TIF
		// is a real (non-placeholder) value on an existing order.
		return super.isSelectableOrder(value) && isTifAllowed(orderTypes, getOrderHolder().getOrderTypeToken()) || !RoutingSpec.isPlaceholder(value) && !getOrderHolder().isNewOrder();
	}

	@Override
	public Comparator getComparator() {
		return comparator;
	}

	@Override
	public boolean isAutoSelectEnabled() {
		// Auto-selection is off, so a TIF is set only by the user, the order data or
		// applyForcedTif.
		return false;
	}

	/**
	 * Does nothing for existing orders; for new ones the forced TIF is set and refreshed, and the
	 * active flag is saved before applySelection and restored afterwards.
	 */
	public void applyForcedTif() {
		if (!getOrderHolder().isNewOrder()) {
			return;
		}
		RoutingSpec forcedTif = findForcedTif(this.getRules(), this.getItems(), getOrderHolder().isNewOrder(), getOrderHolder().getOrderTypeToken());
		if (forcedTif != null) {
			RoutingSpec selectedTif = (RoutingSpec) this.getSelectedValue();
			setValue(forcedTif);
			this.refresh();

			boolean active = this.isActive();
			// The previous TIF goes first and the forced one second, as notifyValueChanged passes
			// them.
			this.applySelection(selectedTif, (RoutingSpec) this.getSelectedValue());
			this.setActive(active);
		}
	}

	/**
	 * When the current selection is a real TIF missing from the rules' TIF list, it is appended to
	 * the caller's list. This keeps a selected, inactive value visible after the refresh. The
	 * passed list itself is modified.
	 */
	@Override
	public void setItemsAndRefresh(final List items) {
		final RoutingSpec routing = (RoutingSpec) getSelectedValue();
		final BaseOrderEntryDataHolder orderDataHolder = getOrderHolder();
		final OrderRulesResponse rules = orderDataHolder != null ? orderDataHolder.getRulesResponse() : null;
		final List rulesTifs = rules != null ? rules.getTifs() : new ArrayList();
		if (isSelected() && !MessageUtils.isEmptyCollection(items) && !MessageUtils.isEmptyCollection(rulesTifs) && !rulesTifs.contains(routing) &&
			!RoutingSpec.isPlaceholder(routing) && !isActive()
		) {
			items.add(routing);
			Logger.warning(String.format("Current %s is out of range, injected", routing.getRoute()));
		}
		super.setItemsAndRefresh(items);
	}

	/**
	 * Equal old and new values, including two nulls, trigger no selection handling.
	 */
	public void applyChange(RoutingSpec oldValue, RoutingSpec newValue) {
		if (!CoreUtils.objectsEqual(oldValue, newValue)) {
			applySelection(oldValue, newValue);
		}
	}

	/**
	 * Callers pass the previous TIF first, as DropDownOrderEntry.notifyValueChanged(oldValue,
	 * newValue) takes them.
	 */
	public void applySelection(RoutingSpec oldTif, RoutingSpec newTif) {
		OrderEntryDataHolder orderHolder = getOrderHolder();
		if (orderHolder != null) {
			// A switch into or out of an overnight TIF goes to updateRouting with the old
			// overnight state and skips the parent notification.
			boolean newOvernight = newTif != null && TimeInForce.isOvernight(newTif.getRoute());
			boolean oldOvernight = oldTif != null && TimeInForce.isOvernight(oldTif.getRoute());
			if (newOvernight || oldOvernight) {
				orderHolder.updateRouting(oldOvernight, newTif);
				return;
			}
			super.notifyValueChanged(oldTif, newTif);
			return;
		}
		super.notifyValueChanged(oldTif, newTif);
	}
}
