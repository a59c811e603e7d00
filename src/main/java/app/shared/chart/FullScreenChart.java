/*
 * Full-screen chart host built on BaseChartHost. initChart wires in a ChartHost, attaches the
 * chart, resolves theme colors, builds a ChartHeader, and installs a market data listener when the
 * subscription lacks one. The adapter made in createChartView sends trader-line touches to order
 * editing, tells the host when data has been painted, and closes the activity on click.
 * ChartHeader fills the price strip from record updates on the UI thread and from the chart's
 * balloon callbacks, and a lifecycle-bound broadcast observer refreshes its time zone text.
 * initChart must run before setRecord, createDialog or any header use, because host and header are
 * set there.
 */
package app.shared.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.compat.AndroidResources;

import control.AllowedFeatures;
import control.Record;
import control.OrderTicket;
import control.SecurityEventType;

import app.flags.IntFlags;
import app.flags.MarketDataField;

import orders.OrderRecord2;

import app.records.RecordHolder;

import res.AttrIds;
import res.ColorRes;
import res.StringIds2;
import res.ViewIds;

import app.shared.activity.base.ChartSubscription;
import app.shared.persistent.AppConfig;
import app.shared.util.BaseUIUtil;

import app.study.TimeSeriesKey;

import app.activity.contractdetails.TradingPermissions;

import text.CoreUtils;

import utils.MessageUtils;
import utils.TwsLocalBroadcastObserver;

import app.contract2.ContractDescription2;

import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public abstract class FullScreenChart extends BaseChartHost {
    /**
     * Shared static sets. initChart() adds its fields to a new set built from baseFields, so
     * baseFields itself is not changed for later charts.
     */
    public static final IntFlags baseFields = new IntFlags(MarketDataField.LAST_PRICE, MarketDataField.CHANGE_PRICE,
            MarketDataField.CHANGE_PERCENT, MarketDataField.MARKET_DATA_AVAILABILITY);
    /**
     * These fields are merged into the requested set only when canShowChart is true.
     */
    public static final IntFlags extraFields = new IntFlags(MarketDataField.EXTENDED_CHANGE_PRICE,
            MarketDataField.EXTENDED_CHANGE_PERCENT, MarketDataField.EXTENDED_LAST_PRICE, MarketDataField.OPEN_PRICE,
            MarketDataField.CLOSE_PRICE);
    /**
     * Set in initChart from the host; it also supplies the chart context for the settings dialog.
     */
    private app.shared.chart.ChartSubscription subscription;
    private ChartHeader header;
    private ChartHost host;
    /**
     * Theme colors resolved once in initChart and chosen by the sign of the change in
     * updateFromRecord.
     */
    private int colorPositive;
    private int colorDefault;
    private int colorNeutral;
    private int colorFlagged;
    private int colorFlaggedAlt;

    /**
     * True only when the feature is allowed and the user setting is on; it decides whether
     * extraFields are requested.
     */
    public static boolean canShowChart() {
        return AllowedFeatures.isTradingViewChartAllowed() && AppConfig.instance.getTradingViewChart();
    }

    /**
     * The id is ignored; only a ChartSettingsDialog is refreshed from the current chart before it
     * is shown.
     */
    public static void prepareDialog(int id, Dialog dialog) {
        if (dialog instanceof ChartSettingsDialog) {
            ((ChartSettingsDialog) dialog).refreshFromChart();
        }
    }

    /**
     * Requires host to be set by initChart. Header updates go through this method so that their
     * view changes run on the main thread.
     */
    public final void runOnUi(Runnable runnable) {
        this.host.getActivity().runOnUiThread(runnable);
    }

    /**
     * Writes into the saved-state bundle obtained from getBaseActivity, and applyBundle restores
     * from that same bundle. Both methods do nothing when there is no chart view.
     */
    public void saveChartState() {
        if (getChartView() != null) {
            Bundle savedState = getBaseActivity().getSavedState();
            getChartView().saveState(savedState);
        }
    }

    @Override
    public ChartAdapter createChartView(ViewGroup container) {
        // Called from attach inside initChart after host is set, so host.getActivity and
        // getBaseActivity can be used here. The adapter starts in the mode held by the
        // subscription's chart model and with the record read from the intent.
        ChartSubscription baseActivity = getBaseActivity();
        ChartView.Mode mode = baseActivity.getChartModel().getMode();
        ChartAdapter chartAdapter = new ChartAdapter(this.host.getActivity(), container, true, baseActivity, mode, getRecord()) {
            @Override
            public void onViewReady() {
                // Switches the chart trader on the model once the view is ready; this is skipped
                // when the adapter has no callback.
                ChartSubscription callback = getCallback();
                if (callback != null) {
                    callback.getChartModel().toggleChartTrader();
                }
            }

            @Override
            public void onTraderLineTouched(ChartTraderLine line, MotionEvent event) {
                ChartView view = getChartView();
                // ChartLineSelector turns the touch into a line action. The listener opens order
                // editing with the price, order record and side, while orderId is only logged.
                ChartLineSelector.onChartLineClick(new ChartLineSelector.ChartLineActionListener() {
                    @Override
                    public void onLineAction(Double price, OrderRecord2 orderRecord, Long orderId, SecurityEventType newOrderSide) {
                        if (ChartTraderModel.isDebug()) {
                            MessageUtils.logDebug("FullScreenChartActLogic.openOrderEditActivity: price=" + price + "; orderId=" + orderId
                                    + "; orderRecord=" + orderRecord + "; newOrderSide=" + newOrderSide);
                        }
                        FullScreenChart.this.host.openOrderEditActivity(price, orderRecord, newOrderSide);
                    }

                    @Override
                    public Context context() {
                        return FullScreenChart.this.host.getActivity();
                    }
                }, line, event, view);
            }

            @Override
            public void onBitmapReady(TimeSeriesKey key, ChartPaintData paintData) {
                super.onBitmapReady(key, paintData);
                boolean hasBitmap = paintData.hasBitmap();
                String errorText = paintData.getErrorText();
                // Notifies the host when a bitmap exists or when an error other than a loading
                // message arrives. For example, error text "No data" triggers the notification,
                // while any text containing "loading" waits for a later paint.
                if (hasBitmap || errorText != null && !errorText.contains("loading")) {
                    FullScreenChart.this.host.baseNotifyOnData();
                }
            }
        };
        // A tap on the chart closes the hosting activity.
        chartAdapter.setChartClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity();
            }
        });
        return chartAdapter;
    }

    @Override
    public ChartSubscription getBaseActivity() {
        // Resolved through the host on each call, so host must be set, and the result is whatever
        // provider the subscription holds at that moment.
        return this.host.getISubscription().getSubscriptionProvider();
    }

    @Override
    public void setRecord(Record record) {
        // The adapter gets the record first. The header then refreshes on the UI thread, which
        // requires initChart to have created the header.
        super.setRecord(record);
        this.header.updateFromRecord(record);
    }

    public void finishActivity() {
        this.host.getActivity().finish();
    }

    public void initChart(ChartHost host, View rootView) {
        // host must be set before attach, because attach calls createChartView and
        // getBaseActivity, and both read it.
        this.host = host;
        Activity activity = host.getActivity();
        ContractDescription2 symbolInfo = attach(activity, rootView);
        // The header's update runnables read these colors, so they are resolved before any record
        // update can run.
        this.colorPositive = BaseUIUtil.getThemeColor(activity, AttrIds.positive_color);
        this.colorDefault = BaseUIUtil.getThemeColor(activity, AttrIds.default_color);
        this.colorNeutral = BaseUIUtil.getThemeColor(activity, AttrIds.neutral_color);
        this.colorFlagged = BaseUIUtil.getThemeColor(activity, AttrIds.flagged_color);
        this.colorFlaggedAlt = BaseUIUtil.getThemeColor(activity, AttrIds.flagged_alt_color);
        this.header = new ChartHeader(activity, symbolInfo);
        this.subscription = host.getISubscription();
        // A listener is installed only once per subscription; a listener that already exists keeps
        // its original field set.
        if (this.subscription.getDataListener() == null) {
            IntFlags fieldIds = new IntFlags(baseFields);
            if (canShowChart()) {
                fieldIds.merge(extraFields);
            }
            // The time zone field is requested whenever chart time zones are enabled, whether or
            // not canShowChart is true.
            if (AllowedFeatures.isChartTimeZoneEnabled()) {
                fieldIds.add(MarketDataField.TIME_ZONE);
            }
            RecordHolder recordHolder = new RecordHolder(this.host, fieldIds);
            this.subscription.setDataListener(recordHolder);
        }
        // When an adapter exists, the header receives the chart view's balloon callbacks: header
        // visibility, and the price and time labels.
        if (getChartView() != null) {
            getChartView().getChartView().balloonListener(this.header);
        }
        // The observer is bound to the activity lifecycle, which requires the activity to be a
        // FragmentActivity. Either listed broadcast refreshes the header's time zone text.
        FullScreenChart chart = this;
        ((FragmentActivity) host.getActivity()).getLifecycle()
                .addObserver(new TwsLocalBroadcastObserver(Arrays.asList(new String[]{"sab.gt.CHART_TIME_ZONE_SETTING_CHANGED",
                "sab.gt.CHART_EXCHANGE_TIMEZONE_AVAILABILITY_CHANGED"}),
                (Function2<String, Bundle, Unit>) (action, extras) -> chart.onTimeZoneChanged(action, extras)));
    }

    /**
     * Both arguments are ignored; the method returns Unit so that it fits the Kotlin Function2
     * callback.
     */
    public final Unit onTimeZoneChanged(String action, Bundle extras) {
        this.header.updateTimeZoneText();
        return Unit.INSTANCE;
    }

    public Dialog createDialog(int id, Bundle bundle) {
        Activity activity = this.host.getActivity();
        // Id 40 yields a settings dialog only when a chart view exists, and id 86 yields a study
        // dialog built from the bundle; every other case returns null.
        if (id == 40) {
            if (getChartView() != null) {
                return new ChartSettingsDialog(activity, getChartView(), getRecord(), this.subscription.getChartContext(), this.host.darkTheme());
            }
        } else if (id == 86) {
            return ChartHelper.createStudyDialog(bundle, activity);
        }
        return null;
    }

    /**
     * Restores the chart from the bundle that saveChartState writes into; nothing happens when
     * there is no chart view.
     */
    public void applyBundle() {
        ChartAdapter chartView = getChartView();
        if (chartView != null) {
            chartView.restoreState(getBaseActivity().getSavedState());
        }
    }

    /**
     * Drives the header views: the live and stale sections, last price, change, availability,
     * symbol, exchange, balloon price and time, and time zone.
     */
    public class ChartHeader implements ChartView.BalloonListener {
        private final ContractDescription2 symbolInfo;
        private final View liveHeader;
        private final View staleHeader;
        private final TextView lastPriceView;
        private final int defaultTextColor;
        private final int accentColor;
        private final TextView changeView;
        private final TextView changePercentView;
        private final TextView availabilityView;
        private final View headerLayout;
        private final TextView priceView;
        private final TextView timeView;
        private final TextView timeZoneView;
        private final TextView labelView;
        private final TextView symbolView;
        private final TextView exchangeView;

        public ChartHeader(Activity activity, ContractDescription2 symbolInfo) {
            this.symbolInfo = symbolInfo;
            // Views are looked up through the activity window rather than the host's root view, so
            // they must be part of the window's layout.
            Window window = activity.getWindow();
            this.liveHeader = window.findViewById(ViewIds.live_header);
            this.staleHeader = window.findViewById(ViewIds.stale_header);
            this.lastPriceView = (TextView) window.findViewById(ViewIds.last_price);
            BaseUIUtil.setDescriptionOrRes(this.lastPriceView, StringIds2.last_price, "LAST_PRICE");
            // Text color captured before any record recolors the view; getSideColor receives it as
            // the fallback color.
            this.defaultTextColor = this.lastPriceView.getCurrentTextColor();
            // Background passed to getOrderBackgroundColor for the last price view.
            this.accentColor = AndroidResources.getColor(ColorRes.last_price_background);
            this.changeView = (TextView) window.findViewById(ViewIds.change_price);
            BaseUIUtil.setDescriptionOrRes(this.changeView, StringIds2.change_price, "CHANGE_PRICE");
            this.changePercentView = (TextView) window.findViewById(ViewIds.change_percent);
            BaseUIUtil.setDescriptionOrRes(this.changePercentView, StringIds2.change_percent, "CHANGE_PERCENT");
            this.availabilityView = (TextView) window.findViewById(ViewIds.md_availability);
            BaseUIUtil.setDescriptionOrRes(this.availabilityView, StringIds2.md_availability, "MD_AVAILABILITY");
            this.headerLayout = window.findViewById(ViewIds.window_header_layout);
            BaseUIUtil.setDescriptionByMode(this.headerLayout, null, "WINDOW_HEADER_LAYOUT");
            this.priceView = (TextView) window.findViewById(ViewIds.price);
            BaseUIUtil.setDescriptionOrRes(this.priceView, StringIds2.price, "PRICE");
            this.timeView = (TextView) window.findViewById(ViewIds.time);
            BaseUIUtil.setDescriptionOrRes(this.timeView, StringIds2.time, "TIME");
            this.timeZoneView = (TextView) window.findViewById(ViewIds.time_zone);
            BaseUIUtil.setDescriptionOrRes(this.timeZoneView, StringIds2.time_zone, "TIME_ZONE");
            this.labelView = (TextView) window.findViewById(ViewIds.label);
            this.symbolView = (TextView) window.findViewById(ViewIds.symbol);
            this.exchangeView = (TextView) window.findViewById(ViewIds.exchange);
            // Initial state: symbol and exchange are bound with no record, the stale section is
            // shown, and the value fields stay blank until the first record update.
            bindRecord(null);
            setLiveVisible(false);
            this.lastPriceView.setText("");
            this.changeView.setText("");
            this.changePercentView.setText("");
            this.availabilityView.setText("");
            this.priceView.setText("");
            this.timeView.setText("");
            updateTimeZoneText();
        }

        @Override
        public void setHeaderVisible(boolean visible) {
            // Called by the chart view. true shows the live section and hides the stale one, then
            // layout is requested again after the swap.
            setLiveVisible(visible);
            this.headerLayout.requestLayout();
        }

        @Override
        public void setPriceLabels(BarGraphPainter.BalloonData labels) {
            this.priceView.setText(labels.getPriceText());
            this.timeView.setText(labels.getTimeText());
        }

        private void setLiveVisible(boolean visible) {
            BaseUIUtil.setVisibleOrGone(this.liveHeader, visible);
            BaseUIUtil.setVisibleOrGone(this.staleHeader, !visible);
        }

        /**
         * The label view changes only when a record is given, so a null record leaves its current
         * text. The symbol view always shows the contract description.
         */
        private void bindRecord(Record record) {
            String exchange = null;
            String label;
            if (record != null) {
                label = record.getLabel();
                BaseUIUtil.setStatusText(this.labelView, label);
            } else {
                label = null;
            }
            String description = this.symbolInfo.getDescription();
            this.symbolView.setText(BaseUIUtil.bidiWrapDefault(description));
            BaseUIUtil.setDescriptionByMode(this.symbolView, description, "SYMBOL");
            String tradingLabel = this.symbolInfo.getTradingLabel();
            // The exchange is hidden when it repeats the record's label
            if (!CoreUtils.isNotEmpty(tradingLabel) || !CoreUtils.stringsEqual(tradingLabel, label)) {
                exchange = tradingLabel;
            }
            this.exchangeView.setText(exchange);
            BaseUIUtil.setDescriptionByMode(this.exchangeView, exchange, "EXCHANGE");
        }

        public void updateFromRecord(Record record) {
            // The record's values are read inside the posted runnable, so they are the values at
            // run time, not at the time of the post.
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    OrderTicket baseRecord = record;
                    // A single status code drives both the last price background and its text
                    // color.
                    int orderStatusCode = BaseUIUtil.getOrderStatusCode(baseRecord, baseRecord.getSecType(), false);
                    lastPriceView.setBackgroundColor(
                            BaseUIUtil.getOrderBackgroundColor(orderStatusCode, accentColor, true, lastPriceView.getContext()));
                    lastPriceView.setTextColor(BaseUIUtil.getSideColor(orderStatusCode, defaultTextColor, true, lastPriceView.getContext()));
                    // The same precision formats both the last price and the change.
                    int precision = record.getPrecision();
                    lastPriceView.setText(BaseUIUtil.formatSpanned(BaseUIUtil.formatStatusText(precision, record.getValue()), precision));
                    String change = record.getChange();
                    boolean hasTradingRights = TradingPermissions.hasTradingPermission(record);
                    int color;
                    // Change color: text that is positive or non-numeric gets colorNeutral.
                    // Negative text gets colorFlaggedAlt with trading permission, otherwise
                    // colorPositive. The remaining case gets colorFlagged with permission,
                    // otherwise colorDefault. Both change views receive the same color.
                    if (BaseUIUtil.isPositiveOrNonNumeric(change)) {
                        color = colorNeutral;
                    } else if (BaseUIUtil.isNegative(change)) {
                        if (hasTradingRights) {
                            color = colorFlaggedAlt;
                        } else {
                            color = colorPositive;
                        }
                    } else if (hasTradingRights) {
                        color = colorFlagged;
                    } else {
                        color = colorDefault;
                    }
                    BaseUIUtil.setTextAndColor(BaseUIUtil.formatSpanned(change, precision), changeView, color);
                    // Each change view collapses when its text is empty.
                    BaseUIUtil.setVisibleOrGone(changeView, CoreUtils.isNotEmpty(change));
                    String changePercent = CoreUtils.sanitize(record.getChangePercent());
                    // A non-empty percent is bidi-wrapped and put in parentheses, so 1.5% becomes
                    // (1.5%).
                    if (CoreUtils.isNotEmpty(changePercent)) {
                        changePercent = "(" + BaseUIUtil.bidiWrapDefault(changePercent) + ")";
                    }
                    BaseUIUtil.setTextAndColor(changePercent, changePercentView, color);
                    BaseUIUtil.setVisibleOrGone(changePercentView, CoreUtils.isNotEmpty(changePercent));
                    availabilityView.setText(BaseUIUtil.getRecordTypeLabel(record, true));
                    // Rebinding now passes the record, so the label view is updated and the
                    // exchange is compared against that label.
                    bindRecord(record);
                    headerLayout.requestLayout();
                }
            });
        }

        private void updateTimeZoneText() {
            // Reads the time zone id from the subscription's current data, cast to Record. This
            // runs at construction and on each time zone broadcast.
            this.timeZoneView.setText(ChartHelper.getTimeZoneLabel(((Record) FullScreenChart.this.getBaseActivity().getData()).getTimeZoneId()));
        }
    }
}
