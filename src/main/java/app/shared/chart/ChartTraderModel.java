/*
 * Keeps the horizontal chart trader lines of one chart (order, price, alert, position and attach
 * order lines) and moves prices between those lines, the order entry data and touch gestures.
 * Order and alert feeds update their lines through syncWithOrdersModel, onOrderUpdate and
 * onAlertsUpdate, while onOrderEntryChanged and syncFromExitTool rebuild price and attach order
 * lines from order entry fields. Touch events go from onTouchEvent to the pointer down, move and
 * up handlers, which pick a line with findLineAt, drag it using the shared yScaler, chartScale and
 * priceRule, and report it through notifyLineChanged. While notifyLineChanged runs, its
 * suppressOrderEntrySync flag makes onOrderEntryChanged return early, so the echoed order entry
 * update does not rebuild the lines. Most changes to the line list are made while holding the lock
 * of lines itself, and listeners learn of them through notifyListeners.
 */
package app.shared.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.view.MotionEvent;

import account.Account;

import alerts.Alert;
import alerts.AlertManager;

import app.contract2.ContractDescriptor;
import app.contract2.SecType;

import control.Control;
import control.PriceRule;
import control.Record;
import control.SecurityEventType;

import fix.tag.FieldTags;

import app.compat.AndroidResources;

import orders.OrderRecord2;
import orders.OrderRulesResponse;
import orders.OrderSubscription;
import orders.OrderTypeToken;
import orders.OrdersListener2;

import app.orders.ui.OrderRow;

import res.StringIds2;

import app.shared.activity.orders.AttachOrderState;
import app.shared.activity.orders.OrderEntryDataHolder;
import app.shared.activity.orders.OrderFieldsSource;
import sab.gt.shared.orders.OrderStatus;
import app.shared.util.BaseUIUtil;

import app.study.PriceDataSource;
import app.study.PriceRangeCallback;
import app.study.SeriesLayout;
import app.study.ValueScaler;

import app.tablemodel.ListItem;

import text.CoreUtils;

import utils.MessageUtils;
import utils.NumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manages chart trader lines and handles interactions with chart trader lines (price drag);
   pushes chart trader price changes to order entry.
 */
public class ChartTraderModel {
    /**
     * Master list of every line kind. Code that changes it synchronizes on this list, and readers
     * that need a stable view take getLinesCopy.
     */
    public final List<ChartTraderLine> lines = new ArrayList<ChartTraderLine>();
    /**
     * Lines used for display and hit testing by getDisplayLines when not null. removeLine and
     * syncWithOrdersModel remove entries here as well as from lines, and setOrderLines can replace
     * the whole list.
     */
    public List<ChartTraderLine> orderLines = new ArrayList<ChartTraderLine>();
    /**
     * Copy-on-write set, so a listener may add or remove listeners from inside onLineChanged
     * without breaking the running loop, and adding the same listener twice has no effect.
     */
    public final Set<ChartTraderListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Divisor between the y scaler's source values and prices: guessPriceFromChart divides the
     * scaler's min and max by it, and drags receive it too.
     */
    public long chartScale;
    /**
     * Price rules used to parse, round, format and step prices; each rules update wraps the
     * previous value instead of discarding it.
     */
    public PriceRules priceRule = new PriceRules(PriceRule.createDefault(), null);
    /**
     * When true, a primary limit price line is kept on the chart and order lines are faded and
     * can't be touched (see setChartTraderEnabled).
     */
    public boolean chartTraderEnabled = false;

    /**
     * Id of the pointer that drives the current gesture; INVALID_POINTER_ID means no gesture is in
     * progress.
     */
    public int activePointerId = MotionEvent.INVALID_POINTER_ID;
    public ValueScaler yScaler;
    /**
     * Last order entry data received; syncWithOrderEntry replays it to rebuild the price lines.
     */
    public OrderEntryDataHolder orderEntryData;
    public Record contract;

    /**
     * Order type of the previous onOrderEntryChanged call, used to detect a type change and move
     * focus to the new type's primary line.
     */
    public OrderTypeToken lastOrderTypeToken;
    /**
     * True only while notifyLineChanged is calling listeners; onOrderEntryChanged returns early
     * while it is set.
     */
    public boolean suppressOrderEntrySync;
    /**
     * Order being edited in order entry; it is set once from the first change that carries an
     * order id, and syncWithOrdersModel skips that order.
     */
    public Long editedOrderId;
    /**
     * Line taken by the current drag, or null; set on pointer down on a movable line and cleared
     * on pointer up or cancel.
     */
    public ChartTraderLine draggedLine;

    /**
     * Line last touched by a pointer down. This field is separate from each line's own focused
     * flag, which getFocusedLine and findSelectedLine read.
     */
    public ChartTraderLine focusedLine;

    public ChartView.Mode mode;
    public final boolean filterByAccount;

    /**
     * Set by initAlertListener; unsubscribeAlerts only acts when it is not null.
     */
    public OrdersListener2 alertListener;
    public final alerts.AlertsModel alertManager;

    /**
     * When false, syncWithOrdersModel treats the order list as empty, which removes every order
     * line.
     */
    public boolean showJaltaVio;

    /**
     * Price line kinds per order type. The first entry of each list is the primary line: it gets
     * the enabled flag and default focus in onOrderEntryChanged.
     */
    public static final Map<OrderTypeToken, List<ChartTraderLinePriceType>> ORDER_TYPE_TOKENS = new HashMap<OrderTypeToken, List<ChartTraderLinePriceType>>();
    public Double parentPrice;
    public boolean isNewOrder;
    public Double positionAveragePrice;
    public SecurityEventType orderSide;

    /**
     * Time span of the estimated price range request.
     */
    public static final long estimatedRangeDuration = TimeUnit.DAYS.toMillis(30);
    /**
     * Upper bound of the estimated price range.
     */
    public Double estMaxPrice;
    /**
     * Lower bound of the estimated price range.
     */
    public Double estMinPrice;
    /**
     * The position of the parabola on the x-axis.
     */
    public Integer parabolaStartTickIndex;

    /**
     * Gain, transparent and loss fill colors of the parabola, computed on the first
     * getGradientColors call and reused afterwards.
     */
    public int[] gradientColors;
    /**
     * Size of the cached parabola arrays; they are reallocated only when the number of needed
     * points changes.
     */
    public int pathPointCount;
    /**
     * Pixel x of each parabola point, one point per half tick from the start tick.
     */
    public float[] parabolaXs;
    public float[] parabolaUpperYs;
    public float[] parabolaLowerYs;
    /**
     * Gradient positions: gain color at the upper edge, transparent at the middle, loss color at
     * the lower edge.
     */
    public static final float[] gradientStops = {0.0f, 0.5f, 1.0f};
    public static boolean debugMode;
    /**
     * An alert description must match this whole pattern: a name of word characters and dots, an
     * optional space, a less or greater sign, an equals sign, an optional space, then the captured
     * number. For example "price >= 12.5" matches and captures 12.5.
     */
    public final Pattern alertPattern = Pattern.compile("[\\w\\.]+\\s?[\\>\\<]=\\s?(\\d+.?\\d*)");
    /**
     * Last price parsed when the estimated range was requested; the parabola starts from it. It
     * stays set after a request, so later requests are skipped until an error clears it.
     */
    public Double referencePrice;
    public Boolean estimatedPriceRangeAvailable;
    /**
     * Static counter for ids of lines that have no server order id. It counts down from -1, so
     * each such line gets a distinct negative id across all model instances.
     */
    public static long nextLocalId = -1;

    /**
     * Returns null for order types that have no price lines.
     */
    public static List<ChartTraderLinePriceType> getLinePriceTypes(
            OrderTypeToken orderTypeToken) {
        return ORDER_TYPE_TOKENS.get(orderTypeToken);
    }

    /**
     * True only for order types registered in the static block.
     */
    public static boolean hasLinePriceTypes(OrderTypeToken orderTypeToken) {
        return ORDER_TYPE_TOKENS.containsKey(orderTypeToken);
    }

    /**
     * @return the price field tags used by the lines of the specified order type
     */
    public static ArrayList<Object> getPriceFieldTags(OrderTypeToken orderTypeToken) {
        // Maps each line kind of the order type to the order field it edits, keeping the line
        // order. For example STOP_LIMIT gives STOP_PRICE then LIMIT_PRICE, and LIT gives
        // STOP_PRICE then LIMIT_PRICE, because trigger lines use STOP_PRICE and price cap lines
        // use LIMIT_PRICE. An unregistered type gives an empty list.
        final List<ChartTraderLinePriceType> linePriceTypes = getLinePriceTypes(orderTypeToken);
        final ArrayList<Object> fieldTags = new ArrayList<>();
        if (linePriceTypes != null) {
            for (ChartTraderLinePriceType linePriceType : linePriceTypes) {
                switch (linePriceType) {
                    case limit:
                        fieldTags.add(FieldTags.LIMIT_PRICE);
                        break;
                    case stop:
                        fieldTags.add(FieldTags.STOP_PRICE);
                        break;
                    case trigger:
                        fieldTags.add(FieldTags.STOP_PRICE);
                        break;
                    case priceCap:
                        fieldTags.add(FieldTags.LIMIT_PRICE);
                        break;
                    default:
                        break;
                }
            }
        }
        return fieldTags;
    }


    /**
     * @return whether chart tool can be activated for the specified contract
     */
    public static boolean isChartTraderAvailable(Record contract) {
        // A null contract is rejected here, so isSupportedContract below always gets a non-null
        // record.
        if(contract == null)
            return false;
        // All three checks must pass: ChartHelper.isRecordInactive must return true, the contract
        // type must be supported, and the contract must not be expired.
        return ChartHelper.isRecordInactive(contract) && isSupportedContract(contract) && !contract.isExpired();
    }

    /**
     * Rejects combos (descriptors with legs), bonds, indexes and unknown security types, and also
     * requires isExercisable to be true; a null exercisable flag counts as false. The record and
     * its contract descriptor must not be null.
     */
    public static boolean isSupportedContract(Record quote) {
        final ContractDescriptor cd = quote.getContractDescriptor();
        final String code = quote.getSecType();
        final Boolean exercisable = quote.isExercisable();

        boolean combo = cd.hasLegs();
        final SecType secType = SecType.fromCode(code);
        boolean bond = SecType.BOND == secType;
        boolean index = SecType.INDEX == secType;
        if( isDebug() ) {
            MessageUtils.logDebug("ChartTraderModel.isSupportedContract() isCombo=" + combo + "; isBond=" + bond + "; isIndex=" + index);
        }

        return !(combo || bond || index || secType == SecType.UNKNOWN) && MessageUtils.boolOrDefault(exercisable, false);
    }

    /**
     * An order can be modified when OrderStatus allows cancellation and does not report the status
     * as inactive.
     */
    public static boolean isOrderModifiable(String orderStatus) {
        return OrderStatus.cancellationAllowed(orderStatus) &&
            !OrderStatus.isInactive(orderStatus);
    }

    /**
     * Adds filled orders to the modifiable ones, so filled orders also count as actionable.
     */
    public static boolean isOrderActionable(String orderStatus) {
        return (isOrderModifiable(orderStatus) ||
                CoreUtils.stringsEqual(orderStatus, OrderStatus.FILLED.getId()));
    }

    static {
        // Registers the line kinds of each supported order type; the first kind listed is the
        // primary line, for example stop before limit for STOP_LIMIT.
        ORDER_TYPE_TOKENS.put(OrderTypeToken.LIMIT, Arrays.asList(
            ChartTraderLinePriceType.limit
        ));
        ORDER_TYPE_TOKENS.put(OrderTypeToken.STOP, Arrays.asList(
            ChartTraderLinePriceType.stop
        ));
        ORDER_TYPE_TOKENS.put(OrderTypeToken.STOP_LIMIT, Arrays.asList(
            ChartTraderLinePriceType.stop,
            ChartTraderLinePriceType.limit
        ));
        ORDER_TYPE_TOKENS.put(OrderTypeToken.MIT, Arrays.asList(
            ChartTraderLinePriceType.trigger
        ));
        ORDER_TYPE_TOKENS.put(OrderTypeToken.LIT, Arrays.asList(
            ChartTraderLinePriceType.trigger,
            ChartTraderLinePriceType.limit
        ));
        ORDER_TYPE_TOKENS.put(OrderTypeToken.TRAILING_STOP, Arrays.asList(
            ChartTraderLinePriceType.stop
        ));
        ORDER_TYPE_TOKENS.put(OrderTypeToken.TRAILING_STOP_LIMIT, Arrays.asList(
            ChartTraderLinePriceType.stop,
            ChartTraderLinePriceType.limit
        ));
        ORDER_TYPE_TOKENS.put(OrderTypeToken.RELATIVE, Arrays.asList(
            ChartTraderLinePriceType.limit
        ));
        ORDER_TYPE_TOKENS.put(OrderTypeToken.LIMIT_ON_CLOSE, Arrays.asList(
            ChartTraderLinePriceType.limit
        ));
        ORDER_TYPE_TOKENS.put(OrderTypeToken.MIDPRICE, Arrays.asList(
            ChartTraderLinePriceType.priceCap
        ));
    }

    /**
     * Same as the two-argument constructor with account filtering off.
     */
    public ChartTraderModel(ChartView.Mode mode) {
        this(mode, false);
    }

    public ChartTraderModel(ChartView.Mode mode, boolean filterByAccount) {
        this.mode = mode;
        this.filterByAccount = filterByAccount;
        // Each model gets its own alerts model from Control, used to look up alerts by id and to
        // unsubscribe.
        alertManager = Control.getInstance().newPendingState();
    }

    /**
     * Enable default limit line if chart trader enabled.
     */
    public void activateIfEnabled() {
        // The result of addLineIfEnabled is dropped here and listeners are not notified.
        addLineIfEnabled();
    }

    /**
     * Synchronize lines and existing orders.
     */
    public void onOrderUpdate(OrderSubscription order) {
        // A matching order line is resynced only when its order type is supported, but it still
        // counts as matched, so no duplicate line is created. When no order line matches, a new
        // line that can't be touched or moved is added, but only if syncWithOrderData accepts the
        // order. Listeners are notified even when the order is null.
        if ( order != null) {
            synchronized (lines) {
                final Long orderId = order.orderId();
                boolean updated = false;
                for (ChartTraderLine line : lines) {
                    if( line.getType() == ChartTraderLineType.order && CoreUtils.objectsEqual(line.getOrderId(),orderId)) {
                        if (isSupportedOrderType(order.getOrderType())) {
                            line.syncWithOrderData(order, priceRule);
                        }
                        updated = true;
                    }
                }
                if(!updated) {
                    final ChartTraderLine line = new ChartTraderLine(ChartTraderLineType.order,orderId);
                    line.setTouchable(false);
                    line.setMovable(false);
                    line.setFaded(false);
                    if(line.syncWithOrderData(order, priceRule)) {
                        lines.add(line);
                    }
                }
            }
        }
        notifyListeners();
    }

    /**
     * Sends at most one request at a time: it needs no reference price yet and an availability
     * flag of true, so a null flag or a missing last price does nothing. The range covers now plus
     * estimatedRangeDuration (30 days) for the contract's ISIN. On success both bounds are parsed
     * and listeners redraw; on error the reference price is cleared so the next call sends the
     * request again.
     */
    public final void requestEstimatedPriceRange() {
        if (referencePrice == null && CoreUtils.objectsEqual(estimatedPriceRangeAvailable, true)) {

            String lastPriceString = contract.getLastPrice();
            if (CoreUtils.isNotBlank(lastPriceString)) {
                final Double referencePrice = priceRule.parsePrice(lastPriceString);
                if (referencePrice != null) {
                    this.referencePrice = referencePrice;
                    String isin = contract.getIsin();
                    long from = System.currentTimeMillis();
                    long end = from + estimatedRangeDuration;

                    // send request
                    MessageUtils.logWithFlag("%%%  requestEstimatedPriceRange...", true);
                    Control.getInstance().sendQuoteRequest(new PriceRangeCallback() {
                        @Override
                        public void onSuccess(String priceRangeLow, String priceRangeHigh) {
                            MessageUtils.logDebug("got requestEstimatedPriceRange: estMinPrice=" + priceRangeLow
                                    + "; estMaxPrice=" + priceRangeHigh);
                            estMinPrice = priceRule.parsePrice(priceRangeLow);
                            estMaxPrice = priceRule.parsePrice(priceRangeHigh);
                            notifyListeners();
                        }

                        @Override
                        public void onError(String reason) {
                            MessageUtils.logError("IEstimatedPriceRangeProcessor.fail: reason=" + reason );
                            ChartTraderModel.this.referencePrice = null;
                        }
                    },isin,end);
                }
            }
        }
    }

    /**
     * Updates the price rules when new ones are given, then makes the order lines match the order
     * list. Each order line looks for its order; a found order is taken off the working copy so it
     * is not added twice, and the line is resynced only for a supported status and type, otherwise
     * it is removed. Orders left on the copy get new lines, except the edited order and hidden or
     * unsupported ones. On a contract where the chart trader is not available, all order lines are
     * removed.
     */
    public void syncWithOrdersModel(List<? extends ListItem> model3Orders, PriceRule r,
                                     List priceIncrementRules, List priceAxisValues) {
        if(r != null) {
            priceRule = new PriceRules(r,
                priceRule,
                priceIncrementRules,
                priceAxisValues);
        }

        // Nothing to do when there are neither lines nor orders, and listeners are not notified in
        // that case.
        final int linesSize = lines.size();
        final int ordersSize = model3Orders.size();
        if(linesSize == 0 && ordersSize == 0)
            return;

        // Working copy, so the removals below do not change the caller's list.
        final List<ListItem> orders = new ArrayList<ListItem>(model3Orders);
        boolean debug = isDebug();
        if(debug)
            MessageUtils.logDebug("syncWithOrdersModel() showLiveOrder="+showJaltaVio+"; lines.num="+linesSize+"; orders.num="+ordersSize);

        // With live orders hidden the working list is empty, so every existing order line finds no
        // match and is removed below.
        if(!showJaltaVio) {
            orders.clear();
            orderLines.clear();
        }

        synchronized (lines) {
            final ListIterator<ChartTraderLine> linesIterator = lines.listIterator();
            if(isChartTraderAvailable(contract)) {
                while (linesIterator.hasNext()) {
                    final ChartTraderLine line = linesIterator.next();
                    if (line.getType() == ChartTraderLineType.order) {
                        final Long lineOrderId = line.getOrderId();

                        boolean updated = false;
                        for (int i = 0, size = orders.size(); i < size; i++) {
                            final ListItem item1 = orders.get(i);

                            final OrderRecord2 orderModel3 = ((OrderRow) item1).getOrder();

                            // The line's order id must not be null, because equals is called on
                            // it.
                            if (!isOrderHidden(orderModel3, contract) && lineOrderId.equals(orderModel3.getOrderId())) {
                                final String orderStatus = orderModel3.getOrderStatus();

                                // Removing the order here keeps it out of the new line pass that
                                // follows; the index loop ends at the break below, so the shifted
                                // list is not walked any further.
                                orders.remove(i);

                                if (isOrderStatusSupported(orderStatus) && isSupportedOrderType(orderModel3.getOrderType())) {
                                    line.syncWithOrder(orderModel3, priceRule, contract);

                                    updated = true;
                                    if (debug)
                                        MessageUtils.logDebug(" updated existing ChartTraderLine: " + line);
                                }

                                break;
                            }
                        }

                        // Covers both an order that has disappeared and one whose status or type
                        // can no longer be shown.
                        if (!updated) {
                            if (debug)
                                MessageUtils.logDebug(" existing line does not correspond to any displayable order - removing line: " + line);

                            linesIterator.remove();
                            orderLines.remove(line);
                        }
                    }
                }
                // add new lines
                final boolean movable = mode.isMovableOrderLines();
                for (int i = 0, size = orders.size(); i < size; i++) {
                    final ListItem item = orders.get(i);
                    final OrderRecord2 orderModel3 = ((OrderRow) item).getOrder();
                    if(isOrderHidden(orderModel3, contract)) {
                        continue;
                    }

                    final Long orderId = orderModel3.getOrderId();
                    // The order being edited is shown through price lines instead, so no order
                    // line is created for it.
                    if (!CoreUtils.objectsEqual(orderId, editedOrderId)) {
                        final String orderStatus = orderModel3.getOrderStatus();
                        final String orderType = orderModel3.getOrderType();
                        final OrderTypeToken orderTypeToken = OrderTypeToken.fromKey(orderType);
                        if (debug)
                            MessageUtils.logDebug("  orderType=" + orderType + "; orderTypeToken: " + orderTypeToken + "; orderStatus=" + orderStatus);
                        if (orderTypeToken != null && supportsOrderType(orderTypeToken) && isOrderStatusSupported(orderStatus)) {
                            final ChartTraderLine orderLine = new ChartTraderLine(ChartTraderLineType.order, orderId);
                            orderLine.setTouchable(movable);
                            orderLine.setMovable(movable);
                            // New order lines are faded in price select mode, and in chart trader
                            // mode while trading from the chart is enabled, matching what
                            // updateOrderLinesActive does when the chart trader is toggled.
                            orderLine.setFaded(mode == ChartView.Mode.priceSelect ||
                                    (mode == ChartView.Mode.chartTrader &&
                                            chartTraderEnabled));

                            // The line is kept only if syncWithOrder accepts the order.
                            if (orderLine.syncWithOrder(orderModel3, priceRule, contract)) {
                                lines.add(orderLine);

                                if (debug)
                                    MessageUtils.logDebug(" added new ChartTraderLine: " + orderLine);
                            } else {
                                if (debug)
                                    MessageUtils.logDebug(" ignored ChartTraderLine for order: " + item);
                            }
                        }
                    } else {
                        if (debug)
                            MessageUtils.logDebug("   exclude currently edited order: orderId=" + orderId);
                    }
                }
            }
            else {
                // unsupported contract type - remove existing order lines
                while (linesIterator.hasNext()) {
                    // Only order lines are removed; price, alert and other lines stay.
                    final ChartTraderLine line = linesIterator.next();
                    if (line.getType() == ChartTraderLineType.order) {
                        if( debug )
                            MessageUtils.logDebug("contract type does not support order line, removing line: " + line);
                        linesIterator.remove();
                        orderLines.remove(line);
                    }
                }
            }
        }
        notifyListeners();
    }

    /**
     * Only the first call sets the start tick, to the last index of the data source; later calls
     * keep it, so the parabola stays anchored while new bars arrive.
     */
    public final void setParabolaStartTick(PriceDataSource dataSource) {
        if(parabolaStartTickIndex == null) {
            parabolaStartTickIndex = dataSource.size() - 1;
        }
    }

    /**
     * Updates the estimated price range availability of the contract and requests the
     * estimated price range if available.
     * @return Whether the availability changed
     */
    public boolean updateEstimatedRangeAvailability() {
        // No contract yet (the chart subscribes after its first layout; the exit strategy screen
        // pushes its record before that): nothing known, nothing changes.
        final Boolean currentContractEstimatedPriceAvailability = contract != null ? contract.getEstimatedPriceRangeAvailable() : null;
        final boolean canShowProfitDetails = !CoreUtils.objectsEqual(estimatedPriceRangeAvailable, currentContractEstimatedPriceAvailability);
        // The availability is copied from the contract only when it differs. A switch to false
        // moves the chart to exitStrategyNoParabola mode.
        if (canShowProfitDetails) {
            estimatedPriceRangeAvailable = currentContractEstimatedPriceAvailability;
            MessageUtils.logWithFlag("estimatedPriceRangeAvailable changed: " + currentContractEstimatedPriceAvailability,true);
            if (CoreUtils.objectsEqual(currentContractEstimatedPriceAvailability, false)) {
                mode = ChartView.Mode.exitStrategyNoParabola;
                MessageUtils.logWithFlag("set chart mode to exitStrategyNoParabola", true);
            }
            notifyListeners();
        }

        // Called on every update, not only on a change; it does nothing unless the flag is true
        // and no reference price is held, so a null contract (flag stays null) never reaches the
        // contract lookups.
        requestEstimatedPriceRange();
        return canShowProfitDetails;
    }

    /**
     * The chart mode decides which statuses are shown.
     */
    public final boolean isOrderStatusSupported(String orderStatus) {
        return mode.supportOrderStatus(orderStatus);
    }

    /**
     * An unknown key gives a null token, which supportsOrderType rejects.
     */
    public final boolean isSupportedOrderType(String orderModel3Orders) {
        final OrderTypeToken orderTypeToken = OrderTypeToken.fromKey(orderModel3Orders);
        return supportsOrderType(orderTypeToken);
    }

    /**
     * Flips the flag through setChartTraderEnabled, so the default limit line and the order line
     * fading follow it, then redraws.
     */
    public void toggleChartTrader() {
        setChartTraderEnabled(!chartTraderEnabled);
        notifyListeners();
    }

    /**
     * Draws nothing until both a reference price and an order side are known. pcp fills and
     * outlines the parabola, and focusLinePaint draws the vertical start line.
     */
    public void drawChart(Canvas canvas, Paint pcp, Paint focusLinePaint, SeriesLayout sl,
                          PriceDataSource dataSource, ChartTheme theme ) {
        if (referencePrice != null && orderSide != null) {
            // Anchors the start tick on the first draw, before converting it to pixels.
            setParabolaStartTick(dataSource);

            // The data source offset is passed on as the tick interval and multiplies each
            // parabola price before it goes through the y scaler.
            final long tickInterval = dataSource.getOffset();
            final ValueScaler xScaler = sl.getData();
            final float startPixel = xScaler.toPixelFloat(parabolaStartTickIndex);
            final ValueScaler yScaler = sl.getCachedRange();
            final int right = sl.getRight();

            final int top = sl.getTop();
            final int bottom = sl.getBottom();
            final Path startLine = new Path();
            startLine.moveTo(startPixel, top);
            startLine.lineTo(startPixel, bottom);
            canvas.drawPath(startLine, focusLinePaint);
            // The curve itself needs both estimated bounds and enough bars to the right of the
            // start tick.
            drawParabolaCurve(canvas, pcp, theme, tickInterval, xScaler, yScaler, right);
        }
    }

    /**
     * Draw the parabola curve who's base point is th reference price.
     * @param canvas Canvas to draw on.
     * @param pcp price line paint
     * @param theme theme
     * @param tickInterval time span between value pollInterval
     * @param xScaler xScaler
     * @param yScaler yScaler
     * @param right right edge of the series area in pixels
     */
    public final void drawParabolaCurve(final Canvas canvas, final Paint pcp,
                                   final ChartTheme theme, final long tickInterval,
                                   ValueScaler xScaler, ValueScaler yScaler, int right) {
        if ( estMaxPrice != null && estMinPrice != null ) {
            // Tick index at the right edge of the series area.
            final long windowRightTick = xScaler.toSource(right);

            // Number of ticks between the start tick and the right edge; the parabola spans this
            // width.
            final int tickCount = (int) (windowRightTick - parabolaStartTickIndex);

            // More than two ticks are needed, otherwise the branch below logs a warning and skips
            // the curve.
            if (tickCount > 2) {
                // Distances from the reference price to the estimated upper and lower bounds, in
                // price units.
                final double maxYSrcRef = estMaxPrice - referencePrice;
                final double minYSrcRef = referencePrice - estMinPrice;
                // Scale factors chosen so that sqrt(x / factor) equals the bound distance at x =
                // tickCount. Example: reference 100, upper bound 110, tickCount 4 gives factor 4 /
                // 100 = 0.04, and at x = 4 the offset is sqrt(4 / 0.04) = 10, reaching 110.
                final double maxYFactor = tickCount / (maxYSrcRef * maxYSrcRef);
                final double minYFactor = tickCount / (minYSrcRef * minYSrcRef);

                Path parabolaPath;
                // One point per half tick plus the start point, for example 9 points for 4 ticks,
                // so every quadTo segment gets a middle control point.
                final int parabolaPathPointSize = 2 * tickCount + 1;
                // The arrays are reused across frames and reallocated only when the width in ticks
                // changes.
                if( pathPointCount != parabolaPathPointSize ) {
                    pathPointCount = parabolaPathPointSize;
                    parabolaXs = new float[pathPointCount];
                    parabolaUpperYs = new float[pathPointCount];
                    parabolaLowerYs = new float[pathPointCount];
                }
                for (int i = 0; i < pathPointCount; i++) {
                    // Point i sits i / 2 ticks right of the start tick.
                    final float pointOffsetFraction = i / 2.0f;
                    parabolaXs[i] = xScaler.toPixel(parabolaStartTickIndex + pointOffsetFraction);
                    final double pointOffsetFractionFloored = pointOffsetFraction;
                    // Price offset above the reference at this point. With the example above, x =
                    // 1 gives sqrt(1 / 0.04) = 5, so the upper edge is at 105; the width grows
                    // with the square root of time.
                    final double srcValOffsetAbovei = Math.sqrt(pointOffsetFractionFloored / maxYFactor);
                    final double srcValAbovei = referencePrice + srcValOffsetAbovei;
                    // The price is multiplied by the tick interval before the y scaler converts it
                    // to pixels; the lower edge below is computed the same way with the lower
                    // bound.
                    parabolaUpperYs[i] = yScaler.toPixel((float) (srcValAbovei * tickInterval));
                    final double srcValOffsetBelowi = Math.sqrt(pointOffsetFractionFloored / minYFactor);
                    final float srcValBeloweli = (float) ((referencePrice - srcValOffsetBelowi) * tickInterval);
                    parabolaLowerYs[i] = yScaler.toPixel(srcValBeloweli);
                }


                // draw upper
                parabolaPath = new Path();
                {
                    // The outline starts at the far right upper point, runs back along the upper
                    // edge to the start point, then out along the lower edge, giving one closed
                    // shape that opens to the right.
                    parabolaPath.moveTo(parabolaXs[pathPointCount - 1], parabolaUpperYs[pathPointCount - 1]);

                    int pathIndex = pathPointCount - 1;
                    // Each step consumes two points: the odd point as control and the next even
                    // point as end, ending at index 0. This relies on the odd point count.
                    while (pathIndex >= 2) {
                        parabolaPath.quadTo(
                            parabolaXs[pathIndex - 1], parabolaUpperYs[pathIndex - 1],
                            parabolaXs[pathIndex - 2], parabolaUpperYs[pathIndex - 2]
                        );

                        pathIndex -= 2;
                    }
                }
                // draw lower
                {
                    // Continues from the start point along the lower edge out to the far right
                    // point, again two points per step.
                    int pathIndex = 0;
                    while (pathIndex < pathPointCount - 2) {
                        parabolaPath.quadTo(
                            parabolaXs[pathIndex + 1], parabolaLowerYs[pathIndex + 1],
                            parabolaXs[pathIndex + 2], parabolaLowerYs[pathIndex + 2]
                        );

                        pathIndex += 2;
                    }
                }


                // Vertical gradient between the far right upper and lower points, so the gain
                // color fills the upper part and the loss color the lower part, with a transparent
                // middle at the reference price level.
                Shader shader = new LinearGradient(
                    0, parabolaUpperYs[pathPointCount - 1],
                    0, parabolaLowerYs[pathPointCount - 1],
                    getGradientColors(theme),
                    gradientStops,
                    Shader.TileMode.REPEAT
                );
                // Fill pass with the gradient; the shader is taken off the paint right after, so
                // the outline and later drawing with the same paint are not tinted.
                pcp.setShader(shader);
                pcp.setStyle(Paint.Style.FILL);
                canvas.drawPath(parabolaPath, pcp);
                // dispose gradient shader from further painting
                pcp.setShader(null);


                // Outline pass in translucent gray; afterwards the paint is left in
                // FILL_AND_STROKE style.
                pcp.setStyle(Paint.Style.STROKE);
                pcp.setColor(BaseUIUtil.withAlpha(Color.GRAY, 100));
                canvas.drawPath(parabolaPath, pcp);

                // restore paint style
                pcp.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                // Two or fewer ticks of room to the right of the start tick skip the curve
                // instead of drawing a degenerate one.
                MessageUtils.logWarning("Error: not enough bars to paint parabola: " + tickCount + "; parabolaStartTickIndex=" + parabolaStartTickIndex + "; rightSideTickIndex=" + windowRightTick);
            }
        }
    }

    /**
     * Colors are computed once, from the theme and the order side at the time of the first call.
     * Two theme values serve as the buy and sell colors: for a buy the buy value is the gain color
     * at the top; for a sell the two swap. Both get alpha 70, with a transparent middle. orderSide
     * must not be null on the first call.
     */
    public final int[] getGradientColors(ChartTheme theme) {
        if( gradientColors == null ) {
            final int orderBuyBackgroundColor = theme.getLabelPadding();
            final int orderSellBackgroundColor = theme.getInnerPadding();
            final int transparent = Color.argb(0, 0, 0, 0);
            final boolean buy = orderSide.isBuy();
            final int gainColor = buy ? orderBuyBackgroundColor : orderSellBackgroundColor;
            final int lossColor = buy ? orderSellBackgroundColor : orderBuyBackgroundColor;
            gradientColors = new int[]{
                BaseUIUtil.withAlpha(gainColor, 70),
                BaseUIUtil.withAlpha(transparent, 0),
                BaseUIUtil.withAlpha(lossColor, 70)
            };
        }
        return gradientColors;
    }

    /**
     * @return boolean indicating whether supplied orderType is supported by current
     * exitChart mode.
     */
    public final boolean supportsOrderType(OrderTypeToken orderTypeToken) {
        // A null token is rejected before the mode is consulted.
        return orderTypeToken != null &&mode.supportOrderType(orderTypeToken);
    }

    public PriceRules getPriceRule() {
        return priceRule;
    }

    /**
     * Applies the tick offset rule at the parent price. For an existing parent order, a line above
     * the parent price can't go lower than one increment above it, and a line below can't go
     * higher than one increment below. Example: parent 50 with increment 0.01 and a line at 52
     * sets the minimum to 50.01. A line exactly at the parent price gets no bound. parentPrice
     * must be set.
     */
    public final void clampToParentPrice(ChartTraderLine line) {
        setLineTickOffset(parentPrice, line);
        if (!isNewOrder) {
            final double parentPriceIncrement = priceRule.getPriceIncrement(parentPrice);
            final double currentPrice = line.getPrice();
            if (currentPrice > parentPrice) {
                line.setMinPrice(parentPrice + parentPriceIncrement);
            } else if (currentPrice < parentPrice) {
                line.setMaxPrice(parentPrice - parentPriceIncrement);
            }
        }
    }

    public List<ChartTraderLine> getOrderLines() {
        return orderLines;
    }

    public void setOrderLines(List<ChartTraderLine> orderLines) {
        this.orderLines = orderLines;
    }

    /**
     * Order lines lose focus once a drag ends, other kinds keep it. Listeners receive the line and
     * the event with order entry sync suppressed.
     */
    public final void finishLineDrag(MotionEvent e, ChartTraderLine line) {
        final ChartTraderLineType type = line.getType();
        if(type == ChartTraderLineType.order)
            line.setFocused(false);

        line.setTouched(false);

        notifyLineChanged(e, line);
    }

    public ChartView.Mode getMode() {
        return mode;
    }

    /**
     * A snapshot first drops every alert line. Then, for each id, the existing alert line is
     * updated from the alert, or a new one is added; it is removed when the alert is gone or its
     * description does not match alertPattern. Listeners are not notified here; AlertListener does
     * that after this returns.
     */
    public void onAlertsUpdate(List<Long> alertsModel3s, boolean isSnapshot) {
        boolean debug = isDebug();
        if(debug)
            MessageUtils.logDebug("onAlertsUpdate isSnapshot="+isSnapshot+"; orderIds="+ alertsModel3s);
        synchronized (lines) {
            if (isSnapshot) {
                // remove all existing alerts
                final ListIterator<ChartTraderLine> li = lines.listIterator();
                while (li.hasNext()) {
                    final ChartTraderLine line = li.next();
                    if (line.getType() == ChartTraderLineType.alert) {
                        li.remove();
                    }
                }
            }

            // Each id may refer to a line that is already present or to a new one, so the line
            // list is searched again for every id.
            for (int i = 0, orderIdsSize = alertsModel3s.size(); i < orderIdsSize; i++) {
                final Long orderId = alertsModel3s.get(i);

                final ListIterator<ChartTraderLine> li = lines.listIterator();
                ChartTraderLine alertLine = null;
                while (li.hasNext()) {
                    final ChartTraderLine line = li.next();
                    if (line.getType() == ChartTraderLineType.alert && orderId.equals(line.getOrderId())) {
                        alertLine = line;
                        break;
                    }
                }

                // alertManager holds the alert data; the id list only says which alerts changed.
                final Alert alert = alertManager.getAlert(orderId);
                if(alert == null) {
                    // The search loop stops right after next() returned the matching line, so
                    // li.remove() removes exactly that line. The same holds for the removal at the
                    // end of this loop.
                    if(alertLine != null)
                        li.remove();
                    continue;
                }
                final String description = alert.getDescription();
                final Matcher matcher = alertPattern.matcher(description);
                // matches() requires the whole description to fit the pattern, not only a part of
                // it.
                if(matcher.matches()) {
                    if(alertLine == null) {
                        alertLine = new ChartTraderLine(ChartTraderLineType.alert,orderId);
                        alertLine.applyPriceMatch(alert, matcher);
                        // No line was found, so the iterator is at the end of the list and the new
                        // alert line is appended.
                        li.add(alertLine);
                    } else
                        alertLine.applyPriceMatch(alert, matcher);
                } else if(alertLine != null)
                    li.remove();
            }
        }
    }

    /**
     * The order entry sync notifies on its own when it rebuilds lines, so an extra notification is
     * sent only when a default limit line was added.
     */
    public void syncAndRefresh() {
        syncWithOrderEntry();
        if(addLineIfEnabled()) {
            notifyListeners();
        }

    }

    /**
     * Populate default limit line if chartTraderEnabled
     * @return boolean whether new line added
     */
    public final boolean addLineIfEnabled() {
        // Short-circuits: no line is added while the chart trader is disabled.
        return chartTraderEnabled && addDefaultLimitLine();
    }

    /**
     * Rebuilds the price lines from order entry data. Rules are updated first; without price rules
     * or while a line change is being echoed back, it stops there. On the first change with an
     * order id, that order's lines are dropped. Then every price line is removed and recreated for
     * each price kind of the order type, using the entry price or a price guessed from the chart.
     * The dragged line is put back in place of a new line, and focus is kept on the same price
     * kind unless the order type changed.
     */
    public void onOrderEntryChanged(OrderEntryDataHolder data,Long currentOrderId,OrderRulesResponse ordersRules) {
        orderEntryData = data;

        // Only the data's own rules replace priceRule; order rules are applied on top of them.
        final PriceRule r = data.getRules();
        if(r != null) {
            priceRule = new PriceRules(r, priceRule);
        }

        if(ordersRules != null) {
            applyOrderRules(ordersRules);
        }

        boolean debug = isDebug();

        // Rules have already been updated above; no lines are changed when the data has no price
        // rules.
        if(r == null) {
            if(debug)
                MessageUtils.logWarning("ChartTraderModel.onOeChange() IGNORED - since priceRule==null");
            return;
        }

        // Set only inside notifyLineChanged, so an order entry change caused by a line change from
        // the chart does not rebuild the lines the user is dragging.
        if(suppressOrderEntrySync)
            return;

        // editedOrderId is captured only on the first change that carries an order id. That
        // order's existing lines are removed because the edited order is shown through price lines
        // instead. They are also excluded in syncWithOrdersModel.
        if(editedOrderId == null && currentOrderId != null) {
            // Remove the order line now that the order is being edited.
            synchronized (lines) {
                final ListIterator<ChartTraderLine> linesIterator = lines.listIterator();

                while( linesIterator.hasNext() ) {
                    final ChartTraderLine line = linesIterator.next();
                    // Remove line regardless of type
                    if(CoreUtils.objectsEqual(line.getOrderId(), currentOrderId)) {
                        linesIterator.remove();
                    }
                }
            }
            // Stays set for the life of the model, so later order ids do not trigger this removal
            // again.
            editedOrderId = currentOrderId;
        }

        // The focused price kind is read before removePriceLines, which would otherwise discard
        // the focused line and with it the kind to refocus.
        final ChartTraderLine focusedLine = getFocusedLine();
        ChartTraderLinePriceType focusedLinePriceType = focusedLine != null ? focusedLine.getPriceType() : null;


        // All price lines are rebuilt below; other line kinds are not touched.
        removePriceLines();
        final Object limitPriceObj = data.getLimitPrice();
        final Object stopPriceObj = data.getStopPrice();
        final Object triggerPriceObj = data.getTriggerPrice();
        final Object priceCapObj = data.getPriceCap();
        // The side from order entry decides the guessed price for secondary lines and is set on
        // each new price line.
        final char sideChar = data.side();
        final SecurityEventType side = SecurityEventType.fromCode(sideChar);
        final OrderTypeToken orderTypeToken = data.getOrderTypeToken();

        if (debug) {
            MessageUtils.logDebug("ChartTraderModel.onOeChange()" +
                " limitPriceObj="+limitPriceObj+
                "; stopPriceObj="+stopPriceObj+
                "; triggerPriceObj="+triggerPriceObj+
                "; priceCapObj="+priceCapObj+
                "; sideChar="+sideChar+
                "; side="+side+
                "; orderTypeToken=" + orderTypeToken +
                "; focusedLinePriceType=" + focusedLinePriceType + "; focusedLine=" + focusedLine);
        }

        // The first call always counts as a change, since lastOrderTypeToken starts null.
        final boolean orderTupeChanged = lastOrderTypeToken != orderTypeToken;
        lastOrderTypeToken = orderTypeToken;

        // An unregistered order type logs an error and leaves no price lines, because they were
        // removed above.
        final List<ChartTraderLinePriceType> linePriceTypes = getLinePriceTypes(orderTypeToken);
        if( debug ) {
            MessageUtils.logDebug(" linePriceTypes="+linePriceTypes);
        }
        if(linePriceTypes != null) {
            // Focus moves to the primary line when the order type changed or nothing was focused.
            if (orderTupeChanged || focusedLinePriceType == null) {
                focusedLinePriceType = linePriceTypes.get(0);

                if( debug ) {
                    MessageUtils.logDebug(" autofocus primary line: "+focusedLinePriceType);
                }
            }

            // Lines are created from last to first so that the primary line is added last;
            // findLineAt searches from the end of the list, so the primary line wins hit tests
            // where lines overlap.
            for (int i = linePriceTypes.size() - 1; i >= 0; i--) {
                final boolean primary = i == 0;
                final ChartTraderLinePriceType linePriceType = linePriceTypes.get(i);
                Double priceObj = null;
                switch( linePriceType ) {
                    case limit:
                        // Each order entry price must be a Double or null, otherwise the cast
                        // throws.
                        priceObj = (Double) limitPriceObj;
                        break;
                    case stop:
                        priceObj = (Double) stopPriceObj;
                        break;
                    case trigger:
                        priceObj = (Double) triggerPriceObj;
                        break;
                    case priceCap:
                        priceObj = (Double) priceCapObj;
                        break;
                }
                if( debug ) {
                    MessageUtils.logDebug("  linePriceType="+linePriceType+"; linePrice="+priceObj);
                }

                boolean fromChart = false;
                // replace invalid OE price by the one from chart
                final Double priceFromChart;
                // isValidPrice returns true for a null, zero, maximum or minimum price, so this
                // branch replaces a missing entry price with a price guessed from the chart; a
                // line built from a guessed price is created dimmed.
                if ( isValidPrice(priceObj) && (priceFromChart = guessPriceFromChart (primary, side)) != null ) {
                    priceObj = priceFromChart;
                    fromChart = true;
                }


                // A line is only added when the price, from order entry or from the chart, is
                // usable.
                if( !isValidPrice(priceObj) ) {
                    boolean linePriceTypeMatches = draggedLine != null &&
                            draggedLine.getPriceType() == linePriceType;

                    // removePriceLines also took the line being dragged out of the list; putting
                    // the same object back keeps the running drag working on a line that is still
                    // shown.
                    if (linePriceTypeMatches) {
                        // re-add dragged line
                        synchronized (lines) {
                            // The re-added line keeps its own price and focus instead of the entry
                            // price.
                            lines.add(draggedLine);
                        }
                        if( debug ) {
                            MessageUtils.logDebug("       re-add dragged line "+draggedLine);
                        }
                    } else {
                        // Only the primary line is enabled.
                        final ChartTraderLine line = createPriceLine(side, linePriceType, priceObj, primary,fromChart);
                        if (focusedLinePriceType == linePriceType) {
                            line.setFocused(true);
                        }


                        if (debug) {
                            MessageUtils.logDebug("       add line " + line);
                        }
                    }
                }
            }
            // Listeners are notified only for registered order types.
            notifyListeners();
        } else {
            MessageUtils.logError("unsupported ChartTraderLineOrderType: orderTypeToken="+orderTypeToken);
        }
    }



    /**
     * Removes lines of the price type only; order, alert, position and attach order lines stay.
     */
    public final void removePriceLines() {
        synchronized (lines) {
            final ListIterator<ChartTraderLine> lineIterator = lines.listIterator();
            while(lineIterator.hasNext()) {
                if(lineIterator.next().getType() == ChartTraderLineType.price) {
                    lineIterator.remove();
                }
            }
        }
    }

    public Long getEditedOrderId() {
        return editedOrderId;
    }

    /**
     * Returns true when the price is null, zero, the maximum value or PriceRule's minimum price.
     * Callers treat true as "no usable price": onOrderEntryChanged then replaces it with a chart
     * price, and guessPriceFromChart then falls back to the chart midpoint.
     */
    public final boolean isValidPrice(Double priceFromOe) {
        return MessageUtils.isNullOrZeroOrMax(priceFromOe) ||
               PriceRule.isMinPrice(priceFromOe);
    }

    /**
     * Snaps a price to one allowed by the current price rules.
     */
    public double roundPrice(double price) {
        return priceRule.toValidPrice(price);
    }

    public String formatPrice(double price) {
        return priceRule.formatPrice(price);
    }

    /**
     * Needs a reference price and both estimated bounds. It fills bounds[0] with the upper bound
     * and bounds[1] with the lower one, so the array needs at least two elements, and it fixes the
     * parabola start tick on the first call.
     */
    public boolean getParabolaBounds(PriceDataSource dataSource, double[] bounds) {
        if(referencePrice != null && estMaxPrice != null && estMinPrice != null) {
            setParabolaStartTick(dataSource);

            bounds[0] = estMaxPrice;
            bounds[1] = estMinPrice;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resets the drag state of all order lines; addDefaultLimitLine calls this before adding its
     * line.
     */
    public void resetOrderLines() {
        synchronized (lines) {
            for (ChartTraderLine line : lines) {
                if( line.getType() == ChartTraderLineType.order ) {
                    line.resetDrag();
                }
            }
        }
    }

    /**
     * Price guessing needs the y scaler, so price select mode fills in its lines once the scaler
     * arrives and nothing is shown yet.
     */
    public void setYScaler(ValueScaler yScaler)
    {
        this.yScaler = yScaler;

        // ensure price select lines are populated
        if (mode == ChartView.Mode.priceSelect) {
            // The check reads the whole list, so any existing line of any kind prevents the sync.
            if (lines.isEmpty()) {
                syncWithOrderEntry();
            }
        }
    }

    public long getChartScale() {
        return chartScale;
    }

    public void setChartScale(long chartScale) {
        this.chartScale = chartScale;
    }

    /**
     * Enabling adds a default limit line when no primary price line exists; disabling removes the
     * primary price line. Order lines are faded and locked while enabled, and restored when
     * disabled.
     */
    public void setChartTraderEnabled(boolean chartTraderEnabled)
    {
        this.chartTraderEnabled = chartTraderEnabled;
        if(chartTraderEnabled) {
            addDefaultLimitLine();
        } else {
            removePrimaryPriceLine();
        }

        updateOrderLinesActive(chartTraderEnabled);


    }

    /**
     * Works on a copy, so lines are not locked while their flags are set.
     */
    public final void updateOrderLinesActive(final boolean active) {
        for( ChartTraderLine line : getLinesCopy() ) {
            if(line.getType() == ChartTraderLineType.order) {
                line.setFaded(active);
                line.setTouchable(!active);
                line.setMovable(!active);
            }
        }
    }

    /**
     * If several price lines have the given kind, the last one in the list wins because the loop
     * does not stop at the first match. All other lines lose focus. Nothing changes when no line
     * matches, but listeners are still notified.
     */
    public void focusPriceLine(ChartTraderLinePriceType priceType) {
        synchronized (lines) {
            ChartTraderLine priceLine = null;
            for (ChartTraderLine line : lines) {
                if (line.getType() == ChartTraderLineType.price && line.getPriceType() == priceType) {
                    priceLine = line;
                }
            }
            if (priceLine != null) {
                for (ChartTraderLine line : lines) {
                    line.setFocused(line == priceLine);
                }
                focusedLine = priceLine;
            }
        }
        notifyListeners();
    }

    /**
     * Dispatches by masked action. The currently focused line is found once from a snapshot of the
     * display lines and passed to each handler. A move without a down position is ignored, and a
     * cancel ends any drag and reports the event as not handled.
     */
    public boolean onTouchEvent(MotionEvent e, PointF downPos) {
        final float x = e.getX();
        final float y = e.getY();

        final int ix = (int) x;
        final int iy = (int) y;
        boolean debug = isDebug();
        if( debug )
            MessageUtils.logDebug("onTouchChartTrader x="+ix+"; y="+iy+"; downPoint="+ downPos+"; event="+e);
        // Snapshot taken here, so the handlers do not hold the lines lock.
        final List<ChartTraderLine> displayLines = getDisplayLines();
        final ChartTraderLine currentFocusedLine = findSelectedLine(displayLines);
        if( debug )
            MessageUtils.logDebug(" currentFocusedLine="+currentFocusedLine);

        final int action = e.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return onPointerDown(e, currentFocusedLine, displayLines);
            case MotionEvent.ACTION_MOVE:
                if(downPos != null) {
                    return onPointerMove(e, downPos, currentFocusedLine, displayLines);
                } else {
                    return false;
                }
            case MotionEvent.ACTION_POINTER_UP:
                return onSecondaryPointerUp(e);
            case MotionEvent.ACTION_UP:
                return onPointerUp(e, downPos, currentFocusedLine, displayLines);
            case MotionEvent.ACTION_CANCEL:
                endDrag(currentFocusedLine);
                break;
        }
        return false;
    }

    /**
     * Returns a new list, so changes to it do not alter lines or orderLines; lines is used only
     * when orderLines is null.
     */
    public final List<ChartTraderLine> getDisplayLines() {
        synchronized (lines) {
            return new ArrayList<ChartTraderLine>(orderLines != null ? orderLines : lines);
        }
    }

    /**
     * debugMode is static, so it turns logging on for every model at once.
     */
    public static boolean isDebug() {
        return debugMode;
    }

    /**
     * Clears the active pointer and the dragged line. If a line was given, its drag is undone with
     * the current scale, scaler and rules, its touched and hover state is cleared, and listeners
     * are told with order entry sync suppressed.
     */
    public final void endDrag(ChartTraderLine line) {
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        if (line != null) {
            line.cancelDrag(chartScale, yScaler, priceRule);
            line.setTouched(false);
            notifyLineChanged(null, null);
            line.updateButtonHover(-1, -1);
        }
        draggedLine = null;
    }

    /**
     * Handles a secondary pointer going up. When the lifted pointer was the one driving the
     * gesture, the gesture moves to the other pointer: index 0 when another index was lifted,
     * index 1 when index 0 was lifted. This assumes a second pointer is still down. Always reports
     * the event as handled.
     */
    public final boolean onSecondaryPointerUp(MotionEvent e) {
        final boolean debug = isDebug();
        final int pointerIndex = e.getActionIndex();
        final int pointerId = e.getPointerId(pointerIndex);

        if(debug)
            MessageUtils.logDebug(" processPointerUp() pointerIndex="+pointerIndex+"; pointerId="+pointerId+"; m_activePointerId="+activePointerId);

        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            activePointerId = e.getPointerId(newPointerIndex);

            if(debug)
                MessageUtils.logDebug("  our active pointer going up;  newPointerIndex="+newPointerIndex+"; m_activePointerId="+activePointerId);
        }
        return true;
    }

    /**
     * Ends a gesture. A running drag is finished with the distance from the down point, and order
     * entry may be updated through the listeners. Without a drag, a release on the touched line
     * reports that line. Returns false when there is no down point or nothing was handled.
     */
    public final boolean onPointerUp(MotionEvent e, PointF downPoint, ChartTraderLine currentFocusedLine, List<ChartTraderLine> displayLines) {
        if(downPoint != null) {
            // The active pointer is looked up again because indexes can change between events; if
            // it is gone, the first pointer's position is used.
            final int pointerIndex = e.findPointerIndex(activePointerId);


            final boolean debug = isDebug();
            if(debug)
                MessageUtils.logDebug("   processUp() m_activePointerId="+activePointerId+" -> pointerIndex="+pointerIndex+"; currentFocusedLine="+currentFocusedLine);

            if (pointerIndex == MotionEvent.INVALID_POINTER_ID) {
                MessageUtils.logInfo("  INVALID_POINTER_ID -> pointerIndex=0");
            }

            activePointerId = MotionEvent.INVALID_POINTER_ID;

            final float x = e.getX(pointerIndex != MotionEvent.INVALID_POINTER_ID ? pointerIndex : 0);
            final float y = e.getY(pointerIndex != MotionEvent.INVALID_POINTER_ID ? pointerIndex : 0);

            // Total vertical distance from the down point, not from the last move.
            final float dy = y - downPoint.y;

            final ChartTraderLine newFocusedLine = findLineAt(displayLines, x, y);
            // Read before the loop below clears every touched flag, which would otherwise hide
            // whether the release landed on the touched line.
            final boolean selectedUp = newFocusedLine != null && newFocusedLine.isTouched();

            for (ChartTraderLine line : displayLines) {
                line.setTouched(false);
            }

            // A drag is finished only when a focused line exists; otherwise the stray drag
            // reference is just cleared.
            if(draggedLine != null) {
                if (currentFocusedLine != null) {
                    // Commits the drag distance as a price through the scale, scaler and rules,
                    // and removes the dimmed look a chart-guessed price line starts with.
                    currentFocusedLine.finishDrag(dy, chartScale, yScaler, priceRule);
                    currentFocusedLine.setDimmed(false);

                    finishLineDrag(e, currentFocusedLine);

                    draggedLine = null;
                    // For a new exit order, moving one of the limit or stop lines may push its
                    // partner line so the two keep their side-dependent gap.
                    if (isNewOrder) {
                        adjustLinkedLinePrices();
                    }
                    return true;
                } else
                    draggedLine = null;
            } else {
                // A tap: released on the line that the pointer down touched.
                if (selectedUp) {
                    finishLineDrag(e, newFocusedLine);

                    if(currentFocusedLine != null)
                        currentFocusedLine.updateButtonHover(-1, -1);
                    return true;
                } else if( currentFocusedLine != null ) {
                    currentFocusedLine.updateButtonHover(x, y);
                    boolean handled = currentFocusedLine.isTouched() && currentFocusedLine.getSelectedButton() != null;
                    if (handled) {
                        finishLineDrag(e, currentFocusedLine);
                    }
                    currentFocusedLine.updateButtonHover(-1,-1);
                    if (handled) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Starts a gesture. The focused line is kept if the point still hits it, otherwise the topmost
     * touchable line under the point is taken. When the line changes, only the new one is touched
     * and, if movable, focused. A hit that hitsBounds accepts on a movable line starts a drag;
     * other hits update the button hover. Returns true when a line was hit.
     */
    public final boolean onPointerDown(MotionEvent e,  ChartTraderLine currentFocusedLine, List<ChartTraderLine> displayLines) {
        final boolean debug = isDebug();
        final int previousPointerId = activePointerId;
        // Only the first down of a gesture sets the active pointer, using the pointer at index 0.
        if (activePointerId == MotionEvent.INVALID_POINTER_ID) {
            // Remember where we started (for dragging)
            activePointerId = e.getPointerId(0);

        }
        if(debug)
            MessageUtils.logDebug(" processDown() activePointerId: "+ previousPointerId+"->"+activePointerId+"; currentFocusedLine="+currentFocusedLine);

        final float x = e.getX();
        final float y = e.getY();


        // redetect line
        ChartTraderLine newFocusedLine = currentFocusedLine;
        // A focused line the point no longer hits is dropped, so a new line can be picked below.
        if(newFocusedLine == null || !newFocusedLine.hitTest(x, y)) {
            newFocusedLine = null;
        }


        if(debug)
            MessageUtils.logDebug("  newFocusedLine="+newFocusedLine);
        // Lines that can't be touched are never picked, even when they are under the point.
        if (newFocusedLine == null) {
            final ChartTraderLine hitLine = findLineAt(displayLines, x, y);
            if(debug)
                MessageUtils.logDebug("  hitLine="+hitLine);
            if( hitLine != null  && hitLine.isTouchable()) {
                newFocusedLine = hitLine;
            }
        }

        final boolean focusChanged = currentFocusedLine != newFocusedLine;

        if(debug) {
            MessageUtils.logDebug(" newFocusedLine="+newFocusedLine+";  focusChanged="+focusChanged);
        }

        boolean redraw = false;
        // A tap on empty space changes no flags, so the current focus stays.
        if (focusChanged && newFocusedLine != null) {
            final ListIterator<ChartTraderLine> lineIterator = displayLines.listIterator();
            // Focus/unfocus lines
            while (lineIterator.hasNext()) {
                final ChartTraderLine line = lineIterator.next();
                final boolean focused = line == newFocusedLine;
                // new_line lines that lose focus are dropped from the display snapshot, which is a
                // copy; lines and orderLines keep them.
                if(!focused && line.getType() == ChartTraderLineType.new_line ) {
                    lineIterator.remove();
                } else {
                    line.setTouched(focused);
                    // "touched" state always matters since it is used for selection
                    // while "focused" state matters only for draggable lines
                    line.setFocused(focused && line.isMovable());
                }
            }
            redraw = true;
        }

        if (newFocusedLine != null){
            // Both branches record the line as focusedLine and touched. Only the hitsBounds branch
            // can start a drag, and only on a movable line.
            if(newFocusedLine.hitsBounds(x, y)) {
                focusedLine = newFocusedLine;
                newFocusedLine.setTouched(true);

                // Movable lines are dragged
                if (newFocusedLine.isMovable()) {
                    // From here moves drag this line until pointer up or cancel.
                    draggedLine = newFocusedLine;
                    notifyListeners();
                    return true;
                }
            } else {
                // Outside hitsBounds the line is only touched when hitTest still accepts the
                // point.
                if (newFocusedLine.hitTest(x, y)) {
                    focusedLine = newFocusedLine;
                    newFocusedLine.setTouched(true);
                }

                if(currentFocusedLine != null)
                    currentFocusedLine.updateButtonHover(x,y);
                notifyListeners();
                return true;
            }
        }
        if(redraw) {
            notifyListeners();
        }

        // Reached after a bounds hit on a line that can't be moved, or when no line was hit.
        return newFocusedLine != null;
    }

    /**
     * Drags the focused line while a drag is active, or updates the button hover of a touched
     * focused line. The drag always gets the total distance from the down point, so each move sets
     * the position instead of adding to it.
     */
    public final boolean onPointerMove(MotionEvent e, PointF downPoint, ChartTraderLine currentFocusedLine, List<ChartTraderLine> displayLines) {
        final int pointerIndex = e.findPointerIndex(activePointerId);

        if (pointerIndex == MotionEvent.INVALID_POINTER_ID) {
            MessageUtils.logWarning("  processMove() INVALID_POINTER_ID -> pointerIndex=0; m_activePointerId="+activePointerId);
        }
        // Falls back to the first pointer when the active one can't be found.
        final int pi = pointerIndex != MotionEvent.INVALID_POINTER_ID ? pointerIndex : 0;
        final float x = e.getX(pi);
        final float y = e.getY(pi);

        final float dy = y - downPoint.y;

        if(isDebug())
            MessageUtils.logDebug("  processMove() dy="+dy+"; m_activePointerId="+activePointerId+" -> pointerIndex="+pi+"; currentFocusedLine="+currentFocusedLine);

        // For a line with a known side, sliding off it cancels its touched state and clears
        // focusedLine. Lines with an UNKNOWN side keep it, so a primary price line stays touched
        // while the pointer leaves it.
        if(focusedLine != null && focusedLine.getSide() != SecurityEventType.UNKNOWN) {
            // drop the touched state once the pointer leaves the focused line
            final ChartTraderLine pointedLine = findLineAt(displayLines, x, y);
            if(pointedLine != focusedLine) {
                focusedLine.setTouched(false);
                focusedLine = null;
            }
        }

        // A drag needs both the dragged line reference and a focused line; the focused line is the
        // one that moves.
        if (draggedLine != null && currentFocusedLine != null) {
            currentFocusedLine.drag(dy,chartScale,yScaler,priceRule);

            notifyListeners();

            return true;
        } else if( currentFocusedLine != null ) {
            // Listeners redraw on every move over a focused line, but the move counts as handled
            // only while that line is touched.
            notifyListeners();

            if(currentFocusedLine.isTouched()) {
                currentFocusedLine.updateButtonHover(x, y);
                return true;
            }
        }
        return false;
    }

    /**
     * @return the topmost touchable line at the given position or null
     */
    public final ChartTraderLine findLineAt(List<ChartTraderLine> lines, float x, float y) {
        // Searches from the end of the list, so a line added later wins where lines overlap.
        for (int i = lines.size() - 1; i >= 0; i--) {
            final ChartTraderLine line = lines.get(i);
            if (line.hitTest(x, y) && line.isTouchable()) {
                return line;
            }
        }
        return null;
    }

    /**
     * Reads the lines' own focused flags on a snapshot, not the focusedLine field.
     */
    public ChartTraderLine getFocusedLine() {
        return findSelectedLine(getLinesCopy());
    }

    /**
     * Returns the first line with its focused flag set, or null when none has it.
     */
    public final ChartTraderLine findSelectedLine(List<ChartTraderLine> lines) {
        for(int i = 0, size = lines.size(); i < size; i++) {
            final ChartTraderLine line = lines.get(i);
            if (line.isFocused()) {
                return line;
            }
        }
        return null;
    }

    /**
     * @return whether the order has no contract, or belongs to another contract while filtering is on
     */
    public final boolean isOrderHidden(OrderRecord2 order, Record record) {
        // An order with no contract descriptor is always hidden. With account filtering on, orders
        // for another contract id are hidden as well; record must not be null in that case.
        final ContractDescriptor orderContract = order != null ? order.getContractDescriptor() : null;
        return orderContract == null
                || filterByAccount && orderContract.getContractId() != record.getContractDescriptor().getContractId();
    }

    /**
     * Creates and adds a price line with the next negative local id, for example -1 for the first
     * line and -2 for the next. enabled marks the primary line, and dimmed marks a price guessed
     * from the chart instead of taken from order entry.
     */
    public final ChartTraderLine createPriceLine(SecurityEventType side, ChartTraderLinePriceType linePriceType
        , Double priceObj, boolean enabled, boolean dimmed) {
        final ChartTraderLine line = new ChartTraderLine(ChartTraderLineType.price, nextLocalId);
        nextLocalId--;

        // The price text is formatted with the current price rules.
        line.setPriceAndText(priceObj, priceRule);
        line.setPriceType(linePriceType);
        line.setSide(side);
        line.setEnabled(enabled);
        line.setDimmed(dimmed);
        // Applies the price floor rule at this line's own price.
        setLineTickOffset(priceObj, line);
        synchronized (lines) {
            lines.add(line);
        }
        return line;
    }

    /**
     * When priceRule says the contract can't be bought, the line gets a minimum price: 0 if it can
     * be sold, otherwise one price increment at the base price. Buyable contracts leave the line's
     * range unchanged.
     */
    public final void setLineTickOffset(Double basePrice, ChartTraderLine line) {
        double minTickOffset = priceRule.getPriceIncrement(basePrice);
        if(!priceRule.isBuyable()) {
            final double buyableTickOffset = priceRule.isSellable() ? 0.0 : minTickOffset;
            line.setMinPrice(buyableTickOffset);
        }
    }

    public void setContract(Record contract) {
        this.contract = contract;
    }

    /**
     * Creates the listener that forwards alert id updates to onAlertsUpdate and then redraws.
     */
    public void initAlertListener(Account account) {
        alertListener = new AlertListener();
    }

    /**
     * Unsubscribes only after initAlertListener has created a listener.
     */
    public void unsubscribeAlerts() {
        if(alertListener != null) {
            MessageUtils.logDebug("unsubscribeForAlerts...");
            alertManager.unsubscribe();
        }
    }

    /**
     * Forwards alert id lists into the model and redraws, since onAlertsUpdate itself does not
     * notify.
     */
    public class AlertListener implements OrdersListener2 {
        @Override
        public void onOrders(List orderIds, boolean isSnapshot) {
            if(isDebug())
                MessageUtils.logDebug("AlertListener.ordersChanged() isSnapshot="+isSnapshot+"; orderIds="+orderIds);

            // The raw list is passed on as a list of Long ids.
            onAlertsUpdate(orderIds, isSnapshot);


            notifyListeners();
        }

        @Override
        public void onError(String message) {
            MessageUtils.logError("AlertListener.requestFailed() message="+message);
        }
    }

    /**
     * Adds a focused, enabled limit line with an UNKNOWN side at the price guessed for a primary
     * line, unless a primary price line already exists or no price can be guessed. Order lines are
     * reset first. Returns whether a line was added, and does not notify listeners.
     */
    public final boolean addDefaultLimitLine() {
        if(findPrimaryPriceLine() == null ) {
            final SecurityEventType side = SecurityEventType.UNKNOWN;
            final Double priceFromChart = guessPriceFromChart(true, side);
            if(priceFromChart != null) {
                resetOrderLines();

                final ChartTraderLine line = createPriceLine(side, ChartTraderLinePriceType.limit, priceFromChart, true, false);
                line.setFocused(true);

                return true;

            }
        }
        return false;
    }

    /**
     * Removes the first primary price line only; does nothing when none exists.
     */
    public final void removePrimaryPriceLine() {
        final ChartTraderLine primaryLine = findPrimaryPriceLine();
        if(primaryLine != null) {
            removeLine(primaryLine);
        }
    }

    /**
     * The primary price line is the first price line with an UNKNOWN side, which is the side
     * addDefaultLimitLine gives its line.
     */
    public final ChartTraderLine findPrimaryPriceLine() {
        for (final ChartTraderLine line : getLinesCopy()) {
            if((line.getType() == ChartTraderLineType.price) &&
                (line.getSide() == SecurityEventType.UNKNOWN)) {
                return line;
            }
        }
        return null;
    }

    /**
     * Removes the line from both lists under the lock, so it disappears from hit testing as well.
     */
    public final void removeLine(ChartTraderLine line) {
        synchronized (lines) {
            lines.remove(line);
            orderLines.remove(line);
        }
    }

    /**
     * The new rules are layered over the previous ones, like the other rule updates.
     */
    public void applyOrderRules(OrderRulesResponse rules) {
        priceRule = new PriceRules(rules, priceRule);
    }

    /**
     * Replays the last order entry data with no order id and no order rules, so editedOrderId is
     * not captured again and only the data's own rules apply. Does nothing before any order entry
     * data has arrived.
     */
    public final void syncWithOrderEntry() {
        final boolean debug = isDebug();
        if(debug )
            MessageUtils.logDebug(" sync with OE after getting chart response: m_dataHolder="+orderEntryData);
        if(orderEntryData != null) {
            onOrderEntryChanged(orderEntryData, null,null);
        }
    }

    /**
     * Listeners are stored in a set, so registering the same listener twice has no effect.
     */
    public void addListener(ChartTraderListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ChartTraderListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sends a change with no line and no event, which listeners take as a general refresh.
     */
    public final void notifyListeners() {
        fireLineChanged(null, null);
    }

    /**
     * Listeners run on the calling thread in set order.
     */
    public final void fireLineChanged(ChartTraderLine line, MotionEvent e) {
        for(ChartTraderListener l : listeners) {
            l.onLineChanged(line, e);
        }
    }

    /**
     * Used for changes made from the chart. While listeners run, onOrderEntryChanged returns
     * early, so the order entry update they trigger does not rebuild the lines.
     */
    public final void notifyLineChanged(MotionEvent e, ChartTraderLine line) {
        // Avoid echoing chart trader
        suppressOrderEntrySync = true;
        fireLineChanged(line, e);
        suppressOrderEntrySync = false;
    }

    /**
     * A copy taken under the lock, so callers can iterate it while other threads change lines.
     */
    public List<ChartTraderLine> getLinesCopy() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    public void setShowJaltaVio(boolean showJaltaVio) {
        this.showJaltaVio = showJaltaVio;
    }

    /**
     * For each limit or stop line, the first line of the opposite kind bounds it by one price
     * increment at that line's price. Buy: limit at least stop + increment, stop at most limit -
     * increment. Sell: the other way round. A line outside its new bound is moved onto it. Example
     * for a buy: stop at 95, increment 0.05, limit at 94 becomes 95.05. Lines are handled in list
     * order, so the second uses the first's moved price. orderSide must be set.
     */
    public final void adjustLinkedLinePrices() {
        // Only limit and stop lines are linked to each other
        final List<ChartTraderLine> linesCopy = getLinesCopy();
        for ( ChartTraderLine line : linesCopy ) {
            final ChartTraderLinePriceType priceType = line.getPriceType();
            final ChartTraderLinePriceType updatePriceType;
            // Other price kinds, including null, are skipped.
            if ( priceType == ChartTraderLinePriceType.limit || priceType == ChartTraderLinePriceType.stop ) {
                updatePriceType = priceType == ChartTraderLinePriceType.limit ? ChartTraderLinePriceType.stop : ChartTraderLinePriceType.limit;
            } else
                continue;

            ChartTraderLine updateLine = null;

            // The partner is searched among all lines of any line kind, and the first match is
            // used.
            for ( ChartTraderLine otherLine : linesCopy ) {
                if(otherLine.getPriceType() == updatePriceType) {
                    updateLine = otherLine;
                    break;
                }
            }

            final double increment;
            if ( updateLine != null ) {
                // The increment is taken at the partner's price, and both bounds are one increment
                // away from it.
                increment = priceRule.getPriceIncrement(updateLine.getEffectivePrice());
                final double upperPrice = updateLine.getEffectivePrice() + increment;
                final double lowerPrice = updateLine.getEffectivePrice() - increment;

                if ( priceType == ChartTraderLinePriceType.limit ) {
                    // For a buy the limit stays above the stop, and for a sell below it.
                    if ( orderSide.isBuy() ) {
                        line.setMinPrice(upperPrice);
                        // Move limit line to new min value
                        if ( line.getEffectivePrice() < upperPrice ) {
                            line.setPrice(upperPrice);
                        }
                    } else {
                        line.setMaxPrice(lowerPrice);
                        if ( line.getEffectivePrice() > lowerPrice ) {
                            line.setPrice(lowerPrice);
                        }
                    }
                } else {
                    // The stop line gets the opposite bound: below the limit for a buy, above it
                    // for a sell.
                    if ( orderSide.isBuy() ) {
                        line.setMaxPrice(lowerPrice);
                        if (line.getEffectivePrice() > lowerPrice) {
                            line.setPrice(lowerPrice);
                        }
                    } else {
                        line.setMinPrice(upperPrice);
                        // Move stop line to new min value
                        if (line.getEffectivePrice() < upperPrice) {
                            line.setPrice(upperPrice);
                        }
                    }
                }
            }
        }
    }

    /**
     * Add a line at the position's average price.
     *
     * @param position The description of the position of the contract.
     * @param positionAverageCostStr The average price of the position as text.
     */
    public final void addPositionLine(OrderFieldsSource position, String positionAverageCostStr) {

        if (positionAveragePrice != null) {

            // This id is taken from the same counter as local price lines, and moves it down too.
            final Long orderId = nextLocalId--;

            // The line shows the held position at its average price; it can't be touched or moved,
            // and it uses the order side. orderSide must not be null.
            ChartTraderLine line = new ChartTraderLine(ChartTraderLineType.position, orderId);
            line.setPriceAndText(positionAveragePrice, priceRule);
            line.setSide(orderSide);

            // A missing quantity leaves the count empty in the text.
            final Number quantity = position.getQuantity();
            final String contractCount = quantity != null ? NumberUtils.formatBigDecimal(quantity.doubleValue()) : "";
            final String fillAction = AndroidResources.getString(orderSide.isBuy() ? StringIds2.BUY : StringIds2.SELL);
            // Text is the localized buy or sell word, the count, and " @" followed by the average
            // cost exactly as given, for example "<buy> 100 @25.40".
            final String description = fillAction + " " + contractCount + " @" + positionAverageCostStr;
            line.setDescription(description);
            line.setOrderType(description);
            line.setMovable(false);
            line.setTouchable(false);

            // Added without taking the lock itself; syncFromExitTool calls this while holding the
            // lock of lines.
            lines.add(line);

        } else {
            MessageUtils.logError("unable to add position line. m_positionAveragePrice is null");
        }
    }

    /**
     * Remove any existing attach order and position lines and return the focus state
     * of each removed line by its price type.
     *
     * @return The focus states of the removed lines.
     */
    public final Map<ChartTraderLinePriceType, Boolean> removeAndSaveLineStates() {

        // Removes the lines and records whether each was focused, keyed by its price kind. When
        // two removed lines share a kind, the later one overwrites the earlier. It does not take
        // the lock; syncFromExitTool holds it when calling.
        final Map<ChartTraderLinePriceType, Boolean> lineStates = new HashMap<>();

        final ListIterator<ChartTraderLine> lineIterator = lines.listIterator();

        while (lineIterator.hasNext()) {
            final ChartTraderLine chartTraderLine = lineIterator.next();

            final ChartTraderLineType lineType = chartTraderLine.getType();

            // Only attach order and position lines are removed; the others stay.
            if (lineType == ChartTraderLineType.attach_order || lineType == ChartTraderLineType.position) {

                lineIterator.remove();

                final boolean state = chartTraderLine.isFocused();
                // The map keeps the focus so that new attach order lines of the same kind can
                // restore it.
                lineStates.put(chartTraderLine.getPriceType(),state);
            }

        }

        return lineStates;
    }

    /**
     * Updates the state of all the lines to indicate which ones should be updated
     * by the user.
     *
     * @param previousLineStates The state of the previous lines.
     * @param attachStates       The states of all of the attaching hedging tools the user
     *                           currently has enabled.
     */

    public final void updateLineStates(final Map<ChartTraderLinePriceType,Boolean> previousLineStates, List<AttachOrderState> attachStates) {
        // For each attach state that has an order and is marked changed, the changed flag is
        // cleared and only the matching kind (limit for a profit taker, stop otherwise) is marked
        // focused. Only kinds already in the map are set. Example: {limit=false, stop=true} with a
        // changed profit taker becomes {limit=true, stop=false}. If several states changed, the
        // last one wins.
        for (int i = 0; i < attachStates.size(); i++) {
            final AttachOrderState attachState = attachStates.get(i);
            final OrderRecord2 orderFromList = attachState.getOrder();
            // Unchanged states keep the saved focus of their kind.
            if (orderFromList == null || !attachState.isChanged()) {
                continue;
            } else {
                attachState.setChanged(false);
            }

            final ChartTraderLinePriceType priceType =  attachState.isProfitTaker() ? ChartTraderLinePriceType.limit : ChartTraderLinePriceType.stop;

            // Set the button state to active
            final Set<ChartTraderLinePriceType> linePriceTypes = previousLineStates.keySet();
            // Changing values of existing keys while iterating the key set is allowed, because no
            // key is added or removed.
            for (ChartTraderLinePriceType linePriceType : linePriceTypes ) {
                previousLineStates.put(linePriceType,CoreUtils.objectsEqual(priceType, linePriceType));
            }
        }
    }

    /**
     * Sync the current ChartTraderLine price lines with the current attach order list
     *
     * @param attachStates The attach orders the user has selected. These must have
     *                     price values included.
     */
    public void syncFromExitTool(List<AttachOrderState> attachStates, OrderFieldsSource orderEntryData) {

        // Rebuilds the exit tool lines from the attach orders. It takes the side, requests the
        // estimated range, and parses the parent price. If that succeeds, it removes the old
        // attach and position lines, adds a position line for a new parent order, and adds one
        // attach line per supported attach order, clamped to the parent price and with its saved
        // focus. It ends with the linked limit and stop adjustment for new orders. Listeners are
        // always notified.
        orderSide = SecurityEventType.fromCode(orderEntryData.side());
        // Reset first, so it stays false when the parent price is missing or can't be parsed.
        isNewOrder = false;
        // Fetches the estimated range for the parabola; it does nothing if a range was already
        // requested.
        requestEstimatedPriceRange();


        final String parentPriceStr = orderEntryData.getParentPrice();
        if(CoreUtils.isNotBlank(parentPriceStr)) {
            // The parsed price is stored in parentPrice, which clampToParentPrice and the position
            // checks below use.
            if((parentPrice = priceRule.parsePrice(parentPriceStr)) != null ) {

                // The old attach lines are removed and the new ones added under one lock, so no
                // reader sees the list in between.
                synchronized (lines) {
                    // Remove all existing attach buttons and record their state
                    final Map<ChartTraderLinePriceType,Boolean> previousLineStates = this.removeAndSaveLineStates();
                    // An entry with no order id means the parent order is new: a position line is
                    // added and linked limit and stop lines are kept apart.
                    isNewOrder = orderEntryData.orderId() == null;
                    if (isNewOrder) {
                        // Add the position line
                        final String positionAverageCostStr = orderEntryData.getPositionAverageCost();
                        // The position line is added only when the average cost parses.
                        if((positionAveragePrice = priceRule.parsePrice(positionAverageCostStr)) != null) {
                            addPositionLine(orderEntryData, positionAverageCostStr);
                        }
                    }

                    // Set the attach order button colors from the previous line states
                    updateLineStates(previousLineStates, attachStates);

                    // The attach states must already carry prices, since syncWithOrder reads the
                    // line price from the order.
                    for (int i = 0; i < attachStates.size(); i++) {
                        final AttachOrderState attachState = attachStates.get(i);
                        final OrderRecord2 orderFromList = attachState.getOrder();
                        if(orderFromList != null) {
                            Long orderId = orderFromList.getOrderId();
                            // Attach orders not yet sent get a negative local id from the same
                            // counter as price lines.
                            if(orderId == null) {
                                orderId = nextLocalId;
                                nextLocalId--;
                            }
                            final OrderTypeToken orderTypeToken = OrderTypeToken.fromKey(orderFromList.getOrderType());
                            // AttachOrderState decides which order types can appear as attach
                            // lines.
                            if(orderTypeToken != null && AttachOrderState.isSupportedOrderType(orderTypeToken)) {
                                final ChartTraderLine order = new ChartTraderLine(ChartTraderLineType.attach_order, orderId);
                                if (order.syncWithOrder(orderFromList, priceRule, contract)) {
                                    // A profit taker becomes a limit line and any other attach
                                    // order a stop line, the same mapping updateLineStates uses.
                                    final ChartTraderLinePriceType priceType = attachState.isProfitTaker() ? ChartTraderLinePriceType.limit : ChartTraderLinePriceType.stop;
                                    order.setPriceType(priceType);

                                    // Remove description and order type from attach order lines
                                    order.setDescription("");
                                    order.setOrderType("");

                                    // Keeps the attach line on its own side of the parent price,
                                    // at least one increment away, for an existing parent.
                                    clampToParentPrice(order);

                                    // A kind with no saved state starts unfocused.
                                    final Boolean focused = previousLineStates.get(priceType);
                                    order.setFocused(focused != null && focused);

                                    lines.add(order);
                                }
                            }
                        }
                    }

                    // Applies the limit and stop bounds only for a new parent order, after all
                    // attach lines exist.
                    if (isNewOrder) {
                        adjustLinkedLinePrices();
                    }
                }
            }else{
                MessageUtils.logError("syncFromExitTool: null parentPriceStr for string '"+parentPriceStr+"'" );
            }
        } else {
            parentPrice = null;
            MessageUtils.logError("syncFromExitTool: no CalculatedDominantPrice for parentOrder");
        }
        notifyListeners();
    }

    /**
     * Finds a price for a new line. It first takes the contract's last price, or its close price
     * when the last price is empty, and drops a leading "C". If that price is missing by
     * isValidPrice, the middle of the visible price range is used. For a secondary line with a
     * known side, the price is then averaged with the bottom of the view for a buy or the top for
     * a sell. Returns null when no price can be found.
     */
    public final Double guessPriceFromChart(final boolean dominant, final SecurityEventType side) {
        final boolean debug = isDebug();
        if( debug ) {
            MessageUtils.logDebug("       guess the price from chart isDominantPrice="+dominant+"; side="+side+"; m_lastYScaler="+ this.yScaler);
        }
        Double priceFromChart = null;

        // Stays null without a contract, which leaves the result null unless the chart midpoint is
        // used.
        String basePriceStr = null;
        if(this.contract != null) {
            basePriceStr = this.contract.getLastPrice();
            if(debug)
                MessageUtils.logDebug("        lastPriceStr="+basePriceStr);
            if (CoreUtils.isEmpty(basePriceStr)) {
                basePriceStr = this.contract.close();
                if(debug)
                    MessageUtils.logDebug("        closePriceStr="+basePriceStr);
            }
            if(CoreUtils.isNotBlank(basePriceStr)) {
                // A leading "C" is dropped before parsing, for example "C101.5" becomes "101.5".
                if(basePriceStr.startsWith("C")) {
                    basePriceStr = basePriceStr.substring(1);
                    if(debug)
                        MessageUtils.logDebug("         cut C prefix; lastPriceStr="+basePriceStr);
                }
            }
        }

        if(CoreUtils.isNotBlank(basePriceStr)) {
            priceFromChart = priceRule.parsePrice(basePriceStr);
            if( debug ) {
                MessageUtils.logDebug("          parsed price="+priceFromChart);
            }
        }


        // isValidPrice is true when no usable price was parsed, so only then is the chart midpoint
        // used; it also needs the y scaler.
        if( isValidPrice(priceFromChart) ) {


            if( yScaler != null ) {
            final double minPrice = yScaler.getSrcMin();
            final double maxPrice = yScaler.getSrcMax();
            if( debug )
                MessageUtils.logDebug("        min=" + minPrice + "; max=" + maxPrice);

            // Midpoint of the visible range in price units. Example: source range 9000 to 11000
            // with chartScale 100 gives (20000) / 100 / 2 = 100.
            double linePrice = (minPrice + maxPrice) / chartScale / 2.0;
            if( debug )
                MessageUtils.logDebug("         chart mid price=" + linePrice);
            // The midpoint is snapped to a valid price step.
            priceFromChart = priceRule.toValidPrice(linePrice);
            if( debug )
                MessageUtils.logDebug("          after  apply price rule step: price="+priceFromChart);

        }

        }

        // Secondary lines get a price between the base price and the edge of the view; a primary
        // line, or one with no usable price, keeps the value found so far.
        if( !dominant && !isValidPrice(priceFromChart) ) {
            if( yScaler != null ) {
            final double minPrice = yScaler.getSrcMin();
            final double maxPrice = yScaler.getSrcMax();

            if( debug )
                MessageUtils.logDebug("        min=" + minPrice + "; max=" + maxPrice);

            final double nonDominantPrice;
            if (side != null && side != SecurityEventType.UNKNOWN) {
                // A buy takes the midpoint between the price and the view bottom, a sell the
                // midpoint between the price and the view top. Example: price 100, range 9000 to
                // 11000, chartScale 100: a buy gives (100 + 90) / 2 = 95, a sell (100 + 110) / 2 =
                // 105. With no known side the price is unchanged.
                nonDominantPrice = (side.isBuy() ? priceFromChart + minPrice / chartScale : priceFromChart + maxPrice / chartScale) / 2.0;
            } else
                nonDominantPrice = priceFromChart;

            if( debug )
                MessageUtils.logDebug("           nonDominantPrice="+nonDominantPrice);

            priceFromChart = priceRule.toValidPrice(nonDominantPrice);
        }
        }
        // Null when neither the contract nor the chart gave a price; addDefaultLimitLine then adds
        // no line.
        return priceFromChart;
    }

    /**
     * Receives each line change; a null line and event mean a general refresh, while drags and
     * taps pass the line and, for taps and finished drags, the motion event.
     */
    public interface ChartTraderListener {
        void onLineChanged(ChartTraderLine line, MotionEvent e);
    }
}
