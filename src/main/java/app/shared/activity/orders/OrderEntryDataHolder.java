package app.shared.activity.orders;

import android.app.Dialog;
import android.view.View;

import fix.tag.FieldTags;
import java.util.ArrayList;
import java.util.List;

import androidx.core.widget.NestedScrollView;

import org.json.JSONObject;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationMethods;
import app.compat.AndroidResources;
import app.contract2.SecType;
import control.PriceRule;
import control.Control;
import control.Record;
import messages.InvalidDataException;
import orders.Order;
import orders.AlgoConfig;
import orders.OrderDisplayModel;
import orders.OrderRules;
import orders.OrderRulesType;
import orders.OrderTypeToken;
import orders.TimeInForce;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.RoutingSpec;
import res.StringIds;
import res.ViewIds;
import sab.gt.app.R;
import app.shared.util.BaseUIUtil;
import text.CoreUtils;
import utils.MessageUtils;

/**
 * Data holder of the classic order ticket: the entry fields of BaseOrderEntryDataHolder plus the
 * helpers its fields share. The price and account fields find their rows in the host's view and
 * are added only when their row is there; the ticket state (order type, routing, cash mode) is
 * kept here and read by the fields.
 */
public class OrderEntryDataHolder extends BaseOrderEntryDataHolder implements OrderEntryBase.ValueChangeListener {

    public static final String QUANTITY_FORMAT = AndroidResources.getString(StringIds.quantity_format);

    private final OrderEntryCallbacks2 callbacks;
    /** The ticket's order type: the bound order's, else the one the rules or the user chose. */
    private OrderType orderType;
    /** The time in force / routing chosen in the TIF field. */
    private RoutingSpec routing;
    /** True while the quantity is entered as a cash amount. */
    private boolean cashQuantity;
    /** The user picked an order type (tabs) since the last clearModifications. */
    private boolean edited;

    public OrderEntryDataHolder(OrderEntryCallbacks2 callbacks) {
        super(callbacks);
        this.callbacks = callbacks;
        if (callbacks instanceof OrderEntryCallbacks) {
            OrderEntryCallbacks host = (OrderEntryCallbacks) callbacks;
            if (host.findViewById(ViewIds.account_button) != null) {
                add(new OrderParamItemAccount(this, host, this));
            }
            View quantityRow = host.findViewById(ViewIds.quantity_container);
            if (quantityRow != null) {
                // title, (no anchor), input, minus / plus steppers, (no hint)
                add(new OrderQuantityParamItem(this, host.getActivity(), null, quantityRow, ViewIds.quantityTitle,
                        Integer.MAX_VALUE, ViewIds.quantityInputField, ViewIds.quantityMinus, ViewIds.quantityPlus,
                        Integer.MAX_VALUE, this));
            }
            View orderTypeValue = host.findViewById(ViewIds.order_type_value);
            if (orderTypeValue != null) {
                add(new OrderTypeDropDown(host, new ArrayList(), (View) orderTypeValue.getParent(), this) { });
            }
            if (host.findViewById(ViewIds.priceContainer) != null) {
                add(new PriceParamItem(host, this, this));
            }
            if (host.findViewById(ViewIds.primary_price_row) != null) {
                add(new PrimaryPriceItem(host, this, this));
            }
            if (host.findViewById(ViewIds.algo_price_container) != null) {
                add(new AlgoOrderParamItem(host, this, this));
            }
            View tifRow = host.findViewById(ViewIds.tif_value);
            if (tifRow != null) {
                add(new RegularTifEntry(this, host, new ArrayList(), tifRow, this));
            }
        }
    }

    /**
     * The algo preset with the given name, or null when none of the presets has it.
     */
    public static AlgoConfig.Algo findPresetByName(List presets, String name) {
        if (presets == null || name == null) {
            return null;
        }
        for (Object preset : presets) {
            AlgoConfig.Algo algo = (AlgoConfig.Algo) preset;
            if (name.equals(algo.getAlgoName())) {
                return algo;
            }
        }
        return null;
    }

    /** The entry of exactly this class, or null when the ticket has none. */
    private <T extends OrderEntryBase> T field(Class<T> type) {
        for (OrderEntryBase entry : this) {
            if (entry.getClass() == type) {
                return type.cast(entry);
            }
        }
        return null;
    }

    private Double priceOf(Class<? extends OrderEntryBase> type) {
        OrderEntryBase entry = field(type);
        Object value = entry != null ? entry.getSelectedValue() : null;
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    private boolean isOrderType(OrderTypeToken... tokens) {
        OrderTypeToken current = orderType != null ? orderType.getOrderType() : null;
        for (OrderTypeToken token : tokens) {
            if (CoreUtils.objectsEqual(current, token)) {
                return true;
            }
        }
        return false;
    }

    /** A field changed: a new order type or time in force is kept; the buttons follow. */
    @Override
    public void onValueChange(Object entry, Object newValue) {
        if (newValue instanceof OrderType) {
            onOrderUpdated((OrderType) newValue, true);
        } else if (newValue instanceof RoutingSpec) {
            routing = (RoutingSpec) newValue;
        }
        OrderEntryCallbacks host = getOrderContext();
        if (host != null) {
            host.checkButtons();
        }
    }

    /** The order type of the ticket (the type info of the base holder). */
    public OrderType getOrderType() {
        return getOrderTypeInfo();
    }

    /** Id of the ticket's account, or null without one. */
    public String getAccountId() {
        Account account = getAccount();
        return account != null ? account.getAccountId() : null;
    }

    public boolean hasEditorFocus() {
        return isEditorFocused();
    }

    /** True while one of the fields is being edited. */
    public boolean isEditorFocused() {
        for (OrderEntryBase entry : this) {
            if (entry.isEditMode()) {
                return true;
            }
        }
        return false;
    }

    public SecType getAccountInfo() {
        return getSecType();
    }

    /** The algo of the bound order, when it has one. */
    public AlgoConfig.Algo getOrderEntry() {
        Object algo = currentOrder != null ? currentOrder.getAlgo() : null;
        return algo instanceof AlgoConfig.Algo ? (AlgoConfig.Algo) algo : null;
    }

    /** The bound order's label, or null for a new ticket. */
    public String getOrderLabel() {
        Object label = currentOrder != null ? currentOrder.getLabel() : null;
        return label != null ? label.toString() : null;
    }

    /** The order types the chosen routing allows (empty: the routing limits none). */
    public List<OrderType> getAvailableOrderTypes() {
        List<OrderType> types = new ArrayList<>();
        List tokens = routing != null ? routing.getOrderTypes() : null;
        if (tokens != null) {
            for (Object token : tokens) {
                types.add(token instanceof OrderType ? (OrderType) token : OrderType.of((OrderTypeToken) token));
            }
        }
        return types;
    }

    public AllocationMethods getAllocationMethod() {
        AllocationMethodsParamItem item = field(AllocationMethodsParamItem.class);
        Object value = item != null ? item.getSelectedValue() : null;
        return value instanceof AllocationMethods ? (AllocationMethods) value : null;
    }

    /** The rules' size increment, or null before rules arrive. */
    public Double getSizeMultiplier() {
        Integer increment = rulesResponse != null ? rulesResponse.getSizeIncrement() : null;
        return increment != null ? increment.doubleValue() : null;
    }

    /** The largest size the rules allow, or null before rules arrive. */
    public Double getMaxSize() {
        return rulesResponse != null ? rulesResponse.getOrderSize() : null;
    }

    /** The price a cash amount is turned into a quantity at: the limit price, else the rules' one. */
    public double getEstimateBase() {
        Double price = getLimitPrice();
        if (MessageUtils.isNullOrZeroOrMax(price) && rulesResponse != null) {
            price = rulesResponse.getLimitPrice();
        }
        return price != null ? price : 0d;
    }

    public Double getLimitPrice() {
        return priceOf(PriceParamItem.class);
    }

    /** The primary (stop) price: the one a stop order cannot leave empty. */
    public Double getStopPrice() {
        return priceOf(PrimaryPriceItem.class);
    }

    public Double getTriggerPrice() {
        Object trigger = currentOrder != null ? currentOrder.getTriggerPrice() : null;
        return trigger instanceof Number ? ((Number) trigger).doubleValue() : null;
    }

    /** The algo price field, fixed for price-cap order types. */
    public Double getPriceCap() {
        return priceOf(AlgoOrderParamItem.class);
    }

    /** The price a limit offset is taken from: the stop price. */
    public Double getReferencePrice() {
        return getStopPrice();
    }

    /** "quantity @ price" of the ticket, each part only when asked for and entered. */
    public CharSequence formatPreviewText(OrderRulesResponse rules, boolean withQuantity, boolean withPrice) {
        StringBuilder text = new StringBuilder();
        OrderEntryBase quantity = field(OrderQuantityParamItem.class);
        if (withQuantity && quantity != null && CoreUtils.isNotEmpty(quantity.getFormattedValue())) {
            text.append(quantity.getFormattedValue());
        }
        Double price = getLimitPrice();
        if (withPrice && !hidesPriceItems() && !MessageUtils.isNullOrZeroOrMax(price)) {
            PriceRule priceRule = rules != null ? rules.getPriceRule() : getRules();
            text.append(text.length() > 0 ? " @ " : "@ ")
                .append(priceRule != null ? OrderUtils.formatPriceOrEmpty(price, priceRule, false) : String.valueOf(price));
        }
        return text;
    }

    /** Market order types carry no price. */
    public boolean hidesPriceItems() {
        return isOrderType(OrderTypeToken.MARKET, OrderTypeToken.MARKET_ON_CLOSE, OrderTypeToken.MARKET_PROTECT);
    }

    /**
     * The ticket can edit every listed price field (ChartTraderModel.getPriceFieldTags: LIMIT_PRICE = the limit
     * row, STOP_PRICE = the stop row): each one is on the ticket and neither read-only nor locked.
     */
    public boolean isEditableFor(List<?> fieldTags) {
        for (Object tag : fieldTags) {
            OrderEntryBase entry = tag == FieldTags.LIMIT_PRICE ? field(PriceParamItem.class)
                : tag == FieldTags.STOP_PRICE ? field(PrimaryPriceItem.class) : null;
            if (entry == null || entry.isReadOnly() || entry.isLocked()) {
                return false;
            }
        }
        return !fieldTags.isEmpty();
    }

    public boolean hasPriceParam() {
        return field(PriceParamItem.class) != null;
    }

    public boolean isPriceParamLocked() {
        PriceParamItem item = field(PriceParamItem.class);
        return item != null && item.isLocked();
    }

    public boolean isAlgoOrCrypto() {
        return (orderType != null && orderType.isAlgo()) || SecType.isCrypto(getSecType());
    }

    /** The order type list shows IB algos. */
    public boolean isAlgoSlotType() {
        return getDropDownMode().ibAlgo();
    }

    /** The chosen account allocates over several accounts. */
    public boolean isAllocationSupported() {
        Account account = getAccount();
        return account != null && account.isAccountAllocationType();
    }

    public boolean isAttachOrderType() {
        return isBracketed();
    }

    public boolean isCashOrder() {
        return cashQuantity;
    }

    public boolean isCashQuantityType() {
        return orderType != null && orderType.isCashQuantity();
    }

    /** True while the rules allow viewing only: the fields then stay read-only. */
    public boolean isEnabled() {
        return rulesResponse != null && rulesResponse.isDisplayOnly();
    }

    public boolean isOrderDone() {
        return BaseOrderEditFragment.isOrderDone(currentOrder);
    }

    public boolean isPercentOrderType() {
        return getAllocationMethod() == AllocationMethods.PctChange;
    }

    public boolean isPriceCapType() {
        return isOrderType(OrderTypeToken.MARKET_PROTECT, OrderTypeToken.STOP_PROTECT);
    }

    public boolean isStockOrderType() {
        return SecType.STOCK.equals(getSecType());
    }

    /** True while the order is for the overnight trading session. */
    public boolean isOvernightSession() {
        return routing != null && TimeInForce.isOvernight(routing.getRoute());
    }

    public void applyDropDownMode(OrderTypeDropDownMode mode, boolean animate, boolean notify) {
        setDropDownMode(mode);
        onModeChanged(mode.basic());
        if (notify) {
            onValueChange(null, mode);
        }
    }

    /** A quantity typed in the wheel editor goes into the quantity field. */
    public void applyEnteredValue(double value) {
        OrderQuantityParamItem quantity = field(OrderQuantityParamItem.class);
        if (quantity != null) {
            quantity.setValue(value);
        }
        onValueChange(quantity, value);
    }

    /** A cash amount picked from the account data: the quantity is entered as that amount. */
    public void setAmount(double amount) {
        cashQuantity = true;
        applyEnteredValue(amount);
    }

    /** The bound order's quantity mode: AMOUNT enters the size as cash, anything else as a quantity. */
    public void setQuantityMode(ControlType mode) {
        setControlType(mode);
        cashQuantity = mode == ControlType.AMOUNT;
    }

    public void toggleQuantityMode() {
        cashQuantity = !cashQuantity;
        refreshFields();
    }

    /** The TIF changed; moving into or out of the overnight session switches the contract. */
    public void updateRouting(boolean wasOvernight, RoutingSpec tif) {
        routing = tif;
        boolean overnight = isOvernightSession();
        OrderEntryCallbacks host = getOrderContext();
        if (overnight != wasOvernight && host != null) {
            host.switchOvernightTrading(overnight);
        }
    }

    public void markCashAdShown() {
        OrderEntryCallbacks host = getOrderContext();
        if (host != null) {
            host.cashQuantityAdShown(true);
        }
    }

    /** The rules have been loaded into the fields (stage 2, setStageLoaded, or later). */
    public boolean isStageLoaded() {
        return getStage() >= 2;
    }

    /** The TIF's override switch (RegularTifEntry "orth") shows for an account and a TIF with the override capability. */
    public boolean canApplyOrder(Account account, RoutingSpec tif) {
        return account != null && tif != null && tif.hasOverrideCapability();
    }

    /** The TIF's use-algo switch shows for an account and a TIF with the auto capability. */
    public boolean canShowUseAlgo(Account account, RoutingSpec tif) {
        return account != null && tif != null && tif.hasAutoCapability();
    }

    /** The user picked an order type: the ticket counts as changed. */
    public void markEdited() {
        edited = true;
    }

    @Override
    public void clearModifications() {
        edited = false;
        super.clearModifications();
    }

    /** A new account: its rules apply again from the start. */
    public void onAccountChanged() {
        clearModifications();
        refreshFields();
        OrderEntryCallbacks host = getOrderContext();
        if (host != null) {
            host.checkButtons();
        }
    }

    public void onQuantityRulesUpdated() {
        OrderEntryCallbacks host = getOrderContext();
        if (host != null) {
            host.updateFractionsAd();
        }
    }

    public void onWheelEditorClosed() {
        refreshFields();
    }

    /** Every field redraws from its state. */
    public void refreshFields() {
        for (OrderEntryBase entry : this) {
            entry.onRefresh();
        }
    }

    /** Scrolls the attached-orders panel into view. */
    public void scrollAttachIntoView() {
        NestedScrollView scroll = getScrollView();
        if (scroll != null && panelView != null) {
            post(() -> scroll.smoothScrollTo(0, panelView.getTop()));
        }
    }

    /**
     * The order the ticket describes, in the argument order the other order builders give
     * Order.create: account, contract, size, order type, side, limit / stop price (MAX_VALUE when
     * not set), the local order id as memo and the time in force.
     */
    public Order buildOrder(String recordKey, String localOrderId) throws InvalidDataException {
        validateRules(orderType, routing);
        Account account = getAccount();
        if (account == null) {
            account = Control.getInstance().getCurrentAccount();
        }
        if (Account.isPlaceholder(account)) {
            throw new InvalidDataException(AndroidResources.getString(R.string.YOU_MUST_SPECIFY_ACCOUNT));
        }
        OrderQuantityParamItem quantity = field(OrderQuantityParamItem.class);
        Object size = quantity != null ? quantity.getSelectedValue() : null;
        Double limitPrice = getLimitPrice();
        Double stopPrice = getStopPrice();
        TimeInForce tif = getOrderMode();
        Order order = Order.create(account != null ? account.getAccountCode() : null, recordKey,
                size instanceof Number ? ((Number) size).doubleValue() : null, null, null, null,
                orderType.getOrderType(), side(),
                limitPrice != null ? limitPrice : Double.MAX_VALUE,
                stopPrice != null ? stopPrice : Double.MAX_VALUE,
                localOrderId, null, tif != null ? tif.getCode() : null,
                Boolean.FALSE, null, null, Boolean.FALSE, false);
        if (cashQuantity && size instanceof Number) {
            order.setCashQuantity(((Number) size).doubleValue());
        }
        return order;
    }

    // BaseOrderEntryDataHolder

    @Override
    public OrderDataParcelable toParcelable(OrderDataParcelable.ParcelableContext context) {
        if (!isVisibleFlag()) {
            return null;
        }
        OrderDataParcelable data = new OrderDataParcelable();
        data.setAccountId(getAccountId());
        data.setSide(String.valueOf(side()));
        if (!OrderType.isUnset(orderType)) {
            data.setOrderType(orderType.getOrderType().getKey());
        }
        OrderQuantityParamItem quantity = field(OrderQuantityParamItem.class);
        Object size = quantity != null ? quantity.getSelectedValue() : null;
        if (size != null) {
            data.setQuantity(size.toString());
        }
        TimeInForce tif = getOrderMode();
        if (tif != null) {
            data.setTimeInForce(tif.getCode());
        }
        return data;
    }

    /** Saved ticket data (toParcelable) comes back: order type, account and size are restored. */
    @Override
    public void setOrder(OrderDataParcelable data) {
        super.setOrder(data);
        if (data == null) {
            return;
        }
        if (CoreUtils.isNotEmpty(data.getOrderType())) {
            orderType = new OrderType(data.getOrderType());
        }
        OrderParamItemAccount accountItem = field(OrderParamItemAccount.class);
        Account account = data.getAccountId() != null ? AllocationDataHolder.findAccount(data.getAccountId()) : null;
        if (accountItem != null && account != null) {
            accountItem.applyValue(account);
        }
        OrderQuantityParamItem quantity = field(OrderQuantityParamItem.class);
        if (quantity != null && CoreUtils.isNotEmpty(data.getSize())) {
            try {
                quantity.setValue(Double.valueOf(data.getSize()));
            } catch (NumberFormatException e) {
                MessageUtils.logError("OrderEntryDataHolder.setOrder: saved size is not a number: " + data.getSize());
            }
        }
        refreshFields();
    }

    @Override
    public int getBuyColor() {
        return BaseUIUtil.getThemeColor(callbacks.getActivity(), R.attr.buy_blue_100);
    }

    @Override
    public int getBuyDrawableRes() {
        return R.drawable.order_entry_slider_buy;
    }

    @Override
    public int getBuyThumbValue() {
        return getBuyColor();
    }

    @Override
    public int getSellColor() {
        return BaseUIUtil.getThemeColor(callbacks.getActivity(), R.attr.common_red_100);
    }

    @Override
    public int getSellDrawableRes() {
        return R.drawable.order_entry_slider_sell;
    }

    @Override
    public int getSellThumbValue() {
        return getSellColor();
    }

    @Override
    public JSONObject buildJson(OrderRulesType rulesType, boolean includeAdvanced) {
        if (OrderType.isUnset(orderType)) {
            MessageUtils.logError("Cannot request order rules as the order type is invalid");
            return null;
        }
        OrderQuantityParamItem quantity = field(OrderQuantityParamItem.class);
        Object amount = quantity != null ? quantity.getSelectedValue() : null;
        return OrderRules.buildSecondaryRequest(getRules(), rulesType, includeAdvanced,
                !cashQuantity ? amount : null, cashQuantity ? amount : null, null,
                orderType.getOrderType().getApiName(), getLimitPrice(), getStopPrice(), null, null,
                null, routing != null ? routing.getTimeInForce().getCode() : null, isOvernightSession(),
                null, null, null, null);
    }

    /** The rules' order types and time-in-force choices become the lists of their drop-downs; the price field takes their price rule. */
    @Override
    public void applyRules(OrderRulesResponse rules, char side) {
        super.applyRules(rules, side);
        OrderTypeDropDown types = null;
        for (OrderEntryBase entry : this) {
            if (entry instanceof OrderTypeDropDown) {
                types = (OrderTypeDropDown) entry;
            }
        }
        if (types != null && rules.getOrderTypes(false) != null) {
            types.setItemsAndRefresh(new ArrayList<>(rules.getOrderTypes(false)));
        }
        PriceParamItem price = field(PriceParamItem.class);
        if (price != null) {
            // the limit price field formats, steps and opens its wheel with the rules' price rule and increment
            price.setFormatter(rules.getPriceRuleSet());
            if (rules.getPriceIncrementValue() != null) {
                price.setTickSize(rules.getPriceIncrementValue());
            }
        }
        RegularTifEntry tifs = field(RegularTifEntry.class);
        if (tifs != null && rules.getTifs() != null) {
            tifs.setItemsAndRefresh(new ArrayList<>(rules.getTifs()));
        }
    }

    @Override
    public TimeInForce getOrderMode() {
        return routing != null ? routing.getTimeInForce() : null;
    }

    @Override
    public Account getAccount() {
        OrderParamItemAccount item = field(OrderParamItemAccount.class);
        Object value = item != null ? item.getSelectedValue() : null;
        return value instanceof Account ? (Account) value : null;
    }

    @Override
    public OrderType getOrderTypeInfo() {
        return orderType;
    }

    /** The market is open unless the record says it is closed. */
    @Override
    public boolean isMarketOpen() {
        Record record = callbacks.getRecordOrSnapshot();
        return record == null || !record.isClosed();
    }

    @Override
    public OrderEntryCallbacks getOrderContext() {
        return callbacks instanceof OrderEntryCallbacks ? (OrderEntryCallbacks) callbacks : null;
    }

    /** True when the order type was picked or a field not skipped by the flags has been edited. */
    @Override
    public boolean validate(boolean priceSkipped, boolean quantitySkipped, boolean accountSkipped, boolean algoSkipped) {
        if (edited) {
            return true;
        }
        for (OrderEntryBase entry : this) {
            if (entry.isActive()
                    && (!priceSkipped || !(entry instanceof PriceParamItem))
                    && (!quantitySkipped || !(entry instanceof OrderQuantityParamItem))
                    && (!accountSkipped || !(entry instanceof OrderParamItemAccount))
                    && (!algoSkipped || !(entry instanceof AlgoOrderParamItem))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setTitle(String value) {
        callbacks.postTitle(value);
    }

    @Override
    public void setSubtitle(String value) {
        callbacks.postSubtitle(value);
    }

    /** The ticket's view is gone: any field dialog still open is dismissed. */
    @Override
    public void onDismiss() {
        for (OrderEntryBase entry : this) {
            Dialog dialog = entry.getDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * A placed order, or the presenter's preset order for a new ticket, is shown: its order type is
     * kept, the price fields take their values from it and the account field its account.
     */
    @Override
    public void bindOrder(OrderDisplayModel model, List<OrderEntryBase> active, boolean stale, OrderRulesType rulesType) {
        super.bindOrder(model, active, stale, rulesType);
        if (model == null) {
            return;
        }
        if (CoreUtils.isNotEmpty(model.getOrderTypeKey())) {
            orderType = new OrderType(model.getOrderTypeKey());
        }
        for (OrderEntryBase entry : active) {
            if (entry instanceof PriceEntryController) {
                entry.applyValue(model);
            } else if (entry instanceof OrderParamItemAccount && model.getAccountId() != null) {
                Account account = AllocationDataHolder.findAccount(String.valueOf(model.getAccountId()));
                if (account != null) {
                    entry.applyValue(account);
                }
            }
        }
        refreshFields();
    }

    @Override
    public void refreshRows() {
        refreshFields();
    }

    @Override
    public void onOrderUpdated(OrderType type, boolean changed) {
        orderType = type;
        if (changed) {
            refreshFields();
        }
    }

    /** The other side of an order: sell for buy and buy for sell. */
    public static char oppositeSide(char side) {
        return side == 'B' ? 'S' : 'B';
    }
}
