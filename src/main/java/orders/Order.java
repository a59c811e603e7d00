/*
 * Holds one order's values for building submit messages, along with nested child and leg orders.
 * create turns entry values into an Order, dropping a stop loss or take profit that is
 * Double.MAX_VALUE or that the order type does not carry. serialize writes this order's fields
 * into a single OrderSubmitMessage through OrderFieldRegistry, then recurses into the children and
 * then the legs. Several setters store values in fields named for something else, so the registry
 * rule that reads that field sends them. equals and hashCode cover nearly every field.
 */
package orders;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

import fix.tag.FieldTags;

public class Order {

    public String orderId;
    public final String instrument;
    /**
     * Boxed, so the constructor may receive null; create always passes a char.
     */
    public final Character side;
    public final Double price;
    public Double stopPrice;
    public final Double limitPrice;
    public final String orderType;
    public final Double stopLoss;
    public final Double takeProfit;
    public final Double trailingStop;
    public final Double trailingPercent;
    public final Double displaySize;
    public final String strategy;
    public final String groupId;
    public final String accountId;
    public final String venue;
    public String tag;
    /**
     * Set through setSubmitted; unlike reportable, it counts in equals and hashCode.
     */
    public boolean submitted;
    public String accountCode;
    public Character openClose;
    public final Character timeInForce;
    public final Boolean postOnly;
    /**
     * Null from create; it is set later through setCreatedAt.
     */
    public Long createdAt;
    public String memo;
    /**
     * Also holds the order origin from setOrigin.
     */
    public String symbol;
    public String exchangeCode;
    /**
     * Also holds the cash quantity from setCashQuantity.
     */
    public Double averagePrice;
    /**
     * Also holds the trigger or manual order time, whichever was set last.
     */
    public Long timestamp;
    public Boolean triggered;
    public Long expireTime;
    /**
     * Also holds the conversion flag from setConversion.
     */
    public Boolean reduceOnly;
    /**
     * Also holds the swap target contract from setTargetConidEx.
     */
    public String rejectReason;
    public String comment;
    public Integer priority;
    public Boolean hidden;
    public Boolean allOrNone;
    /**
     * Primitive, so it is always set; equals compares it with ==.
     */
    public final boolean extended;
    /**
     * Null until the first addChild; a leaf order keeps it null, and equals compares it that way.
     */
    public LinkedList<Order> children;
    public String clientId;
    public String muniCompliance;
    /**
     * Created with the order and never replaced; loadMetadata and setMetadataValue change its
     * contents.
     */
    public final SrpMath metadata = new SrpMath();
    /**
     * Only written as a flag by serialize, and left out of equals and hashCode.
     */
    public boolean reportable;
    public String strategyName;
    /**
     * Raw list; serialize casts each element to Order, so any other element fails with
     * ClassCastException.
     */
    public List legs;
    public final Boolean ignoreRisk;
    public String parentOrderId;
    public final Double marketPrice;

    /**
     * Sets only the fields it takes; stopPrice, openClose, clientId, symbol and the other mutable
     * fields stay null or false until their setters run.
     */
    public Order(
        String oid,
        String instr,
        Character side,
        Double price,
        Double limitPrice,
        String orderType,
        Double stopLoss,
        Double takeProfit,
        Double trailing,
        Double trailingPct,
        Double displaySize,
        String groupId,
        String account,
        String venue,
        Long created,
        Boolean postOnly,
        Character tif,
        String memo,
        String accountCode,
        Boolean ignoreRisk,
        Double marketPrice,
        String strategy,
        String parentOid,
        Boolean allOrNone,
        boolean extended
    ) {
        this.orderId       = oid;
        this.instrument    = instr;
        this.side          = side;
        this.price         = price;
        this.limitPrice    = limitPrice;
        this.orderType     = orderType;
        this.stopLoss      = stopLoss;
        this.takeProfit    = takeProfit;
        this.trailingStop  = trailing;
        this.trailingPercent = trailingPct;
        this.displaySize   = displaySize;
        this.groupId       = groupId;
        this.accountId     = account;
        this.venue         = venue;
        this.createdAt     = created;
        this.postOnly      = postOnly;
        this.timeInForce   = tif;
        this.memo          = memo;
        this.accountCode   = accountCode;
        this.ignoreRisk    = ignoreRisk;
        this.marketPrice   = marketPrice;
        this.strategy      = strategy;
        this.parentOrderId = parentOid;
        this.allOrNone     = allOrNone;
        this.extended      = extended;
    }

    /**
     * True only for LIMIT and STOP_LIMIT; create keeps a stop-loss value only for these types.
     */
    public static boolean hasStopLoss(OrderTypeToken e) {
        return e == OrderTypeToken.LIMIT || e == OrderTypeToken.STOP_LIMIT;
    }

    /**
     * True only for STOP and STOP_LIMIT; create keeps a take-profit value only for these types.
     */
    public static boolean hasTakeProfit(OrderTypeToken e) {
        return e == OrderTypeToken.STOP || e == OrderTypeToken.STOP_LIMIT;
    }

    /**
     * Only a LIMIT child counts here, while STOP_LIMIT falls under isTakeProfitOrder, so the two
     * checks never both match one child.
     */
    public static boolean isStopLossOrder(Order child) {
        OrderTypeToken token = OrderTypeToken.fromKey(child.getOrderType());
        return token == OrderTypeToken.LIMIT;
    }

    public static boolean isTakeProfitOrder(Order child) {
        OrderTypeToken token = OrderTypeToken.fromKey(child.getOrderType());
        return hasTakeProfit(token);
    }

    /**
     * Double.MAX_VALUE in stopLoss or takeProfit means none. For example, a STOP order with
     * stopLoss 95.0 and takeProfit 110.0 gets a null stop loss, since hasStopLoss(STOP) is false,
     * and keeps a take profit of 110.0.
     */
    public static Order create(
        String oid,
        String instr,
        Double price,
        Character type,
        Double stopPx,
        String account,
        OrderTypeToken orderType,
        char side,
        double stopLoss,
        double takeProfit,
        String memo,
        String accountCode,
        String groupId,
        Boolean ignoreRisk,
        Boolean postOnly,
        String parentOid,
        Boolean allOrNone,
        boolean extended
    ) {
        Double priceVal = price;
        Double stopLossVal = (stopLoss == Double.MAX_VALUE || !Order.hasStopLoss(orderType))
            ? null : stopLoss;
        // STOP_LIMIT is the only type that keeps both values.
        Double takeProfitVal = (takeProfit == Double.MAX_VALUE || !Order.hasTakeProfit(orderType))
            ? null : takeProfit;

        // The account argument is not passed as accountId. accountId stays null here, along with
        // the limit price, trailing values, display size, venue, creation time, time in force,
        // market price and strategy.
        Order order = new Order(
            oid,
            instr,
            side,
            priceVal,
            null,
            orderType.getKey(),
            stopLossVal,
            takeProfitVal,
            null,
            null,
            null,
            groupId,
            null,
            null,
            null,
            postOnly,
            null,
            memo,
            accountCode,
            ignoreRisk,
            null,
            null,
            parentOid,
            allOrNone,
            extended
        );
        // The account becomes the client id, the type character becomes the open/close value, and
        // stopPx becomes the stop price.
        order.setClientId(account);
        order.setOpenClose(type);
        order.setStopPrice(stopPx);
        return order;
    }

    public Boolean getReduceOnly() {
        return reduceOnly;
    }

    public void setReduceOnly(Boolean v) {
        this.reduceOnly = v;
    }

    public Boolean getTriggered() {
        return triggered;
    }

    /**
     * Takes a primitive, so triggered is non-null after any call and null before one.
     */
    public void setTriggered(boolean triggered) {
        this.triggered = triggered;
    }

    public void setReportable(boolean flag) {
        this.reportable = flag;
    }

    public Double getStopLoss() {
        return stopLoss;
    }

    public Double getMarketPrice() {
        return marketPrice;
    }

    public String getMemo() {
        return memo;
    }

    public Long getExpireTime() {
        return expireTime;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long v) {
        this.timestamp = v;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public void setHidden(Boolean v) {
        this.hidden = v;
    }

    public String getExchangeCode() {
        return exchangeCode;
    }

    public void setExchangeCode(String v) {
        this.exchangeCode = v;
    }

    /**
     * Stores the given list reference, so later changes to that list show up in serialize.
     */
    public void setLegs(List legs) {
        this.legs = legs;
    }

    public void setStrategyName(String v) {
        this.strategyName = v;
    }

    public Double getTrailingStop() {
        return trailingStop;
    }

    public Double getTrailingPercent() {
        return trailingPercent;
    }

    public void setSubmitted(boolean v) {
        this.submitted = v;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public Character getTimeInForce() {
        return timeInForce;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long v) {
        this.createdAt = v;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setOrderId(String oid) {
        orderId = oid;
    }

    public void setSymbol(String s) {
        symbol = s;
    }

    /**
     * Children keep insertion order, which is the order serialize writes them and the find methods
     * search them.
     */
    public void addChild(Order child) {
        if (children == null) {
            children = new LinkedList();
        }
        children.add(child);
    }

    public SrpMath getMetadata() {
        return metadata;
    }

    public String getTag() {
        return tag;
    }

    public void loadMetadata(JSONObject json) {
        metadata.load(json);
    }

    public void setTag(String t) {
        tag = t;
    }

    public String getOrderType() {
        return orderType;
    }

    public String getComment() {
        return comment;
    }

    public Boolean getPostOnly() {
        return postOnly;
    }

    public void setComment(String c) {
        comment = c;
    }

    public String getAccountCode() {
        return accountCode;
    }

    public Character getOpenClose() {
        return openClose;
    }

    /**
     * Returns the first LIMIT-typed child, or null when there are no children or none match.
     */
    public Order findStopLossChild() {
        if (children != null) {
            return children.stream()
                .filter(c -> Order.isStopLossOrder(c))
                .findFirst()
                .orElse(null);
        }
        return null;
    }

    public void setOpenClose(Character c) {
        openClose = c;
    }

    public Character getSide() {
        return side;
    }

    public Double getStopPrice() {
        return stopPrice;
    }

    public Double getPrice() {
        return price;
    }

    public void setStopPrice(Double p) {
        stopPrice = p;
    }

    public String getAccountId() {
        return accountId;
    }

    public Double getAveragePrice() {
        return averagePrice;
    }

    /**
     * Returns the first STOP or STOP_LIMIT child, or null when there are no children or none
     * match.
     */
    public Order findTakeProfitChild() {
        if (children != null) {
            return children.stream()
                .filter(c -> Order.isTakeProfitOrder(c))
                .findFirst()
                .orElse(null);
        }
        return null;
    }

    public void setAveragePrice(Double p) {
        averagePrice = p;
    }

    // The conversion order's values, each in the field whose OrderFieldRegistry rule sends it.

    /** Sent as cash_quantity_value (cashQuantityValueRule). */
    public void setCashQuantity(Double amount) {
        // After this call getAveragePrice returns the amount, and equals compares it as the
        // average price.
        setAveragePrice(amount);
    }

    /** Sent as conversion_order (conversionOrderRule). */
    public void setConversion(Boolean conversion) {
        setReduceOnly(conversion);
    }

    /** Sent as order_origin (orderOriginRule). */
    public void setOrigin(String origin) {
        // Replaces any symbol set by setSymbol, since both share one field.
        setSymbol(origin);
    }

    /** Sent as manual_order_time (manualOrderTimeRule); a later setManualOrderTime replaces it. */
    public void setTriggerTime(Long time) {
        setTimestamp(time);
    }

    /** Sent as manual_order_time (manualOrderTimeRule). */
    public void setManualOrderTime(Long time) {
        setTimestamp(time);
    }

    public String getMuniCompliance() {
        return muniCompliance;
    }

    public void setMuniCompliance(String value) {
        muniCompliance = value;
    }

    public Double getTakeProfit() {
        return takeProfit;
    }

    /**
     * Sets the order id, open/close value and stop price together, replacing any earlier values.
     */
    public void setBasics(String oid, Character c, Double p) {
        orderId   = oid;
        openClose = c;
        stopPrice = p;
    }

    public String getRejectReason() {
        return rejectReason;
    }

    public Boolean getIgnoreRisk() {
        return ignoreRisk;
    }

    /** The swap order's target contract: sent as swap_conidex (swapConIdExRule reads it with getRejectReason). */
    public void setTargetConidEx(String conidEx) {
        setRejectReason(conidEx);
    }

    /**
     * Reads the same field that setRejectReason writes, so a target set here and a reject reason
     * replace each other.
     */
    public String getTargetConidEx() {
        return getRejectReason();
    }

    public void setRejectReason(String reason) {
        rejectReason = reason;
    }

    public String getMetadataValue() {
        return metadata.getText();
    }

    public String getGroupId() {
        return groupId;
    }

    public void setMetadataValue(String v) {
        metadata.setText(v);
    }

    /**
     * Everything goes into the one message in this order: the reportable flag when set, the legs
     * flag and strategy name when legs are non-empty, this order's registry fields, then the
     * nested orders.
     */
    public void serialize(OrderSubmitMessage msg) {
        boolean hasLegs = legs != null && !legs.isEmpty();
        if (reportable) {
            msg.addField(FieldTags.REPORTABLE.withFlag(true));
        }
        if (hasLegs) {
            msg.addField(FieldTags.HAS_LEGS.withFlag(true));
            msg.addField(FieldTags.STRATEGY_NAME.withValue(strategyName));
        }

        OrderFieldRegistry.writeFields(this, msg);

        // Children come before legs, and each child writes its own children and legs before the
        // next child starts.
        if (children != null) {
            for (Order c : children) {
                c.serialize(msg);
            }
        }
        if (hasLegs) {
            for (Order l : (List<Order>) legs) {
                l.serialize(msg);
            }
        }
    }

    public String getInstrument() {
        return instrument;
    }

    public String getClientId() {
        return clientId;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setClientId(String id) {
        clientId = id;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Double getDisplaySize() {
        return displaySize;
    }

    public String getStrategy() {
        return strategy;
    }

    public String getParentOrderId() {
        return parentOrderId;
    }

    public boolean isExtended() {
        return extended;
    }

    public Double getLimitPrice() {
        return limitPrice;
    }

    public Boolean getAllOrNone() {
        return allOrNone;
    }

    public String getVenue() {
        return venue;
    }

    /**
     * Compares every field except muniCompliance, strategyName and reportable. Children and legs
     * are compared element by element, recursing into this equals, and metadata uses its own
     * equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Order o2 = (Order) o;
        return extended == o2.extended
            && submitted == o2.submitted
            && Objects.equals(orderId, o2.orderId)
            && Objects.equals(instrument, o2.instrument)
            && Objects.equals(side, o2.side)
            && Objects.equals(price, o2.price)
            && Objects.equals(limitPrice, o2.limitPrice)
            && Objects.equals(orderType, o2.orderType)
            && Objects.equals(stopLoss, o2.stopLoss)
            && Objects.equals(takeProfit, o2.takeProfit)
            && Objects.equals(trailingStop, o2.trailingStop)
            && Objects.equals(trailingPercent, o2.trailingPercent)
            && Objects.equals(displaySize, o2.displaySize)
            && Objects.equals(strategy, o2.strategy)
            && Objects.equals(groupId, o2.groupId)
            && Objects.equals(accountId, o2.accountId)
            && Objects.equals(venue, o2.venue)
            && Objects.equals(createdAt, o2.createdAt)
            && Objects.equals(postOnly, o2.postOnly)
            && Objects.equals(timeInForce, o2.timeInForce)
            && Objects.equals(memo, o2.memo)
            && Objects.equals(accountCode, o2.accountCode)
            && Objects.equals(clientId, o2.clientId)
            && Objects.equals(hidden, o2.hidden)
            && Objects.equals(children, o2.children)
            && Objects.equals(ignoreRisk, o2.ignoreRisk)
            && Objects.equals(marketPrice, o2.marketPrice)
            && Objects.equals(openClose, o2.openClose)
            && Objects.equals(stopPrice, o2.stopPrice)
            && Objects.equals(symbol, o2.symbol)
            && Objects.equals(exchangeCode, o2.exchangeCode)
            && Objects.equals(parentOrderId, o2.parentOrderId)
            && Objects.equals(allOrNone, o2.allOrNone)
            && Objects.equals(averagePrice, o2.averagePrice)
            && Objects.equals(reduceOnly, o2.reduceOnly)
            && Objects.equals(timestamp, o2.timestamp)
            && Objects.equals(triggered, o2.triggered)
            && Objects.equals(expireTime, o2.expireTime)
            && Objects.equals(rejectReason, o2.rejectReason)
            && Objects.equals(tag, o2.tag)
            && Objects.equals(comment, o2.comment)
            && Objects.equals(priority, o2.priority)
            && Objects.equals(metadata, o2.metadata)
            && Objects.equals(legs, o2.legs);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal orders hash alike; any setter that
        // changes one of them also changes the hash.
        return Objects.hash(
            orderId,
            instrument,
            side,
            price,
            limitPrice,
            orderType,
            stopLoss,
            takeProfit,
            trailingStop,
            trailingPercent,
            displaySize,
            strategy,
            groupId,
            accountId,
            venue,
            createdAt,
            postOnly,
            timeInForce,
            extended,
            memo,
            accountCode,
            clientId,
            hidden,
            children,
            ignoreRisk,
            marketPrice,
            openClose,
            stopPrice,
            symbol,
            exchangeCode,
            parentOrderId,
            allOrNone,
            averagePrice,
            reduceOnly,
            timestamp,
            triggered,
            expireTime,
            submitted,
            rejectReason,
            tag,
            comment,
            priority,
            metadata,
            legs
        );
    }
}
