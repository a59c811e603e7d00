/*
 * Drives the algo price row, which takes its value from the display model's trigger price. The row
 * switches between an editable price with +/- actions and a fixed "market price" hint.
 * Construction puts the algo hint on the drop-down, keeps the AlgoHintView binder, and looks up a
 * note view only for algo orders on crypto records. Whenever visibility or the value changes
 * (updateVisibility, applyToView, setAlgoQuantity), refreshAlgoVisibility runs again. In
 * algo-market mode the row also formats its price as the market label, ignores commits of that
 * label, and treats every value as invalid.
 */
package app.shared.activity.orders;

import android.view.View;
import android.widget.TextView;

import app.compat.AndroidResources;
import app.contract2.SecType;
import app.shared.util.BaseUIUtil;

import control.Price;

import fix.tag.FieldTags;

import java.util.ArrayList;

import orders.CodeLabel;
import orders.OrderDisplayModel;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;

import res.ColorIds;
import res.DimenRes;
import res.StringIds2;
import res.ViewIds;

import text.CoreUtils;

import utils.MessageUtils;

public class AlgoOrderParamItem extends PriceEntryController {
	public static final String algoHintText = AndroidResources.getString(StringIds2.algo_price_hint);
	public static final OrderType MARKET_ORDER_TYPE = new OrderType(OrderTypeToken.MARKET.getKey());
	public final AlgoHintView algoView;
	public final TextView algoNoteView;

	public AlgoOrderParamItem(OrderEntryCallbacks callbacks, OrderEntryBase.ValueChangeListener listener, OrderEntryDataHolder data) {
		this(data, callbacks, null, callbacks.findViewById(ViewIds.algo_price_container),
				ViewIds.algo_price_layout, ViewIds.algo_price_label, listener,
				ViewIds.algo_price_info, ViewIds.algo_price_dropdown, ViewIds.algo_price_input_container,
				ViewIds.algo_price_input);
	}

	public AlgoOrderParamItem(OrderEntryDataHolder data, OrderEntryCallbacks callbacks, ArrayList dropBoxData, View container, int layoutId, int labelId, OrderEntryBase.ValueChangeListener changeListener,
							  int infoIconId, int dropDownId, int inputContainerId, int inputId) {
		super(data, callbacks, dropBoxData, container, layoutId, labelId, changeListener, infoIconId, dropDownId, inputContainerId, inputId);
		getInputView().setHintTextColor(BaseUIUtil.getThemeColor(callbacks.getActivity(), ColorIds.input_hint));
		applyAlgoHint();
		// The cast holds because createViewBinder in this class returns an AlgoHintView.
		algoView = (AlgoHintView) getBinder();
		boolean isCrypto = SecType.isCrypto(SecType.fromCode(callbacks.getRecord().getSecType()));
		// The note view stays null for any order that is not an algo crypto order, and setRules
		// skips it in that case.
		algoNoteView = isAlgoOrder() && isCrypto ? (TextView) callbacks.findViewById(ViewIds.algo_price_note) : null;
	}

	@Override
	public OrderEntryView createViewBinder(OrderViewBuilder builder) {
		return new AlgoHintView(this, builder);
	}

	@Override
	public void applyValue(Object value) {
		OrderDisplayModel displayModel = (OrderDisplayModel) value;
		// A value that is not text, including null, is applied directly. Text is parsed as a
		// price, so "12.5" sets 12.5, while text that is not a number is shown verbatim.
		Object rawValue = extractValue(displayModel);
		applyRawValue(rawValue);
		if (rawValue instanceof String) {
			try {
				applyPriceText((String) rawValue);
			} catch (NumberFormatException numberFormatException) {
				setRawText((String) rawValue);
			}
		}
	}


	/** A value that is not text is applied as the price (null clears it); text goes through applyPriceText. */
	public void applyRawValue(Object rawValue) {
		if (!(rawValue instanceof String)) {
			setParsedValue(rawValue);
		}
	}

	/** Applies price text; text that is not a number throws NumberFormatException. */
	public void applyPriceText(String text) {
		setValue(parsePrice(text));
	}

	/** Shows text that is not a price as it is. */
	public void setRawText(String text) {
		setDisplayText(text);
	}

	/** The row may be shown (its visible flag). */
	public boolean isVisibleAllowed() {
		return isVisibleFlag();
	}

	/** Shows or hides the row's +/- actions. */
	public void setActionsVisible(boolean visible) {
		setSecondaryVisibility(!visible);
	}

	/**
	 * Extract the value from the current {@link OrderDisplayModel}.
	 */
	public Object extractValue(OrderDisplayModel displayModel) {
		return displayModel.getTriggerPrice();
	}


	public final void refreshAlgoVisibility() {
		OrderEntryDataHolder dataHolder = getDataHolder();
		// Returns early for non-algo rows, so their views stay as they were.
		if (!isAlgoOrder()) {
			return;
		}
		boolean isMarket = isAlgoMarket();
		boolean isVisible = isVisibleAllowed();

		// Visible and market: only the hint shows. Visible and not market: the input and actions
		// show. Not visible: all three are hidden.
		BaseUIUtil.setVisibleOrGone(getInputView(), isVisible && !isMarket);
		setActionsVisible(!isMarket && isVisible);
		algoView.setHintVisible(isVisible && isMarket);
	}

	public boolean isAlgoMarket() {
		if (!isAlgoOrder()) {
			return false;
		}
		return getDataHolder().getDropDownMode().isAlgoMarket();
	}

	public final boolean isAlgoOrder() {
		// getDefaultEntryData in this class returns ALGO_CODE_LABEL, so this is true unless a
		// subclass overrides it.
		return getDefaultEntryData() == BaseOrderEntryDataHolder.ALGO_CODE_LABEL;
	}


	@Override
	public CodeLabel getDefaultEntryData() {
		return BaseOrderEntryDataHolder.ALGO_CODE_LABEL;
	}

	@Override
	public int getMaxCount() {
		return FieldTags.ALGO_PRICE.id();
	}

	public void setAlgoQuantity(Double quantity) {
		super.applyToView(quantity);
		refreshAlgoVisibility();
	}

	@Override
	public void onTextCommitted(String text) {
		// In algo-market mode, committing the localized market-price label (any case) is dropped,
		// so the label in the field is never parsed as a price. Any other text goes to super.
		if (!isAlgoMarket() || !MessageUtils.equalsIgnoreCaseSafe(AndroidResources.getString(StringIds2.algo_market_price), text)) {
			super.onTextCommitted(text);
		}
	}

	public int getRowHeight() {
		return AndroidResources.getDimensionPixels(DimenRes.order_param_row_height);
	}

	public void refreshValue() {
		updateAllViews(getSelectedValue());
	}

	@Override
	public void updateVisibility(boolean isWarning) {
		super.updateVisibility(isWarning);
		refreshAlgoVisibility();
	}

	@Override
	public int getLayoutResId() {
		return ViewIds.algo_price_row;
	}

	@Override
	public boolean isEditingSupported() {
		OrderEntryDataHolder dataHolder = getDataHolder();
		// Editing needs a data holder, an algo row, loaded rules, and a MARKET type in the rules'
		// order-type cache.
		if (dataHolder == null) {
			return false;
		}
		OrderRulesResponse rulesResponse = getRules();
		return isAlgoOrder() && rulesResponse != null
				&& rulesResponse.getOrderTypeCache(true).findByToken(OrderTypeToken.MARKET) != null;
	}

	public String formatEditorValue(Object value) {
		return formatPrice((Double) value);
	}

	@Override
	public void reset() {
		OrderEntryDataHolder data = getDataHolder();
		// The row is read-only for algo or crypto orders.
		setReadOnly(data.isAlgoOrCrypto());
	}

	@Override
	public Double computeDefault() {
		Double triggerPrice = getDataHolder().getTriggerPrice();
		Double lmt = getDataHolder().getLimitPrice();
		// If either the trigger or the limit price is null, zero or max, the inherited default is
		// used. Otherwise Price.adjustValue derives the default from the side and both prices.
		if (MessageUtils.isNullOrZeroOrMax(triggerPrice) || MessageUtils.isNullOrZeroOrMax(lmt)) {
			return super.computeDefault();
		}
		return Price.adjustValue(getDataHolder().side(), triggerPrice, lmt);
	}

	@Override
	public boolean isFixed() {
		// With a price-cap order type, the row is fixed and may not be left empty.
		return getDataHolder().isPriceCapType();
	}

	@Override
	public boolean allowsEmpty() {
		return !getDataHolder().isPriceCapType();
	}

	@Override
	public boolean isInvalid(Double value) {
		// In algo-market mode every value is reported invalid.
		if (!isAlgoMarket()) {
			return super.isInvalid(value);
		}
		return true;
	}

	@Override
	public boolean isRecordBacked() {
		return true;
	}

	public boolean isMidPriceAvailable() {
		OrderEntryDataHolder dataHolder = getDataHolder();
		// All four checks must pass: bypass verification not allowed, MIDPRICE among the available
		// types, a stock order type, and a new order.
		return !dataHolder.allowsBypassVerification()
				&& dataHolder.getAvailableOrderTypes().contains(new OrderType(OrderTypeToken.MIDPRICE.getKey()))
				&& dataHolder.isStockOrderType()
				&& dataHolder.isNewOrder();
	}

	@Override
	public void setRules(OrderRulesResponse rulesResponse) {
		super.setRules(rulesResponse);
		if (algoNoteView != null) {
			// The note shows the sanitized opt-accounts text and is hidden when that text is
			// empty.
			String optAccounts =  rulesResponse.getOptAccounts();
			algoNoteView.setText(CoreUtils.sanitize(optAccounts));
			BaseUIUtil.setVisibleAll(CoreUtils.isNotEmpty(optAccounts), algoNoteView);
		}
	}

	@Override
	public boolean isValueAllowed(Object value) {
		return isInvalid((Double) value);
	}

	@Override
	public void applyToView(Object value) {
		// Routed through setAlgoQuantity, which calls super.applyToView directly. Calling this
		// method there instead would recurse.
		setAlgoQuantity((Double) value);
	}

	/**
	 * The hint text view is optional in the layout, so each use of it checks for null.
	 */
	public class AlgoHintView extends OrderEditableField.OrderEditorFactory {
		public final TextView hintView;
		public AlgoHintView(OrderEditableField item, OrderViewBuilder builder) {
			super(item, builder);
			hintView = getContentView().findViewById(ViewIds.algo_hint_text);
			if (hintView != null) hintView.setText(AndroidResources.getString(StringIds2.algo_market_price));
		}

		public void setHintVisible(boolean isVisible) {
			if (hintView != null) {
				BaseUIUtil.setVisibleOrGone(hintView, isVisible);
			}
		}
	}

	@Override
	public String formatPrice(Double value) {
		return isAlgoMarket() ? AndroidResources.getString(StringIds2.algo_market_price) : super.formatPrice(value);
	}

	public void applyAlgoHint() {
		// Runs from the constructor, before algoView is assigned.
		getDropDownSetup().setHint(algoHintText);
	}
}
