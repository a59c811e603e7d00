/*
 * Tracks one order by its id. subscribe starts a status request through Control.sendOrderCount and
 * keeps the request id. Each accepted reply is merged with the status held before, stored as
 * order, and reported to the listener through onFinished. Almost every getter reads one FieldTags
 * field from that stored status, while a few combine fields, such as getPrice falling back from
 * limit to stop to a caller-set price. Only one request id is held at a time: starting a request
 * stops the previous one, and stopping hands the id to the dispatcher and clears it.
 */
package orders;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.shared.activity.orders.OrderFieldsSource;

import control.Control;

import fix.tag.FieldTags;

import fix.tag.FixTag;

import text.CoreUtils;

import utils.MessageUtils;

import utils.StringHelper;

public class OrderSubscription implements OrderFieldsSource {

    /**
     * Set by subscribe and cleared by unsubscribe; every callback that reports to it reads it
     * first and returns when it is null.
     */
    public OrderListener listener;
    /**
     * The latest accepted status, null until the first reply is accepted; getOcaGroupId and
     * setStatus test it for null before use.
     */
    public OrderStatus2 order;
    /**
     * Id returned by sendOrderCount for the running request; null when none is running.
     */
    public String subscriptionId;
    /**
     * The order id that requests are made for; a reply carrying a different ORDER_ID replaces it.
     */
    public Long orderNumber;
    /**
     * Last non-null result of parseAlgoAttributes, kept when a later status has no algo
     * attributes.
     */
    public Map algoAttributes;
    // price returned when the order has neither limit nor stop price
    public String fallbackValue;

    public OrderSubscription(Long orderId) {
        orderNumber = orderId;
    }

    /** The order's conditions, as the conditions JSON the server keeps with the order. */
    public String getConditions() {
        return FieldTags.CONDITIONS_JSON.getString(order);
    }

    public String getOrderCurrency() {
        return FieldTags.ORDER_CURRENCY.getString(order);
    }

    public String getDecisionMaker() {
        return FieldTags.DECISION_MAKER.getString(order);
    }

    public Double getDisplay() {
        return MessageUtils.toDouble(FieldTags.DISPLAY.getValue(order));
    }

    public String getEndTime() {
        return FieldTags.END_TIME.getString(order);
    }

    public String getExitStrategyChartDescription() {
        return FieldTags.EXIT_STRATEGY_CHART_DESCRIPTION.getString(order);
    }

    public boolean isExitStrategyToolAvailable() {
        // An absent flag counts as available.
        return MessageUtils.boolOrDefault(FieldTags.EXIT_STRATEGY_TOOL_AVAILABILITY.getValue(order), true);
    }

    public String getFgColor() {
        return FieldTags.FG_COLOR.getString(order);
    }

    public String getEditableFields() {
        return FieldTags.EDITABLE_FIELDS.getString(order);
    }

    public final Map parseAlgoAttributes(OrderStatus2 currentOrder) {
        String attrs = FieldTags.ALGO_ATTRIBUTES.getString(currentOrder);
        if (CoreUtils.isNotEmpty(attrs)) {
            String[] pairs = attrs.split("\u001e");
            if (pairs.length > 0) {
                Map result = new LinkedHashMap();
                for (String pair : pairs) {
                    String[] parts = pair.split("\u001d");
                    String value = parts.length > 1 ? parts[1] : "";
                    result.put(parts[0], value);
                }
                return result;
            }
        }
        return null;
    }

    public static OrderStatus2 getOrder(OrderSubscription orderSubscription) {
        return orderSubscription.order;
    }

    /**
     * Adds getCashQuantity, which is the cash quantity when present and otherwise SIZE, to
     * CUM_FILL, counting a missing value as 0; with no cash quantity, SIZE 100 and CUM_FILL 40 it
     * returns 140.0.
     */
    public double getFilledQuantity() {
        Number filledCash = getCashQuantity();
        Number filledAmount = getCumFill();
        double result = 0.0;
        if (filledCash != null) {
            result += filledCash.doubleValue();
        }
        if (filledAmount != null) {
            result += filledAmount.doubleValue();
        }
        return result;
    }

    /**
     * Chooses TOTAL_CASH_SIZE when the order carries a cash quantity, TOTAL_SIZE otherwise.
     */
    public Number getTotalSizeOrCash() {
        return isCashQuantity() ? FieldTags.TOTAL_CASH_SIZE.getValue(order) : FieldTags.TOTAL_SIZE.getValue(order);
    }

    public Boolean hasManualOrderTimeUi() {
        return FieldTags.HAS_MANUAL_ORDER_TIME_UI.getValue(order);
    }

    public boolean isEventTrading() {
        // An absent flag counts as false.
        return MessageUtils.boolOrDefault(FieldTags.IS_EVENT_TRADING.getValue(order), false);
    }

    public Boolean isNotEditable() {
        return FieldTags.NOT_EDITABLE.getValue(order);
    }

    public Boolean isOutsideRth() {
        return FieldTags.OUTSIDE_RTH.getValue(order);
    }

    public Boolean isPriceManagementAlgo() {
        return FieldTags.USE_PRICE_MANAGEMENT_ALGO.getValue(order);
    }

    public String getLimit() {
        return FieldTags.LIMIT.getString(order);
    }

    public Double getLmtPriceOffset() {
        return FieldTags.LMT_PRICE_OFFSET.getValue(order);
    }

    public String getOrderRef() {
        return FieldTags.ORDER_REF.getString(order);
    }

    public Long getManualOrderTime() {
        return FieldTags.MANUAL_ORDER_TIME.getValue(order);
    }

    public boolean hasOrder() {
        return order != null;
    }

    public String getMuniComplianceStr() {
        return FieldTags.MUNI_COMPLIANCE_STR.getString(order);
    }

    /**
     * Returns null while no status has been stored yet.
     */
    public String getOcaGroupId() {
        OrderStatus2 currentOrder = order;
        if (currentOrder == null) {
            return null;
        }
        return FieldTags.OCA_GROUP_ID.getString(currentOrder);
    }

    public static Long getOrderNumber(OrderSubscription orderSubscription) {
        return orderSubscription.orderNumber;
    }

    public Double getOffsetAmount() {
        return FieldTags.OFFSET_AMT.getValue(order);
    }

    public Double getOffsetPercent() {
        return FieldTags.OFFSET_PCT.getValue(order);
    }

    public Character getOptionAccount() {
        return FieldTags.OPTION_ACCT.getValue(order);
    }

    public String getSecurityType() {
        return FieldTags.SECURITY_TYPE.getString(order);
    }

    public Boolean isOrderActive() {
        return FieldTags.ORDER_ACTIVE.getValue(order);
    }

    public String getOrderDescription() {
        return FieldTags.ORDER_DESCRIPTION.getString(order);
    }

    public String getAccount() {
        return FieldTags.ACCOUNT.getString(order);
    }

    public String getOrderDescriptionWithContract() {
        return FieldTags.ORDER_DESCRIPTION_WITH_CONTRACT.getString(order);
    }

    public String getOrderJsonPayload() {
        return FieldTags.ORDER_JSON_PAYLOAD.getString(order);
    }

    public String getOrderOrigin() {
        return FieldTags.ORDER_ORIGIN.getString(order);
    }

    public String getOrdStatus() {
        return FieldTags.ORD_STATUS.getString(order);
    }

    /**
     * Any CASH_QUANTITY value that is present, even zero, marks the order as cash-sized, which
     * switches getCashQuantity and getTotalSizeOrCash to the cash fields.
     */
    public boolean isCashQuantity() {
        return FieldTags.CASH_QUANTITY.getValue(order) != null;
    }

    public String getOrdStatusDescription() {
        return FieldTags.ORD_STATUS_DESCRIPTION.getString(order);
    }

    public String getOrderType() {
        return FieldTags.ORDER_TYPE.getString(order);
    }

    public String getOrderSubtype() {
        return FieldTags.ORDER_SUBTYPE.getString(order);
    }

    public String getOrderMode() {
        return FieldTags.MODE.getString(order);
    }

    public boolean isPending() {
        return MessageUtils.boolOrDefault(FieldTags.PENDING.getValue(order), false);
    }

    public String getLabelValue() {
        return FieldTags.LABEL.getString(order);
    }

    /** The order type's key (OrderDisplayAdapter.getSymbolRules looks the type up by it). */
    public String getSymbolName() {
        return getOrderType();
    }

    public String getSwapConidexText() {
        return FieldTags.SWAP_CONIDEX.getString(order);
    }

    /** The ids of the order's child orders (CHILDREN_ORDER_IDS); empty/null for an order without children. */
    public String getChildrenOrderIds() {
        return FieldTags.CHILDREN_ORDER_IDS.getString(order);
    }

    public String getParentOrderId() {
        return FieldTags.PARENT_ORDER_ID.getString(order);
    }

    /**
     * Uses the limit price, then the stop price when the limit is empty, then fallbackValue when
     * both are empty. With an empty limit and stop "12.5" it returns "12.5"; fallbackValue stays
     * null until setFallbackPrice or setPriceText sets it.
     */
    public String getPrice() {
        String price = getLimit();
        if (CoreUtils.isEmpty(price)) {
            price = getStopPrice();
        }
        return CoreUtils.isEmpty(price) ? fallbackValue : price;
    }

    public static void setOrder(OrderSubscription orderSubscription, OrderStatus2 currentOrder) {
        orderSubscription.order = currentOrder;
    }

    /** The order's price as getPrice gives it (limit, else stop, else the fallback). */
    public String getOrderPrice() {
        return getPrice();
    }

    /** The order's key (ORDER_KEY) as text, as the selection keeps it. */
    public String getOrderKey() {
        return FieldTags.ORDER_KEY.getString(order);
    }

    /** The order's limit price (LIMIT_PRICE) as text; null when the order has none. */
    public String getLimitPrice() {
        return FieldTags.LIMIT_PRICE.getString(order);
    }

    public String getLimitPriceAlias() {
        return FieldTags.LIMIT.getString(order);
    }

    public void setFallbackPrice(String price) {
        this.fallbackValue = price;
    }

    public static OrderListener getListener(OrderSubscription orderSubscription) {
        return orderSubscription.listener;
    }

    /**
     * Does nothing without a request id; after handing the id to the dispatcher it clears it, so a
     * second call does not forward it again.
     */
    public void stopStatusRequest() {
        if (subscriptionId != null) {
            Control.getInstance().forwardToDispatcher(subscriptionId);
            this.subscriptionId = null;
        }
    }

    public static void setOrderNumber(OrderSubscription orderSubscription, Long orderId) {
        orderSubscription.orderNumber = orderId;
    }

    public String getTif() {
        return FieldTags.TIF.getString(order);
    }

    /** The order's time in force (OrderFieldsSource). */
    @Override
    public String getTifValue() {
        return getTif();
    }
    
    /**
     * Stops any running request first, so at most one request id is held; the new id replaces it.
     */
    public final void startStatusRequest(Long orderId, boolean simulation, long uniqueId, OrderStatusCallback listener) {
        stopStatusRequest();
        this.subscriptionId = Control.getInstance().sendOrderCount(orderId, simulation, uniqueId, listener);
    }

    /**
     * Returns the cumulative fill unless it is missing or exactly 0, and then falls back to
     * getTotalSizeOrCash; with CUM_FILL 0 and TOTAL_SIZE 200 it returns 200.
     */
    public Number getFilledOrTotalSize() {
        Number cumfill = getCumFill();
        if (cumfill == null || cumfill.doubleValue() == 0.0) {
            cumfill = getTotalSizeOrCash();
        }
        return cumfill;
    }

    /**
     * Only updates algoAttributes; the status itself is stored separately by setOrder.
     */
    public static void applyStatus(OrderSubscription orderSubscription, OrderStatus2 incomingOrderStatus2) {
        orderSubscription.applyAttributes(incomingOrderStatus2);
    }

    public Number getCashQuantity() {
        // Returns SIZE when no cash quantity is present; getFilledQuantity adds this to the
        // cumulative fill.
        return isCashQuantity() ? FieldTags.CASH_QUANTITY.getValue(order) : FieldTags.SIZE.getValue(order);
    }

    public String getSizeAndFills() {
        return FieldTags.SIZE_AND_FILLS.getString(order);
    }

    public String getStartTime() {
        return FieldTags.START_TIME.getString(order);
    }

    @Override
    public Long orderId() {
        return orderNumber;
    }

    public Map getAttributes() {
        return algoAttributes;
    }

    public String getStopPrice() {
        return FieldTags.STOP.getString(order);
    }

    public String getAlgoStrategy() {
        return FieldTags.ALGO_STRATEGY.getString(order);
    }

    /**
     * Passes true and -1 as the simulation flag and unique id.
     */
    public void subscribe(OrderListener listener) {
        subscribe(listener, true, -1L);
    }

    public String getAlgoStrategyParams() {
        return FieldTags.ALGO_STRATEGY_PARAMS.getString(order);
    }

    /**
     * Stores the listener before sending so that replies can reach it; each callback looks the
     * listener up again, so a later unsubscribe silences them.
     */
    public void subscribe(OrderListener listener, boolean simulation, long uniqueId) {
        this.listener = listener;
        startStatusRequest(orderNumber, simulation, uniqueId, new OrderStatusCallback() {
            // Error and timeout end the request before checking the listener, so the request id is
            // released even after unsubscribe.
            @Override public void onError(String errorText) {
                stopStatusRequest();
                OrderListener listener = getListener(OrderSubscription.this);
                if (listener == null) return;
                MessageUtils.logError("requestOrderStatus.fail: " + errorText);
                listener.onError(errorText);
            }

            @Override public void onTimeout() {
                stopStatusRequest();
                OrderListener listener = getListener(OrderSubscription.this);
                if (listener == null) return;
                listener.onTimeout();
            }

            @Override public void onStatus(Map statusField2sMap, Long lastChangeTime, Long messageTime, String lastExecText, String sizeAndFill) {
                OrderListener listener = getListener(OrderSubscription.this);
                if (listener == null) return;
                listener.onStatus(statusField2sMap, lastChangeTime, messageTime, lastExecText, sizeAndFill);
            }

            @Override public void onResponse(OrderStatus2 incomingOrderStatus2) {
                OrderListener listener = getListener(OrderSubscription.this);
                if (listener == null) return;
                if (MessageUtils.hasExtLog())
                    MessageUtils.logInfo(StringHelper.concat2("requestOrderStatus.OK: ", incomingOrderStatus2));

                // The three-part condition comes down to: no status held yet, or the reply is
                // cancelled. In that branch the reply replaces the held status as it is. Otherwise
                // a held status meets a non-cancelled reply, and the reply is merged with it.
                boolean isCancelCompleted = getOrder(OrderSubscription.this) != null && incomingOrderStatus2.isCancelled();
                if (isCancelCompleted || getOrder(OrderSubscription.this) == null || (getOrder(OrderSubscription.this) != null && incomingOrderStatus2.isCancelled())) {
                    // Drops a reply that is neither a cancel of a held order nor carries a
                    // contract id, so the first accepted status always has one; a dropped reply
                    // changes nothing and onFinished is not called.
                    if (!isCancelCompleted && !incomingOrderStatus2.hasConid())
                        return;
                } else {
                    // carry over tags of the previous status that the new one lacks
                    Iterator i = getOrder(OrderSubscription.this).getTags().iterator();
                    while (i.hasNext()) {
                        FixTag ft = (FixTag) i.next();
                        // Tags are matched by definition, so a field the reply already has keeps
                        // its new value; the old FixTag objects are added to the incoming status
                        // itself.
                        if (incomingOrderStatus2.findTag(ft.getDefinition()) == null) {
                            incomingOrderStatus2.addTag(ft);
                        }
                    }
                }

                // A reply without ORDER_ID keeps the current number; a different one replaces it
                // and is logged as a warning.
                Long orderId = FieldTags.ORDER_ID.getValue(incomingOrderStatus2);
                if (orderId != null) {
                    if (!CoreUtils.objectsEqual(getOrderNumber(OrderSubscription.this), orderId)) {
                        MessageUtils.logWarning("onOrderStatus: orderId changed " + getOrderNumber(OrderSubscription.this) + " -> " + orderId);
                        setOrderNumber(OrderSubscription.this, orderId);
                    }
                }

                // Attributes are taken before the status is stored, and then onFinished tells the
                // listener the new status can be read through the getters.
                applyStatus(OrderSubscription.this, incomingOrderStatus2);
                setOrder(OrderSubscription.this, incomingOrderStatus2);
                
                listener.onFinished();
            }

            @Override
            public Long orderId() {
                // Returns the current number, which an earlier reply may have changed.
                return getOrderNumber(OrderSubscription.this);
            }
        });
    }

    public Character getAllocationMethod() {
        return FieldTags.ALLOCATION_METHOD.getValue(order);
    }

    public String getTifDuration() {
        return FieldTags.TIF_DURATION.getString(order);
    }

    @Override
    public Character side() {
        return FieldTags.SIDE.getValue(order);
    }

    public Double getAllocationPercentage() {
        return FieldTags.ALLOCATION_PERCENTAGE.getValue(order);
    }

    public Number getTotalCashSize() {
        return FieldTags.TOTAL_CASH_SIZE.getValue(order);
    }

    /** An order on the opposite side of this one is not allowed (the server's allow-duplicate-opposite flag is off). */
    public boolean oppositeOrderRestricted() {
        return !isAllowDuplicateOpposite();
    }

    public boolean isAllowDuplicateOpposite() {
        // An absent flag counts as allowed, so oppositeOrderRestricted is then false.
        return MessageUtils.boolOrDefault(FieldTags.ALLOW_DUPLICATE_OPPOSITE.getValue(order), true);
    }

    /** Open or close of the position (OPEN_CLOSE, "O" / "C"). */
    public String getOpenClose() {
        return FieldTags.OPEN_CLOSE.getValue(order);
    }

    /** The order is hidden from the book (HIDDEN). */
    public boolean isHidden() {
        // An absent flag counts as not hidden.
        return MessageUtils.boolOrDefault(FieldTags.HIDDEN.getValue(order), false);
    }

    /** The size still working (ACTIVE_SIZE). */
    public Number getActiveSize() {
        return FieldTags.ACTIVE_SIZE.getValue(order);
    }

    public Number getTotalSize() {
        return FieldTags.TOTAL_SIZE.getValue(order);
    }

    public Integer getReqId() {
        return FieldTags.REQ_ID.getValue(order);
    }

    public Double getTrailingAmount() {
        return FieldTags.TRAILING_AMT.getValue(order);
    }

    public String getBgColor() {
        return FieldTags.BG_COLOR.getString(order);
    }

    public String getTrailingAmountUnit() {
        return FieldTags.TRAILING_AMT_UNIT.getString(order);
    }

    public Boolean isCannotCancel() {
        return FieldTags.CANNOT_CANCEL.getValue(order);
    }

    /**
     * Clears the listener, then sends a status request with a null order id whose callbacks only
     * log. It stops that request at once, handing its id to the dispatcher. startStatusRequest
     * also stops any subscription still running before the new request is sent.
     */
    public void unsubscribe() {
        listener = null;
        startStatusRequest(null, true, -1L, new OrderStatusCallback() {
            @Override public void onError(String errorText) {
                stopStatusRequest();
                if (CoreUtils.isNotEmpty(errorText))
                    MessageUtils.logError("requestOrderStatus.unsubscribe.fail: " + errorText);
            }

            @Override public void onTimeout() {
                stopStatusRequest();
                if (MessageUtils.hasExtLog())
                    MessageUtils.logInfo("Fail on timeout on unsubscribe");
            }

            @Override public void onStatus(Map statusField2sMap, Long lastChangeTime, Long messageTime, String lastExecText, String sizeAndFill) {
                // Reaches a listener only if subscribe has set one again after the clear above.
                OrderListener listener = getListener(OrderSubscription.this);
                if (listener == null) return;
                listener.onStatus(statusField2sMap, lastChangeTime, messageTime, lastExecText, sizeAndFill);
            }

            @Override public void onResponse(OrderStatus2 incomingOrderStatus2) {
                if (MessageUtils.hasExtLog())
                    MessageUtils.logInfo(StringHelper.concat2("requestOrderStatus.unsubscribe.OK: ", incomingOrderStatus2));
            }

            @Override public Long orderId() {
                return getOrderNumber(OrderSubscription.this);
            }
        });
        stopStatusRequest();
    }

    public String getConidex() {
        return FieldTags.CONIDEX.getString(order);
    }

    public final void applyAttributes(OrderStatus2 incomingOrderStatus2) {
        // A status without algo attributes leaves the earlier map in place rather than clearing
        // it.
        Map algoAttrs = parseAlgoAttributes(incomingOrderStatus2);
        if (algoAttrs != null) {
            this.algoAttributes = algoAttrs;
        }
    }

    public Number getCumFill() {
        return FieldTags.CUM_FILL.getValue(order);
    }

    public Character getWorkingIndicator() {
        return FieldTags.WORKING_INDICATOR.getValue(order);
    }

    // Other names the order screens read; each is one of the fields above.

    public String getAccountId() {
        return getAccount();
    }

    public String getAccountCode() {
        return getAccount();
    }

    public String getTimeInForce() {
        return getTif();
    }

    public Number getTotalQuantity() {
        return getTotalSize();
    }

    /** The time in force (OrderDisplayAdapter.getSizeText: what TimeInForceParam applies, as the preset's tifValue). */
    public String getLimitValue() {
        return getTif();
    }

    /** The auxiliary (stop) price. */
    public String getAuxPrice() {
        return getStopPrice();
    }

    /** The order's aux field: its aux (stop / trailing) price. */
    public String getAuxField() {
        return getAuxPrice();
    }

    /** FIX AvgPx (6): the average fill price. */
    public String getFillPrice() {
        return FieldTags.AVG_PRICE.getString(order);
    }

    public boolean isActive() {
        // Only an explicit true counts; null or false is inactive.
        return Boolean.TRUE.equals(isOrderActive());
    }

    public String getStatus() {
        return getOrdStatus();
    }

    /** The order's status has been received. */
    public boolean hasModel() {
        return hasOrder();
    }

    public Boolean getHasManualOrderTimeUi() {
        return hasManualOrderTimeUi();
    }

    public String getOrderStatusText() {
        return getOrdStatusDescription();
    }

    // OrderFieldsSource: the order's fields as the order screens read them.

    @Override
    public String symbol() {
        return FieldTags.SYMBOL.getString(order);
    }

    @Override
    public String account() {
        return getAccount();
    }

    @Override
    public String exchange() {
        return FieldTags.EXCHANGE.getString(order);
    }

    @Override
    public String status() {
        return getOrdStatus();
    }

    @Override
    public boolean isEditable() {
        // Editable unless NOT_EDITABLE is explicitly true, so a missing flag counts as editable.
        return !Boolean.TRUE.equals(isNotEditable());
    }

    @Override
    public String orderType() {
        return getOrderType();
    }

    @Override
    public Number quantity() {
        return getTotalSize();
    }

    @Override
    public void setStatus(String name) {
        // Before any status is stored the name is dropped; otherwise ORD_STATUS is written into
        // the held status, where getOrdStatus and status() read it.
        if (order != null) {
            order.putTag(FieldTags.ORD_STATUS.of(name));
        }
    }

    @Override
    public String getPriceText() {
        return getPrice();
    }

    /** The price shown when the order has neither a limit nor a stop price. */
    @Override
    public void setPriceText(String price) {
        setFallbackPrice(price);
    }

}
