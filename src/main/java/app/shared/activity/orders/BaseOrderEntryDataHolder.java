/*
 * Holds the order ticket's entry fields as a list and keeps the state they share: the bound order,
 * the side, the rules response with its price rules, the security type, the stage and a busy flag.
 * The constructor finds the scroll, panel and conditions views through the callbacks and builds
 * the OCA panel and conditions controllers only when their feature is on and their view exists.
 * applyRules pushes a rules response into every field and marks it received, and checks such as
 * isStale, isReadOnly and the validation messages read that state afterwards. Subclasses supply
 * side styling, the selected order type, the account and the JSON or parcel output.
 */
package app.shared.activity.orders;

import sab.gt.app.R;

import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import account.Account;
import app.compat.AndroidResources;
import app.contract2.SecType;
import control.AllowedFeatures;
import control.PriceRule;
import control.Record;
import control.SecurityEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.InvalidDataException;

import orders.CodeLabel;
import orders.OrderDisplayModel;
import orders.OrderRules;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderType;
import orders.OrderTypeToken;
import orders.RoutingSpec;
import orders.TimeInForce;

import org.json.JSONObject;

import res.StringIds2;
import res.ViewIds;

import sab.gt.shared.orders.OrderStatus;
import app.shared.ui.component.TwsSlider;
import app.shared.util.BaseUIUtil;
import app.shared.util.DismissCallback;

import text.CoreUtils;

import utils.MessageUtils;

/**
 * Contains and manages individual order entry items.<br>
 * <br>
 * The group is set up by the View which also passes<br>
 * itself to this container.<br>
 *
 */
public abstract class BaseOrderEntryDataHolder extends ArrayList<OrderEntryBase> implements DismissCallback, OrderSideProvider {
    public enum VerificationType {Regular, SaveOsaGroup}
    public enum OrderTypeDropDownMode {
        // basic mode displays normal order types
        BasicMode,
        // Algo mode limit displays IbAlgo order types with LIMIT or ALGO order pricing
        IbAlgoModeLimit,
        // Algo mode Market displays IbAlgo order types with market order pricing
        IbAlgoModeMarket;

        public boolean basic() {
            return this == BasicMode;
        }

        public boolean ibAlgo() {
            return this == IbAlgoModeLimit || this == IbAlgoModeMarket;
        }

        public boolean isAlgoMarket() {
            return this == IbAlgoModeMarket;
        }
    }

    /**
     * resetModifications puts this back to NOT_MODIFIED; other values arrive only through
     * setControlType.
     */
    public enum ControlType {AMOUNT, QUANTITY, ESTIMATED, NOT_MODIFIED}

    /**
     * Built once when the class loads, with labels read from the string resources at that moment;
     * several codes reuse one label resource, and TYPE_NONE and TYPE_17 carry empty labels.
     */
    public static final CodeLabel TYPE_NONE = new CodeLabel(0, "");
    public static final CodeLabel TYPE_1 = new CodeLabel(1, AndroidResources.getString(StringIds2.order_type_1));
    public static final CodeLabel TYPE_2 = new CodeLabel(2, AndroidResources.getString(StringIds2.order_type_2));
    public static final CodeLabel TYPE_3 = new CodeLabel(3, AndroidResources.getString(StringIds2.order_type_3));
    public static final CodeLabel TYPE_4 = new CodeLabel(4, AndroidResources.getString(StringIds2.order_type_4));
    public static final CodeLabel TYPE_5 = new CodeLabel(5, AndroidResources.getString(StringIds2.order_type_5));
    public static final CodeLabel TYPE_18 = new CodeLabel(18, AndroidResources.getString(StringIds2.order_type_18));
    public static final CodeLabel TYPE_19 = new CodeLabel(19, AndroidResources.getString(StringIds2.order_type_19));
    public static final CodeLabel TYPE_6 = new CodeLabel(6, AndroidResources.getString(StringIds2.order_type_6));
    public static final CodeLabel TYPE_7 = new CodeLabel(7, AndroidResources.getString(StringIds2.order_type_7));
    public static final CodeLabel TYPE_8 = new CodeLabel(8, AndroidResources.getString(StringIds2.order_type_8));
    public static final CodeLabel TYPE_21 = new CodeLabel(21, AndroidResources.getString(StringIds2.order_type_8));
    public static final CodeLabel TYPE_20 = new CodeLabel(20, AndroidResources.getString(StringIds2.order_type_20));
    public static final CodeLabel TYPE_9 = new CodeLabel(9, AndroidResources.getString(StringIds2.order_type_9));
    // @formatter:off
    public static final CodeLabel TYPE_10 = new CodeLabel(10, AndroidResources.getString(StringIds2.order_type_10));
    public static final CodeLabel TYPE_11 = new CodeLabel(11, AndroidResources.getString(StringIds2.order_type_11));
    public static final CodeLabel TYPE_12 = new CodeLabel(12, AndroidResources.getString(StringIds2.order_type_12));
    public static final CodeLabel TYPE_13 = new CodeLabel(13, AndroidResources.getString(StringIds2.order_type_13));
    public static final CodeLabel TYPE_14 = new CodeLabel(14, AndroidResources.getString(StringIds2.order_type_8));
    public static final CodeLabel TYPE_15 = new CodeLabel(15, AndroidResources.getString(StringIds2.order_type_8));
    public static final CodeLabel TYPE_16 = new CodeLabel(16, AndroidResources.getString(StringIds2.order_type_16));
    // @formatter:on
    public static final CodeLabel TYPE_17 = new CodeLabel(17, "");

    /**
     * The entry fields, by the code the order rules name an invalid field with and the label the
     * validation message shows.
     */
    public static final CodeLabel DEFAULT_CODE_LABEL = new CodeLabel(0, "");
    public static final CodeLabel ORDER_TYPE_ENTRY = new CodeLabel(1, AndroidResources.getString(StringIds2.order_type));
    public static final CodeLabel QUANTITY_PARAM = new CodeLabel(2, AndroidResources.getString(R.string.QUANTITY));
    /**
     * Shares code 2 with QUANTITY_PARAM; the two differ only in their label.
     */
    public static final CodeLabel SIZE_FIELD = new CodeLabel(2, AndroidResources.getString(R.string.SIZE));
    public static final CodeLabel DEFAULT_ENTRY_DATA = new CodeLabel(3, AndroidResources.getString(StringIds2.price));
    public static final CodeLabel STOP_PRICE_PARAM = new CodeLabel(4, AndroidResources.getString(R.string.STOP_PRICE));
    public static final CodeLabel TIF_PARAM = new CodeLabel(5, AndroidResources.getString(R.string.TIME_IN_FORCE));
    /**
     * Another name for the same object as TIF_PARAM, so the two are equal by reference.
     */
    public static final CodeLabel DEFAULT_TIF = TIF_PARAM;
    public static final CodeLabel ALGO_CODE_LABEL = new CodeLabel(6, AndroidResources.getString(R.string.ALGO));
    /**
     * Shows the same price label as DEFAULT_ENTRY_DATA, but under its own code 7.
     */
    public static final CodeLabel ZERO_PRICE = new CodeLabel(7, AndroidResources.getString(StringIds2.price));
    public static final CodeLabel DEFAULT_SIMPLE_VALUE = new CodeLabel(8, "");

    /**
     * listHeader opens the message when several fields are invalid in buildErrorMessage; labelText
     * prefixes each problem that validateRules reports.
     */
    public static final String listHeader = AndroidResources.getString(StringIds2.invalid_fields_header);
    public static final String labelText = AndroidResources.getString(StringIds2.validation_prefix);

    /**
     * Delay in milliseconds for scheduleVisibilityCheck; at zero nothing is logged and the check
     * is posted with no delay.
     */
    public static long checkDelay = 0;

    /**
     * Set only by activate; once true, isStale returns true.
     */
    public boolean started;
    public OrderDisplayModel currentOrder;
    /**
     * The view with the entry items.
     */
    public final NestedScrollView scrollView;
    public char sideChar;

    public final OrderController panelController;
    public final View panelView;
    public final OrderConditionsController conditionsController;
    public final View conditionsView;
    /**
     * Set by applyRules and never cleared here; until then isStale is true and isVisibleFlag is
     * false.
     */
    public boolean responseReceived;
    public OrderRulesResponse rulesResponse;
    public PriceRule rules;
    public SecType secType;
    public ControlType controlType;
    /**
     * Starts at 1; setStageLoaded moves it to 2, activate moves it to 3, and setStage may store
     * any value.
     */
    public int stage = 1;
    public OrderTypeDropDownMode dropDownMode = OrderTypeDropDownMode.BasicMode;

    /**
     * Read and written only through isBusy and setBusy, so every thread sees the latest flag.
     */
    public final AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * The view and the container make a matching pair.<br>
     *
     * @param callbacks the view with the entry items.
     */

    public BaseOrderEntryDataHolder(final OrderEntryCallbacks2 callbacks) {
        scrollView = (NestedScrollView) callbacks.findViewById(ViewIds.order_entry_scroll);
        // Runs before the controllers are built, so secType is already taken from the callbacks'
        // record.
        updateSession(callbacks.getRecordOrSnapshot());
        panelView = callbacks.findViewById(ViewIds.order_entry_panel);
        // With the feature off or no panel view in the layout this stays null, and attachFragment
        // then does nothing.
        panelController = AllowedFeatures.isOneCancelsAllEnabled() && panelView != null
            ? new OrderController(panelView, callbacks, this) : null;
        conditionsView = callbacks.findViewById(ViewIds.order_entry_conditions);
        // This path needs the callbacks to be a FragmentOrderEntryHost whose fragment already has
        // its view, since getViewLifecycleOwner supplies the owner and the entry controller
        // supplies the rules loader; otherwise the field stays null.
        if (AllowedFeatures.orderConditionsSetting.get(true) && conditionsView != null) {
            //noinspection ConstantConditions
            Fragment fragment = ((FragmentOrderEntryHost) callbacks).getFragment();
            LifecycleOwner owner = fragment.getViewLifecycleOwner();
            //noinspection ConstantConditions
            OrderRulesLoader loader = ((FragmentOrderEntryHost) callbacks).getEntryController().getRulesLoader();
            conditionsController = new OrderConditionsController(conditionsView,
                callbacks, this, OrderConditionsController.DisplayMode.ORDER_ENTRY, loader, owner);
        } else {
            conditionsController = null;
        }
    }

    /**
     * An OrderTypeToken is returned as is and an OrderType yields its token; anything else is
     * turned to text by CoreUtils.toText and looked up by key with OrderTypeToken.fromKey.
     */
    public static OrderTypeToken toOrderTypeToken(Object value) {
        if (value instanceof OrderTypeToken) {
            return (OrderTypeToken) value;
        }
        if (value instanceof OrderType) {
            return ((OrderType) value).getOrderType();
        }
        return OrderTypeToken.fromKey(CoreUtils.toText(value));
    }

    /**
     * Builds data from current selection.<br>
     * This is used by order preview or submit.<br>
     */
    public abstract OrderDataParcelable toParcelable(OrderDataParcelable.ParcelableContext context);

    public boolean allowOvernightTradingSwitch() {
        return getOrderContext().allowOvernightTradingSwitch();
    }

    /** Every field's edit mode follows the stale state of the ticket. */
    public void onRefresh() {
        // isStale is computed once before the loop, so every field gets the same edit mode.
        final boolean editable = isStale();
        for (OrderEntryBase entry : this) {
            entry.setEditMode(editable);
        }
    }

    public boolean isStopType() {
        return OrderTypeToken.isStopType(getOrderTypeToken());
    }

    /**
     * The fields receive the response before responseReceived turns true; values must not be null,
     * because its price rule set is read at the end.
     */
    public void applyRules(OrderRulesResponse values, char side) {
        sideChar = side;
        rulesResponse = values;
        for (OrderEntryBase input : this) {
            input.setRules(values);
        }
        responseReceived = true;
        rules = values.getPriceRuleSet();
    }

    public void attachFragment(Fragment fragment) {
        if (panelController != null) {
            panelController.registerResultListener(fragment);
        }
    }

    /**
     * Clears modification states and sets the element for refresh.<br>
     */
    public void clearModifications() {
        for (OrderEntryBase entry : this) {
            entry.setActive(false);
            entry.onRefresh();
        }
    }

    /**
     * Sets the visibility flag and applies it to the scroll view.
     */
    public void setVisible(boolean visible) {
        // The flag is what isVisible reports, and the scroll view is shown or hidden to match it.
        this.visible = visible;
        BaseUIUtil.setVisible(scrollView, visible);
    }


    public abstract int getBuyColor();

    public abstract int getBuyDrawableRes();

    public abstract int getBuyThumbValue();

    /**
     * Hook for subclasses; the base returns the label unchanged. buildErrorMessage passes each
     * invalid field's label through it.
     */
    public CharSequence decorateLabel(OrderEntryBase entry, CharSequence value) {
        return value;
    }

    /**
     * Styles the slider with the buy or sell resources of the current side.
     */
    public void applySliderStyle(TwsSlider slider) {
        styleSlider(slider);
    }

    public void styleSlider(TwsSlider slider) {
        boolean buy = 'B' == sideChar;
        int drawableRes = buy ? getBuyDrawableRes() : getSellDrawableRes();
        slider.setToggledBackground(AppCompatResources.getDrawable(slider.getContext(), drawableRes));
        slider.setTrackDrawable(new ColorDrawable(buy ? getBuyColor() : getSellColor()));
        slider.setThumbValue(buy ? getBuyThumbValue() : getSellThumbValue());
    }

    /**
     * Walks all input boxes and get the data.<br>
     * Used for placing, modifying or changing orders.<br>
     *
     * @return json from current selection
     */
    public abstract JSONObject buildJson(OrderRulesType advancedOnly, boolean includeAdvanced);

    public abstract int getSellColor();

    public abstract TimeInForce getOrderMode();

    /**
     * Returns OrderTypeToken.NONE, not null, when no order type is selected, so isStopType always
     * has a token to test.
     */
    public OrderTypeToken getOrderTypeToken() {
        OrderType orderType = getOrderTypeInfo();
        return orderType != null ? orderType.getOrderType() : OrderTypeToken.NONE;
    }


    public abstract Account getAccount();

    public abstract int getSellDrawableRes();

    /**
     * Get the user selected order type, if any.
     */
    public abstract OrderType getOrderTypeInfo();

    public abstract int getSellThumbValue();

    /**
     * False when no order is bound; otherwise the order's isSmart flag decides.
     */
    public boolean isBracketed() {
        return getOrder() != null && getOrder().isSmart();
    }

    /**
     * Use this flag to check whether the order is in OCA secondary edit mode.
     */
    public boolean isInOcaSecondaryEditMode() {
        return getOrderContext().isInOcaSecondaryOrderEditMode();
    }

    public abstract boolean isMarketOpen();

    public boolean isNewOrder() {
        return isModifiable() && isExistingOrder();
    }

    public boolean isOcaSecondary() {
        return getOrderContext().isOCASecondaryOrder();
    }

    public boolean isOvernightEligible() {
        // False until a rules response arrives and whenever that response is display-only;
        // otherwise TimeInForce.isExtended on the current order mode decides.
        return rulesResponse != null && !rulesResponse.isDisplayOnly() ? TimeInForce.isExtended(getOrderMode()) : false;
    }

    public void requestOvernightSchedule() {
        // Sends the request under the same condition as isOvernightEligible: a rules response is
        // present and is not display-only.
        if (rulesResponse != null && !rulesResponse.isDisplayOnly()) {
            getOrderContext().requestOvernightTradingSchedule();
        }
    }

    /**
     * True when any of these holds: the market is closed, activate has run, no rules response yet,
     * no order bound, or the order is not editable. The null check on the order comes before
     * isEditable, so a missing order never reaches that call.
     */
    public boolean isStale() {
        return !isMarketOpen()
            || isStarted()
            || !isResponseReceived()
            || getOrder() == null
            || !getOrder().isEditable();
    }

    public boolean isBusy() {
        return busy.get();
    }

    public void setBusy(boolean flag) {
        busy.set(flag);
    }

    /**
     * When SecType.isFlagSet is true every holder is restricted; otherwise only a crypto secType
     * is.
     */
    public boolean isRestrictedSecType() {
        if (SecType.isFlagSet()) {
            return true;
        }
        return SecType.isCrypto(secType);
    }

    public boolean isExistingOrder() {
        return getOrder() != null && !getOrder().isAllowed();
    }

    public boolean isModifiable() {
        return getOrder() != null && getOrder().isEditable();
    }

    public boolean isSubmitted() {
        return getOrder() != null && getOrder().isSideMatch();
    }

    /**
     * Reads currentOrder directly rather than getOrder, so a subclass override of getOrder does
     * not change this check.
     */
    public boolean isOrderPending() {
        OrderDisplayModel order = currentOrder;
        return order != null && order.isPending();
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * The ticket's form shows an order to build (ImpactOrderEntryDataHolder.toParcelable): once the rules have
     * reached it; a new order is never "visible" in the placed-order sense (setVisible), yet previews and submits.
     */
    public boolean isVisibleFlag() {
        return isResponseReceived();
    }

    public boolean isSideValid() {
        return SecurityEventType.fromCode(side()).isExpiryRelated();
    }

    public void onSelectionChanged(boolean active) {
    }

    /**
     * False before any response; otherwise the response's price rule set flag decides.
     */
    public boolean hasPendingRules() {
        OrderRulesResponse rules = getRulesResponse();
        return rules != null && rules.hasPriceRuleSet();
    }

    public final boolean isRestricted() {
        // A non-empty restriction on the context's record or snapshot makes isReadOnly true.
        return CoreUtils.isNotEmpty(getOrderContext().getRecordOrSnapshot().getRestriction());
    }

    public boolean isReadOnly() {
        // Any one of four reasons makes the ticket read-only: the impact promo feature, a
        // restricted security type, a restriction on the record, or OrderRulesResponse.isEnabled
        // on the current response, which is still null before rules arrive.
        return AllowedFeatures.isImpactPromo() ||
            isRestrictedSecType() ||
            isRestricted() ||
            OrderRulesResponse.isEnabled(getRulesResponse());
    }

    public abstract OrderEntryCallbacks getOrderContext();

    public boolean isOcaPreviewInProgress() {
        return getOrderContext().isOcaValidationPreviewRequestInProcess();
    }

    /**
     * The base builds the same field error message for every verification type.
     */
    public String getVerificationMessage(VerificationType type) {
        return buildErrorMessage().toString();
    }

    /**
     * The base never allows verification to be bypassed.
     */
    public boolean allowsBypassVerification() {
        return false;
    }

    /**
     * Builds an error message out of the input valid states.<br>
     *
     * @return builder holding the result
     */
    public StringBuilder buildErrorMessage() {
        StringBuilder builder = new StringBuilder();
        // The invalid fields come from getVisibleOrders; with none, the builder is returned empty.
        List<OrderEntryBase> orders = getVisibleOrders();

        if (!orders.isEmpty()) {
            int count = orders.size();

            // A single invalid field shows its own subtitle when it has one, or else the formatted
            // invalid-field text around its decorated label; a field with no label wrapper adds
            // nothing.
            if (count == 1) {
                OrderEntryBase entry = orders.get(0);
                OrderEntryView.LabelWrapper wrapper = entry.getDropDownSetup();
                if (wrapper != null) {
                    String label = entry.getSubtitle();
                    if (CoreUtils.isEmpty(label)) {
                        builder.append(AndroidResources.getFormattedString(StringIds2.invalid_field_format,
                            decorateLabel(entry, wrapper.getText())));
                    } else {
                        builder.append(label);
                    }
                }
            } else if (count > 1) {
                builder.append(listHeader).append("\n");
                StringBuilder list = new StringBuilder();
                for (OrderEntryBase item : orders) {
                    OrderEntryView.LabelWrapper wrapper = item.getDropDownSetup();
                    if (wrapper != null) {
                        BaseUIUtil.appendSeparator(list, "\n");
                        list.append(decorateLabel(item, wrapper.getText()));
                    }
                }
                builder.append(list);
            }
        }
        return builder;
    }

    public abstract boolean validate(boolean priceStale, boolean isNew, boolean volatility, boolean fullEdit);

    public boolean validateAll() {
        // Runs validate with all four flags false: price not stale, not new, no volatility, not a
        // full edit.
        return validate(false, false, false, false);
    }

    /**
     * Checks that the order type and the routing spec are set.<br>
     * Throws an error message if any of them is missing.<br>
     *
     * @param orderType   the type
     * @param routingSpec the routing spec
     */
    public void validateRules(OrderType orderType, RoutingSpec routingSpec) throws InvalidDataException {
        // Gathers both problems before throwing, so a missing type and a missing routing spec come
        // back as one message in two parts; when both are present nothing is thrown.
        StringBuilder builder = new StringBuilder();
        if (OrderType.isUnset(orderType)) {
            builder.append(labelText).append(" ").append(AndroidResources.getString(StringIds2.order_type_unset));
        }
        if (routingSpec == null) {
            BaseUIUtil.appendSeparator(builder, ", ");
            builder.append(labelText).append(" ").append(AndroidResources.getString(StringIds2.order_type_8));
        }
        if (builder.length() > 0) {
            throw new InvalidDataException(builder.toString());
        }
    }

    /**
     * This method, bindOrderWithFlags and setOrder(model) all end in bindOrder with this list as
     * the active fields; the base only stores the model as currentOrder.
     */
    public void bindOrderNoFlags(OrderDisplayModel order) {
        bindOrder(order, this, false, null);
    }

    public void bindOrder(OrderDisplayModel model, List<OrderEntryBase> active, boolean stale, OrderRulesType rulesType) {
        this.currentOrder = model;
    }

    public void bindOrderWithFlags(OrderDisplayModel model, boolean stale, OrderRulesType rulesType) {
        bindOrder(model, this, stale, rulesType);
    }

    public ControlType getControlType() {
        return controlType;
    }

    public void setControlType(ControlType controlType) {
        this.controlType = controlType;
    }

    /**
     * Marks every field selected, then moves to stage 2.
     */
    public void setStageLoaded() {
        for (OrderEntryBase entry : this) {
            entry.markSelected(true);
        }
        stage = 2;
    }

    public void activate() {
        // started is set before the fields refresh, so isStarted and isStale already return true
        // while they do; the current order is then bound again and the stage moves to 3.
        started = true;
        for (OrderEntryBase entry : this) {
            entry.setEditMode(true);
            entry.refresh();
        }
        setOrder(getOrder());
        setStage(3);
    }

    public void resetAll() {
        for (OrderEntryBase entry : this) {
            entry.updateVisibility();
        }
    }

    public void resetModifications() {
        // Every field is deactivated and refreshed before the control type returns to
        // NOT_MODIFIED.
        clearModifications();
        setControlType(ControlType.NOT_MODIFIED);
    }

    public void setDropDownMode (OrderTypeDropDownMode mode) {
        dropDownMode = mode;
    }

    public void setSide(char value) {
        sideChar = value;
    }

    public abstract void setTitle(final String value);

    public abstract void setSubtitle(final String value);

    public void setOrder(final OrderDisplayModel model) {
        // Binds with stale false and no rules type.
        bindOrderWithFlags(model, false, null);
    }

    /**
     * Saved ticket data comes back (BaseOrderEditFragment.updateFromSavedState): the base takes its
     * side; holders with fields restore the rest.
     */
    public void setOrder(final OrderDataParcelable data) {
        // Only 'B' or 'S' replaces the side; a null parcel or any other side leaves sideChar
        // unchanged.
        if (data != null && (data.getSide() == 'B' || data.getSide() == 'S')) {
            setSide(data.getSide());
        }
    }

    public void onModeChanged(boolean isBasic) {
    }


    /**
     * Sets the stage to the one we are at.<br>
     *
     * @param value the new stage
     */
    public void setStage(int value) {
        stage = value;
    }

    public OrderController getPanelController() {
        return panelController;
    }

    public OrderRulesResponse getRulesResponse() {
        return rulesResponse;
    }

    public void scheduleVisibilityCheck() {
        if (checkDelay != 0)
            MessageUtils.logDebug("OrderEntryDataHolder.checkVisibility() is posted " +
                "with " + checkDelay + "ms delay.");

        // checkVisibility runs later on the scroll view's handler, or at once when the view has no
        // handler yet.
        postDelayed(BaseOrderEntryDataHolder.this::checkVisibility, checkDelay);
    }

    /**
     * Each field rechecks its visibility first, then the scroll view is invalidated so that it
     * redraws with the result.
     */
    public final void checkVisibility() {
        for (OrderEntryBase entry : this) {
            entry.checkVisibility();
        }
        scrollView.invalidate();
    }

    public OrderConditionsController getConditionsController() {
        return conditionsController;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Null when no order is bound or the order has no reference; otherwise the reference's
     * toString.
     */
    public String getOrderExtra() {
        OrderDisplayModel order = getOrder();
        if (order == null) {
            return null;
        }
        Object extra = order.getReference();
        return extra != null ? extra.toString() : null;
    }

    public boolean isActiveOrder() {
        // Active means a non-empty reference text that differs from the INACTIVE status id, so an
        // unbound order counts as inactive.
        String status = getOrderExtra();
        return CoreUtils.isNotEmpty(status) && !CoreUtils.stringsEqual(OrderStatus.INACTIVE.getId(), status);
    }

    public OrderTypeDropDownMode getDropDownMode() {
        return dropDownMode;
    }

    public void post(Runnable task) {
        postDelayed(task, 0);
    }

    public void postDelayed(Runnable task, long delayMillis) {
        // View.getHandler is null while the view is not attached to a window; the task then runs
        // synchronously on the caller's thread and the delay is ignored.
        Handler handler = scrollView.getHandler();
        if (handler == null) {
            task.run();
        } else {
            handler.postDelayed(task, delayMillis);
        }
    }

    public char side() {
        return sideChar;
    }

    public PriceRule getRules() {
        return rules;
    }

    /**
     * Returns a new list on each call, in field order, of the fields that report shouldBeReadOnly
     * and whose selected value fails isValueAllowed; buildErrorMessage names these fields as
     * invalid.
     */
    public final List<OrderEntryBase> getVisibleOrders() {
        List<OrderEntryBase> orders = new ArrayList<>();
        for (OrderEntryBase entry : this) {
            if (entry.shouldBeReadOnly() && !entry.isValueAllowed(entry.getSelectedValue())) {
                orders.add(entry);
            }
        }
        return orders;
    }

    public NestedScrollView getScrollView() {
        return scrollView;
    }

    public OrderDisplayModel getOrder() {
        return currentOrder;
    }

    public OrderRules getRulesDetails() {
        // Null until a rules response has arrived.
        return rulesResponse != null
            ? rulesResponse.getPriceIncrementRules()
            : null;
    }

    public boolean isResponseReceived() {
        return responseReceived;
    }

    public int getStage() {
        return stage;
    }

    /**
     * Sets secType only while it is null or holds an unknown code, so a known type stays fixed for
     * later records; a null record passes null to SecType.fromCode.
     */
    public final void updateSession(Record order) {
        if (secType == null || SecType.isUnknownCode(secType.getCode())) {
            secType = SecType.fromCode(order != null ? order.getSecTypeCode() : null);
        }
    }

    public final SecType getSecType() {
        // Retries the lookup from the context's record on each call, so an unknown type can still
        // be resolved once the record arrives.
        updateSession(getOrderContext().getRecordOrSnapshot());
        return secType;
    }

    public abstract void refreshRows();

    /** The price wheel switched the order type (to mid price or market); changed tells which. */
    @Override
    public abstract void onOrderUpdated(OrderType orderType, boolean changed);

    public OrderTypeToken getCurrentOrderType() {
        // With no order bound, or an existing order, there is no current order type.
        return getOrder() != null && !isExistingOrder()
            ? toOrderTypeToken(getOrder().getSymbolRules())
            : null;
    }

    /**
     * Written only by setVisible and read by isVisible; it starts false.
     */
    public boolean visible;
}
