/*
 * Keeps the editors of an order ticket in step with one another and with the order rules. The
 * constructor builds one editor per order parameter, plus read-only crypto, filled-value and
 * status rows, and registers them with the base holder. It also routes every change from the eight
 * input editors through one listener into handleEditorChange, which fans the change out to
 * previews, crypto quantity/amount syncing, overnight switching and button state. bindOrder loads
 * a bound order into the editors, and buildOrderParamsInternal reads the editors back into an
 * Order. An anonymous OrderFormView adapter exposes the same state to the editor bottom sheet,
 * which is found by one fixed fragment tag. The busy flag doubles as amount (cash) mode
 * throughout.
 */
package sab.gt.impact.orders;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import account.Account;

import common.TaggedLogger;

import control.Control;
import control.Price;
import control.PriceRule;
import control.Record;
import control.SecurityEventType;

import text.CoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import messages.InvalidDataException;

import orders.Order;
import orders.OrderDisplayModel;
import orders.OrderRules;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderType;
import orders.OrderTypeToken;
import orders.RoutingSpec;
import orders.TimeInForce;

import org.json.JSONObject;

import app.orders.editors.BaseOrderEditor;
import app.orders.editors.ImpactOrderParamAccount;
import app.orders.editors.ImpactOrderParamAmount;
import app.orders.editors.ImpactOrderParamCrypto;
import app.orders.editors.ImpactOrderParamLimitPrice;
import app.orders.editors.ImpactOrderParamMarketHours;
import app.orders.editors.ImpactOrderParamStatus;
import app.orders.editors.ImpactOrderRow;
import app.orders.editors.ImpactOrderTypeEditor;
import app.orders.editors.OrderFilledValueEditor;
import app.orders.editors.BaseValueEditor;
import app.orders.editors.QuantityParam;
import app.orders.editors.StopPriceParam;
import app.orders.editors.TimeInForceParam;

import app.activity.base.BaseActivity;
import sab.gt.app.R;
import app.shared.account.AllocationCallbacks;
import app.shared.account.ExpandableAllocationDisplayMode;
import app.shared.account.chooser.Oe2AccountBottomSheetDialogFragment;
import app.shared.activity.orders.BaseOrderEntryDataHolder;
import app.shared.activity.orders.CryptoDisplayRule;
import app.shared.activity.orders.OrderDataParcelable;
import app.shared.activity.orders.OrderEntryBase;
import app.shared.activity.orders.OrderEntryCallbacks;
import app.shared.activity.orders.OrderParamValueHolder;
import app.shared.activity.orders.OrderUtils;
import app.shared.activity.orders.OrderViewBuilder;
import sab.gt.shared.activity.orders.orderentry.MarketHours;
import sab.gt.shared.activity.orders.orderentry.Oe2EditorBottomSheetDialog;
import sab.gt.shared.activity.orders.orderentry.Oe2EditorType;
import sab.gt.shared.activity.orders.orderentry.Oe2OrderType;
import shared.app.DefaultTradeAccountManager;
import app.shared.ui.component.PriceLadder;
import app.shared.ui.component.TwsSlider;
import app.shared.util.BaseUIUtil;

import utils.AccountUtils;
import utils.MessageUtils;
import utils.BackPressAction;

import app.contract2.SecType;

import dialog2.EditorStartArgs;
import dialog2.OrderEditorState;
import dialog2.OrderFormView;

import app.compat.AndroidResources;

import app.dialogs.BaseInfoDialog;

public class ImpactOrderEntryDataHolder extends BaseOrderEntryDataHolder implements OrderEditorState {

    /**
     * Resolved once when the class loads. It is passed to OrderUtils.formatQuantity as the text to
     * use when no estimate can be shown.
     */
    public static final String NA_TEXT = AndroidResources.getString(R.string.N_A);

    /**
     * Written by updatePreviewText (null when no estimate applies) and updateEditorText ("" when
     * the source editor is hidden), and read by the sheet adapter's getPreviewText, so writes and
     * reads may come from different threads.
     */
    public volatile String previewText;
    /**
     * Only set by bindOrder when the bound data is an OrderDisplayAdapter; a later bind with other
     * data, or with null, leaves the previous value in place.
     */
    public OrderDisplayModel.OrderDisplayAdapter appliedRules;
    private boolean initialized;
    private boolean cancelling;
    private boolean submitting;
    public final TaggedLogger log = new TaggedLogger("ImpactOrderEntryDataHolder");
    /**
     * Set by updatePreviewText to whether both the record price and the order price were usable.
     * It keeps its last value whenever that method skips the estimate. While it is true,
     * enableEditorState does not recompute the preview for non-crypto contracts.
     */
    public final AtomicBoolean amountsPending = new AtomicBoolean(false);
    /**
     * Shared by the account, order type, TIF, market hours, amount, quantity, limit and stop
     * editors. The crypto, filled-value and status rows get no listener, so they never reach
     * handleEditorChange.
     */
    public final OrderEntryBase.ValueChangeListener managedOrderChangeCallback = new OrderEntryBase.ValueChangeListener() {

        @Override
        public void onValueChange(Object source, Object value) {
            // When the host disallows edits, the change is logged with its source and value and
            // dropped: no preview, sync, button or overnight handling runs.
            if (!isEditable()) {
                MessageUtils.logWithFlag("ImpactOrderEntryDataHolder.ManagedOrderChangeCallback ignored "
                        + source + "|value" + value, true);
                return;
            }

            handleEditorChange(source, value);
        }
    };

    /**
     * Handed to the account bottom sheet, both when it is opened by showAccountSheet and when the
     * constructor rebinds an existing sheet. Its refresh is deliberately a no-op here.
     */
    public final AllocationCallbacks accountSelectionCallback = new AllocationCallbacks() {

        @Override
        public void refresh() {

        }

        @Override
        public void setAccount(Account account) {
            // The editor takes every selection, including null or a placeholder. Only a real
            // account is pushed on to the host, so a placeholder choice leaves the host's bound
            // account unchanged.
            accountEditor.setValue(new OrderParamValueHolder(account));

            if (account != null && !account.isPlaceholder()) {
                holder.bindAccount(account);
            }
        }

        @Override
        public List getItems() {
            // The sheet's list comes from the account names in the current rules response, not
            // from the editor.
            return OrderUtils.getAccountNames(getRulesResponse());
        }
    };

    /**
     * The same object is returned by getRecordHost and getOrderContext. Almost every host-side
     * effect of this class (buttons, estimate label, overnight switch) goes through it.
     */
    public final ImpactOrderEditCallbacks holder;
    public final boolean closePosition;
    public final boolean closeSide;
    public final String orderOriginValue;
    /**
     * Each Copy field holds the same value as its source. The buy getters return the copies and
     * the sell getters return the originals, so both sides of the slider get identical colors.
     */
    public final int secondaryTextColor, secondaryTextColorCopy;
    public final int accentColor, accentColorCopy;
    public final ImpactOrderParamAccount accountEditor;
    public final ImpactOrderTypeEditor orderTypeEditor;
    public final TimeInForceParam tifEditor;
    public final ImpactOrderParamMarketHours marketHoursEditor;
    public final ImpactOrderParamAmount amountEditor;
    public final QuantityParam quantityEditor;
    public final ImpactOrderParamLimitPrice limitPriceEditor;
    public final StopPriceParam stopPriceEditor;
    public final OrderFormView editorListener;

    /**
     * Creates the ImpactOrderEntryDataHolder
     */
    public ImpactOrderEntryDataHolder(ImpactOrderEditCallbacks callback) {
        super(callback);

        this.holder = callback;

        final Activity activity = callback.getActivity();

        closePosition = callback.isClosePosition();
        closeSide = callback.isCloseSide();

        orderOriginValue = callback.orderOrigin();

        // Read again from the callback. This activity's theme supplies the accent attribute
        // resolved below.
        final Activity styledActivity = callback.getActivity();

        secondaryTextColor = ContextCompat.getColor(activity, R.color.impact_button_secondary_text_color_selector);
        secondaryTextColorCopy = secondaryTextColor;
        accentColor = BaseUIUtil.getAttrColor(styledActivity, R.attr.impact_accent);
        accentColorCopy = accentColor;

        // The account row's container is looked up through the activity, while the other rows use
        // callback.findViewById. It is also the only editor built with showLabel(true).
        accountEditor = new ImpactOrderParamAccount(this, new OrderViewBuilder()
                .container(callback.getActivity().findViewById(R.id.account_label_container))
                .activity(activity)
                .listener(managedOrderChangeCallback)
                .spinnerId(R.id.SpinnerAccount)
                .labelId(R.id.accountTextPrimary)
                .showLabel(true));

        orderTypeEditor = new ImpactOrderTypeEditor(this, new OrderViewBuilder()
                .container(callback.findViewById(R.id.orderTypeHolder))
                .activity(callback.getActivity())
                .listener(managedOrderChangeCallback)
                .spinnerId(R.id.SpinnerOType)
                .valueTextId(R.id.TextViewOTypeValue)
                .labelId(R.id.SpinnerOrdTypeLabel));

        tifEditor = new TimeInForceParam(this, new OrderViewBuilder()
                .container(callback.findViewById(R.id.LinearLayoutTIFHolder))
                .activity(callback.getActivity())
                .listener(managedOrderChangeCallback)
                .spinnerId(R.id.SpinnerTIF)
                .valueTextId(R.id.TextViewTIFValue)
                .labelId(R.id.SpinnerTifLabel));

        marketHoursEditor = new ImpactOrderParamMarketHours(this, new OrderViewBuilder()
                .container(callback.findViewById(R.id.LinearLayoutMarketHoursHolder))
                .activity(callback.getActivity())
                .listener(managedOrderChangeCallback)
                .spinnerId(R.id.SpinnerMarketHours)
                .valueTextId(R.id.TextViewMarketHoursValue)
                .labelId(R.id.SpinnerMarketHoursLabel));

        amountEditor = new ImpactOrderParamAmount(this, new OrderViewBuilder()
                .container(callback.findViewById(R.id.LinearLayoutAmountHolder))
                .activity(callback.getActivity())
                .listener(managedOrderChangeCallback)
                .editorId(R.id.AmountEditor)
                .valueTextId(R.id.TextViewAmountValue)
                .plusId(R.id.AmountPlus)
                .minusId(R.id.AmountMinus));

        quantityEditor = new QuantityParam(this, new OrderViewBuilder()
                .container(callback.findViewById(R.id.LinearLayoutQTYHolder))
                .activity(callback.getActivity())
                .listener(managedOrderChangeCallback)
                .editorId(R.id.QtyEditor)
                .valueTextId(R.id.TextViewQTYValue)
                .plusId(R.id.QtyPlus)
                .minusId(R.id.QtyMinus));

        limitPriceEditor = new ImpactOrderParamLimitPrice(this, new OrderViewBuilder()
                .container(callback.findViewById(R.id.LinearLayoutLimitHolder))
                .activity(callback.getActivity())
                .listener(managedOrderChangeCallback)
                .editorId(R.id.LmtPriceEditor)
                .valueTextId(R.id.TextViewLimitValue)
                .plusId(R.id.LmtPricePlus)
                .minusId(R.id.LmtPriceMinus));

        stopPriceEditor = new StopPriceParam(this, new OrderViewBuilder()
                .container(callback.findViewById(R.id.LinearLayoutStopHolder))
                .activity(callback.getActivity())
                .listener(managedOrderChangeCallback)
                .editorId(R.id.StopPriceEditor)
                .valueTextId(R.id.TextViewStopValue)
                .plusId(R.id.StopPricePlus)
                .minusId(R.id.StopPriceMinus));

        // Registration order is the order in which iterating over this holder visits the editors,
        // as validate, refreshRows and onDismiss do.
        add(accountEditor);
        add(orderTypeEditor);
        add(tifEditor);
        add(marketHoursEditor);

        add(amountEditor);
        add(quantityEditor);
        add(limitPriceEditor);
        add(stopPriceEditor);

        // These three rows are built without a change listener and without spinner or editor ids,
        // so they only display state and refresh with the others.
        add(new ImpactOrderParamCrypto(this, new OrderViewBuilder()
                .container(callback.findViewById(R.id.order_status_details_holder))
                .activity(activity)));

        add(new OrderFilledValueEditor(this, new OrderViewBuilder()
                .container(callback.findViewById(R.id.order_filled_holder))
                .activity(activity)));

        add(new ImpactOrderParamStatus(this, new OrderViewBuilder()
                .container(callback.findViewById(R.id.order_status_holder))
                .activity(activity)));

        // The adapter is handed to every editor sheet that
        // showOrderParameterEditorDialogIfNotShown creates.
        editorListener = createEditorHostAdapter();

        // A sheet already attached under the shared tag would not be wired to this holder's
        // editorListener, so it is dismissed. The account sheet instead has its callback replaced
        // with this instance's.
        if (activity instanceof FragmentActivity) {
            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();

            Fragment val = fragmentManager.findFragmentByTag("OrderEntryEditorBottomSheetDialog");

            if (val instanceof Oe2EditorBottomSheetDialog) {
                ((Oe2EditorBottomSheetDialog) val).dismiss();
            }

            Oe2AccountBottomSheetDialogFragment.Companion.updateListener(fragmentManager, accountSelectionCallback);
        }
    }

    /**
     * @return Returns true if a visible limit or stop price editor has no value yet.
     */
    private boolean hasInvalidPriceEditor() {
        // Example: with the order type set to a limit, the limit row is visible; if it is still
        // empty this returns true, while the hidden stop row is ignored.
        return (limitPriceEditor.isVisibleEditor() && !limitPriceEditor.hasValue())
                || (stopPriceEditor.isVisibleEditor() && !stopPriceEditor.hasValue());
    }

    /**
     * Switches between quantity and amount mode. setBusy also relabels both editors, then the
     * quantity is recalculated for the new mode and both editors are made editable again. Used by
     * the sheet's setAmountMode and by switchAmountMode.
     */
    private void applyQuantityState(boolean busySelected) {
        setBusy(busySelected);

        quantityEditor.recalculateQuantity(isBusy());
        quantityEditor.setEditable(true);

        amountEditor.setEditable(true);

        // If the user is typing in the quantity field, its whole text is selected so the next
        // keystroke replaces the recalculated value.
        final EditText quantityEditText = (EditText) quantityEditor.getBinder().getInputView();
        if (quantityEditText.hasFocus()) {
            quantityEditText.selectAll();
        }

        final OrderRulesResponse rulesSnap = currentRules();

        // The cash-quantity rule dialog is only shown when entering amount mode and the rules ask
        // for it, with the host's contract description.
        if (isBusy() && (rulesSnap != null) && rulesSnap.requiresCashQuantityNotice()) {
            final OrderEntryCallbacks holdSnap = getRecordHost();

            app.shared.activity.orders.PriceRule.showRuleDialog(holdSnap.getRecord().contractDescriptor(), rulesSnap, holdSnap.getActivity());
        }
    }

    /**
     * Also decides canSubmit, isValid and the validity argument of the preview estimate.
     */
    private boolean hasValidOrderParams() {
        return OrderUtils.isOrderAllowed(getRulesResponse(), getAccount(), getOrderType(), getSecType());
    }

    // Builds the order without requiring an account or validating the rules; null on failure.
    private Order tryBuildOrder(String recordKey) {
        Order order = null;
        try {
            // Passes requireAccount and validateRules as false, so a placeholder account or
            // failing rules do not stop the build. Any exception, including one from an empty
            // value holder, yields null, which callers pass on to PriceRule.resolvePriceForOrder.
            order = buildOrderParamsInternal(recordKey, null, null, Boolean.FALSE, null, false, false);
        } catch (Exception ignored) {
        }
        return order;
    }

    @Override
    public boolean isStopTypeSelected() {
        OrderType type = getOrderType();

        // Compares the selected type's token with STOP. A missing order type answers false.
        return (type != null) && CoreUtils.objectsEqual(type.getOrderType(), OrderTypeToken.STOP);
    }

    public final void requestOrderTypeChange() {
        // The rules are only re-requested, with ORDER_TYPE_CHANGE, when the new order type shows a
        // limit or stop row that has no value yet.
        if (hasInvalidPriceEditor()) {
            holder.setRulesType(OrderRulesType.ORDER_TYPE_CHANGE);
        }
    }

    @Override
    public void setStageLoaded() {
        super.setStageLoaded();
        // The account row becomes editable only after the base class has marked the stage as
        // loaded.
        accountEditor.setEditMode(true);
    }

    public final void showAccountSheet(FragmentManager fragmentManager, DefaultTradeAccountManager defaultTradeAccountManager) {
        // The default trading account is chosen among the accounts the current rules allow. The
        // sheet shows the ticket's account as primary and the default as secondary, and offers
        // "none" only when the default needs confirmation.
        final DefaultTradeAccountManager.DefaultAccount defaultAccount =
                defaultTradeAccountManager.resolveAccount(AccountUtils.getAllowedAccounts(currentRules()));

        Oe2AccountBottomSheetDialogFragment.showIfNeeded(fragmentManager,
                new Oe2AccountBottomSheetDialogFragment.ChooserArgs()
                        .withPrimary(AccountUtils.toSelection(getAccount()))
                        .withSecondary(AccountUtils.toSelection(defaultAccount.getAccount()))
                        .withAllowNone(defaultAccount.isConfirmationRequired())
                        .withCheckable(true)
                        .withMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT)
                        .withExpanded(true),
                accountSelectionCallback);
    }

    public final void notifyQuantityChanged() {
        // Always reports the quantity editor's value, even in amount mode. A missing holder
        // reports null to the host.
        final BaseOrderEditor editor = quantityEditor;
        final OrderParamValueHolder value = (editor != null) ? (OrderParamValueHolder) editor.getValueHolder() : null;
        final Double curAmt = (value != null) ? (Double) value.getValue() : null;

        holder.onQuantityChanged(curAmt);
    }

    @Override
    public void onRefresh() {
        // isStale also counts order-status mode, so in that mode every editor switches to edit
        // mode together. TIF also stays in edit mode while its selection is invalid, and market
        // hours while the host allows edits.
        final boolean editable = isStale();

        quantityEditor.setEditMode(editable);
        amountEditor.setEditMode(editable);
        tifEditor.setEditMode(editable || !tifEditor.isSelectionValid());
        marketHoursEditor.setEditMode(editable || isEditable());
        orderTypeEditor.setEditMode(editable);
        limitPriceEditor.setEditMode(editable);
        stopPriceEditor.setEditMode(editable);
    }

    /**
     * Reacts to a value change of one of the managed editors.
     *
     * @param source the changed editor
     * @param value  new value.
     */
    public final void handleEditorChange(Object source, Object value) {

        // Order-type changes must come first: they can flip amount mode, change which price rows
        // are visible and reset the TIF before the shared refresh below runs.
        final boolean isOrderTypeEditor = (source == orderTypeEditor);

        if (isOrderTypeEditor) {
            // For crypto this can call setBusy, which relabels the quantity and amount editors
            // before the visibility check.
            syncCryptoDisplayRule();

            scheduleVisibilityCheck();

            decorateOrderTypeChange();

            refreshEditorsMode();

            // A new order type can invalidate the old TIF, so the default TIF is applied before
            // anything reads it.
            tifEditor.applyDefaultTif();

            // With pending rules, validate(true, true, true, false) is false when only the skipped
            // editors (order type, quantity, amount, market hours) could be active. The rules
            // request is then posted, so it runs after this change has finished.
            if (hasPendingRules() && !validate(true, true, true, false)) {
                post(() -> ImpactOrderEntryDataHolder.this.requestOrderTypeChange());
            }
        }

        final boolean isTifEditor = (source == tifEditor);
        // A market-hours change switches overnight on exactly when the new value is the OVERNIGHT
        // constant, compared by identity.
        if (source == marketHoursEditor && value instanceof OrderParamValueHolder) {
            handleOvernightChange(((OrderParamValueHolder) value).getValue() == MarketHours.OVERNIGHT, null);
        } else if (isTifEditor) {
            // For a TIF change, the previous TIF is read before the new one applies and passed as
            // the rollback, so a declined overnight switch can put it back.
            final OrderParamValueHolder tifCurr = (OrderParamValueHolder) ((OrderEntryBase) tifEditor).getLastValue();
            final RoutingSpec currTIF = (tifCurr != null) ? (RoutingSpec) tifCurr.getValue() : null;
            final RoutingSpec newTIF = (value != null) ? (RoutingSpec) ((OrderParamValueHolder) value).getValue() : null;

            handleOvernightChange((newTIF != null) && TimeInForce.isOvernight(newTIF.getTimeInForce()), currTIF);
        }

        final boolean isQtyEditor = (source == quantityEditor);
        final boolean isLimitPriceEditor = (source == limitPriceEditor);

        // Amount changes are excluded here; their text comes from syncOtherEditor's call to
        // updateEditorText via handleEditorFocus.
        if (isOrderTypeEditor || isQtyEditor || isLimitPriceEditor) {
            updatePreviewText();
        }

        if (isOrderTypeEditor || isQtyEditor || (source == amountEditor) || isLimitPriceEditor) {
            handleEditorFocus(source);
        }

        // From here on every accepted change, whatever its source, re-checks buttons,
        // clarification, TIF options, editor modes, market hours and the row summaries, in that
        // order.
        holder.checkButtons();

        holder.requestClarification();

        if (tifEditor != null) {
            tifEditor.reloadOptions();
        }

        onRefresh();

        if (marketHoursEditor != null) {
            marketHoursEditor.refreshValue();
        }

        refreshSummary();

        // The stop price affects the total estimate but not the preview text, so it joins only
        // this group.
        if (isOrderTypeEditor || isQtyEditor || isLimitPriceEditor || (stopPriceEditor == source)) {
            holder.refreshTotalEstimate();
        }

        if (isQtyEditor) {
            notifyQuantityChanged();
        }

        if (isTifEditor) {
            requestOvernightSchedule();
        }
    }

    /**
     * Refreshes the crypto quantity / amount editors or the preview text after the record changed.
     */
    public void enableEditorState() {
        // Crypto tickets recompute the quantity/amount pair. Other tickets recompute the preview
        // only when no usable estimate is already held.
        if (SecType.isCrypto(getSecType())) {
            requestPriceRefresh();
        } else if (!amountsPending.get()) {
            updatePreviewText();
        }

        // The activity is cast without a check, so this needs a FragmentActivity host.
        Oe2EditorBottomSheetDialog.updateFromRecord((FragmentActivity) holder.getActivity());
    }

    /**
     * Returns a JSON with the correspondent field info.
     *
     * @param rulesType rules type.
     * @param invokeQbd flag passed on to the rules request.
     * @return Returns a JSON with the correspondent field info.
     */
    @Override
    public JSONObject buildJson(OrderRulesType rulesType, boolean invokeQbd) {
        final OrderType orderType = getOrderType();

        // The request is only built for a selectable order type. Otherwise the error is logged and
        // null is returned.
        if (orderTypeEditor.isSelectable(new OrderParamValueHolder(orderType))) {
            final Object amt = readEditorValue(quantityEditor);
            // The same editor value goes into one of two slots. Example: in amount mode a value of
            // 500 goes into the cash slot and the quantity slot gets null; outside amount mode it
            // is the other way round.
            final boolean amountMode = isBusy();
            // The TIF code is sent only when the TIF editor has a value, and extended hours only
            // when the market-hours row is visible with extended selected.
            return OrderRules.buildSecondaryRequest(getRules(),
                    rulesType, invokeQbd, !amountMode ? amt : null, amountMode ? amt : null, null,
                    orderType.getOrderType().getApiName(), readEditorValue(limitPriceEditor), readEditorValue(stopPriceEditor), null, null,
                    null, tifEditor.hasValue() ? ((RoutingSpec) ((OrderParamValueHolder) tifEditor.getValueHolder()).getValue()).getTimeInForce().getCode() : null, marketHoursEditor.isVisibleEditor() && marketHoursEditor.isExtendedSelected(),
                    null, null, null, null);
        }

        MessageUtils.logError("Cannot request order rules as the order type is invalid");
        return null;
    }

    /**
     * Syncs the quantity and amount editors without overriding a focused one.
     */
    public void requestPriceRefresh() {
        // forceSync false means a destination field the user is currently typing in is not
        // overwritten.
        syncEditorFromType(false);
    }

    @Override
    public int getBuyThumbValue() {
        return secondaryTextColorCopy;
    }

    public final void syncEditorFromType(boolean forceSync) {
        // Only crypto tickets keep quantity and amount linked; for other contracts this does
        // nothing.
        if (SecType.isCrypto(getSecType())) {
            final BaseOrderEntryDataHolder.ControlType type = getControlType();

            // With no recorded last edit, the busy (amount) flag picks the driver. Example: busy
            // and not modified means the amount editor drives the quantity, with isVal true.
            if ((type == null) || (type == BaseOrderEntryDataHolder.ControlType.NOT_MODIFIED)) { // Order not modified
                if (isBusy()) {
                    syncOtherEditor(amountEditor, quantityEditor, true, forceSync);
                } else {
                    syncOtherEditor(quantityEditor, amountEditor, false, forceSync);
                }

            } else {
                // After an edit, the last-edited field drives the other whatever the mode. Any
                // other control type leaves both unchanged.
                switch (type) {
                    case AMOUNT:
                        syncOtherEditor(amountEditor, quantityEditor, true, forceSync);
                        break;
                    case QUANTITY:
                        syncOtherEditor(quantityEditor, amountEditor, false, forceSync);
                        break;
                    default:
                        break;
                }

            }
        }
    }

    @Override
    public int getSellThumbValue() {
        return secondaryTextColor;
    }

    /**
     * For crypto, keeps the quantity and amount editors in sync with the changed field.
     *
     * @param sourceEditor the changed field in the order
     */
    public void handleEditorFocus(Object sourceEditor) {
        if (SecType.isCrypto(getSecType())) {
            if (sourceEditor == quantityEditor) {
                // The editor's own control type is recorded so later syncs, and getSaveEditor,
                // know which field the user last touched.
                setControlType(((QuantityParam) sourceEditor).getControlType());
                syncOtherEditor(quantityEditor, amountEditor, false, false);

            } else if (sourceEditor == amountEditor) {
                // The amount editor is cast to QuantityParam, the type syncOtherEditor takes for
                // both editors.
                setControlType(((QuantityParam) sourceEditor).getControlType());
                syncOtherEditor(amountEditor, quantityEditor, true, false);
            } else {
                // Any other source, such as the order type or limit price, can change the price
                // used, so both fields are re-derived from the current mode. After an order-type
                // change both are made editable again.
                requestPriceRefresh();

                if (sourceEditor == orderTypeEditor) {
                    quantityEditor.setEditable(true);
                    amountEditor.setEditable(true);
                }
            }
        }
    }

    @Override
    public int getBuyDrawableRes() {
        return R.drawable.impact_order_entry_slider_gradient;
    }

    /**
     * Updates the preview text of the order.
     */
    public void updatePreviewText() {
        final OrderType orderType = getOrderType();
        final boolean started = isStarted();
        String sliderText = null;

        // The estimate only applies before the order has started, for contract types that support
        // estimates and for primary order types. Otherwise previewText ends up null and the label
        // is cleared.
        if (!started && SecType.isEstimateSupported(getSecType()) && OrderTypeToken.isPrimaryType((orderType != null) ? orderType.getOrderType() : null)) {
            // The record price is only a gate. Null, zero or the max sentinel skips the estimate
            // and leaves amountsPending as it was.
            final Double price = app.shared.activity.orders.PriceRule.extractPrice(holder.getRecordOrSnapshot(), getRulesResponse());

            if (!MessageUtils.isNullOrZeroOrMax(price)) {
                // The price actually used comes from the order built from the editors, which may
                // be null when building fails; PriceRule.resolvePriceForOrder then gets null for
                // the order.
                final Double finalPrise = app.shared.activity.orders.PriceRule.resolvePriceForOrder(getRecordOrSnapshot(), tryBuildOrder(holder.getRecord().getRecordKey()), getRulesResponse());

                sliderText = OrderUtils.formatQuantity(getRulesResponse(),
                        finalPrise,
                        NA_TEXT,
                        isBusy(),
                        hasValidOrderParams(),
                        getPrimaryEditorValue(),
                        false,
                        true);

                amountsPending.set(!MessageUtils.isNullOrZeroOrMax(price) && !MessageUtils.isNullOrZeroOrMax(finalPrise));
            }
        }

        previewText = sliderText;

        // For crypto the label is left alone here; updateEditorText writes it from the synced
        // editors.
        if (!SecType.isCrypto(getSecType())) {
            holder.updateEstimateLabel(sliderText);
        }
    }

    @Override
    public int getSellDrawableRes() {
        return R.drawable.impact_order_entry_slider_gradient;
    }

    public final void decorateOrderTypeChange() {
        try {
            // A non-selectable value decorates as null. Any exception is logged at debug level and
            // leaves the decoration as it was.
            final OrderParamValueHolder valueHolder = (OrderParamValueHolder) orderTypeEditor.getValueHolder();
            final OrderType ot = orderTypeEditor.isSelectable(valueHolder) ? (OrderType) valueHolder.getValue() : null;

            holder.refreshOrderTypeDecoration((ot != null)
                    ? Oe2OrderType.Companion.fromToken(ot)
                    : null);
        } catch (Exception err) {
            log.d("failed to decorate order type change: " + err);
        }
    }

    @Override
    public int getBuyColor() {
        return accentColorCopy;
    }

    /**
     * Sets market hours.
     *
     * @param extended is extended.
     */
    public void setMarketHours(boolean extended) {
        // true maps to OVERNIGHT and false to REGULAR. pushValueToEditor is used, as elsewhere
        // when a value is written from code rather than typed.
        final MarketHours marketHoursVal = (extended) ? MarketHours.OVERNIGHT : MarketHours.REGULAR;

        marketHoursEditor.pushValueToEditor(new OrderParamValueHolder(marketHoursVal));
    }

    /**
     * returns the data parcelable.
     *
     * @param context parcelable context.
     * @return the data parcelable.
     */
    @Override
    public OrderDataParcelable toParcelable(OrderDataParcelable.ParcelableContext context) {
        // Fields from the bound order are only copied when it has a source. Without one, reference
        // and note become "" while the other bound-order fields become null.
        final OrderDisplayModel od = getOrder();
        final boolean hasOrdData = (od != null) && od.hasSource();
        final OrderParamValueHolder accountHolder = (OrderParamValueHolder) accountEditor.getValueHolder();

        final Account account = (accountHolder != null) ? (Account) accountHolder.getValue() : null;

        OrderParamValueHolder orderTypeHolder = (OrderParamValueHolder) orderTypeEditor.getValueHolder();
        final OrderType orderType = (orderTypeHolder != null) ? (OrderType) orderTypeHolder.getValue() : null;
        final OrderParamValueHolder rSpecHolder = (OrderParamValueHolder) tifEditor.getValueHolder();
        final RoutingSpec rSpec = (rSpecHolder != null) ? (RoutingSpec) rSpecHolder.getValue() : null;

        final OrderRules rules = getRulesDetails();
        final Boolean pmAlgo = (rules != null) ? rules.getPmAlgo() : null;

        String quantityValue = null;
        boolean isExtended = false;

        // TRANSMIT takes the primary editor and counts extended hours only when the row is
        // visible. SAVE_STATE takes the last-edited editor and keeps an extended choice even when
        // hidden. Any other context sends no quantity and "false" for outsideRth.
        switch (context) {
            case TRANSMIT:
                quantityValue = getPrimaryEditor().getParcelValue();
                isExtended = (marketHoursEditor.isVisibleEditor() && marketHoursEditor.isExtendedSelected());
                break;
            case SAVE_STATE:
                quantityValue = getSaveEditor().getParcelValue();
                isExtended = marketHoursEditor.isExtendedSelected();
                break;
            default:
                break;
        }

        final boolean isBusy = isBusy();

        // A ticket that is not visible produces no parcel at all. Limit and stop prices are only
        // included for their own order types.
        return (!isVisibleFlag() ? null : new OrderDataParcelable()
                .account((account != null) ? account.getAccountCode() : null)
                .side(Character.toString(side()))
                .limitPrice(isLimitTypeSelected() ? limitPriceEditor.getParcelValue() : null)
                .stopPrice(isStopType() ? stopPriceEditor.getParcelValue() : null)
                .orderType(OrderType.isUnset(orderType) ? null : orderType.getOrderType().getKey())
                .outsideRth(Boolean.toString(isExtended))
                .quantity(quantityValue)
                .tifValue((hasOrdData) ? (String) od.getTifValue() : null)
                .limit((hasOrdData) ? (String) od.getLimit() : null)
                .tif((rSpec != null) ? rSpec.getTimeInForce().getCode() : null)
                .reference((hasOrdData) ? (String) od.getReference() : "")
                .note((hasOrdData) ? (String) od.getNote() : "")
                .stopValue((hasOrdData) ? (String) od.getStopValue() : null)
                .orderId((hasOrdData) ? od.orderId() : null)
                .fillQuantity((hasOrdData) ? od.getFillQuantity() : null)
                .amountMode(Boolean.valueOf(isBusy))
                .allowed((hasOrdData) && od.isAllowed())
                .pmAlgo((pmAlgo != null) ? pmAlgo.toString() : null)
                .smart((hasOrdData) && od.isSmart()));
    }

    @Override
    public int getSellColor() {
        return accentColor;
    }

    @Override
    public TimeInForce getTimeInForce() {
        // readEditorValue gives null for an empty TIF editor, so no TIF means a null result rather
        // than an exception.
        final Object v = readEditorValue(tifEditor);

        return (v != null) ? ((RoutingSpec) v).getTimeInForce() : null;
    }

    /**
     * Sets the value of the primary (quantity or amount) editor.
     *
     * @param val the new value.
     */
    public void setQuantityValue(double val) {
        // In crypto amount mode this writes the amount editor; otherwise it writes the quantity
        // editor. Nothing is written when the value is unchanged.
        getPrimaryEditor().setValueIfChanged(new OrderParamValueHolder(val));
    }

    public void setOrderCharacteristics(RoutingSpec accountSpec) {
        tifEditor.setValue(new OrderParamValueHolder(accountSpec));
        // After the TIF is replaced from outside, the host is told that the overnight schedule is
        // missing.
        getRecordHost().onOvernightScheduleMissing();
    }

    /**
     * @param orderTypeSkipped   ignore order type editor
     * @param qtySkipped         ignore quantity and amount editors
     * @param marketHoursSkipped ignore market hours editor.
     * @param tifSkipped         ignore TIF editor.
     * @return Returns true if any of the remaining editors is active.
     */
    @Override
    public boolean validate(boolean orderTypeSkipped, boolean qtySkipped, boolean marketHoursSkipped, boolean tifSkipped) {
        // Returns at the first active editor that is not skipped. Example: validate(true, true,
        // true, false) ignores order type, quantity, amount and market hours, so only an active
        // TIF, account or price editor makes it true.
        for (OrderEntryBase editor : (Iterable<OrderEntryBase>) this) {
            if (editor.isActive()
                    && (!orderTypeSkipped || editor != orderTypeEditor)
                    && (!qtySkipped || (editor != quantityEditor) && (editor != amountEditor))
                    && (!marketHoursSkipped || editor != marketHoursEditor)
                    && (!tifSkipped || editor != tifEditor)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Updates the slider primary / secondary labels.
     *
     * @param slider the trade slider.
     */
    public void updateSliderLabels(TwsSlider slider) {
        // The record host's side code 'B' means buy; any other code gets the sell text.
        final boolean buy = ('B' == getRecordHost().side());
        int tStringId = buy ? R.string.SLIDE_TO_BUY : R.string.SLIDE_TO_SELL;
        final boolean quote = isReadOnly();

        // Read-only tickets show the preview text in all three slider states instead of the slide
        // and submitting texts.
        if (quote) {
            tStringId = R.string.PREVIEW_ORDER;
        }

        slider.setSecondaryText(AndroidResources.getString(tStringId));
        slider.setPrimaryText(AndroidResources.getString(quote ? tStringId : R.string.SUBMITTING));
        slider.setActiveText(AndroidResources.getString(quote ? tStringId : R.string.SUBMITTING));

        applySliderStyle(slider);
    }

    @Override
    public void bindOrder(OrderDisplayModel orderData, List editorList, boolean disableOrderType, OrderRulesType rulesType) {
        // The base bind runs first; this class then records the adapter and repopulates its own
        // rows.
        super.bindOrder(orderData, editorList, disableOrderType, rulesType);

        if (orderData instanceof OrderDisplayModel.OrderDisplayAdapter) {
            this.appliedRules = (OrderDisplayModel.OrderDisplayAdapter) orderData;
        }

        // A null order still reaches the base bind and leaves appliedRules unchanged, but skips
        // every row refresh below.
        if (orderData == null) {
            return;
        }

        // ensure each editor is refreshed
        for (final Object item : editorList) {
            final OrderEntryBase editor = (OrderEntryBase) item;
            final ImpactOrderRow rowHolder = ((BaseOrderEditor) editor).getBinder();
            if (rowHolder != null) {
                rowHolder.onRefresh();
            }
        }

        final boolean started = isStarted();

        // editors could have (soft) dependencies on one another, set all of them first
        for (Object item : editorList) {
            final OrderEntryBase editor = (OrderEntryBase) item;
            if (orderData.hasSource()) {
                // A row takes the bound value once the order has started, when it is not active
                // for this rules type, or when its type is allowed by it.
                if (started || !editor.isActiveFor(rulesType) || editor.isTypeAllowed(rulesType)) {
                    editor.applyValue(orderData);
                }
            }
        }

        // Only after every value is applied does each row fill in its defaults, so defaults see
        // the other rows' bound values.
        for (Object item : editorList) {
            final OrderEntryBase editor = (OrderEntryBase) item;
            final ImpactOrderRow rowHolder = ((BaseOrderEditor) editor).getBinder();
            if (rowHolder != null) {
                rowHolder.getDefaultEntryData();
            }
        }

        scheduleVisibilityCheck();

        refreshSummary();

        decorateOrderTypeChange();

        // Forced, so the bound crypto quantity/amount pair is re-derived even if one field has
        // focus.
        syncEditorFromType(true);

        updatePreviewText();

        // On the initial rules with an invalid side, the bound TIF is replaced by the default.
        if (OrderRulesType.initial(rulesType) && !isSideValid()) {
            tifEditor.applyDefaultTif();
        }

        // The host is bound to whatever the account editor now holds, including null or a
        // placeholder, unlike accountSelectionCallback.
        final OrderParamValueHolder ah = (OrderParamValueHolder) accountEditor.getValueHolder();
        if (ah != null) {
            getRecordHost().bindAccount((Account) ah.getValue());
        }

        notifyQuantityChanged();

        // Runs last, after the TIF and market hours have their bound values.
        requestOvernightSchedule();
    }

    public void handleOvernightChange(boolean enableOvernight, RoutingSpec rollback) {
        // Does nothing when the requested overnight state already matches the host's; the XOR is
        // true only when they differ.
        if (isOvernight() ^ enableOvernight) {
            // Overnight Trading is going to be either enabled or disabled
            if (validate(false, false, true, true)
                    && !BaseInfoDialog.isFlagged(200)) {

                final Bundle b = new Bundle();

                b.putBoolean("sab.gt.act.order.overnight_trading_enable_or_disable", enableOvernight);

                // The previous TIF travels with the dialog only for TIF-driven switches;
                // market-hours changes pass null.
                if (rollback != null) {
                    b.putSerializable("sab.gt.act.order.overnight_trading.rollback.tif", rollback);
                }

                getRecordHost().getActivity().showDialog(200, b);
            } else {
                // If the ticket has not been modified yet, enable / or disable straight away
                getRecordHost().switchOvernightTrading(enableOvernight);
            }
        }
    }

    @Override
    public void applyRules(OrderRulesResponse rulesResponse, char side) {
        // After the base applies the new rules, the preview and crypto pair are recomputed, and
        // both editors' input types are updated for the new rules.
        super.applyRules(rulesResponse, side);

        updatePreviewText();
        requestPriceRefresh();

        quantityEditor.updateInputType();
        amountEditor.updateInputType();
    }

    public final void syncOtherEditor(QuantityParam source, QuantityParam dest, boolean isVal, boolean forced) {
        // Both source and destination editors must be visible in order to perform the changes
        if (dest.isVisibleEditor() && (forced || !dest.getBinder().getInputView().hasFocus())) {
            final OrderParamValueHolder sourceValue = (OrderParamValueHolder) source.getValueHolder();

            if (sourceValue != null) {
                // The price is resolved again on each sync, from a build that skips account and
                // rules checks.
                final Double price = app.shared.activity.orders.PriceRule.resolvePriceForOrder(
                        getRecordOrSnapshot(), tryBuildOrder(holder.getRecord().getRecordKey()), getRulesResponse());

                // isVal true means the source holds a cash amount to convert into a quantity;
                // false converts a quantity into an amount. A missing source value counts as 0.
                final double val = OrderUtils.calculateRoundedQuantity(getRulesResponse(),
                        price,
                        isVal,
                        MessageUtils.doubleOrDefault((Double) sourceValue.getValue(), 0D));

                dest.pushValueToEditor(new OrderParamValueHolder(val));
            }
        }

        // Runs even when nothing was synced, so the estimate label always reflects the current
        // mode.
        updateEditorText();
    }

    public final void updateEditorText() {
        // Shows the counterpart of the mode: in amount mode the quantity editor's derived value,
        // otherwise the amount editor's.
        final QuantityParam source = isBusy() ? quantityEditor : amountEditor;

        if (source.isVisibleEditor() && (source.getValueHolder() != null)) {
            final String text = previewText = source.formatQuantity((Double) ((OrderParamValueHolder) source.getValueHolder()).getValue(), false);
            holder.updateEstimateLabel(text);
        } else {
            previewText = "";
            holder.updateEstimateLabel("");
        }
    }

    /**
     * Sets the note of the quantity editor.
     *
     * @param title the note text.
     */
    @Override
    public void setTitle(String title) {
        // The note becomes the sheet's quantity label (getQuantityLabel), so the open sheet's
        // quantity page is redrawn.
        quantityEditor.setNote(title);

        Oe2EditorBottomSheetDialog.updateEditor((FragmentActivity) holder.getActivity(), Oe2EditorType.QUANTITY);
    }

    /**
     * updates the crypto display rules.
     */
    public void syncCryptoDisplayRule() {
        if (SecType.isCrypto(getSecType())) { // Only applicable for crypto editor.
            final CryptoDisplayRule displayRule = getCryptoDisplayRule();

            // setBusy is only called on an actual mode change, because it also relabels both
            // editors.
            if ((displayRule != null) && (isBusy() != displayRule.isAmountMode())) {
                setBusy(displayRule.isAmountMode());
            }
        }
    }

    public final void refreshEditorsMode() {
        final boolean isAmount = isBusy();

        // Both editors get the same mode flag and adjust their own labels and input types from it.
        quantityEditor.updateLabel(isAmount);
        quantityEditor.updateInputType();

        amountEditor.updateLabel(isAmount);
        amountEditor.updateInputType();
    }

    /** Open unless the ticket's record (or its snapshot) reports the market closed, as the classic ticket decides. */
    @Override
    public boolean isMarketOpen() {
        final Record record = getRecordOrSnapshot();
        // With no record or snapshot, the market counts as open.
        return record == null || !record.isClosed();
    }

    @Override
    public boolean isStale() {
        // Order-status mode makes the ticket stale whatever the base class decides.
        return super.isStale() || holder.isOrderStatusMode();
    }

    @Override
    public void setSubtitle(String val) {
        // The tooltip is what the sheet adapter's getTooltip returns, so the quantity page is
        // redrawn.
        quantityEditor.setTooltip(val);
        Oe2EditorBottomSheetDialog.updateEditor((FragmentActivity) holder.getActivity(), Oe2EditorType.QUANTITY);
    }

    @Override
    public StringBuilder buildErrorMessage() {
        final StringBuilder out = super.buildErrorMessage();

        // The account check only applies without a partition id. A null editor account always adds
        // the message; otherwise it is added when the account is a placeholder.
        if (holder.getPartitionId() == null) {
            final Account target = getAccount();
            final Account resolved = (target != null) ? target : Control.getInstance().getCurrentAccount();

            if ((target == null) || Account.isPlaceholder(resolved)) {
                BaseUIUtil.appendSeparator(out, "\n");
                out.append(AndroidResources.getString(R.string.YOU_MUST_SPECIFY_ACCOUNT));
            }
        }

        // The primary editor's own summary, if any, is appended after the account message.
        final String msg = getPrimaryEditor().buildSummary();

        if (msg != null) {
            BaseUIUtil.appendSeparator(out, "\n");
            out.append(msg);
        }

        return out;
    }

    @Override
    public Account getAccount() {
        final OrderParamValueHolder valueHolder = (OrderParamValueHolder) accountEditor.getValueHolder();

        return (valueHolder != null) ? (Account) valueHolder.getValue() : null;
    }

    @Override
    public void onDismiss() {
        // Every registered editor is cast to BaseOrderEditor, which all eleven rows added in the
        // constructor are.
        for (Object editor : this) {
            ((BaseOrderEditor) editor).onDismiss();
        }
    }

    /**
     * @return {@code true} if the holder allows editing.
     */
    @Override
    public boolean isEditable() {
        return holder.isEditAllowed();
    }

    /**
     * @return Returns the rules response if available.
     */
    @Override
    public OrderRulesResponse currentRules() {
        return getRulesResponse();
    }

    @Override
    public boolean canSubmit() {
        // Submission is blocked while the busy (amount-mode) flag is set, as well as when the
        // order is not allowed by the rules.
        return hasValidOrderParams() && !isBusy();
    }

    @Override
    public Record getRecordOrSnapshot() {
        return holder.getRecordOrSnapshot();
    }

    @Override
    public OrderType getOrderType() {
        final OrderParamValueHolder valueHolder = (OrderParamValueHolder) orderTypeEditor.getValueHolder();

        return (valueHolder != null) ? (OrderType) valueHolder.getValue() : null;
    }

    @Override
    public void setBusy(boolean busy) {
        super.setBusy(busy);

        refreshEditorsMode();
    }

    @Override
    public boolean isClosePosition() {
        return closePosition;
    }

    @Override
    public boolean isCloseSide() {
        return closeSide;
    }

    @Override
    public boolean isOvernight() {
        return getRecordHost().isOvernight();
    }

    @Override
    public boolean isLimitType() {
        final OrderType orderType = getOrderType();

        return (orderType != null) && CoreUtils.objectsEqual(orderType.getOrderType(), OrderTypeToken.LIMIT);
    }

    @Override
    public Double resolvePrice() {
        final Record order = holder.getRecordOrSnapshot();

        Order ordParams = null;

        try {
            // This build requires an account and validates rules. An InvalidDataException is
            // printed and a null order is passed on; other exceptions propagate to the caller.
            ordParams = buildOrderParams((order != null) ? order.getRecordKey() : null, null, null, Boolean.FALSE, null);
        } catch (InvalidDataException e) {
            e.printStackTrace();
        }

        return app.shared.activity.orders.PriceRule.resolvePriceForOrder(order, ordParams, currentRules());
    }

    @Override
    public OrderDisplayModel.OrderDisplayAdapter getAppliedRules() {
        return appliedRules;
    }

    @Override
    public boolean isStopType() {
        final OrderParamValueHolder value = (OrderParamValueHolder) orderTypeEditor.getValueHolder();
        final OrderType orderType = (value != null) ? (OrderType) value.getValue() : null;

        return (orderType != null) && CoreUtils.objectsEqual(orderType.getOrderType(), OrderTypeToken.STOP);
    }

    @Override
    public String orderOrigin() {
        return orderOriginValue;
    }

    @Override
    public boolean isLimitTypeSelected() {
        final OrderParamValueHolder value = (OrderParamValueHolder) orderTypeEditor.getValueHolder();
        final OrderType orderType = (value != null) ? (OrderType) value.getValue() : null;

        return (orderType != null) && CoreUtils.objectsEqual(orderType.getOrderType(), OrderTypeToken.LIMIT);
    }

    @Override
    public TimeInForce getOrderMode() {
        return getTimeInForce();
    }

    @Override
    public OrderType getOrderTypeInfo() {
        return getOrderType();
    }

    @Override
    public OrderEntryCallbacks getOrderContext() {
        return holder;
    }

    /** The price wheel picked another order type (mid price or market): the order type editor takes it. */
    @Override
    public void onOrderUpdated(OrderType orderType, boolean changed) {
        // Nothing is written when the type is unchanged; a change still reaches handleEditorChange
        // through the editor's listener.
        orderTypeEditor.setValueIfChanged(new OrderParamValueHolder(orderType));
    }

    @Override
    public SecType getContractType() {
        return getSecType();
    }

    /** Amount (cash) mode is the holder's busy flag (switchAmountMode sets it). */
    @Override
    public boolean isCashMode() {
        return isBusy();
    }

    @Override
    public OrderDisplayModel.OrderDisplayAdapter getDisplayAdapter() {
        return getAppliedRules();
    }

    @Override
    public boolean isFractional() {
        return quantityEditor.isFractionalQuantity();
    }

    @Override
    public Double getLimitValue() {
        return getLimitPriceValue();
    }

    @Override
    public boolean isQuantityLocked() {
        return quantityEditor.isLocked();
    }

    @Override
    public void setOvernight(boolean overnight) {
        setMarketHours(overnight);
    }

    /** The edit screen switches overnight trading directly (the ticket had no edits): the market hours follow. */
    public void setOvernightTrading(boolean enabled) {
        // Delegates to setMarketHours, which pushes OVERNIGHT or REGULAR into the market-hours
        // editor.
        setOvernight(enabled);
    }

    /** Puts back the TIF the user had before a declined overnight switch. */
    public void restoreRoutingSpec(RoutingSpec routingSpec) {
        tifEditor.setValue(new OrderParamValueHolder(routingSpec));
    }

    /** The ticket has edits: some editor is active, as validate reports it with nothing skipped. */
    public boolean hasChanges() {
        // True as soon as any registered editor is active, none skipped; isDirty answers the same.
        return validate(false, false, false, false);
    }

    /** Marked by the edit fragment once the holder and its subscription both exist. */
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Set when a cancel request for the shown order has been sent (the fragment then hides its cancel button). */
    public void setCancelling(boolean cancelling) {
        this.cancelling = cancelling;
    }

    public boolean isCancelling() {
        return cancelling;
    }

    /**
     * Every editor row redraws its state (refreshView); what the user types stays parsed (a row's onRefresh stops
     * its text watcher until a value is written back, as bindOrder does).
     */
    @Override
    public void refreshRows() {
        // Iterates every registered editor, including the three display-only rows.
        for (final OrderEntryBase editor : this) {
            editor.refreshView();
        }
    }

    /** The editor rows summarise the order; refreshed after an editor change or a bind. */
    public void refreshSummary() {
        refreshRows();
    }

    /** Redraws the open editor sheet, if any, from the updated record. */
    public void refreshEditorDialog() {
        final Activity activity = holder.getActivity();
        if (activity instanceof FragmentActivity) {
            Oe2EditorBottomSheetDialog.updateFromRecord((FragmentActivity) activity);
        }
    }

    /** Moves the editor sheet to the given editor (opening it when it is not shown). */
    @Override
    public void switchEditorType(Oe2EditorType type) {
        showOrderParameterEditorDialogIfNotShown(type);
    }

    /** Redraws the given editor's page of the editor sheet. */
    @Override
    public void updateEditorType(Oe2EditorType type) {
        Oe2EditorBottomSheetDialog.updateEditor((FragmentActivity) holder.getActivity(), type);
    }

    public final OrderFormView createEditorHostAdapter() {
        return new OrderFormView() {
            // The row selected by selectEditor, kept so the next selection, a close or a transmit
            // can deselect it.
            public BaseOrderEditor currentEditor;

            @Override
            public SecurityEventType getSide() {
                // The holder's side code is mapped to a SecurityEventType.
                return SecurityEventType.fromCode(ImpactOrderEntryDataHolder.this.side());
            }

            @Override
            public void onMarketHoursSelected(MarketHours hours) {
                marketHoursEditor.setValueIfChanged(new OrderParamValueHolder(hours));
            }

            @Override
            public List getTifOptions() {
                return tifEditor.getOptionList();
            }

            @Override
            public EditText getLimitPriceInput() {
                return (EditText) limitPriceEditor.getBinder().getInputView();
            }

            @Override
            public OrderRulesResponse getOrderRules() {
                return ImpactOrderEntryDataHolder.this.getRulesResponse();
            }

            @Override
            public void selectEditor(Oe2EditorType editorType) {
                BaseOrderEditor nextEditor;

                // Every editor type listed maps to one field; any other type throws
                // IllegalArgumentException before any selection changes.
                switch (editorType) {
                    case ACCOUNT:
                        nextEditor = accountEditor;
                        break;
                    case ORDER_TYPE:
                        nextEditor = orderTypeEditor;
                        break;
                    case LIMIT_PRICE:
                        nextEditor = limitPriceEditor;
                        break;
                    case AMOUNT:
                        nextEditor = amountEditor;
                        break;
                    case QUANTITY:
                        nextEditor = quantityEditor;
                        break;
                    case TIF:
                        nextEditor = tifEditor;
                        break;
                    case MARKET_HOURS:
                        nextEditor = marketHoursEditor;
                        break;
                    case STOP_PRICE:
                        nextEditor = stopPriceEditor;
                        break;
                    default:
                        throw new IllegalArgumentException("Not supported Editor type.");
                }

                // The previous row is deselected before the new one is recorded, so at most one
                // row shows as selected.
                if ((currentEditor != null) && (currentEditor.getBinder() != null)) {
                    this.currentEditor.getBinder().setSelectedState(false);
                }

                this.currentEditor = nextEditor;

                ImpactOrderRow binder = nextEditor.getBinder();
                // A row without a focusable view is still marked selected but takes no focus.
                View input = (binder != null ? binder.getFocusableView() : null);

                if (input != null) {
                    input.requestFocus();
                }

                if (binder != null) {
                    binder.setSelectedState(true);
                }
            }

            @Override
            public double getQuantity() {
                final OrderParamValueHolder valueHolder = (OrderParamValueHolder) quantityEditor.getValueHolder();
                // An empty editor or a null value reads as 0.0.
                return (valueHolder != null) ? MessageUtils.doubleOrDefault((Double) valueHolder.getValue(), 0.0) : 0.0;
            }

            public final void clearFocusAndDeselect() {
                ImpactOrderRow currentRow = (this.currentEditor != null ? this.currentEditor.getBinder() : null);
                View inputView = (currentRow != null ? currentRow.getFocusableView() : null);

                // Only a row with a focusable view is cleared and deselected. The focused
                // accessibility event is sent from the view that has just lost focus.
                if (inputView != null) {
                    inputView.clearFocus();
                    currentRow.setSelectedState(false);
                    inputView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }

            @Override
            public SecType getSecType() {
                return ImpactOrderEntryDataHolder.this.getSecType();
            }

            @Override
            public boolean isBusy() {
                return ImpactOrderEntryDataHolder.this.isBusy();
            }

            @Override
            public String getTooltip() {
                return quantityEditor.getTooltip();
            }

            @Override
            public OrderType getSelectedOrderType() {
                OrderParamValueHolder holderValue = (OrderParamValueHolder) orderTypeEditor.getValueHolder();

                // A value the editor does not consider selectable is reported as no order type.
                return orderTypeEditor.isSelectable(holderValue)
                        ? (OrderType) holderValue.getValue()
                        : null;
            }

            @Override
            public boolean isEditAllowed() {
                return holder.isEditAllowed();
            }

            @Override
            public String getPreviewText() {
                return ImpactOrderEntryDataHolder.this.previewText;
            }

            @Override
            public RoutingSpec getSelectedTif() {
                final OrderParamValueHolder holderValue = (OrderParamValueHolder) tifEditor.getValueHolder();

                // A TIF the editor does not allow is reported as null rather than as the stale
                // value.
                return (tifEditor.isTifAllowed(holderValue))
                        ? (RoutingSpec) holderValue.getValue()
                        : null;
            }

            @Override
            public EditText getStopPriceInput() {
                return (EditText) stopPriceEditor.getBinder().getInputView();
            }

            @Override
            public MarketHours getSelectedMarketHours() {
                final OrderParamValueHolder valueHolder = (OrderParamValueHolder) marketHoursEditor.getValueHolder();

                // A market-hours value the editor does not allow is reported as null.
                return marketHoursEditor.isValueAllowed(valueHolder)
                        ? (MarketHours) valueHolder.getValue()
                        : null;
            }

            @Override
            public EditText getQuantityInput() {
                return (EditText) quantityEditor.getBinder().getInputView();
            }

            @Override
            public double getStopPrice() {
                // The stop value is computed with the record, side and rules; a null result
                // becomes 0.0.
                return MessageUtils.doubleOrDefault(BaseValueEditor.computeValue(
                        (OrderParamValueHolder) stopPriceEditor.getValueHolder(),
                        holder.getRecord(),
                        ImpactOrderEntryDataHolder.this.side(),
                        ImpactOrderEntryDataHolder.this.getRulesResponse()), 0.0);
            }

            @Override
            public void onOrderTypeSelected(OrderType type) {
                orderTypeEditor.setValueIfChanged(new OrderParamValueHolder(type));
            }

            @Override
            public List getMarketHoursOptions() {
                return marketHoursEditor.getOptionList();
            }

            @Override
            public List getVisibleEditors() {
                List<Oe2EditorType> fields = new ArrayList<>();
                if (stopPriceEditor.isVisibleEditor()) {
                    fields.add(Oe2EditorType.STOP_PRICE);
                }

                if (limitPriceEditor.isVisibleEditor()) {
                    fields.add(Oe2EditorType.LIMIT_PRICE);
                }

                if (orderTypeEditor.isVisibleEditor() && !orderTypeEditor.isLocked()) {
                    fields.add(Oe2EditorType.ORDER_TYPE);
                }

                if (tifEditor.isVisibleEditor() && !tifEditor.isLocked()) {
                    fields.add(Oe2EditorType.TIF);
                }

                if (marketHoursEditor.isVisibleEditor() && !marketHoursEditor.isLocked()) {
                    fields.add(Oe2EditorType.MARKET_HOURS);
                }

                if (amountEditor.isVisibleEditor() && !amountEditor.isLocked()) {
                    fields.add(Oe2EditorType.AMOUNT);
                }

                if (quantityEditor.isVisibleEditor() && !quantityEditor.isLocked()) {
                    fields.add(Oe2EditorType.QUANTITY);
                }

                return fields;
            }

            @Override
            public List getOrderTypeOptions() {
                return orderTypeEditor.getOptionList();
            }

            @Override
            public double getLimitPrice() {
                return MessageUtils.doubleOrDefault(BaseValueEditor.computeValue(
                        (OrderParamValueHolder) limitPriceEditor.getValueHolder(),
                        holder.getRecord(),
                        ImpactOrderEntryDataHolder.this.side(),
                        ImpactOrderEntryDataHolder.this.getRulesResponse()), 0.0);
            }

            @Override
            public void onTifSelected(RoutingSpec tif) {
                tifEditor.setValueIfChanged(new OrderParamValueHolder(tif));
            }

            @Override
            public String getQuantityLabel() {
                // An empty note falls back to the record's symbol.
                String note = quantityEditor.getNote();

                if (CoreUtils.isNotEmpty(note)) {
                    return note;
                }

                return record().getSymbol();
            }

            @Override
            public Record record() {
                return ImpactOrderEntryDataHolder.this.getRecordHost().getRecord();
            }

            @Override
            public boolean isQuantityEditable() {
                return quantityEditor.isQuantityEditable();
            }

            @Override
            public EditText getAmountInput() {
                return (EditText) amountEditor.getBinder().getInputView();
            }

            @Override
            public void setAmountMode(boolean enabled) {
                // Goes through applyQuantityState, so the quantity is recalculated and the cash
                // rule dialog may show.
                applyQuantityState(enabled);
            }

            @Override
            public void onEditorClosed() {
                this.clearFocusAndDeselect();
            }

            @Override
            public String getContractDescription() {
                return holder.getContractDescription();
            }

            /** Only one of the two modes exists for this ticket: the other mode's tab is hidden. */
            @Override
            public boolean isTabHidden() {
                // Example: with both rows visible the tabs show and are not hidden; with only the
                // quantity row visible they still show, but the other tab is hidden.
                return !(quantityEditor.isVisibleEditor() && amountEditor.isVisibleEditor());
            }

            /** The quantity/amount tabs show while either mode's editor is on the ticket. */
            @Override
            public boolean isTabsVisible() {
                return quantityEditor.isVisibleEditor() || amountEditor.isVisibleEditor();
            }

            /** An amount is in the contract's currency. */
            @Override
            public String contractLabel() {
                return record().getCurrency();
            }

            /** The active mode's editor value as its row shows it (as updateEditorText formats it). */
            @Override
            public String amountText() {
                // In amount mode this reads the amount editor, otherwise the quantity editor; an
                // empty editor gives "".
                final QuantityParam source = isBusy() ? amountEditor : quantityEditor;
                final OrderParamValueHolder valueHolder = (OrderParamValueHolder) source.getValueHolder();
                return (valueHolder != null) ? source.formatQuantity((Double) valueHolder.getValue(), false) : "";
            }

            @Override
            public PriceLadder getStepper() {
                return quantityEditor.getStepper();
            }

            @Override
            public boolean isFractionalQuantity() {
                return quantityEditor.isFractionalQuantity();
            }

            @Override
            public void transmit() {
                // Focus is cleared first so any typed value is committed before the host fragment
                // transmits. The fragment is cast without a check.
                this.clearFocusAndDeselect();
                ((ImpactOrderEditFragment) holder.getFragment()).transmitOrder();
            }
        };
    }

    public Order buildOrderParams(String recordKey, Long alternateAccount, String fundAllocations, Boolean transmitted, String preferredAccount) throws InvalidDataException {
        // The strict variant: a placeholder account throws and the rules are validated.
        // tryBuildOrder passes false for both.
        return buildOrderParamsInternal(recordKey,
                alternateAccount,
                fundAllocations,
                transmitted,
                preferredAccount,
                true,
                true);
    }

    /**
     * Enables or disables the given editor of the bottom sheet.
     *
     * @param enabled     whether the editor is enabled.
     * @param controlType the editor type.
     */
    @Override
    public void enableEditor(boolean enabled, Oe2EditorType controlType) {
        final Activity activity = holder.getActivity();

        // Hosts that are not a BaseActivity get no sheet update.
        if (activity instanceof BaseActivity) {
            Oe2EditorBottomSheetDialog.enableEditor((BaseActivity) activity, enabled, controlType);
        }
    }

    @Override
    public boolean isMarketType() {
        final OrderType orderType = getOrderType();

        // A missing order type is treated as market.
        return (orderType == null) || orderType.getOrderType().isMarket();
    }

    public Order buildOrderParamsInternal(String recordKey, Long alternateAccount, String fundAllocations, Boolean transmitted, String preferredAccount, boolean requireAccount, boolean validateRules) throws InvalidDataException {
        // The order type and TIF holders are read without null checks, so both editors must hold a
        // value before building.
        final OrderType orderType = (OrderType) ((OrderParamValueHolder) orderTypeEditor.getValueHolder()).getValue();
        final RoutingSpec tif = (RoutingSpec) (((OrderParamValueHolder) tifEditor.getValueHolder()).getValue());

        if (validateRules) {
            validateRules(orderType, tif);
        }

        final String accountCode;

        // A preferred account code takes precedence over the account editor.
        if (preferredAccount != null) {
            accountCode = preferredAccount;
        } else {
            final BaseOrderEditor editor = accountEditor;
            final Account account = (editor != null)
                    ? (Account) (((OrderParamValueHolder) editor.getValueHolder()).getValue())
                    : Control.getInstance().getCurrentAccount();

            // A placeholder only fails the build when an account is required; otherwise its code,
            // or null, goes into the order.
            if (Account.isPlaceholder(account) && requireAccount) {
                throw new InvalidDataException(AndroidResources.getString(R.string.YOU_MUST_SPECIFY_ACCOUNT));
            }

            accountCode = (account != null) ? account.getAccountCode() : null;
        }

        final TimeInForce tifType = (tif != null) ? tif.getTimeInForce() : null;
        final String timeInForce = (tifType != null) ? tifType.getCode() : null;
        final Price limitPrice = (Price) ((OrderParamValueHolder) limitPriceEditor.getValueHolder()).getValue();
        final Price stopPrice = (Price) ((OrderParamValueHolder) stopPriceEditor.getValueHolder()).getValue();
        // Extended hours are sent only if the order type allows them and the market-hours row is
        // visible with extended selected.
        final Boolean isExtended = orderType.allowsExtendedHours() && marketHoursEditor.isVisibleEditor() && marketHoursEditor.isExtendedSelected();

        return new Order(accountCode, recordKey, side(),
                getPrimaryEditorValue(),
                null, orderType.getOrderType().getKey(),

                ((limitPrice != null) && !PriceRule.isMaxPrice(Double.valueOf(limitPrice.getValue()))) ? Double.valueOf(limitPrice.getValue()) : null,

                ((stopPrice != null) && !PriceRule.isMaxPrice(Double.valueOf(stopPrice.getValue()))) ? Double.valueOf(stopPrice.getValue()) : null,
                null,
                null,
                null,
                timeInForce,
                null,

                null,
                alternateAccount,
                isExtended,
                null,
                fundAllocations,
                null,

                transmitted,

                null,
                null,
                null,
                null,
                isBusy());
    }

    @Override
    public Record record() {
        return holder.getRecord();
    }

    @Override
    public boolean isOrderStatusMode() {
        return holder.isOrderStatusMode();
    }

    @Override
    public void requestNextEditor() {
        // The host is cast to BaseActivity. A missing sheet, or a fragment of another type under
        // the tag, is ignored.
        final Fragment val = ((BaseActivity) holder.getActivity()).getSupportFragmentManager()
                .findFragmentByTag("OrderEntryEditorBottomSheetDialog");

        if (val instanceof Oe2EditorBottomSheetDialog) {
            ((Oe2EditorBottomSheetDialog) val).requestNextEditor();
        }
    }

    /**
     * @return Returns the editor last modified by the user, otherwise the primary editor.
     */
    public final QuantityParam getSaveEditor() {
        // Example: after the user typed in the amount field, the control type is AMOUNT and the
        // amount editor's value is saved even outside amount mode. With no recorded edit the
        // primary editor is used.
        final BaseOrderEntryDataHolder.ControlType type = getControlType();
        if (type == BaseOrderEntryDataHolder.ControlType.AMOUNT) {
            return amountEditor;
        }
        if (type == BaseOrderEntryDataHolder.ControlType.QUANTITY) {
            return quantityEditor;
        }
        return getPrimaryEditor();
    }

    @Override
    public void showOrderParameterEditorDialogIfNotShown(Oe2EditorType focus) {
        final Activity activitySnapshot = holder.getActivity();

        if (!(activitySnapshot instanceof FragmentActivity)) {
            return;
        }

        // A finishing activity gets no sheet; the failure is only logged.
        if (activitySnapshot.isFinishing()) {
            MessageUtils.logError("ImpactOrderEntryDataHolder.showOrderParameterEditorDialogIfNotShown: failed activity is finishing");
            return;
        }

        final FragmentManager manager = ((FragmentActivity) activitySnapshot).getSupportFragmentManager();

        // The account is edited in its own chooser sheet, never as a page of the editor sheet.
        if (CoreUtils.objectsEqual(focus, Oe2EditorType.ACCOUNT)) {
            // Without a preferred-account manager (feature off, single account) the sheet opens
            // with no default account to offer.
            final BackPressAction<DefaultTradeAccountManager> accountManager = DefaultTradeAccountManager.getDefaultAccount();
            showAccountSheet(manager, accountManager.orElse(new DefaultTradeAccountManager()));
            return;
        }

        final Fragment val = manager.findFragmentByTag("OrderEntryEditorBottomSheetDialog");

        // An existing sheet is moved to the requested editor instead of adding a second one. A
        // fragment of another type under the tag blocks the sheet altogether.
        if (val != null) {
            if (val instanceof Oe2EditorBottomSheetDialog) {
                ((Oe2EditorBottomSheetDialog) val).updateEditorType(focus);
            }

            return;
        }

        final Oe2EditorBottomSheetDialog dialog = Oe2EditorBottomSheetDialog.newInstance(new EditorStartArgs(focus));

        // The sheet is added into the coordinator container under the shared tag that every lookup
        // in this class uses.
        manager.beginTransaction().add(R.id.coordinator, dialog,
                "OrderEntryEditorBottomSheetDialog").commit();

        // Set right after the commit, which FragmentManager executes asynchronously, so the
        // listener is in place before the sheet attaches.
        dialog.modifiedValueListener(editorListener);
    }

    public QuantityParam getPrimaryEditor() {
        // Both conditions are needed: amount mode on a non-crypto ticket still uses the quantity
        // editor.
        return ((isBusy() && SecType.isCrypto(getSecType())) ? amountEditor : quantityEditor);
    }

    @Override
    public CryptoDisplayRule getCryptoDisplayRule() {
        final boolean crypto = SecType.isCrypto(getSecType());
        CryptoDisplayRule rule = null;

        if (crypto) {
            final OrderType ot = getOrderType();

            if (ot != null) {
                // The rule depends on both the order type token and the side; non-crypto tickets,
                // or no order type, get null.
                rule = CryptoDisplayRule.getByOrderTypeAndSide(ot.getOrderType(), side());
            }
        }

        return rule;
    }

    @Override
    public OrderEntryCallbacks getRecordHost() {
        return holder;
    }

    public Double getLimitPriceValue() {
        final Price limitPrice = (Price) ((OrderParamValueHolder) limitPriceEditor.getValueHolder()).getValue();
        // No price reads as Double.MAX_VALUE, the same max sentinel that buildOrderParamsInternal
        // drops.
        return (limitPrice != null) ? limitPrice.getDecimal().doubleValue() : Double.MAX_VALUE;
    }

    public Double getPrimaryEditorValue() {
        final OrderParamValueHolder valueHolder = (OrderParamValueHolder) getPrimaryEditor().getValueHolder();
        // An empty editor reads as 0.0. With a bound order its offset is added: example, 10 typed
        // with an offset of 5 gives 15.
        final Double value = (valueHolder != null) ? MessageUtils.doubleOrDefault((Double) valueHolder.getValue(), 0.0) : 0.0;
        final OrderDisplayModel order = getOrder();

        return (order != null) ? order.addOffset(value) : value;
    }

    @Override
    public void onValueChangedByField(Oe2EditorType field) {
        // The host activity is cast to FragmentActivity without a check.
        Oe2EditorBottomSheetDialog.valueChangedByField((FragmentActivity) holder.getActivity(), field);
    }

    public Double getStopPriceValue() {
        final Price stopPrice = (Price) ((OrderParamValueHolder) stopPriceEditor.getValueHolder()).getValue();
        return (stopPrice != null) ? stopPrice.getDecimal().doubleValue() : Double.MAX_VALUE;
    }

    @Override
    public void switchAmountMode(boolean amountMode) {
        // After the mode switch, the open sheet's quantity page is redrawn for the new mode.
        applyQuantityState(amountMode);
        Oe2EditorBottomSheetDialog.updateEditor((FragmentActivity) holder.getActivity(), Oe2EditorType.QUANTITY);
    }

    public final Object readEditorValue(BaseOrderEditor editor) {
        // Checks hasValue first, so an empty editor yields null instead of reading its holder.
        return editor.hasValue() ? ((OrderParamValueHolder) editor.getValueHolder()).getValue() : null;
    }

    public boolean hasOrderTypeAndTif() {
        final OrderParamValueHolder orderTypeValue = (OrderParamValueHolder) orderTypeEditor.getValueHolder();
        final OrderParamValueHolder tifValue = (OrderParamValueHolder) tifEditor.getValueHolder();

        // Both values must pass their editor's own check: a selectable order type and an allowed
        // TIF.
        return orderTypeEditor.isSelectable(orderTypeValue) && tifEditor.isTifAllowed(tifValue);
    }

    // ---- dialog2.OrderEditorState: what the editors read through getDataSource()

    @Override
    public OrderRulesResponse getOrderRules() {
        return getRulesResponse();
    }

    /** The editors' modes follow the ticket's state again (onRefresh). */
    @Override
    public void refresh() {
        onRefresh();
    }

    /** The bound order's mode (QuantityParam.applyOrderValue): amount (cash) mode is the busy flag, without the switch's recalculation. */
    @Override
    public void setAmountMode(boolean amountMode) {
        // Unlike switchAmountMode, this does not recalculate the quantity or show the rule dialog,
        // and it skips setBusy when the mode already matches.
        if (amountMode != isCashMode()) {
            setBusy(amountMode);
        }
    }

    /** The ticket can take an order: rules arrived and they allow orders. */
    @Override
    public boolean isAvailable() {
        final OrderRulesResponse rules = getRulesResponse();
        return rules != null && rules.isOrdersEnabled();
    }

    /** The rules came with the time in force already set. */
    @Override
    public boolean isPreset() {
        final OrderRulesResponse rules = getRulesResponse();
        return rules != null && rules.hasPresetTif();
    }

    /** A market order fills at the market price. */
    @Override
    public boolean isMarketable() {
        return isMarketType();
    }

    /** While the order is sent (preview, then transmit) the editors are locked. */
    @Override
    public void setSubmitting(boolean submitting) {
        this.submitting = submitting;
        // Only isPreviewing reads the flag here. The editors are relabelled so their modes reflect
        // it.
        refreshEditorsMode();
    }

    @Override
    public boolean isPreviewing() {
        return submitting;
    }

    @Override
    public boolean isDirty() {
        return hasChanges();
    }

    @Override
    public void applyState(boolean orderEditable, Oe2EditorType editorType) {
        enableEditor(orderEditable, editorType);
    }

    @Override
    public boolean isValid() {
        return hasValidOrderParams();
    }

    /** The quantity step of the contract (the rules' size increment); null before the rules arrive. */
    @Override
    public Double getIncrement() {
        final OrderRulesResponse rules = getRulesResponse();
        final Integer increment = (rules != null) ? rules.getSizeIncrement() : null;
        // The rules' integer size increment is widened to a double; without rules or an increment
        // the result is null.
        return (increment != null) ? increment.doubleValue() : null;
    }

    /** Fractional quantities take their decimals from the min lot size (QuantityParam.getPrecision). */
    @Override
    public boolean hasPrecision() {
        return isFractional();
    }

    /**
     * The order-type rows (every type of the current rules) are there before a candidate type is checked; they
     * come from the rules themselves, since the editor's filtered list (toHolderList) checks each candidate here.
     */
    @Override
    public void prepare() {
        // Filled only when the editor's list is empty, so an existing filtered list is kept. The
        // rows come from the rules' order-type cache.
        if (MessageUtils.isEmptyCollection(orderTypeEditor.getDataList())) {
            List holders = new ArrayList<>();
            for (Object type : orderTypeEditor.getRules().getOrderTypeCache(true)) {
                holders.add(new OrderParamValueHolder((OrderType) type));
            }
            orderTypeEditor.setDataList(holders);
        }
    }

    /** A working (already placed) order keeps its order type even when the new rules don't list it. */
    @Override
    public boolean isRefreshPending() {
        // True for any order that is not new, which allowsCustomTif also uses.
        return !isNewOrder();
    }

    /** The order type is locked (its row hidden: ImpactOrderTypeEditor.reset) while the order can't be edited. */
    @Override
    public boolean isLocked() {
        return !isEditable();
    }

    /** Combo (BAG) prices may be zero or negative. */
    @Override
    public boolean isZeroAllowed() {
        // The contract type is checked as a combo (BAG) type.
        return SecType.isBagType(getContractType());
    }

    /** A price row shown or hidden by its rule (BaseValueEditor.reset) shows or hides its page of the editor sheet. */
    @Override
    public void setDecimalMode(boolean decimalMode, Oe2EditorType editorType) {
        // The decimal flag is passed on as the page's enabled state.
        enableEditor(decimalMode, editorType);
    }

    /** A working order keeps a time in force the current options don't list (as the order-type range check). */
    @Override
    public boolean allowsCustomTif() {
        return !isNewOrder();
    }

    /** A focused editor's page of the editor sheet is redrawn. */
    @Override
    public void onEditorFocused(Oe2EditorType editorType) {
        updateEditorType(editorType);
    }

    /** A +/- step changes the value as typing does. */
    @Override
    public void onEditorStepped(Oe2EditorType editorType) {
        onValueChangedByField(editorType);
    }

    /** Read-only tickets keep their labels enabled while the editors are off. */
    @Override
    public boolean isLabelAlwaysEnabled() {
        return isReadOnly();
    }

    /** A hidden amount row can't hold the quantity: the ticket goes back to share quantity. */
    @Override
    public void configureAmount(boolean visible, View amountRow) {
        // Leaving amount mode goes through switchAmountMode, so the quantity is recalculated and
        // the sheet's quantity page is redrawn. The row is re-laid out whether or not the mode
        // changed.
        if (!visible && isCashMode()) {
            switchAmountMode(false);
        }
        if (amountRow != null) {
            amountRow.requestLayout();
        }
    }
}
