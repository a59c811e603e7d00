/*
 * Drives the quantity field of an order ticket. It formats and parses the entered amount, rounds
 * it to an increment taken from the order rules, chooses the keyboard type and decimal limit of
 * the input, and shows a hint and an estimate line beside the field. setRules is the main entry
 * point: it refreshes the increment, display format, title, hint, input type and decimals filter,
 * then informs the data holder. Values come in through setValue, applyQuantity, updateFromOrder
 * and onEstimateChanged, and every change made through setDisplayValue re-runs updateHint. The
 * wheel editor is created in createDialog and held until onDialogClosed; its callbacks switch the
 * holder between cash and share quantities and reload the editor.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UnknownFormatConversionException;
import java.util.concurrent.atomic.AtomicBoolean;

import account.Account;
import app.compat.AndroidResources;
import shared.app.BaseClient;
import app.contract2.SecType;
import app.shared.ui.component.CashQuantityPanel;
import app.shared.ui.component.PriceLadder;
import app.shared.util.BaseUIUtil;
import app.wheel.DecimalEntryDialog;
import app.wheel.PickerDialogBase;
import app.wheel.SharesWheelEditorDialog;
import app.wheel.WheelDialog;
import control.OrderTicket;
import fix.tag.FieldTags;
import orders.CodeLabel;
import orders.OrderDisplayModel;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;
import res.StringIds2;
import res.ViewIds;
import sab.gt.shared.orders.OrderStatus;
import text.CoreUtils;
import utils.MessageUtils;

public class OrderQuantityParamItem extends DecimalEntryDialog {

    /**
     * Resolved once, when the class is loaded.
     */
    public static final String defaultLabel = AndroidResources.getString(StringIds2.quantity_title);

    /**
     * Set by fetchEstimate to whether the extracted price was usable, meaning not null, zero or
     * max; refreshIfNotFetched refreshes only while it is false.
     */
    public final AtomicBoolean estimateFetched = new AtomicBoolean(false);

    public final TextView hintView;
    public final View containerView;

    /**
     * When true, applyPendingChanges replays onEditAction once and then clears it; onDialogClosed
     * calls that.
     */
    public boolean pendingRefresh;

    /**
     * Non-null only between createDialog and onDialogClosed; while it is set, setQuantityText
     * forwards text to it.
     */
    public SharesWheelEditorDialog wheelEditor;

    /**
     * Taken from the record's portfolio code at construction, or UNKNOWN without an order context
     * or record; it decides isPercentMode and feeds every quantity format.
     */
    public SecType quantityType;

    public String unitLabel;

    /**
     * The display format from the latest rules, passed to formatAmount by formatEstimate.
     */
    public String formattedValue;
    public final TextView estimateView;
    /**
     * Written only by setQuantityText; getDisplayText hides it on the sell side for orders that
     * are not new.
     */
    public String quantityText;
    /**
     * Created lazily by getDecimalsFilter.
     */
    public DecimalsFilter decimalsFilter;

    public CashQuantityPanel.QuantityCallback wheelListener = new CashQuantityPanel.QuantityCallback() {

        @Override
        public void onValueEntered(double value) {
            // The editor is dismissed before the entered value reaches the data holder.
            getWheelEditor(OrderQuantityParamItem.this).dismiss();
            getDataHolder().applyEnteredValue(value);
        }

        @Override
        public void onCashConfirmed() {
            // onCashConfirmed switches mode only when isSellSide is false, and onCashCancelled
            // only when it is true; each then reloads the open editor with the new mode.
            if (!isSellSide()) {
                getDataHolder().toggleQuantityMode();
                openWheelEditor();
            }
        }

        @Override
        public void onCashCancelled() {
            if (isSellSide()) {
                getDataHolder().toggleQuantityMode();
                openWheelEditor();
            }
        }

        public final void openWheelEditor() {
            Intent intent = new Intent();
            intent.putExtra("sab.gt.activity.wheeleditor.init_info",
                buildWheelInfo(OrderQuantityParamItem.this, (Double) getSelectedValue()));
            // Read after the holder has toggled its mode, so the switch flag reflects the new
            // mode.
            boolean useDollars = isDollarQuantity(OrderQuantityParamItem.this);
            intent.putExtra("sab.gt.activity.wheeleditor.qty.cash.shares.switch", useDollars);
            getWheelEditor(OrderQuantityParamItem.this).updateData(intent,
                getQuantityText(OrderQuantityParamItem.this), useDollars,
                getQuantityType(OrderQuantityParamItem.this).isStockType());
        }
    };


    @SuppressWarnings("unchecked")
    public OrderQuantityParamItem(OrderEntryDataHolder orderEntry, Activity activity,
            ArrayList<CodeLabel> qtyListData, View rootView, int spinnerLayout, int promptTextViewId,
            int spinnerViewId, int labelViewId, int orderEntryIcon, int hintViewId,
            OrderEntryBase.ValueChangeListener valueChangeListener) {
        // The content view is null when the holder has no order context; Integer.MAX_VALUE is
        // passed to the parent as-is.
        super(orderEntry.getOrderContext() != null ? orderEntry.getOrderContext().contentView() : null,
            orderEntry, activity, qtyListData, rootView, Integer.MAX_VALUE,spinnerLayout, promptTextViewId,
            spinnerViewId, labelViewId, orderEntryIcon, valueChangeListener);
        // The hint view is looked up only when isZeroOrMaxInt(hintViewId) is false; for a positive id
        // it stays null.
        hintView = CoreUtils.isZeroOrMaxInt(hintViewId) ? null : (TextView) rootView.findViewById(hintViewId);
        containerView = rootView.findViewById(ViewIds.quantity_container);
        OrderEntryCallbacks orderContext = getDataHolder() != null ? getDataHolder().getOrderContext() : null;
        // Same derivation as in configureInput: UNKNOWN unless both an order context and its
        // record exist.
        quantityType = (orderContext == null || orderContext.getRecord() == null) ? SecType.UNKNOWN
            : SecType.fromCode(orderContext.getRecord().getPortfolio());
        boolean percentMode = isPercentMode();
        // In percent mode the estimate view is looked up and the hint is hidden; otherwise
        // estimateView stays null and the hint is shown.
        estimateView = percentMode ? (TextView) rootView.findViewById(ViewIds.quantity_estimate) : null;
        BaseUIUtil.setVisibleAll(!percentMode, hintView);
    }

    public void updateFromOrder(Object value) {
        OrderDisplayModel order = (OrderDisplayModel) value;
        Object size = order.getSize();
        // The order's size is a cash amount or a quantity: the ticket follows it.
        getDataHolder().setQuantityMode(order.isInCash()
                ? BaseOrderEntryDataHolder.ControlType.AMOUNT : BaseOrderEntryDataHolder.ControlType.QUANTITY);
        // A Double size is used directly; any other size is parsed from its text, and a null size
        // is parsed from the empty string.
        setDisplayValue(size instanceof Double ? (Double) size : parseValue(size != null ? size.toString() : ""));
        // Editable outside edit mode, for an order with no id, or when the reference is not
        // pre-submitted; so an existing pre-submitted order in edit mode is locked.
        setEditable(!isEditMode() || order.getOrderId() == null
                || !OrderStatus.isPreSubmitted(order.getReference() != null ? order.getReference().toString() : null));
        refreshDisplay();
    }

    @Override
    public void configureInput(EditText input) {
        OrderEntryDataHolder holder = getDataHolder();
        OrderEntryCallbacks orderContext = holder != null ? holder.getOrderContext() : null;
        SecType secType = (orderContext == null || orderContext.getRecord() == null) ? SecType.UNKNOWN
            : SecType.fromCode(orderContext.getRecord().getPortfolio());
        // Decimal input is allowed when isFOrSType holds for the side and type, when the estimate
        // is blocked, or when the current value is fractional; otherwise the keyboard accepts
        // digits only.
        boolean fractional = OrderUtils.isFOrSType(holder != null ? holder.side() : null, secType)
                || isEstimateBlocked() || PriceLadder.isFractional((Double) super.getSelectedValue());
        input.setInputType(fractional ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
            : InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    public int getMaxCount() {
        return FieldTags.QUANTITY.getId();
    }

    public void applyQuantity(Double value) {
        OrderEntryDataHolder dataHolder = getDataHolder();
        OrderType orderType = dataHolder != null ? dataHolder.getOrderTypeInfo() : null;
        // When the quantity cannot be edited or the estimate cannot be used, the incoming value is
        // dropped: the current value is re-applied and notifyChanged refreshes the display and
        // apply state.
        if (!canEditQuantity() || !canUseEstimate(orderType)) {
            super.applyValue((Double) getCurrentValue());
            notifyChanged();
        } else {
            super.applyValue(value);
        }
    }

    @Override
    public CodeLabel getDefaultEntryData() {
        return BaseOrderEntryDataHolder.TYPE_2;
    }

    @Override
    public String formatValue(Object value) {
        Double objectValue = (Double) value;
        // A null value formats as the empty string.
        if (objectValue == null) {
            return "";
        }

        OrderRulesResponse rulesResponse = getRules();
        DecimalFormat format = rulesResponse != null ? rulesResponse.getPriceFormat() : null;
        // Uses the rules' price format, or null when no rules are held; the result is wrapped for
        // bidirectional text before it is returned.
        String qtyTxt = OrderRulesResponse.formatQuantity(objectValue, quantityType,
                getDataHolder().side(), format);

        return BaseUIUtil.bidiWrapDefault(qtyTxt).toString();
    }

    public void roundAndSetValue(boolean align, Double value) {
        updateIncrement();
        // A value passed in is shown as it is, with no rounding; rounding applies only to the
        // current selection when value is null.
        if (value != null) {
            setDisplayValue(value);
            refreshEditorInput();
            return;
        }

        Double dvalue = (Double) super.getSelectedValue();
        // Nothing to round when the selection is null, zero or the max marker.
        if (MessageUtils.isNullOrZeroOrMax(dvalue)) {
            return;
        }

        OrderEntryDataHolder holder = getDataHolder();
        Double increment = holder != null ? holder.getSizeMultiplier() : null;
        // A missing, zero or max size multiplier is treated as 1.
        if (MessageUtils.isNullOrZeroOrMax(increment)) {
            increment = 1D;
        }

        OrderRulesResponse rules = getRules();
        if (!align) {
            // Unaligned: divide by the multiplier, flooring unless this is a recurring investment,
            // and snap to the item's increment. Example: selection 250, multiplier 100, increment
            // 1 gives floor(2.5) = 2; 2 is above 1, so it stays round(2/1)*1 = 2.
            dvalue = isRecurringInvestment() ? (dvalue / increment) : Math.floor(dvalue / increment);
            value = getIncrementValue();
        } else {
            // Aligned: multiply back by the multiplier and snap to the rules' size multiple, if
            // there is one. Example: selection 3, multiplier 100, size multiple 25 gives 300,
            // round(300/25)*25 = 300.
            dvalue = dvalue * increment;
            Integer sizeMult = rules != null ? rules.getSizeMultiple() : null;
            value = sizeMult != null ?  Double.valueOf(sizeMult) : value;
        }

        // Snapping happens only above the step and never produces less than one step; unaligned
        // percent mode skips it.
        if ((!isPercentMode() || align) && (value != null) && (dvalue > value)) {
            dvalue = Math.round(dvalue / value) * value;
            dvalue = Math.max(dvalue, value);
        }

        if (isPercentMode() && !align && rules != null) {
            int decimals = MessageUtils.intOrDefault(rules.getPriceDecimals(), 0);
            BigDecimal intermediate = BigDecimal.valueOf(dvalue);
            // Unaligned percent mode with rules keeps the rules' price decimals, rounding half
            // down, for example 0.12345 at 4 decimals gives 0.1234; every other case rounds to a
            // whole number.
            dvalue = intermediate.setScale(decimals, RoundingMode.HALF_DOWN).doubleValue();
        } else {
            dvalue =  (double) Math.round(dvalue);
        }

        setDisplayValue(dvalue);
        refreshEditorInput();
    }

    @Override
    public Integer getMaxDecimals() {
        OrderRulesResponse rules = getRules();
        // The rules' required multiple, or null without rules; allowsZeroStep reads it, and
        // setRules gives the same value to the decimals filter.
        return rules != null? rules.getRequiredMultiple() : null;
    }

    public void refreshDisplay() {
        OrderEntryDataHolder dataHolder = getDataHolder();
        // Only percent mode refreshes the title here.
        if (isPercentMode() && dataHolder!=null) {
            updateTitle(getRules());
        }
    }

    public String formatDisplayText(Object value) {
        return formatEstimate((Double) value);
    }

    public BaseOrderEntryDataHolder.ControlType getItemControlType() {
        return BaseOrderEntryDataHolder.ControlType.QUANTITY;
    }

    @Override
    public void updateVisibility(final boolean hide) {
        super.updateVisibility(hide);
        if (containerView!=null) {
            containerView.setVisibility(hide ? View.GONE : View.VISIBLE);
            // With more than six price decimals, the secondary view is shown, and the icon too
            // when the display text is not numeric and dollar mode is off.
            if (!hide && hasManyDecimals(getRules())) {
                setSecondaryVisibility(true);
                if (!OrderUtils.isNumericString(getDisplayText()) && !shouldUseDollarMode()) {
                    setIconVisible(true);
                }
            }
        }
    }

    public String formatEstimate(Double value) {
        if (value == null) {
            return "";
        }
        try {
            View view = getInputView();
            // By operator precedence this is true either when the input view has focus or in
            // percent mode.
            boolean isFocused = view != null && view.hasFocus() || isPercentMode();
            OrderRulesResponse rulesResponse = getRules();
            String formattedStr = OrderRulesResponse.formatAmount(value, isFocused, formattedValue,
            quantityType, rulesResponse != null ? rulesResponse.getOptAccounts() : "",
                                                                  isSellSide(), getDataHolder().side(), false,
            rulesResponse != null ? rulesResponse.getPriceFormat() : null);
            return formattedStr;
        } catch (UnknownFormatConversionException exc) {
            return value.toString();
        }
    }

    @Override
    public void refreshText() {
        super.refreshText();
        updateApplyState();
    }

    public boolean isQuantityLocked() {
        OrderEntryDataHolder dataHolder = getDataHolder();
        OrderType orderType = dataHolder != null ? dataHolder.getOrderTypeInfo() : null;
        Account account = dataHolder != null ? dataHolder.getAccount() : null;
        OrderTicket orderTicket = dataHolder != null ? dataHolder.getOrderContext().getRecordOrSnapshot() : null;
        SecType type = orderTicket != null ? SecType.fromCode(orderTicket.getPortfolio()) : null;
        OrderRulesResponse rules = getRules();
        OrderController controller = dataHolder != null ? dataHolder.panelController : null;
        // The result is whatever isCashQuantityModeAllowed reports for the order type, rules,
        // account, security type of the record or snapshot, and whether staged orders exist.
        return OrderUtils.isCashQuantityModeAllowed(orderType, rules, account, type,
                                                    controller != null && controller.hasStagedOrders());
    }

    @Override
    public int getLayoutResId() {
        return ViewIds.order_param_quantity;
    }

    public boolean isPercentMode() {
        return SecType.isCrypto(quantityType);
    }

    @Override
    public String formatValue2(Object value) {
        return formatValue((Double) value);
    }

    @Override
    public void applyValue(Object value) {
        applyQuantity((Double) value);
    }

    public final Double fetchEstimate() {
        OrderEntryDataHolder dataHolder = getDataHolder();
        OrderEntryCallbacks context = dataHolder != null ? dataHolder.getOrderContext() : null;
        // The price comes from the record or snapshot together with the context's rules; either
        // one is null without a context.
        Double value = PriceRule.extractPrice(context != null ? context.getRecordOrSnapshot() : null,
            context != null ? context.getRulesResponse() : null);
        estimateFetched.set(!MessageUtils.isNullOrZeroOrMax(value));
        return value;
    }

    public boolean isSellSide() {
        BaseOrderEntryDataHolder dataHolder = getDataHolder();
        // Reports the holder's isBusy flag; false without a holder.
        return dataHolder != null && dataHolder.isBusy();
    }

    public final boolean canEditQuantity() {
        OrderEntryDataHolder dataHolder = getDataHolder();
        Account account = dataHolder != null ? dataHolder.getAccount() : null;
        // True with a holder when isSellSide is false, the account is a group account, or the
        // account is enabled.
        return dataHolder != null  && (!isSellSide() || Account.isGroupAccount(account)
            || account.isEnabled());
    }

    public boolean canUseEstimate(OrderType orderType) {
        // True with a holder when isSellSide is false, the order type is unset, or it is a
        // cash-quantity type.
        return getDataHolder() != null && (!isSellSide() || OrderType.isUnset(orderType)
            || orderType.isCashQuantity());
    }

    public void onRefresh2() {
        refreshDisplay();
    }

    public void onEstimateChanged(Double value) {
        OrderEntryDataHolder dataHolder = getDataHolder();
        // Invalid values and a missing holder are ignored.
        if ((dataHolder == null) || !isValidValue(value)) {
            return;
        }

        // While the editor has focus the field is left alone and the event is only logged.
        if (dataHolder.isEditorFocused()) {
            MessageUtils.logInfo("OrderParamItemQty.onEstimateQuantityChanged: editor has focus, don't refresh estimate");
        } else {
            // The rounding is treated as final only when the holder is not busy.
            boolean finalValue = !dataHolder.isBusy();
            double roundedValue = OrderUtils.calculateRoundedQuantity(getRules(),
                dataHolder.getSizeMultiplier(), finalValue, value);
            if (isValidValue(roundedValue)) {
                setDisplayValue(roundedValue);

                // The item is marked active unless the holder's control type is NOT_MODIFIED.
                if (dataHolder.getControlType() != BaseOrderEntryDataHolder.ControlType.NOT_MODIFIED) {
                    setActive(true);
                }
                onRefresh();
            }
        }
    }

    private void updateIncrement() {
        OrderRulesResponse rulesResponse = getRules();
        if (rulesResponse != null) {
            boolean isCashQty = getDataHolder() != null && isSellSide();
            // The size multiple is used when isSellSide is true, and the size increment otherwise.
            Integer increment = isCashQty ? rulesResponse.getSizeMultiple() :
                rulesResponse.getSizeIncrement();
                // A null or zero increment becomes 100. Without rules nothing is set, and the
                // previous increment remains.
                increment =  MessageUtils.isNullOrZero(increment) ? 100 : increment;
                MessageUtils.logInfo(String.format("OrderParamItemQty.setupIncrement: %s-> increment=%s",
                    (isCashQty ? "Dollar QTY " : "Shares QTY"), increment));
                setIncrementValue(increment.doubleValue());
        }
    }

    public String getQuantityTextValue() {
        return quantityText;
    }

    public final String getDisplayText() {
        BaseOrderEntryDataHolder dataHolder = getDataHolder();
        // Empty when isSellSide is true and the order is not new or there is no holder; otherwise
        // the stored quantity text.
        return (dataHolder == null || !dataHolder.isNewOrder()) && isSellSide() ? ""
        : quantityText;
    }

    @Override
    public void reset() {
        // Reset only marks the field read-only; the value is kept.
        setReadOnly(true);
    }

    public final String getEstimateText() {
        OrderEntryDataHolder dataHolder = getDataHolder();
        OrderRulesResponse rulesResponse = getRules();
        String estimateText = null;
        if ((dataHolder == null) || (rulesResponse == null)) {
            return estimateText;
        }

        boolean isModify = isSellSide();
        OrderTicket snapshot = dataHolder.getOrderContext().getRecordOrSnapshot();
        // isSellSide true shows the rules' optional-accounts text; otherwise the snapshot's client
        // id, or null when there is no snapshot.
        if (isModify) {
            estimateText = rulesResponse.getOptAccounts();
        } else if (snapshot != null) {
            estimateText = snapshot.getClientId();
        }
        return estimateText;
    }

    public void updateHint() {
        OrderEntryDataHolder dataHolder = getDataHolder();
        // The hint is hidden without a holder or once the order is done.
        if (dataHolder == null || dataHolder.isOrderDone()) {
            BaseUIUtil.setVisibleAll(false, hintView);
        } else if ((isPercentMode()) || (!SecType.isPrimary(dataHolder.getAccountInfo())
            || MessageUtils.isNullOrZeroOrMax(fetchEstimate()))
            || !OrderTypeToken.isPrimaryType(dataHolder.getOrderTypeToken())) {
            BaseUIUtil.setVisibleAll(false, hintView);
        } else {
            hintView.setVisibility(View.VISIBLE);
            // Shown with the holder's preview text for the current rules.
            hintView.setText(dataHolder.formatPreviewText(getRules(), true, true));
        }
    }

    public final void applyPendingChanges() {
        if (pendingRefresh) {
            // activity2 and the content view come from the parent dialog.
            onEditAction(activity2, getContentView());
            pendingRefresh = false;
        }
    }

    public void updateTitle(OrderRulesResponse rules) {
        String title = defaultLabel;

        if (!isPercentMode()) {
            unitLabel = rules != null ? rules.getPriceIncrementText() : null;
            // The unit label replaces the default title only when isNotBlank returns true for it.
            if (CoreUtils.isNotBlank(unitLabel)) {
                 title = unitLabel;
            }
        } else if (('B' == getDataHolder().side()) && (getDataHolder().getOrderTypeToken()
            == OrderTypeToken.MARKET)) {
            title = AndroidResources.getString(StringIds2.quantity_title_buy_market);
        }
        getDropDownSetup().setTextValue(title);
        // The estimate line is refreshed every time the title is.
        updateEstimateView();
    }

    public void updateEstimateView() {
        if (estimateView != null) {
            String estimateText = getEstimateText();
            estimateView.setText(CoreUtils.sanitize(estimateText));
            // Hidden when the estimate text is blank; the text is sanitized before it is set.
            BaseUIUtil.setVisibleAll(CoreUtils.isNotBlank(estimateText), estimateView);
        }
    }

    public void setDisplayValue(Double value) {
        super.setValue(value);
        // Every value change set here re-evaluates the hint.
        updateHint();
    }

    @Override
    public void setRules(OrderRulesResponse rules) {
        super.setRules(rules);
        updateIncrement();
        // rules is dereferenced directly, so a null argument throws after super.setRules and
        // updateIncrement have already run.
        formattedValue = rules.getDisplayFormat();
        updateTitle(rules);
        updateHint();
        refreshEditorInput();
        getDataHolder().onQuantityRulesUpdated();
        // The input's decimal limit follows the rules' required multiple, the same value
        // getMaxDecimals returns.
        getDecimalsFilter().setMaxDecimals(rules.getRequiredMultiple());
        refreshDisplay();
    }

    /** The filter limiting the input's decimal places (set from the rules); added to the input on first use. */
    public DecimalsFilter getDecimalsFilter() {
        if (decimalsFilter == null) {
            decimalsFilter = new DecimalsFilter();
            EditText input = getInputView();
            // The existing filters are copied into an array with one extra slot, so they stay in
            // force and the decimals filter is appended last; later calls reuse it.
            InputFilter[] filters = Arrays.copyOf(input.getFilters(), input.getFilters().length + 1);
            filters[filters.length - 1] = decimalsFilter;
            input.setFilters(filters);
        }
        return decimalsFilter;
    }

    public void onDialogClosed() {
        // The reference is cleared first, so setQuantityText stops forwarding to the closed editor
        // before the pending edit is replayed.
        wheelEditor = null;
        applyPendingChanges();
        getDataHolder().onWheelEditorClosed();
    }

    @Override
    public boolean allowsZeroStep() {
        boolean isCashQty = isSellSide();
        // Never allowed when isSellSide is true.
        if (isCashQty) {
            return false;
        }
        Integer maxDeci = getMaxDecimals();
        double qtyValue = getIncrementValue() != null ? getIncrementValue() : 0D;
        // Otherwise allowed when max decimals is null or zero or below the step; for example,
        // required multiple 2 with increment 100 gives 2 < 100, so true.
        return MessageUtils.isNullOrZero(maxDeci) || (maxDeci < qtyValue);
    }

    @Override
    public boolean allowsNegative() {
        return false;
    }

    public String buildVerificationMessage(BaseOrderEntryDataHolder.VerificationType type) {
        OrderRulesResponse rulesResponse = getRules();
        OrderEntryDataHolder dataHolder = getDataHolder();
        // No message can be built without both rules and a holder.
        if ((rulesResponse == null) || (dataHolder == null)) {
            return null;
        }

        Double qtyValue = (Double) getSelectedValue();
        // Staged orders are ignored for SaveOsaGroup verification, but an OCA secondary still
        // counts.
        OrderController orderController = type != BaseOrderEntryDataHolder.VerificationType.SaveOsaGroup ?
            dataHolder.panelController : null;
        boolean hasOcaOrders = orderController != null && orderController.hasStagedOrders() ||
                dataHolder.isOcaSecondary();
        String infoMsg = OrderUtils.getOrderRejectionMessage(qtyValue,
                formatEstimate(qtyValue), dataHolder.getAccount(),
                dataHolder.getOrderTypeInfo(), rulesResponse, isSellSide(), dataHolder.getOrderEntry(),
                quantityType, hasOcaOrders);
        // notifyChanged runs after the message is built, re-setting the value and refreshing the
        // input and apply state.
        notifyChanged();
        return infoMsg;
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public PickerDialogBase createDialog(final Activity activity, final Intent intent,
            final WheelDialog.ResultListener listener, final ViewGroup parent, final View layout) {
        BaseOrderEntryDataHolder dataHolder = getDataHolder();
        boolean isModify = isSellSide();
        boolean isDollarQty = shouldUseDollarMode();
        intent.putExtra("sab.gt.activity.wheeleditor.qty.cash.shares.switch", isDollarQty);
        OrderRulesResponse rulesResponse = getRules();
        boolean isNewOrder = dataHolder != null && dataHolder.isNewOrder();
        SharesWheelEditorDialog editor = new SharesWheelEditorDialog(activity,
                intent, listener, parent,  layout, wheelListener,
                rulesResponse != null ? rulesResponse.getOptAccounts() : null, isDollarQty, isModify,
                isNewOrder);
        // Stored so the wheel callbacks and setQuantityText can reach the open editor.
        wheelEditor = editor;
        // The initial text comes from getDisplayText, so it is empty on the sell side for an order
        // that is not new.
        editor.setValue(getDisplayText(), quantityType.isStockType());
        // Cash entry is disabled when the rules carry more than six price decimals.
        wheelEditor.setCashEnabled(!hasManyDecimals(getRules()));

        return wheelEditor;
    }

    /**
     * openWheelEditor in wheelListener reads the item through these static accessors.
     */
    public static SharesWheelEditorDialog getWheelEditor(OrderQuantityParamItem orderParamItemQty) {
        return orderParamItemQty.wheelEditor;
    }

    public static String getQuantityText(OrderQuantityParamItem orderParamItemQty) {
        return orderParamItemQty.quantityText;
    }

    public static SecType getQuantityType(OrderQuantityParamItem orderParamItemQty) {
        return orderParamItemQty.quantityType;
    }

    public static boolean isDollarQuantity(OrderQuantityParamItem orderParamItemQty) {
        return orderParamItemQty.shouldUseDollarMode();
    }

    public static PriceLadder buildWheelInfo(OrderQuantityParamItem orderParamItemQty, Double selectedValue) {
        return orderParamItemQty.buildNumberModel(selectedValue);
    }

    @Override
    public void setValue(Object value) {
        // Routed through setDisplayValue so the hint updates too.
        setDisplayValue((Double) value);
    }

    @Override
    public int getExtraDigits() {
        // Extra digits apply only while the estimate is blocked; they are then the rules' price
        // decimals, with 0 when unset.
        if (!isEstimateBlocked()) {
            return 0;
        }

        OrderRulesResponse rules = getRules();
        return MessageUtils.intOrDefault(rules != null ? rules.getPriceDecimals() : null, 0);
    }

    @Override
    public Double parseValue(String text) {
        if (CoreUtils.stringsEqual(text, " ")) {
            return super.parseValue(text);
        }
        return super.parseValue(text);
    }

    private boolean shouldUseDollarMode() {
        // Dollar mode needs isSellSide or a locked quantity, and never applies in percent mode.
        return (isSellSide() || isQuantityLocked()) && !isPercentMode();
    }

    public static boolean hasManyDecimals(OrderRulesResponse ordRules) {
        // More than six price decimals; for example, 8 gives true, and missing rules or decimals
        // count as 0, which gives false.
        return MessageUtils.intOrDefault(ordRules != null ? ordRules.getPriceDecimals() : null, 0) > 6;
    }

    private boolean isValueValidForRules() {
        Double value =  (Double) super.getSelectedValue();
        boolean isValueValid = super.isValidValue(value);
        OrderRulesResponse rules = getRules();
        // Without rules only the basic validity check applies; with rules, each of the four rule
        // checks must also return false.
        if (isValueValid && (rules != null)) {
            OrderEntryDataHolder holder = getDataHolder();
            OrderType typeInfo = holder != null ? holder.getOrderTypeInfo() : null;

            Account selectedAccount = holder != null ? holder.getAccount() : null;
            String accountId = holder != null ? holder.getAccountId() : null;
            isValueValid = !rules.isPriceValid(typeInfo, value)
                    && !rules.isNotRounded(value)
                    && !rules.isValidAmount(selectedAccount, value, quantityType)
                    && !rules.isOptionalAccount(accountId, value);
        }
        return isValueValid;
    }

    private void updateApplyState() {
        // Apply is enabled only with a holder, a non-sell side or a locked quantity, and a value
        // that passes isValueValidForRules.
        boolean applyEnabled = (getDataHolder() != null) && (!isSellSide() || isQuantityLocked())
                && isValueValidForRules();
        setViewEnabled(applyEnabled);
    }

    public void notifyChanged() {
        // Re-setting the current selection re-runs the hint, then the input type and the apply
        // state are refreshed.
        setValue((Double) super.getSelectedValue());
        refreshEditorInput();
        updateApplyState();
    }

    public void refreshIfNotFetched() {
        // Runs only while no usable estimate price has been fetched.
        if (!estimateFetched.get()) {
            updateApplyState();
            updateHint();
        }
    }

    public final void refreshEditorInput() {
        EditText inputView = getInputView();
        if (inputView != null) {
            // Re-applies configureInput so the keyboard type follows the current value and side.
            configureInput(inputView);
        }
    }

    @Override
    public void onEditAction(android.app.Activity activity, View view) {
        super.onEditAction(activity, view);
        // Each edit action marks the CASH_QTY_BLINK intro as shown.
        BaseClient.getInstance().getIntroManager().markShown("CASH_QTY_BLINK");
    }

    @Override
    public void resetHighlight() {
        super.resetHighlight();
        getDataHolder().markCashAdShown();
    }

    public boolean isEstimateBlocked() {
        // Blocked only for recurring investments when isSellSide is false.
        return isRecurringInvestment() && !isSellSide();
    }

    public boolean isRecurringInvestment() {
        OrderEntryDataHolder dataHolder = getDataHolder();
        OrderType orderType = dataHolder != null ? dataHolder.getOrderTypeInfo() : null;
        Account account = dataHolder != null ? dataHolder.getAccount() : null;
        // True when OrderUtils.isOrderAllowed accepts the rules, account, order type and quantity
        // type.
        return OrderUtils.isOrderAllowed(getRules(), account, orderType, quantityType);
    }

    public void setQuantityText(String text) {
        SharesWheelEditorDialog editor = wheelEditor;
        // An open editor is updated before the stored text and the view are refreshed.
        if (editor != null) {
            editor.setValue(text, quantityType.isStockType());
        }
        quantityText = text;
        refreshView();
    }

}
