/*
 * Drives the chart side of an exit-strategy screen for one parent order or an existing position,
 * with one panel for a profit-taker line and one for a stop-loss line. attachToActivity wires the
 * views and both panels to an ExitStrategySubscription shared with the activity, which holds the
 * attach-order states, price rules and parent data. The switch, spinner, step-button and
 * chart-drag paths each write into an AttachOrderState, then call refreshDisplay to redraw the
 * panel from that state. Each line's profit or loss is its price distance from the parent price
 * times activeSize, labelled with currencyLabel; loadParentOrder fills both values. Chart line
 * touches are routed to a panel by the line's price type.
 */
package trading.activity.orders;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import app.compat.AndroidResources;
import app.flags.IntFlags;
import app.flags.MarketDataField;
import app.bratalia.SnapshotDialog;
import app.records.RecordHolder;
import app.activity.contractdetails.PositionSectionHolder;
import app.shared.activity.base.ChartSubscription;
import app.shared.activity.orders.AttachOrderState;
import app.shared.activity.orders.OrderFieldsSource;
import app.shared.activity.orders.OrderRecordView;
import app.shared.chart.BaseChartHost;
import app.shared.chart.ChartAdapter;
import app.shared.chart.ChartTraderLine;
import app.shared.chart.ChartTraderLinePriceType;
import app.shared.chart.ChartTraderModel;
import app.shared.chart.ChartView;
import app.shared.chart.PriceRules;
import app.shared.ui.component.TriangleDrawable;
import app.shared.ui.editor.PriceSpinnerAdapter;
import app.shared.ui.editor.TwsSpinnerEditor;
import app.shared.util.BaseUIUtil;
import app.study.PriceProbability;

import control.AllowedFeatures;
import control.ContractKey;
import control.PriceRule;
import control.Record;
import control.SecurityEventType;

import orders.OrderRecord2;
import orders.OrderRulesResponse;
import orders.OrderSubscription;
import orders.OrderTypeToken;

import portfolio.TagSet;

import sab.gt.app.R;
import sab.gt.shared.orders.OrderStatus;

import text.CoreUtils;

import java.text.NumberFormat;

import utils.MessageUtils;
import utils.NumberUtils;

public class ExitStrategyChartHelper extends BaseChartHost {
    /**
     * Field spec handed to the RecordHolder built in attachToActivity, together with the flags
     * from createFlags.
     */
    private static final TagSet chartFieldSpec = new TagSet("fp", "p", "ap");

    /**
     * Shared formatter for the profit/loss amount, using NumberUtils.locale. The static block
     * fixes it at exactly two fraction digits, so 150 prints as "150.00" before refreshDisplay
     * trims the zero fraction.
     */
    private static final NumberFormat priceFormat = NumberFormat.getNumberInstance(NumberUtils.locale);

    static {
        priceFormat.setMinimumFractionDigits(2);
        priceFormat.setMaximumFractionDigits(2);
    }

    public final static NumberFormat getPriceFormat() {
        return priceFormat;
    }

    /**
     * Empty until loadParentOrder reads a currency from the parent order or the record. It is
     * placed before or after the amount depending on layout direction.
     */
    private String currencyLabel = "";
    private ExitStrategyActivity activity;
    /**
     * Zero means the exit strategy is built on an existing position rather than a parent order. In
     * that case price clamping goes through clampAttachPrice against the other line, not against
     * the parent price.
     */
    private long parentOrderId;
    private String positionKey;
    private OrderRecordView orderPreview;
    private View priceSelectHeader;
    private TraderLinePanel stopLossPanel;
    private TraderLinePanel profitTakerPanel;
    /**
     * Quantity used to turn a price distance into a money amount. It stays 0 until loadParentOrder
     * sets it, so profit/loss shows as 0 until then.
     */
    private double activeSize;
    private View.OnClickListener previewClickListener;
    private ExitStrategySubscription subscription;
    private View disclaimerView;
    private View advancedView;
    private View createOrdersView;

    /**
     * Builds the market-data field set for the RecordHolder. The chart time-zone field is added
     * only when that feature is enabled.
     */
    public static IntFlags createFlags() {
        IntFlags intFlags = new IntFlags(
                MarketDataField.FieldIdAlias0,
                MarketDataField.FieldId0,
                MarketDataField.FieldId72,
                MarketDataField.FieldId93,
                MarketDataField.FieldId100,
                MarketDataField.FieldId1,
                MarketDataField.FieldId2,
                MarketDataField.FieldId3,
                MarketDataField.FieldId4,
                MarketDataField.FieldId5,
                MarketDataField.FieldId6,
                MarketDataField.FieldId8,
                MarketDataField.FieldId9,
                MarketDataField.FieldId15,
                MarketDataField.FieldId16,
                MarketDataField.FieldId51,
                MarketDataField.FieldId18,
                MarketDataField.FieldId14,
                MarketDataField.FieldId19,
                MarketDataField.FieldId424,
                MarketDataField.FieldId426,
                MarketDataField.FieldId162,
                MarketDataField.FieldId10,
                MarketDataField.FieldId12,
                MarketDataField.FieldId565,
                MarketDataField.FieldId478,
                MarketDataField.FieldId578);

        if (AllowedFeatures.isChartTimeZoneEnabled()) {
            intFlags.add(MarketDataField.FieldId617);
        }
        return intFlags;
    }

    /**
     * Wiring order matters here. The fields are set before super.attach. The subscription is read
     * before the panels, because the TraderLinePanel constructor reads it. priceSelectHeader and
     * previewClickListener are assigned before ensurePreview uses them. loadParentOrder runs after
     * both panels exist, because it refreshes them.
     */
    public void attachToActivity(final ExitStrategyActivity activity, final View rootView, final long parentOrderId, final String positionKey) {
        this.activity = activity;
        this.parentOrderId = parentOrderId;
        this.positionKey = positionKey;
        super.attach(activity, rootView);
        this.subscription = activity.getSubscription();
        // The holder lives in the subscription, so a new RecordHolder is created only on the first
        // attach and reused after that. Each record it receives also calls startSubscription.
        if(subscription.getRecordHolder() == null) {
            RecordHolder recordHolder = new RecordHolder(this.activity, createFlags(), chartFieldSpec) {
                @Override
                public void onRecord(Record record) {
                    super.onRecord(record);
                    subscription.startSubscription();
                }
            };
            subscription.setHolder(recordHolder);
        }
        profitTakerPanel = new TraderLinePanel(rootView, true);
        stopLossPanel = new TraderLinePanel(rootView, false);
        subscription.updatePositionState();
        priceSelectHeader = findView(R.id.chart_price_select_header);
        previewClickListener = this::onPriceHeaderClick;
        ensurePreview();
        disclaimerView = findView(R.id.disclaimer);
        disclaimerView.setOnClickListener((View v) -> onDisclaimerClick(v));
        advancedView = findView(R.id.advanced);
        advancedView.setOnClickListener((View v) -> onAdvancedClick(v));
        createOrdersView = findView(R.id.create_orders);
        createOrdersView.setOnClickListener((View v) -> onCreateOrdersClick(v));
        loadParentOrder();
        // Deferred until the root view has gone through layout, so the preview binds the holder's
        // current record once views have sizes.
        rootView.post(() -> onLayoutReady());
    }

    /**
     * When isOrderAllowed is true, which here means the record's snapshot type is snapshot-only,
     * the click cancels the subscription. Otherwise it opens SnapshotDialog for the current
     * record.
     */
    private void onPriceHeaderClick(View v) {
        if(isOrderAllowed()) {
            subscription.cancelSubscription();
        } else {
            SnapshotDialog.show(activity, getRecord());
        }
    }

    private void onDisclaimerClick(View anchorView) {
        BaseUIUtil.showPopupText(disclaimerView, AndroidResources.getString(R.string.DISCLAIMER_EXIT_TOOL));
    }

    /**
     * Leaving through the advanced button returns the built result intent to the caller; see
     * finishWithResult.
     */
    private void onAdvancedClick(View v) {
        finishWithResult();
    }

    private void onCreateOrdersClick(View v) {
        openPreview();
    }

    /**
     * Creates the preview row lazily, once, and enables it when isOrderAllowed. getRecord() is
     * dereferenced, so a record must already be set when this runs from attachToActivity or
     * setRecord.
     */
    private void ensurePreview() {
        if(this.orderPreview == null) {
            this.orderPreview = new SymbolOrderRowView(this.activity, priceSelectHeader, previewClickListener, ContractKey.isSnapshotOnly(getRecord().getSnapshotType()), getRecord());
        }
        if(isOrderAllowed()) {
            orderPreview.enable();
        }
    }

    /**
     * Binds the record held by the subscription's RecordHolder, not getRecord(). The two can
     * differ.
     */
    private void onLayoutReady() {
        updatePreview(this.subscription.getRecordHolderRecord());
    }

    /**
     * Does nothing until the chart adapter exists. It pushes the subscription's current mode to
     * the chart view, then redraws both panels.
     */
    private void refreshTraderLines() {
        ChartAdapter chartAdapter = getChartView();
        if (chartAdapter != null) {
            ChartView chartView = chartAdapter.getChartView();
            chartView.mode(subscription.getSubscriptionState().getMode());
            TraderLinePanel.refreshPanel(profitTakerPanel);
            TraderLinePanel.refreshPanel(stopLossPanel);
        }
    }

    private void updatePreview(Record record) {
        if (orderPreview != null) {
            orderPreview.bind(record);
        }
    }

    /**
     * setResult must come before onBackPressed so the result is in place when the activity closes.
     * A null intent from buildResultIntent yields RESULT_CANCELED.
     */
    private void finishWithResult() {
        final Intent data = subscription.buildResultIntent();
        if(data != null) {
            this.activity.setResult(Activity.RESULT_OK, data);
        } else {
            this.activity.setResult(Activity.RESULT_CANCELED);
        }
        this.activity.onBackPressed();
    }

    /**
     * Two sources feed activeSize and currencyLabel. With a parent order subscription, both come
     * from that order; a null active size keeps the previous activeSize, but the currency is still
     * taken. With parentOrderId 0 and no order, the position label is parsed and its absolute
     * value is used, so a short "-200" gives 200. With a non-zero id but no order loaded yet,
     * nothing changes.
     */
    public void loadParentOrder() {
        OrderSubscription mainOrder = subscription.getMainOrder();
        if (mainOrder != null) {
            Number activeSz = mainOrder.getActiveSize();
            if (activeSz != null) {
                activeSize = activeSz.doubleValue();
            } else {
                MessageUtils.logWarning("onParentOrderLoaded: null order ActiveSize");
            }
            this.currencyLabel = mainOrder.getOrderCurrency();
            TraderLinePanel.refreshPanel(profitTakerPanel);
            TraderLinePanel.refreshPanel(stopLossPanel);
        } else if(parentOrderId == 0) {
            Record rec = getRecord();
            String posText = PositionSectionHolder.resolvePositionLabel(rec, this.positionKey);
            Double parentPrice = NumberUtils.parseNumber(posText);
            if (parentPrice != null) {
                activeSize = Math.abs(parentPrice);
                this.currencyLabel = rec.getCurrency();
                TraderLinePanel.refreshPanel(profitTakerPanel);
                TraderLinePanel.refreshPanel(stopLossPanel);
            } else {
                MessageUtils.logWarning("no position in record/allocation");
            }
        }
    }

    /**
     * Entry point for callers off the UI thread; refreshTraderLines touches views.
     */
    public void refreshTraderLinesOnUiThread() {
        this.activity.runOnUiThread(() -> refreshTraderLines());
    }

    /**
     * Called after spinner picks and chart drags, so a new line price can get a fresh probability.
     */
    private void refreshSubscription() {
        subscription.requestProbabilityIfNeeded();
    }

    /**
     * Both state methods are no-ops until createChartView has produced an adapter.
     */
    public void saveChartState(Bundle outBundle) {
        if (getChartView() != null) {
            getChartView().saveState(outBundle);
        }
    }

    public void restoreChartState(Bundle savedInstanceState) {
        if (getChartView() != null) {
            getChartView().restoreState(savedInstanceState);
        }
    }

    /**
     * Editor focus is cleared first so a pending typed value is committed before the dialog opens.
     * The dialog is shown only once hasBothRules reports that order rules are loaded; otherwise
     * the click is just logged.
     */
    private void openPreview() {
        profitTakerPanel.clearEditorFocus();
        stopLossPanel.clearEditorFocus();
        if (subscription.hasBothRules()) {
            activity.showDialog(175);
        } else {
            MessageUtils.logWarning("preview click ignored - OrderRulesLoaded not yet loaded");
        }
    }

    /**
     * True exactly when ContractKey.isSnapshotOnly reports the current record's snapshot type as
     * snapshot-only.
     */
    private boolean isOrderAllowed() {
        boolean snapShotOnly = ContractKey.isSnapshotOnly(getRecord().getSnapshotType());
        return snapShotOnly;
    }

    /**
     * One flag drives both attach switches and the advanced and create-orders buttons. It is false
     * while the position order is unset. It is also false when the parent has an order id and the
     * main order is cancelled with a null or zero cumulative fill. Otherwise it is true when at
     * least one of profit taker or stop loss is attached.
     */
    public void updateButtons() {
        OrderFieldsSource parentOrderData = subscription.getPositionOrder();
        boolean allowed;
        if (parentOrderData == null) {
            allowed = false;
            MessageUtils.logWarning("updateButtons ignored: exitStrategyParent not yet initialized");
        } else {
            OrderSubscription orderSubscription = subscription.getMainOrder();
            if (parentOrderData.orderId() != null
                    && CoreUtils.stringsEqual(OrderStatus.CANCELLED.getId(), orderSubscription.getOrdStatus())
                    && (orderSubscription.getCumFill() == null || orderSubscription.getCumFill().doubleValue() == 0)) {
                allowed = false;
            } else {
                allowed = subscription.getProfitTakerState().isAttached() || subscription.getStopLossState().isAttached();
            }
        }
        profitTakerPanel.setAttachEnabled(allowed);
        stopLossPanel.setAttachEnabled(allowed);
        advancedView.setEnabled(allowed);
        createOrdersView.setEnabled(allowed);
    }

    /**
     * Only asks the preview row to refresh its enabled state; bound data is untouched.
     */
    public void clearPreview() {
        if(orderPreview != null) {
            orderPreview.refreshEnabled();
        }
    }

    @Override
    public ChartAdapter createChartView(ViewGroup chartRootView) {
        ChartSubscription baseSubscription = activity.getSubscription().getBaseSubscription();
        ChartView.Mode mode = baseSubscription.getChartModel().getMode();
        ChartAdapter chartAdapter = new ChartAdapter(activity, chartRootView, true, baseSubscription, mode, getRecord()){
            @Override
            public void onTraderLineTouched(ChartTraderLine traderLine, MotionEvent event) {
                TraderLinePanel traderLinePanel;
                if(traderLine.getPriceType() == ChartTraderLinePriceType.limit) {
                    traderLinePanel = profitTakerPanel;
                } else {
                    traderLinePanel = stopLossPanel;
                }
                traderLinePanel.onChartLineDragged(traderLine);
            }
        };
        return chartAdapter;
    }

    @Override
    public ChartSubscription getBaseActivity() {
        return subscription.getBaseSubscription();
    }

    @Override
    public void setRecord(Record record) {
        super.setRecord(record);
        ensurePreview();
        if(ContractKey.isSnapshotOnly(record.getSnapshotType())) {
            subscription.resetSubscription();
        }
        updatePreview(this.subscription.getRecordHolderRecord());
    }

    /**
     * UI for one attach order, profit taker or stop loss, chosen by the constructor flag. It reads
     * and writes the AttachOrderState obtained from the subscription, and many actions also call
     * updatePositionState and updateButtons on the outer helper.
     */
    public class TraderLinePanel {
        private final SwitchCompat attachSwitch;
        private final TextView priceOffsetText;
        private final int accentColor;
        private final TextView profitLossValue;
        private final TextView profitLossLabel;
        private final View rootView;
        private final View triangleView;
        private final TriangleDrawable triangleDrawable;
        private final View priceLabelView;
        private final ExitStrategyPriceEditor priceEditor;
        private final AttachOrderState attachOrder;
        private final View priceUpButton;
        private final View priceDownButton;
        PriceSpinnerAdapter priceAdapter;
        /**
         * True only inside setEditorValue, so programmatic editor updates don't loop back through
         * applySelectedPrice.
         */
        boolean suppressSelection;
        private final View probabilityPanel;
        private final TextView probabilityValue;


        /**
         * The profitTaker flag picks the sub-layout, the positive or negative theme color, the
         * label strings and the state object. The switch is set to the state's attached value
         * before its listener is installed, so this initial setChecked does not run
         * onAttachToggled.
         */
        public TraderLinePanel(View rootView, boolean profitTaker) {
            this.rootView = rootView.findViewById(profitTaker ? R.id.profit_taker : R.id.stop_loss);
            // A second refreshDisplay after layout, in addition to the one at the end of this
            // constructor.
            this.rootView.post(() -> onLayoutPosted());
            accentColor = BaseUIUtil.getViewThemeColor(rootView, profitTaker ? R.attr.positive : R.attr.negative);
            attachOrder = subscription.getProbabilityFor(profitTaker);
            boolean shouldAttach = attachOrder.isAttached();
            attachSwitch = this.rootView.findViewById(R.id.attach_order_switch);
            attachSwitch.setChecked(shouldAttach);
            tintSwitch();
            attachSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onAttachToggled(buttonView, isChecked));
            TextView switchLabel = this.rootView.findViewById(R.id.switch_label);
            switchLabel.setText(AndroidResources.getString(profitTaker ? R.string.PROFIT_TAKER : R.string.STOP_LOSS));
            switchLabel.setOnClickListener((View v) -> onLabelClicked(v));
            profitLossLabel = this.rootView.findViewById(R.id.profit_loss_label);
            profitLossLabel.setText(AndroidResources.getString(profitTaker ? R.string.PROFIT_ : R.string.LOSS_));
            profitLossValue = this.rootView.findViewById(R.id.profit_loss_value);
            profitLossValue.setTextColor(accentColor);
            priceOffsetText = this.rootView.findViewById(R.id.price_offset);
            priceOffsetText.setTextColor(accentColor);
            triangleView = this.rootView.findViewById(R.id.triangle);
            triangleDrawable = new TriangleDrawable(accentColor);
            triangleView.setBackground(triangleDrawable);
            priceLabelView = this.rootView.findViewById(R.id.price_label);
            priceEditor = this.rootView.findViewById(R.id.price_value);
            priceEditor.setAllowArbitraryText(true);
            priceEditor.setOnItemSelectedListener((parent, pos) -> onEditorItemSelected(parent, pos));
            priceEditor.setTextListener((charSequence -> onNonAdapterValueSelected((CharSequence) charSequence)));
            priceUpButton = this.rootView.findViewById(R.id.price_up);
            priceUpButton.setOnTouchListener(new RepeatTouchListener(true));
            priceDownButton = this.rootView.findViewById(R.id.price_down);
            priceDownButton.setOnTouchListener(new RepeatTouchListener(false));
            probabilityPanel = this.rootView.findViewById(R.id.probability_panel);
            probabilityValue = this.rootView.findViewById(R.id.probability_value);
            refreshDisplay();
        }

        static void refreshPanel(TraderLinePanel panel) {
            panel.refreshDisplay();
        }

        private void onLayoutPosted() {
            refreshDisplay();
        }

        /**
         * Order of steps: update the state, clamp against the other line in position mode,
         * re-evaluate the shared buttons, push the change to the subscription, then redraw.
         */
        private void onAttachToggled(CompoundButton buttonView, boolean isChecked) {
            attachOrder.setAttached(isChecked);
            if(parentOrderId == 0) {
                clampAttachPrice();
            }
            updateButtons();
            subscription.updatePositionState();
            refreshDisplay();
        }

        /**
         * Toggling the switch fires its checked-change listener, so the label click follows the
         * same path as onAttachToggled.
         */
        private void onLabelClicked(View labelView) {
            attachSwitch.toggle();
        }

        /**
         * A spinner pick writes the price into the state, then drops editor focus and requests a
         * new probability.
         */
        private void onEditorItemSelected(TwsSpinnerEditor parent, int pos) {
            MessageUtils.logWithFlag("onItemSelected: " + parent.getSelection(), true);
            applySelectedPrice();
            priceEditor.showPopupAfterKeyboardHide();
            priceEditor.clearFocus();
            refreshSubscription();
        }

        /**
         * Typed text is not written into the order state here. The panel only redraws, which
         * resets the editor to the price held by the order record.
         */
        private void onNonAdapterValueSelected(CharSequence value) {
            MessageUtils.logWithFlag("onNonAdapterValueSelected: " + value, true);
            priceEditor.showPopupAfterKeyboardHide();
            priceEditor.clearFocus();
            refreshDisplay();
        }

        /**
         * moveLine applies the current price rules to the dragged line. The panel redraws and a
         * new probability is requested.
         */
        public void onChartLineDragged(ChartTraderLine chartTraderLine) {
            PriceRules priceRules = subscription.getSubscriptionState().getPriceRule();
            attachOrder.moveLine(chartTraderLine, priceRules);
            refreshDisplay();
            refreshSubscription();
        }

        /**
         * The selection is formatted through the price rules before it is stored, so the stored
         * text matches the tick format that clampAttachPrice and addDeltaToPrice parse back. A
         * null selection, such as free text, is ignored.
         */
        private void applySelectedPrice() {
            if (suppressSelection) {
                return;
            }
            Double selection = priceEditor.getSelection();
            if (selection == null) {
                return;
            }
            PriceRules priceRules = subscription.getSubscriptionState().getPriceRule();
            String selectionStr = priceRules.formatPrice(selection);
            attachOrder.setPriceText(selectionStr);
            attachOrder.setActive(true);
            if (parentOrderId == 0) {
                clampAttachPrice();
            }
            refreshDisplay();
            subscription.updatePositionState();
        }

        /**
         * The adapter is built once. It stays null until parent rules arrive, so each
         * refreshDisplay tries again. The spinner step comes from the rules for the order record's
         * code, or 0.01 when there is no order record.
         */
        private void ensureAdapter() {
            if (priceAdapter != null) return;
            OrderRulesResponse parentRules = subscription.getParentRules();
            if (parentRules == null) {
                return;
            }
            PriceRule priceRuleSet = parentRules.getPriceRuleSet();
            double priceIncrement;
            OrderRecord2 orderRecord = this.attachOrder.getOrderRecord();
            if (orderRecord != null) {
                priceIncrement = priceRuleSet.parseAuto(parentRules.getPriceIncrementForText(orderRecord.getGatewayCode())).asDouble();
            } else {
                priceIncrement = 0.01;
            }
            priceAdapter = new PriceSpinnerAdapter(activity, priceRuleSet, priceIncrement);
            priceEditor.setAdapter(priceAdapter);
        }

        /**
         * Used only in position mode (parentOrderId 0), to keep the two lines from crossing.
         * Nothing changes unless the other order is attached and this line, the other line and the
         * position price all parse.
         */
        private void clampAttachPrice() {
            AttachOrderState otherOrder;
            if (this.attachOrder.isStopLoss()) {
                otherOrder = subscription.getProfitTakerState();
            } else {
                otherOrder = subscription.getStopLossState();
            }
            if (otherOrder.isAttached()) {
                ChartTraderModel chartTraderModel = subscription.getSubscriptionState();
                PriceRules priceRule = chartTraderModel.getPriceRule();
                Double attachPriceLine = priceRule.parsePrice(attachOrder.getPriceText());
                Double otherPriceLine = priceRule.parsePrice(otherOrder.getPriceText());
                Double attachPrice = priceRule.parsePrice(subscription.getPositionOrder().getPriceText());
                if (attachPriceLine != null && otherPriceLine != null && attachPrice != null) {
                    double offset = priceRule.getPriceIncrement(otherPriceLine);
                    // A buy-side stop loss or a sell-side profit taker is held at or above the
                    // other line plus one increment. With other line 50.00 and increment 0.01, a
                    // value of 49.90 becomes 50.01, while 50.20 stays unchanged.
                    if (this.attachOrder.isStopLoss() &&  SecurityEventType.fromCode(attachOrder.getOrderRecord().getSideCode()) == SecurityEventType.BUY
                            || !this.attachOrder.isStopLoss() && SecurityEventType.fromCode(attachOrder.getOrderRecord().getSideCode()) == SecurityEventType.SELL) {
                        double newStop = otherPriceLine + offset;
                        if (attachPriceLine < newStop) {
                            attachOrder.setPriceText(priceRule.formatPrice(newStop));
                        }
                    } else {
                        // Otherwise the line is held at or below the other line minus one
                        // increment. With the other line at 50.00 and increment 0.01, a value of
                        // 50.30 becomes 49.99, while 49.50 stays unchanged.
                        double newProfit = otherPriceLine - offset;
                        if (attachPriceLine > newProfit) {
                            attachOrder.setPriceText(priceRule.formatPrice(newProfit));
                        }
                    }
                }
            }
        }

        public void clearEditorFocus() {
            this.priceEditor.clearFocus();
        }

        /**
         * The panel redraws only when the state has an order record. Controls are shown only when
         * the line has a non-blank price and is attached. The probability is ignored in
         * exitStrategyNoParabola mode. Profit/loss is computed only when the parent exists and
         * both prices parse.
         */
        private void refreshDisplay() {
            OrderRecord2 orderRecord = attachOrder.getOrderRecord();
            if (orderRecord != null) {
                ensureAdapter();
                String priceLine = orderRecord.getGatewayCode();
                ChartTraderModel model = subscription.getSubscriptionState();
                boolean priceSet = CoreUtils.isNotBlank(priceLine);
                // With a blank price, even an attached order hides its controls and profit/loss.
                boolean hasAttachOrder = priceSet && attachOrder.isAttached();
                PriceProbability priceProbability = null;
                if(model.getMode() != ChartView.Mode.exitStrategyNoParabola) {
                    priceProbability = attachOrder.getProbability();
                }
                // Attached with a probability: visible; attached without one: space kept; not attached: gone.
                if (hasAttachOrder && priceProbability != null) {
                    probabilityValue.setText(priceProbability.getFormattedPercent());
                    probabilityPanel.setVisibility(View.VISIBLE);
                } else if(hasAttachOrder) {
                    probabilityPanel.setVisibility(View.INVISIBLE);
                } else {
                    probabilityPanel.setVisibility(View.GONE);
                }
                BaseUIUtil.setVisibleOrGone(triangleView, hasAttachOrder);
                BaseUIUtil.setVisibleOrGone(profitLossValue, hasAttachOrder);
                BaseUIUtil.setVisibleOrGone(priceOffsetText, hasAttachOrder);

                BaseUIUtil.setVisibleOrGone(priceEditor, hasAttachOrder);
                BaseUIUtil.setVisibleOrGone(priceUpButton, hasAttachOrder);
                BaseUIUtil.setVisibleOrGone(priceDownButton, hasAttachOrder);
                priceUpButton.setEnabled(true);
                priceDownButton.setEnabled(true);
                BaseUIUtil.setVisibleOrGone(profitLossLabel, hasAttachOrder);
                BaseUIUtil.setVisibleOrGone(priceLabelView, hasAttachOrder);
                OrderFieldsSource exitStrategyParent = subscription.getPositionOrder();
                if (exitStrategyParent != null) {
                    if(hasAttachOrder) {
                        setEditorValue(priceLine);
                        PriceRules priceRule = model.getPriceRule();
                        Double parentPrice = priceRule.parsePrice(exitStrategyParent.getPriceText());
                        Double linePrice = priceRule.parsePrice(priceLine);
                        if (parentPrice != null && linePrice != null) {
                            double gain = linePrice - parentPrice;
                            boolean isSell = SecurityEventType.fromCode(exitStrategyParent.side()).isSell();
                            boolean isProfit = (gain >= 0) ^ isSell;
                            boolean isUp = (gain >= 0);
                            triangleDrawable.setDirection(isUp ? TriangleDrawable.Direction.NORTH : TriangleDrawable.Direction.SOUTH);
                            triangleView.invalidate();
                            profitLossLabel.setText(AndroidResources.getString(isProfit ? R.string.PROFIT_ : R.string.LOSS_));
                            double priceDelta = Math.abs(gain);
                            String priceDeltaStr = priceRule.formatPrice(priceDelta);
                            priceOffsetText.setText(priceDeltaStr);
                            // Example with activeSize 100 and a distance of 1.50: amount 150,
                            // formatted as "150.00". Where the locale writes "." as the decimal
                            // separator, this is trimmed to "150", then joined with the currency
                            // label in reading order.
                            double profitOrLoss = activeSize  * priceDelta;
                            String currencyFormat = priceFormat.format(profitOrLoss);
                            if(currencyFormat.endsWith(".00")) {
                                currencyFormat = currencyFormat.substring(0, currencyFormat.length() - ".00".length());
                            }
                            String currencyString;
                            if (BaseUIUtil.isRtlLayout()) {
                                currencyString = currencyLabel + " " + currencyFormat;
                            } else {
                                currencyString = currencyFormat + " " + currencyLabel;
                            }
                            profitLossValue.setText(currencyString);
                            // The formatted string and the profit flag are stored in the state as
                            // well as shown, so other users of the state see the same text.
                            attachOrder.setProfitLoss(isProfit, currencyString);
                            attachOrder.setLimitOrder((CoreUtils.stringsEqual(orderRecord.getTimeInForce(), OrderTypeToken.LIMIT.getKey())));
                        }
                    }
                }
                // Requested because visibility changes above can alter the panel's size.
                rootView.requestLayout();
            }
        }

        private void setEditorValue(String newValue) {
            // suppressSelection keeps applySelectedPrice from reacting to this programmatic change
            suppressSelection = true;
            priceEditor.setSelection(newValue);
            suppressSelection = false;
        }

        /**
         * Unchecked: gray thumb and light gray track. Checked: accent thumb and a track blended
         * halfway between the accent and light gray. The two state sets are mutually exclusive, so
         * list order doesn't decide which color applies.
         */
        private void tintSwitch() {
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked}, // Unchecked
                    new int[]{android.R.attr.state_checked}   // Checked
            };
            int thumbColorUnchecked =  Color.GRAY;
            int trackColorUnchecked =  Color.LTGRAY;
            int thumbColorChecked = accentColor;
            int trackColorChecked = ColorUtils.blendARGB(thumbColorChecked, trackColorUnchecked, 0.5f);
            DrawableCompat.setTintList(DrawableCompat.wrap(attachSwitch.getThumbDrawable()),
                    new ColorStateList(states,
                            new int[]{thumbColorUnchecked,
                                    thumbColorChecked}));
            DrawableCompat.setTintList(DrawableCompat.wrap(attachSwitch.getTrackDrawable()),
                    new ColorStateList(states,
                            new int[]{trackColorUnchecked,
                                    trackColorChecked}));
        }

        /**
         * The step is the price increment at the current price times delta. With increment 0.01
         * and delta 3, the step is 0.03. Below zero is floored to 0 when fractions are not
         * allowed. A zero result becomes one increment when neither negatives nor fractions are
         * allowed. An unparsable current price aborts with a log entry.
         */
        private void addDeltaToPrice(boolean isPlus, int delta) {
            PriceRules priceRules = subscription.getSubscriptionState().getPriceRule();
            String attachOrderPriceStr = this.attachOrder.getPriceText();
            Double attachOrderPriceVal = priceRules.parsePrice(attachOrderPriceStr);
            if (attachOrderPriceVal == null) {
                MessageUtils.logError("addDeltaToPrice ignored: invalid attachOrderPriceStr=" + attachOrderPriceStr);
                return;
            }
            Double parentPrice = priceRules.parsePrice(subscription.getPositionOrder().getPriceText());
            double priceDelta = priceRules.getPriceIncrement(attachOrderPriceVal) * delta;
            double newPriceVal;
            if(isPlus) {
                newPriceVal = attachOrderPriceVal + priceDelta;
            } else {
                newPriceVal = attachOrderPriceVal - priceDelta;
            }
            PriceRule ruleSet = subscription.getParentRules().getPriceRuleSet();
            if(newPriceVal < 0 && !ruleSet.isFractionAllowed()) {
                newPriceVal = 0;
            }
            if(newPriceVal == 0 && !ruleSet.isAllowNegative() && !ruleSet.isFractionAllowed()) {
                newPriceVal = priceRules.getPriceIncrement(attachOrderPriceVal);
            }
            // Keep the price from crossing the parent order price.
            if (parentOrderId != 0 && parentPrice != null) {
                // A step that lands within half a step of the parent, or past it, is snapped to
                // one increment on this side of it. Example: parent 100.00, current 100.05,
                // increment 0.01, delta 10: the step is 0.10, the new price 99.95 lies 0.05 below
                // the parent, so it becomes 100.01.
                if (attachOrderPriceVal > parentPrice) {
                    if (!isPlus && (newPriceVal - parentPrice < priceDelta/2.0)) {
                        newPriceVal = parentPrice + priceRules.getPriceIncrement(attachOrderPriceVal);
                    }
                } else {
                    if (isPlus && (parentPrice - newPriceVal < priceDelta/2.0)) {
                        newPriceVal = parentPrice - priceRules.getPriceIncrement(attachOrderPriceVal);
                    }
                }
            }
            String newPriceStr = priceRules.formatPrice(newPriceVal);
            attachOrder.setPriceText(newPriceStr);
            attachOrder.setActive(true);
            if(parentOrderId == 0) {
                clampAttachPrice();
            }
            refreshDisplay();
            subscription.updatePositionState();
        }

        /**
         * Treats the event's axis values as coordinates relative to the view and checks them
         * against its measured size. A finger dragged off the button reads as outside.
         */
        private boolean isOutsideTouch(View view, MotionEvent event) {
            final int height = view.getMeasuredHeight();
            final int width = view.getMeasuredWidth();
            float x = event.getAxisValue(MotionEvent.AXIS_X);
            float y = event.getAxisValue(MotionEvent.AXIS_Y);
            boolean isOutside = x < 0 || x > width || y < 0 || y > height;
            return isOutside;
        }

        public void setAttachEnabled(boolean allowed) {
            this.attachSwitch.setEnabled(allowed);
        }

        // Repeats the price step while the button is held, shortening the delay and growing the step.
        class RepeatTouchListener implements View.OnTouchListener {
            /**
             * Handler for the view's thread; repeats post here and are removed on up, cancel or a
             * move outside.
             */
            private Handler repeatHandler = new Handler();
            private double repeatDelay = 400;
            private double stepSize = 1;
            private View pressedView;
            private boolean increase;

            private Runnable repeatRunnable = new Runnable() {
                @Override
                public void run() {
                    // Each repeat cuts the delay by 20% down to a 50 ms floor and grows the step
                    // by 7%, truncated to int. From 400 ms the delays run 320, 256, 204.8 and so
                    // on; the 10th repeat is the first at 50 ms. The step first reaches 2 on the
                    // 11th repeat, since 1.07^11 is about 2.10. Repeats stop once the button is
                    // disabled.
                    if (pressedView != null && pressedView.isEnabled()) {
                        repeatDelay = Math.max(repeatDelay * 0.8, 50);
                        repeatHandler.postDelayed(this, (long) repeatDelay);
                        addDeltaToPrice(increase, (int) stepSize);
                        stepSize *= 1.07;
                    }
                }
            };

            public RepeatTouchListener(boolean plus) {
                this.increase = plus;
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    // One step is applied at once on press, and the first repeat waits the full
                    // 400 ms. Resetting step and delay here keeps a new press from continuing an
                    // earlier acceleration.
                    case MotionEvent.ACTION_DOWN:
                        stepSize = 1;
                        repeatDelay = 400;
                        repeatHandler.removeCallbacks(repeatRunnable);
                        repeatHandler.postDelayed(repeatRunnable, (long)repeatDelay);
                        pressedView = view;
                        view.setPressed(true);
                        addDeltaToPrice(increase, (int) stepSize);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Leaving the button stops repeating and unpresses it, but keeps
                        // pressedView. Moving back inside does not restart the repeats; only a new
                        // press does.
                        if(isOutsideTouch(view, event)) {
                            repeatHandler.removeCallbacks(repeatRunnable);
                            if (pressedView != null) {
                                pressedView.setPressed(false);
                            }
                            return true;
                        }
                        return false;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        repeatHandler.removeCallbacks(repeatRunnable);
                        if (pressedView != null) {
                            pressedView.setPressed(false);
                        }
                        pressedView = null;
                        return true;
                }
                return false;
            }
        }
    }
}
