/*
 * Manages an exit strategy (a profit-taker and a stop-loss order) for either an existing parent
 * order or, when the parent order id is 0, an open position. Parent order rules arrive first
 * through onOrderRulesReceived, then secondary rules are requested; applyRules fills the two
 * AttachOrderState objects from the secondary rules and syncAll pushes them into the chart trader
 * model, asks for price probabilities and notifies the attached ExitStrategyActivity. The field
 * source starts as PositionOrderData for a position and is replaced by the main order once its
 * data arrives. submitOrder builds the parent Order and attaches the two exit orders to it as
 * children, then sends it.
 */
package trading.activity.orders;

import static java.lang.Boolean.FALSE;
import static text.CoreUtils.isEmpty;
import static text.CoreUtils.isNotEmpty;
import static text.CoreUtils.objectsEqual;
import static text.CoreUtils.sanitize;
import static text.CoreUtils.stringsEqual;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import control.Control;
import control.Price;
import control.PriceRule;
import control.Record;
import orders.Order;
import orders.OrderPreset;
import orders.OrderRules;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderSubscription;
import orders.OrderTypeToken;
import orders.TimeInForce;
import portfolio.PortfolioPosition;
import impact.state.OrderPreviewRequest;
import app.study.PriceProbability;
import app.study.ProbabilityCallback;
import app.records.RecordHolder;
import app.compat.AndroidResources;
import app.activity.contractdetails.PositionSectionHolder;
import app.activity.orders.orderconditions.OrderConditionsMessage;
import sab.gt.app.R;
import app.shared.activity.base.ActivityStateHandler;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.ChartSubscription;
import app.shared.activity.orders.AttachOrderState;
import app.shared.activity.orders.OrderBuilder;
import app.shared.activity.orders.OrderEntryCallbacks2;
import app.shared.activity.orders.OrderEntryDataHolder;
import app.shared.activity.orders.OrderFieldsSource;
import app.shared.activity.orders.OrderMessageListener;
import app.shared.activity.orders.OrderSubscriptionLogic;
import app.shared.chart.ChartTraderModel;
import sab.gt.shared.orders.OrderStatus;
import app.client.SubscriptionManager;
import utils.MessageUtils;
import utils.NumberUtils;

public class ExitStrategySubscription extends OrderSubscriptionLogic implements OrderMessageListener {
    public final Record record;
    public final String contract;
    public final OrderEditActivity2 editor;
    /**
     * Price parsing and formatting throughout this class goes through this rule set, so
     * buildOrderRequest and priceForProbability need it loaded before they run.
     */
    public OrderRulesResponse parentOrderRules;
    /**
     * Once set, empty attach-order prices can be filled from these rules. hasBothRules needs this
     * and the parent rules together.
     */
    public OrderRulesResponse secondaryOrderRules;
    /**
     * 0 selects the position flow: no parent order subscription is started and position fields
     * come from the record.
     */
    public final long parentOrderId;
    /**
     * Assigned only on the first updateMainOrderFromOrderData call and never replaced afterwards;
     * it stays null in the position flow until then.
     */
    public OrderSubscription mainOrder;
    /**
     * The last status seen by refreshLastStatus, kept so the filled toast fires only on a change
     * of status.
     */
    public String lastOrderStatus;
    /**
     * The millisecond value last used as a linked order id, compared by buildLinkedOrder to avoid
     * reusing it on the next call.
     */
    public long lastOrderTime;
    /**
     * Starts as PositionOrderData when parentOrderId is 0 and is overwritten with mainOrder once
     * the order data arrives.
     */
    public OrderFieldsSource positionOrder;
    /**
     * Set only by createStateHandler; getSubscriptionState dereferences it, so the state handler
     * must be created before any sync.
     */
    public ChartSubscription baseSubscription;
    /**
     * Profit-taker and stop-loss states, each holding a price text and an optional probability;
     * getProbabilityFor chooses between them by a boolean.
     */
    public final AttachOrderState profitTakerProbability = new AttachOrderState(true);
    public final AttachOrderState stopLossProbability = new AttachOrderState(false);
    public final ActivityStateHost.BackState backState = new ActivityStateHost.BackState();
    public final ActivityStateHost.ToastState toastState = new ActivityStateHost.ToastState();

    /**
     * Steps run in a fixed order: the position source must exist before the builder and editor are
     * created, the parent order subscription starts only for a nonzero id, and registration with
     * SubscriptionManager comes last.
     */
    public ExitStrategySubscription(long parentOrderId, char side, Record record, String contract) {
        super(SubscriptionManager.exitStrategyKey);
        this.record = record;
        this.parentOrderId = parentOrderId;
        this.contract = contract;
        if (parentOrderId==0) {
            positionOrder = new PositionOrderData(side);
        }

        OrderEntryCallbacks2 callbacks = createOrderCallbacks();
        OrderBuilder builder = new OrderBuilder(this, this, callbacks);
        builder.withRecord(record).withCharacter(side);
        editor = new OrderEditActivity2(this, builder);

        if (parentOrderId!=0){
            boolean systemEvent = false;
            editor.startSubscription(parentOrderId, systemEvent);
        }
        SubscriptionManager.addSubscription(this);
    }

    /**
     * Runs whenever the record changes. It first tells the activity if the estimated range
     * availability flipped, then fills any empty exit price from the secondary rules. For a
     * position it also tracks changes of the position price, and it calls syncAll only if
     * something was newly defined.
     */
    private void onRecordChanged() {
        if(getSubscriptionState().updateEstimatedRangeAvailability()){
            ExitStrategyActivity activity = (ExitStrategyActivity) activity();
            if (activity != null){
                activity.onPriceProbabilityLoaded();
            }
        }

        boolean definedProfitTakerPrice = applyProbabilityIfDefined(profitTakerProbability);
        boolean definedStopLossPrice = applyProbabilityIfDefined(stopLossProbability);
        boolean definedPositionInitialPrice = false;

        if (this.positionOrder instanceof PositionOrderData) {
            PositionOrderData positionOrderData = (PositionOrderData) this.positionOrder;
            String priceText = positionOrderData.getPriceText();
            // Compares the stored current price with a fresh read. For example, the average cost
            // arriving as 101.5 after an earlier null differs, so updatePrice records it, setting
            // initialPrice the first time.
            if (!stringsEqual(positionOrderData.getCurrentPrice(), priceText)) {
                positionOrderData.updatePrice(priceText);
                // Even without secondary rules, a changed position price counts as defined when
                // both exit prices already have text.
                definedPositionInitialPrice = (!isEmpty(profitTakerProbability.getPriceText()))
                        && (!isEmpty(stopLossProbability.getPriceText()));
                // Exit defaults depend on the position price, so both states are re-applied from
                // the secondary rules whenever that price changes.
                if (this.secondaryOrderRules != null) {
                    MessageUtils.logWithFlag("position price "+priceText+" changed/comes with delay, re-run to define InitialPrice",true);
                    profitTakerProbability.apply(this.secondaryOrderRules, this.record, this.positionOrder);
                    stopLossProbability.apply(this.secondaryOrderRules, this.record, this.positionOrder);
                    definedPositionInitialPrice = true;
                }
            }
        }

        if (definedProfitTakerPrice || definedStopLossPrice || definedPositionInitialPrice) {
            MessageUtils.logWithFlag("onRecordChanged definedProfitTakerPrice="+definedProfitTakerPrice+"; definedStopLossPrice="+definedStopLossPrice+"  =>  syncAll()",true);
            syncAll();
        }
    }

    /**
     * Builds the parent order request from the main order, which is null in the position flow, and
     * from the current field source. It returns null when the size is unknown. A position exit, or
     * a parent that is already filled or cancelled, sets the submitted flag that buildLinkedOrder
     * later reads.
     */
    private Order buildOrderRequest() {
        String instrumentCode = this.record.getSymbol();
        OrderSubscription order = getMainOrder();
        OrderFieldsSource orderFields = getPositionOrder();

        String accountName = orderFields.getAccountCode();
        OrderTypeToken orderType = OrderTypeToken.fromKey(orderFields.getOrderTypeKey());
        String tifValue = sanitize(orderFields.getTifValue());
        PriceRule rules = parentOrderRules.getPriceRuleSet();
        Character side = orderFields.side();
        boolean createOcaLinkedOrders;
        Long orderId = orderFields.orderId();
        // A null order id comes only from a field source without an order, such as
        // PositionOrderData, so the request is treated as a position exit.
        if (orderId == null) {
            MessageUtils.logWithFlag("createOrderRequest for position",true);
            createOcaLinkedOrders = true;
        } else {
            String ordStatus = order.getOrdStatus();
            if (stringsEqual(ordStatus, OrderStatus.FILLED.getId()) || stringsEqual(ordStatus, OrderStatus.CANCELLED.getId())) {
                createOcaLinkedOrders = true;
                MessageUtils.logWithFlag("createOrderRequest createOcaLinkedOrders: order status=" + ordStatus +
                        "; cumFill=" + order.getCumFill(),true);
            }
            else {
                createOcaLinkedOrders = false;
            }
        }

       // Each order-derived argument below falls back to null when there is no main order, except
       // cash quantity, which falls back to FALSE.
       String auxField = order ==null ? null : order.getAuxField();


        Number size = orderFields.getSize();

        // For a position, the size is the parsed position label. An unparsable label yields null,
        // and the request is abandoned.
        if (size == null) {
            MessageUtils.logError("createOrderRequest error: unknown size");
            return null;
        }

        Order orderRequest = new Order(accountName,
                instrumentCode,
                side,
                size.doubleValue(),
                order==null ? null : order.getDisplay(),
                orderType.getKey(),
                rules.parseBoxed(order==null ? null : order.getLimit() /*limitPrice*/),
                rules.parseBoxed(order==null ? null : order.getStopPrice() /*stopPrice*/),
                order==null ? null : order.getOffsetAmount(),
                order==null ? null : order.getOffsetPercent(),
                order==null ? null : order.getTrailingAmount(),
                tifValue,
                null /*gtdDate*/,
                null, /*gtdTime*/
                orderId,
                order==null ? null : order.isOutsideRth(),
                order==null ? null : order.getOptionAccount(),
                auxField,
                null, //Origin
                FALSE,
                order==null ? null : order.getLmtPriceOffset(),
                order==null ? null : order.getTrailingAmountUnit(),
                order==null ? null : order.getDecisionMaker(),
                order==null ? null : order.isPriceManagementAlgo(),
                order ==null ? FALSE : order.isCashQuantity()
        );

        // The manual order time is copied only when the main order reports the flag at all; a null
        // flag leaves the request's trigger fields untouched.
        Boolean triggered = order==null ? null : order.getHasManualOrderTimeUi();
        if (triggered != null) {
            Long manualOrderTime = order.getManualOrderTime();
            orderRequest.setTriggered(triggered);
            orderRequest.setTimestamp(manualOrderTime);
        }

        orderRequest.setOpenClose(order==null ? null : order.getAllocationMethod());
        orderRequest.setStopPrice(order==null ? null : order.getAllocationPercentage());
        orderRequest.setSymbol(order==null ? null : order.getOrderOrigin());
        orderRequest.setExchangeCode(order==null ? null : order.getMuniComplianceStr());

        // buildLinkedOrder reads this flag: when it is true the children get no memo, and
        // otherwise they take the parent's creation time or its memo.
        orderRequest.setSubmitted(createOcaLinkedOrders);

        // The main order's JSON payload is parsed, and only its conditions are serialized back
        // into the metadata value when the list is non-empty. Other payload content, and an empty
        // condition list, add nothing.
        String conditionsStr = order==null ? null : order.getOrderJsonPayload();
        if (isNotEmpty(conditionsStr)) {
            Gson gson = new GsonBuilder().create();
            OrderConditionsMessage conditionsMessage = gson.fromJson(conditionsStr, OrderConditionsMessage.class);
            if (conditionsMessage != null && !MessageUtils.isEmptyCollection(conditionsMessage.getOrderConditions().getConditionList())){
                gson = new GsonBuilder().create();
                String value = gson.toJson(conditionsMessage.getOrderConditions());
                orderRequest.setMetadataValue(value);
            }
        }
        // The exit orders are added as children of the request before it is returned, and only the
        // attach states that are set contribute one.
        submitAttachedOrders(orderRequest);

        return orderRequest;
    }

    public void setHolder(RecordHolder holder){
        editor.setController(holder);
    }

    /**
     * Field source for exiting a position with no parent order: a LIMIT order, GTC, no order id,
     * editable, with its price taken from the position's average cost.
     */
    public class PositionOrderData implements OrderFieldsSource {
        public final char side;
        public String initialPrice;
        public String currentPrice;
        public String status;

        public PositionOrderData(char side) {
            this.side = side;
        }

        @Override
        public String getAccountId() {
            return record.getAccountId();
        }

        /**
         * When a contract id is given, reads that position's average price, or null if no position
         * is found; otherwise it reads the record's own value. A parsable price is re-formatted
         * through the parent rule set, and unparsable text is returned unchanged.
         */
        public String getPriceText() {
            String priceText;
            if (isNotEmpty(contract)) {
                PortfolioPosition portfolioPosition = record.getPortfolioInfo().findPositionById(contract);
                priceText = portfolioPosition != null ? portfolioPosition.getAveragePrice() : null;
            } else {
                priceText = record.getV2();
            }

            if (isNotEmpty(priceText) && parentOrderRules != null) {
                PriceRule rules = parentOrderRules.getPriceRuleSet();
                try {
                    priceText = rules.createPrice(Double.parseDouble(priceText)).toString();
                } catch (NumberFormatException e) {
                    // keep the unformatted price text
                }
            }

            return priceText;
        }

        @Override
        public String getAccountCode() {
            return Control.getInstance().getCurrentAccount().getAccountCode();
        }

        /**
         * currentPrice follows every update, while initialPrice keeps the first value unless it is
         * set explicitly through setInitialPrice.
         */
        public void updatePrice(String priceText) {
            this.currentPrice = priceText;
            if (this.initialPrice == null) {
                this.initialPrice = priceText;
            }
        }

        @Override
        public boolean isTriggerOrder() {
            return false;
        }

        @Override
        public Character side() {
            return this.side;
        }

        @Override
        public String getOrderTypeKey() {
            return OrderTypeToken.LIMIT.getKey();
        }

        @Override
        public String getCurrentPrice() {
            return this.currentPrice;
        }

        @Override
        public String getInitialPrice() {
            return this.initialPrice;
        }

        @Override
        public void setInitialPrice(String price) {
            this.initialPrice = price;
        }

        @Override
        public String getTifValue() {
            return TimeInForce.GTC.getValue();
        }

        /**
         * Uses the absolute value, so a label parsing to -100 gives a size of 100, and the side
         * field carries the direction.
         */
        @Override
        public Number getSize() {
            String quantity = PositionSectionHolder.resolvePositionLabel(record, contract);
            Double value = NumberUtils.parseNumber(quantity);
            return value == null ? null : Math.abs(value);
        }

        @Override
        public Long orderId() {
            return null;
        }

        @Override
        public String symbol() {
            return record.getSymbol();
        }

        @Override
        public String account() {
            return getAccountCode();
        }

        @Override
        public String exchange() {
            return record.getExchange();
        }

        @Override
        public String status() {
            return status;
        }

        @Override
        public void setStatus(String name) {
            status = name;
        }

        /** The exit orders of a position are always entered by the user. */
        @Override
        public boolean isEditable() {
            return true;
        }

        @Override
        public String orderType() {
            return getOrderTypeKey();
        }

        @Override
        public Number quantity() {
            return getSize();
        }

        @Override
        public void setPriceText(String price) {
            updatePrice(price);
        }

        /** The position's average price (see getPriceText). */
        @Override
        public String getPositionAverageCost() {
            return getPriceText();
        }
    }

    /**
     * Re-derives both exit states from the given rules, then syncs views and status. The callers
     * in this class pass the secondary rules.
     */
    public final void applyRules(OrderRulesResponse rules) {
        profitTakerProbability.apply(rules,record,positionOrder);
        stopLossProbability.apply(rules,record,positionOrder);
        syncAll();
        refreshLastStatus();
    }

    public String getContractName() {
        return contract;
    }

    public RecordHolder getRecordHolder() {
        return editor.getController();
    }

    public Record getRecordHolderRecord(){
        return editor.getCurrentRecord();
    }

    @Override
    public void onRefresh(){
        editor.saveAndRefresh();
    }

    /**
     * Does nothing until a field source exists; otherwise each attach state adds itself to the
     * list through addTo before the chart model syncs from them.
     */
    public void updatePositionState() {
        if (positionOrder !=null){
            List<AttachOrderState> orders = new ArrayList<>();
            profitTakerProbability.addTo(orders);
            stopLossProbability.addTo(orders);
            getSubscriptionState().syncFromExitTool(orders, positionOrder);
        }
    }

    @Override
    public Record getRecord() {
        return record;
    }

    public OrderFieldsSource getPositionOrder() {
        return positionOrder;
    }

    public OrderEditActivity2 getSubscriptionHandler() {
        return editor;
    }

    public ChartSubscription getBaseSubscription() {
        return baseSubscription;
    }

    public ChartTraderModel getSubscriptionState() {
        return baseSubscription.getChartTraderModel();
    }

    public OrderSubscription getMainOrder() {
        return mainOrder;
    }

    /**
     * Needs both baseSubscription and parentOrderRules to be present.
     */
    public final void pushRulesToState() {
        getSubscriptionState().applyOrderRules(parentOrderRules);
    }

    /**
     * Stores the parent rules and pushes them to chart state, then takes the first matching
     * branch. Known secondary rules are applied directly. Otherwise a known main order gets its
     * secondary rules requested, and a position gets rules requested for it. With a parent order
     * whose data hasn't arrived yet, nothing more happens here; updateMainOrderFromOrderData
     * requests the secondary rules later.
     */
    public final void onOrderRulesLoaded(OrderRulesResponse rulesResponse) {
        MessageUtils.logWithFlag("onOrdersRulesLoaded: " + rulesResponse, true);
        this.parentOrderRules = rulesResponse;
        pushRulesToState();
        if (secondaryOrderRules != null) {
            MessageUtils.logWithFlag(" have secondary orderRules - subscribe secondary OrderRules skipped", true);
            applyRules(secondaryOrderRules);
        }
        else if (mainOrder != null) {
            this.editor.requestSecondaryRules(mainOrder, rulesResponse);
        }
        else if (parentOrderId == 0L) {
            editor.requestRulesForPosition(rulesResponse);
        }
    }

    /**
     * The preset checks below only log problems; the rules are stored and applied regardless, even
     * when presets are missing or unset.
     */
    public final void onSecondaryOrderRulesLoaded(OrderRulesResponse rulesResponse) {
        MessageUtils.logWithFlag("onSecondaryOrderRulesLoaded: " + rulesResponse, true);
        this.secondaryOrderRules = rulesResponse;
        OrderRules priceIncrementRules = rulesResponse.getPriceIncrementRules();
        OrderPreset orderPreset = priceIncrementRules==null ? null : priceIncrementRules.getPreset();
        OrderPreset profitTakerPreset = orderPreset==null ? null : orderPreset.getProfitTaker();
        OrderPreset stopLossPreset = orderPreset==null ? null : orderPreset.getStopLoss();
        if (profitTakerPreset != null && stopLossPreset != null) {
            Double profitTakerLimitPrice = profitTakerPreset.getLimitPrice();
            Double stopLossStopPrice = stopLossPreset.getStopDistance();
            MessageUtils.logWithFlag(" profitTakerLimitPrice=" + profitTakerLimitPrice + "; stopLossStopPrice=" + stopLossStopPrice, true);
            if (Price.isUnset(profitTakerLimitPrice) || Price.isUnset(stopLossStopPrice)) {
                MessageUtils.logError("invalid profitTakerLimitPrice=" + profitTakerLimitPrice +
                        " or stopLossStopPrice=" + stopLossStopPrice + " comes in defaultOrderPreset of SecondaryRules");
            }
        } else {
            MessageUtils.logError("no profitTaker or stopLoss comes in defaultOrderPreset of SecondaryRules");
        }
        applyRules(rulesResponse);
    }

    /**
     * The toast appears only when both rule sets are loaded and the status changes to FILLED. The
     * status is recorded either way, so a fill seen before the rules load is not announced later.
     */
    public final void refreshLastStatus() {
        OrderSubscription order = mainOrder;
        if (order != null){
            String lastOrderStatus = order.getOrdStatus();
            if (hasBothRules() && !stringsEqual(this.lastOrderStatus, lastOrderStatus)) {
                if (OrderStatus.FILLED.getId().equals(lastOrderStatus)) {
                    String text = AndroidResources.getString(R.string.ORDER_HAS_BEEN_FILLED);
                    toastState.setText(text, Toast.LENGTH_LONG);
                }
            }
            this.lastOrderStatus = lastOrderStatus;
        }
    }

    /**
     * Each exit order is attached only if its state is set, so an unset state adds no child.
     */
    public final void submitAttachedOrders(Order orderRequest) {
        if (profitTakerProbability.isSet()) {
            submitProfitTakerOrder(orderRequest);
        }
        if (stopLossProbability.isSet()) {
            submitStopLossOrder(orderRequest);
        }
    }

    /**
     * Builds one exit order on the opposite side of the parent with GTC. Its OCA link is the
     * parent's parent order id, and its id is the current millisecond. If two calls land in the
     * same millisecond, say 5000, the second id becomes 5001.
     */
    public final void buildLinkedOrder(Order parentOrder, double stopPrice, OrderTypeToken orderType, double limitPrice) {
        Order linkedOrder;
        String tif = TimeInForce.GTC.getValue();
        char side = OrderEntryDataHolder.oppositeSide(parentOrder.getSide());
        Boolean allOrNone = parentOrder.getAllOrNone();

        String ocaLink = parentOrder.getParentOrderId();
        boolean extended = parentOrder.isExtended();
        String memo;
        if (parentOrder.isSubmitted()) {
            memo = null;
        } else {
            Long createdAt = parentOrder.getCreatedAt();
            memo = createdAt != null ? createdAt.toString() : parentOrder.getMemo();
        }

        long currentTime = System.currentTimeMillis();
        if (currentTime == lastOrderTime) {
            currentTime += 1; // tweak to make orderId unique
        }
        String orderId = Long.toString(currentTime);
        lastOrderTime = currentTime;

        linkedOrder = Order.create(parentOrder.getOrderId(), parentOrder.getInstrument(), parentOrder.getPrice(),
                parentOrder.getOpenClose(), parentOrder.getStopPrice(), null, orderType, side, limitPrice, stopPrice, orderId, memo,
                tif, FALSE, FALSE, ocaLink, allOrNone, extended
        );

        Boolean triggered = parentOrder.getTriggered();
        if (triggered != null) {
            Long timestamp = parentOrder.getTimestamp();
            linkedOrder.setTriggered(triggered);
            linkedOrder.setTimestamp(timestamp);
        }

        linkedOrder.setSymbol("mexit");

        parentOrder.addChild(linkedOrder);
    }

    /**
     * A stop order carries its price as the stop price and 0 as the limit; the profit taker below
     * does the reverse.
     */
    public final void submitStopLossOrder(Order parentOrderRequest) {
        double stopPrice = priceForProbability(this.stopLossProbability);
        buildLinkedOrder(parentOrderRequest, stopPrice, OrderTypeToken.STOP, 0d);
    }

    public final void submitProfitTakerOrder(Order orderRequest) {
        double limitPrice = priceForProbability(this.profitTakerProbability);
        buildLinkedOrder(orderRequest, 0d, OrderTypeToken.LIMIT, limitPrice);
    }

    /**
     * Parses the attached order's price text with the parent rule set; parentOrderRules must be loaded.
     */
    public final double priceForProbability(AttachOrderState orderState) {
        String priceStr = orderState.getPriceText();
        PriceRule priceRules = parentOrderRules.getPriceRuleSet();
        return priceRules.parseValue(priceStr);
    }

    public OrderRulesResponse getParentRules() {
        return this.parentOrderRules;
    }

    @Override
    public void onClose(){
        editor.resetRequestState();
    }

    @Override
    public void refreshView() {
    }

    @Override
    public boolean supportsOrderPreview() {
        return false;
    }

    @Override
    public void clearFailedOrderState() {
    }

    public boolean hasBothRules() {
        return this.parentOrderRules != null && this.secondaryOrderRules != null;
    }

    /**
     * Returns null when the state is unset or the parent rules are not loaded yet; otherwise it
     * parses the price text through the parent rule set.
     */
    public final Double probabilityPrice(boolean profitTaker) {
        AttachOrderState probability = getProbabilityFor(profitTaker);
        if (probability.isSet()) {
            String priceText = probability.getPriceText();
            if (this.parentOrderRules != null){
                PriceRule priceRules = this.parentOrderRules.getPriceRuleSet();
                return priceRules.parseBoxed(priceText);
            }
        }
        return null;
    }

    /**
     * Never overwrites an existing price. It fills only an empty one, and only when secondary
     * rules exist, and returns true only if that produced a non-empty price.
     */
    public final boolean applyProbabilityIfDefined(AttachOrderState probabilityState) {
        if (isEmpty(probabilityState.getPriceText()) && this.secondaryOrderRules != null) {
            probabilityState.apply(this.secondaryOrderRules, this.record, this.positionOrder);
            return !isEmpty(probabilityState.getPriceText());
        }
        return false;
    }

    public AttachOrderState getProfitTakerState() {
        return profitTakerProbability;
    }

    public AttachOrderState getStopLossState() {
        return stopLossProbability;
    }

    /**
     * Returns null when neither price is available; when only one is, the other extra is put as
     * null.
     */
    public Intent buildResultIntent() {
        Double takerPrice = probabilityPrice(true);
        Double stopLossPrice = probabilityPrice(false);
        if ((takerPrice != null) || (stopLossPrice != null)) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("sab.gt.activity.exit.strategy.profit.taker.price", takerPrice);
            resultIntent.putExtra("sab.gt.activity.exit.strategy.stop.loss.price", stopLossPrice);
            return resultIntent;
        }
        return null;
    }

    public AttachOrderState getProbabilityFor(boolean profitTaker) {
        return profitTaker ? profitTakerProbability : stopLossProbability;
    }

    /**
     * Asks for probabilities only when the parent rules are loaded, the record's Y2 flag is true,
     * and a state still lacks a probability. Prices go in taker-then-stop-loss order over a window
     * from now to now plus estimatedRangeDuration, and the callback reads results in that same
     * order.
     */
    public void requestProbabilityIfNeeded() {
        if (this.parentOrderRules == null) {
            MessageUtils.logError("ignore requestProbabilityIfNeeded - no orderRules");
            return;
        }
        Boolean y2Available = this.record.getY2();
        if (objectsEqual(y2Available, true)) {
            PriceProbability taker = this.profitTakerProbability.getProbability();
            final PriceProbability stopLoss = this.stopLossProbability.getProbability();
            final PriceRule priceRuleSet = parentOrderRules.getPriceRuleSet();

            List<String> yValues = new ArrayList<>();
            // For example, if the taker already has a probability, only the stop-loss price is
            // sent, so the result at index 0 belongs to the stop loss.
            if (taker == null) {
                yValues.add(Double.toString(priceRuleSet.parseValue(this.profitTakerProbability.getPriceText())));
            }
            if (stopLoss == null) {
                yValues.add(Double.toString(priceRuleSet.parseValue(this.stopLossProbability.getPriceText())));
            }

            if (!yValues.isEmpty()) {
                final String serverId = this.record.getServerId();
                long fromDate = System.currentTimeMillis();
                long toDate = fromDate + ChartTraderModel.estimatedRangeDuration;
                ProbabilityCallback callback = new ProbabilityCallback() {
                    @Override
                    public void onError(String reason) {
                        MessageUtils.logError("IPriceProbabilityProcessor.fail: reason=" + reason);
                    }

                    @Override
                    public void onResult(List probabilities) {
                        if (!probabilities.isEmpty()) {
                            int i = 0;
                            // taker and stopLoss are the values captured when the request was
                            // built, so the index walk matches the list that was sent even if a
                            // state changes meanwhile.
                            if (taker == null) {
                                i = applyProbability(probabilities, i, profitTakerProbability);
                            }
                            if (stopLoss == null) {
                                applyProbability(probabilities, i, stopLossProbability);
                            }

                            ExitStrategyActivity activity = (ExitStrategyActivity) activity();
                            if (activity != null) {
                                activity.onPriceProbabilityLoaded();
                            }
                        } else {
                            MessageUtils.logError("IPriceProbabilityProcessor.onProbabilities: no probabilities comes from server");
                        }
                    }

                    // Always advances the index, even on a missing or null entry, so the next
                    // state still reads its own position in the result list.
                    public final int applyProbability(List probabilities, int i, AttachOrderState probabilityState) {
                        if (i < probabilities.size()) {
                            if (((PriceProbability) probabilities.get(i)) != null) {
                                probabilityState.setProbability((PriceProbability) probabilities.get(i));
                            } else {
                                MessageUtils.logError("Null(-> not parcelable) probability arrived from server for index = " + i);
                            }
                        } else {
                            MessageUtils.logError("no price probability comes from server for index=" + i);
                        }
                        return i + 1;
                    }
                };

                Control.getInstance().sendLegsHistory(callback, serverId, toDate, yValues);
            }
        } else {
            MessageUtils.logWithFlag("requestProbabilityIfNeeded ignored: estimatedPriceRangeAvailable=" + y2Available + " for serverId=" +  this.record.getServerId(), true);
        }

    }

    @Override
    public void attachActivity(Activity activity){
        attachActivity((ExitStrategyActivity) activity);
    }

    public void attachActivity(ExitStrategyActivity activity){
        editor.attachActivity(activity);
        super.attachActivity(activity);
    }

    /**
     * Delegates to resumeActivity, which runs the superclass detach, then installs fresh editor
     * callbacks, resumes the editor and notifies the activity.
     */
    @Override
    public void detachActivity(Activity activity) {
        resumeActivity((ExitStrategyActivity) activity);
    }

    public void resumeActivity(ExitStrategyActivity activity) {
        super.detachActivity(activity);
        OrderEntryCallbacks2 orderCallbacks = createOrderCallbacks();
        editor.setCallbacks(orderCallbacks);
        editor.onResume(activity);
        activity.onParentOrderLoaded();
    }

    /**
     * Keeps the created handler in baseSubscription, which getSubscriptionState and every sync
     * depend on.
     */
    @Override
    public ActivityStateHandler createStateHandler(){
        return baseSubscription = new ExitStrategyChartSubscription(this);
    }

    /**
     * onRecordChanged is posted to run later, while the position rules request goes out
     * immediately with whatever parent rules are present, possibly null.
     */
    public void startSubscription() {
        post(() -> onRecordChanged());
        this.getSubscriptionHandler().requestRulesForPosition(this.parentOrderRules);
    }

    /**
     * Rules marked as secondary update the exit states; any other rules are treated as the
     * parent's.
     */
    public void onOrderRulesReceived(OrderRulesResponse rules){
        if (OrderRulesType.secondary(rules.getOrderRulesType())) {
            onSecondaryOrderRulesLoaded(rules);
        } else {
            onOrderRulesLoaded(rules);
        }
    }

    @Override
    public void showMessage(String message){
        showMessageThenFinish(message);
    }

    /**
     * Sends nothing when logged out. An existing order in SUBMITTED status with a positive
     * cumulative fill, such as 50 shares, blocks submission with a warning. Otherwise the request
     * is built and sent only if it isn't null.
     */
    public void submitOrder() {
        if (Control.getInstance().isLoggedIn()) {
            boolean placeOrder = true;
            Long orderId = getPositionOrder().orderId();
            if (orderId!=null){
                OrderSubscription order = getMainOrder();
                Number cumFill = order.getCumFill();
                if (stringsEqual(order.getOrdStatus(), OrderStatus.SUBMITTED.getId()) && cumFill!=null && cumFill.doubleValue()>0){
                    String warning = AndroidResources.getString(R.string.ORDER_HAS_PARTIALLY_FILLED_MSG);
                    setMessageState(warning);
                    placeOrder = false;
                }
            }
            if (placeOrder) {
                Order orderRequest = buildOrderRequest();
                if (orderRequest != null) {
                    refresh();
                    Control.getInstance().sendOrderRequest(orderRequest, getMessenger());
                } else
                    MessageUtils.logWarning("submit ignored - null orderRequest");
            }
        }
        else {
            MessageUtils.logWarning("submit ignored - not logged in");
        }
    }

    @Override
    public void requestOrderUpdate(Long orderId, Long parentOrderId, boolean p) {

    }

    /**
     * Any status report for an order, whatever its ids or status, triggers the back state.
     */
    @Override
    public void applyOrderStatus(Long instanceId, Long systemId, String status){
        backState.handle();
    }

    /**
     * Cached parent rules are replayed through onOrderRulesLoaded on every start; without them an
     * initial rules request is made.
     */
    @Override
    public void startState(){
        super.startState();
        editor.startState();
        if (parentOrderRules==null){
            editor.requestInitialRulesIfNeeded();
        }
        else {
            onOrderRulesLoaded(parentOrderRules);
        }
    }

    @Override
    public void stopState(){
        editor.pause();
        super.stopState();
    }

    /**
     * Syncs the exit states into the chart model, forwards the main order (possibly null), and
     * requests missing probabilities. The activity is notified through a task posted to its UI
     * thread.
     */
    public final void syncAll() {
        updatePositionState();
        getSubscriptionState().onOrderUpdate(mainOrder);

        requestProbabilityIfNeeded();
        final ExitStrategyActivity activity = (ExitStrategyActivity) this.activity();
        if (activity != null) {
            activity.runOnUiThread(() -> notifyParentOrderLoaded(activity));
        }
    }

    public void resetSubscription(){
        editor.activateSnapshot();
    }

    public void cancelSubscription(){
        editor.subscribeRecord();
    }

    /**
     * Most callbacks are no-ops or only log. The order adoption logic lives in
     * updateMainOrderFromOrderData.
     */
    public final OrderEntryCallbacks2 createOrderCallbacks() {
        return new OrderEntryCallbacks2(){

                @Override
                public Order createOrderRequest(boolean handleIntent, boolean b) {
                    return null;
                }

                @Override
                public View findViewById(int viewId) {
                    return null;
                }

                @Override
                public Activity getActivity() {
                    return ExitStrategySubscription.this.activity();
                }

                @Override
                public void onOrderPreviewData(OrderPreviewRequest.OrderPreviewResponse data) {

                }

                @Override
                public void onOrderSubmitted(Activity activity, Long orderId, String orderOrigin) {
                    if (activity instanceof ExitStrategyActivity) {
                        ((ExitStrategyActivity) activity).onOrderSubmitted();
                    }
                }

                @Override
                public void orderRequestFailed(String reason) {
                    MessageUtils.logError("orderRequestFailed reason=" + reason);
                }

                @Override
                public void processOrderRules(OrderRulesResponse rules, char side) {

                }

                // On the first call, adopts the subscription's order as both the main order and
                // the field source. It then requests secondary rules if the parent rules are
                // loaded, and applies secondary rules already held. Every call then updates the
                // chart model, the activity and the last status.
                @Override
                public void updateMainOrderFromOrderData() {
                    OrderSubscription orderData = getSubscriptionHandler().getSubscription().getOrder();
                    if (ExitStrategySubscription.this.mainOrder == null) {
                        ExitStrategySubscription.this.mainOrder = orderData;

                        ExitStrategySubscription.this.positionOrder = ExitStrategySubscription.this.mainOrder;

                        if (parentOrderRules != null) {
                            getSubscriptionHandler().requestSecondaryRules(mainOrder, parentOrderRules);
                        } else {
                            MessageUtils.logError("orderRules not yet loaded - skipped requestSecondaryRules");
                        }

                        if (secondaryOrderRules != null) {
                            applyRules(secondaryOrderRules);
                        }
                    }
                    ChartTraderModel subscriptionState = getSubscriptionState();
                    subscriptionState.onOrderUpdate(mainOrder);
                    ExitStrategyActivity activity = (ExitStrategyActivity) activity();
                    if (activity != null) {
                        activity.onParentOrderUpdated();
                    }
                    refreshLastStatus();
                }
        };
    }

    @Override
    public String loggerName(){
        return "ExitStrategySubscription";
    }

    public static void notifyParentOrderLoaded(ExitStrategyActivity activity){
        activity.onParentOrderLoaded();
    }

}
