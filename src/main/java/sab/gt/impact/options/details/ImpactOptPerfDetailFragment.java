/*
 * Shows the performance detail of an option position: a profit chart, probability text, max loss,
 * break-even and max return. The fragment takes its Record and size from saved state, from
 * arguments or from setData. It then builds a PerfDetailSubscription keyed by conid-exchange and
 * size. On startState the subscription registers a record listener and sends a summary request and
 * a chart price request. Each request is skipped while its last result is under five minutes old
 * and was made for the same size. Replies are kept in the subscription's fields and rendered on
 * the UI thread into whichever fragment is currently bound.
 */
package sab.gt.impact.options.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import control.Control;
import control.ControlProvider;
import control.OrderTicket;
import control.Record;

import text.CoreUtils;

import app.geometry.ZeroCrossingSplitter;

import app.activity.base.ActivityHost;
import app.activity.base.BaseFragment;
import sab.gt.app.R;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import shared.app.BaseTwsPlatform;
import sab.gt.shared.chart.profit.PerformanceChartView;
import app.shared.util.BaseUIUtil;
import app.shared.util.LinksUtils;
import app.shared.util.OrderPolicy;

import utils.MessageUtils;

import app.contract2.SecType;

import fix.tag.FieldTags;

import chart2.ChartPoint;
import chart2.ChartSummary;
import chart2.ExchangeListener;
import chart2.OptionRequest;
import chart2.SummaryListener;

import app.flags.IntFlags;
import app.flags.MarketDataField;

import app.compat.AndroidResources;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ImpactOptPerfDetailFragment extends BaseFragment<ImpactOptPerfDetailFragment.PerfDetailSubscription> {

    /**
     * The same string splits the incoming break-even list and joins the formatted parts again.
     */
    private static final String BREAK_EVEN_SEPARATOR = ", ";

    private PerformanceChartView m_performanceDetailsChart;
    private TextView m_profitProbabilityDescriptionTV;
    private TextView m_profitProbabilityDescriptionTV2;
    private TextView m_profitProbabilityDescriptionTV3;
    private TextView m_profitProbabilityTitleTV;
    private ImageView m_performanceInfoIcon;
    private TextView m_maxLossValueTV;
    private TextView m_breakEvenValueTV;
    private TextView m_maxReturnValueTV;
    private Record m_record;
    private Integer m_size;

    /**
     * Only OPTIONS and BAG security types qualify.
     */
    public static boolean allowForSecType(SecType secType) {
        return secType == SecType.OPTIONS || secType == SecType.BAG;
    }

    /**
     * These static bridges let the nested subscription reach the fragment's private setters. The
     * raw List is handed on where setChartData expects ChartPoint elements.
     */
    public static void applyChartData(ImpactOptPerfDetailFragment optionChainPerfDetailsPage, String chartStatusText, List points, String chartCurrency) {
        optionChainPerfDetailsPage.setChartData(chartStatusText, points, chartCurrency);
    }

    public static void applyBasicData(ImpactOptPerfDetailFragment optionChainPerfDetailsPage, ChartSummary basicData) {
        optionChainPerfDetailsPage.updatePerformanceDetailsBasicData(basicData);
    }

    @Override
    public PerfDetailSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... objArr) {
        return new PerfDetailSubscription(key, getRecord(), getSize());
    }

    @Override 
    public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl(String keyBase, BaseSubscription.SubscriptionKey key, int position) { 
        // Example: key base "perf", conid-exchange "X" and size 3 give "perf_X_3", and a missing
        // record gives "perf__3". Different sizes for one contract therefore map to separate
        // subscriptions.
        OrderTicket record = getRecord();
        StringBuilder sb = new StringBuilder(keyBase); 
        sb.append("_")
                .append(record == null ? "" : record.getConidExchange())
                .append("_")
                .append(getSize());
        return super.createSubscriptionKeyImpl(sb.toString(), key, position);
    }

    @Override
    public void onCreateGuarded(Bundle bundle) {
        // After recreation the record and size come from the saved bundle; otherwise the lazy
        // getters load them. The subscription is requested only after this step, because
        // createSubscription reads both values.
        if (bundle != null) {
            m_record = Control.getInstance().getRecordByConid(bundle.getString("sab.gt.activity.conidExchange"));
            m_size = bundle.getInt("impact.option.chain.perf.details.size");
        } else {
            // Called only to fill m_record and m_size from arguments when setData has not already
            // set them.
            getRecord();
            getSize();
        }

        getOrCreateSubscription();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.impact_option_perf_details_fragment, viewGroup, false);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle bundle) {
        m_performanceDetailsChart = (PerformanceChartView) view.findViewById(R.id.performance_chart);
        m_profitProbabilityDescriptionTV = (TextView) view.findViewById(R.id.profit_prob_description);
        m_profitProbabilityDescriptionTV2 = (TextView) view.findViewById(R.id.profit_prob_description2);
        m_profitProbabilityDescriptionTV3 = (TextView) view.findViewById(R.id.profit_prob_description3);
        m_profitProbabilityTitleTV = (TextView) view.findViewById(R.id.profit_prob_title);
        m_performanceInfoIcon = (ImageView) view.findViewById(R.id.performance_chart_info_sign);
        m_maxLossValueTV = (TextView) view.findViewById(R.id.max_loss_value);
        m_breakEvenValueTV = (TextView) view.findViewById(R.id.break_even_value);
        m_maxReturnValueTV = (TextView) view.findViewById(R.id.max_return_value);
        // The info icon is bound to the options_profit_probability FAQ link.
        LinksUtils.bindFaqLink(m_performanceInfoIcon, "options_profit_probability");
    }

    /**
     * Example: "10, 20" is split into "10" and "20", and each part is formatted with the currency
     * by OrderPolicy and joined with ", ". Parts separated by a comma without a space are not
     * split. Null or empty input returns null, which leaves the TextView blank.
     */
    private String formattedBreakEvenValue(String breakEvenValues, String currency) {
        if (CoreUtils.isEmpty(breakEvenValues)) {
            return null;
        }
        String[] values = breakEvenValues.split(BREAK_EVEN_SEPARATOR);
        StringBuilder stringBuilder = new StringBuilder();
        for (String value : values) {
            if (stringBuilder.length() != 0) {
                stringBuilder.append(BREAK_EVEN_SEPARATOR);
            }
            stringBuilder.append(OrderPolicy.formatAmountWithCurrency(value, currency));
        }
        return stringBuilder.toString();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle bundle) {
        super.onSaveInstanceGuarded(bundle);
        // State is saved only when a record exists, under the same keys that onCreateGuarded and
        // the lazy getters read.
        if (getRecord() != null) {
            bundle.putString("sab.gt.activity.conidExchange", getRecord().getConidExchange());
            bundle.putInt("impact.option.chain.perf.details.size", m_size);
        }
    }

    /**
     * Does nothing when there is no subscription or the size is unchanged. Otherwise the new size
     * is stored before resubscribe, so on the next startState both stored requests' size tags
     * differ from it and both requests qualify to be sent again.
     */
    public void onSizeChanged(int size) {
        PerfDetailSubscription subscription = getSubscription();
        if (subscription == null) {
            return;
        }
        if (PerfDetailSubscription.sizeOf(subscription) != size) {
            PerfDetailSubscription.setSize(subscription, size);
            subscription.resubscribe();
        }
    }

    private void setChartData(String statusMessage, List<ChartPoint> chartPoints, String currencyCode) {
        // A status message takes priority: while loading or after an error, only the label is set
        // and the descriptions are left as they were. Null points with no status change nothing,
        // and an empty list shows NO_DATA.
        if (CoreUtils.isNotEmpty(statusMessage)) {
            m_performanceDetailsChart.setLabel(statusMessage);
        } else if (chartPoints != null) {
            if (chartPoints.isEmpty()) {
                m_performanceDetailsChart.setLabel(AndroidResources.getString(R.string.NO_DATA));
            } else {
                m_performanceDetailsChart.setChartData(new ZeroCrossingSplitter(chartPoints));
            }

            m_profitProbabilityDescriptionTV2.setText(AndroidResources.getFormattedString(R.string.PROFIT_PROBABILITY_DESCRIPTION1, m_record.getSymbol()));
            m_profitProbabilityDescriptionTV2.setVisibility(View.VISIBLE);
            // The third description appears only when probability info is available and a chart
            // currency came with the points.
            if (m_record.getProbabilityInfo().isAvailable() && CoreUtils.isNotEmpty(currencyCode)) {
                m_profitProbabilityDescriptionTV3.setText(AndroidResources.getString(R.string.PROFIT_PROBABILITY_DESCRIPTION2));
                m_profitProbabilityDescriptionTV3.setVisibility(View.VISIBLE);
            } else {
                m_profitProbabilityDescriptionTV3.setVisibility(View.GONE);
            }
        }
    }

    private void updatePerformanceDetailsBasicData(ChartSummary summary) {
        String probDescription = summary.getProbabilityDescription();
        boolean probDescriptionVisible = CoreUtils.isNotEmpty(probDescription);
        // Each probability row is hidden when its text is empty; the title and the info icon
        // always share one visibility.
        BaseUIUtil.setVisibleOrGone(m_profitProbabilityDescriptionTV, probDescriptionVisible);
        if (probDescriptionVisible) {
            m_profitProbabilityDescriptionTV.setText(probDescription);
        }
        String probTitle = summary.getProbabilityTitle();
        boolean probTitleVisible = CoreUtils.isNotEmpty(probTitle);
        BaseUIUtil.setVisibleAll(probTitleVisible, m_profitProbabilityTitleTV,m_performanceInfoIcon);
        if (probTitleVisible) {
            m_profitProbabilityTitleTV.setText(AndroidResources.getFormattedString(R.string.PROBABILITY_OF_PROFIT_WITH_VALUE, probTitle));
        }
        String currencyInfo = getRecord().getCurrency();
        String maxLossValue = summary.getMaxLoss();
        if (CoreUtils.isNotEmpty(maxLossValue)) {
            try {
                // parseDouble serves only as a numeric check: a number gets currency formatting,
                // and text that fails to parse is shown as received.
                Double.parseDouble(maxLossValue);
                maxLossValue = OrderPolicy.formatAmountWithCurrency(maxLossValue, currencyInfo);
            } catch (NumberFormatException e) {
            }
        }
        m_maxLossValueTV.setText(maxLossValue);
        m_breakEvenValueTV.setText(formattedBreakEvenValue(summary.getBreakEvenValues(), currencyInfo));
        String maxReturnValue = summary.getMaxReturn();
        if (CoreUtils.isNotEmpty(maxReturnValue)) {
            try {
                Double.parseDouble(maxReturnValue);
                maxReturnValue = OrderPolicy.formatAmountWithCurrency(maxReturnValue, currencyInfo);
            } catch (NumberFormatException e2) {
            }
        }
        m_maxReturnValueTV.setText(maxReturnValue);
    }

    private Record getRecord() {
        if (m_record == null) {
            // requireArguments throws when the fragment has no arguments, so the record must reach
            // the fragment through saved state, setData or arguments.
            String string = requireArguments().getString("sab.gt.activity.conidExchange");
            m_record = Control.getInstance().getRecordByConid(string);
        }
        return m_record;
    }

    /**
     * If setData runs before onCreateGuarded, the lazy getters keep these values instead of
     * reading arguments; a saved bundle still overrides them.
     */
    public void setData(Record record, int i) {
        m_record = record;
        m_size = Integer.valueOf(i);
    }

    private int getSize() {
        if (m_size == null) {
            // A missing size argument reads as 0, the default of Bundle.getInt.
            m_size = Integer.valueOf(requireArguments().getInt("impact.option.chain.perf.details.size"));
        }
        return MessageUtils.intOrDefault(m_size, 0);
    }

    /**
     * Holds the request state and the last replies apart from any view. The fields are public and
     * are written by the response listeners and read when rendering.
     */
    public static class PerfDetailSubscription extends ActivityStateHost {
        public final Record record;
        public String basicDataRequestId;
        public OptionRequest basicDataRequest;
        public ChartSummary basicData;
        /**
         * Time of the last successful summary reply; it starts at 0, so the first startState
         * always sends the summary request.
         */
        public long basicDataTimestamp;
        public String chartRequestId;
        public OptionRequest chartRequest;
        public long chartTimestamp;
        /**
         * Compared with the OPTION_CHAIN_TAG of each stored request to decide whether that request
         * must be sent again.
         */
        public int size;
        public String chartStatusText;
        public List chartPoints;
        public String chartCurrency;

        public PerfDetailSubscription(BaseSubscription.SubscriptionKey key, Record record, int size) {
            super(key);
            this.record = record;
            this.size = size;
        }

        public static int sizeOf(PerfDetailSubscription subscription) {
            return subscription.size;
        }

        public static void setSize(PerfDetailSubscription subscription, int size) {
            subscription.size = size;
        }

        @Override
        public void onFragmentBinding(ActivityHost activityHost) {
            super.onFragmentBinding(activityHost);
            // When a fragment binds, the cached state is rendered into it at once, so a recreated
            // fragment shows the earlier results without new requests.
            postToFragment(activityHost);
        }

        private void postToFragment(ActivityHost host) {
            ImpactOptPerfDetailFragment fragment = (ImpactOptPerfDetailFragment) host;
            // All rendering is posted through runOnUi, so listener callbacks from any thread end
            // in view updates there.
            BaseTwsPlatform.runOnUi(() -> renderToFragment(fragment));
        }

        public final void renderToFragment(ImpactOptPerfDetailFragment fragment) {
            // Chart data is applied every time, even when null; basic data only once a summary has
            // arrived.
            applyChartData(fragment, chartStatusText, chartPoints, chartCurrency);
            if (basicData != null) {
                applyBasicData(fragment, basicData);
            }
        }

        public final void deliverToAttachedFragment() {
            ActivityHost host = getHost();
            // With no host bound, the data stays in the fields until the next onFragmentBinding
            // renders it.
            if (host != null) {
                postToFragment(host);
            }
        }

        @Override
        public void startState() {
            if (record == null) {
                MessageUtils.logError("ImpactOptPerfDetailFragment: no record to subscribe");
                return;
            }
            // A record snapshot is sent only when subscribeListener returns true.
            if (record.subscribeListener(recordListener, true)) {
                Control.getInstance().sendRecordSnapshot(record);
            }

            String conid = record.getConidExchange();
            long now = System.currentTimeMillis();
            // Example: a summary for the same size received 3 minutes ago is reused; after 6
            // minutes, or after the size changes from 1 to 2, a new request is sent.
            if ((now - basicDataTimestamp) > TimeUnit.MINUTES.toMillis(5)
                    || !CoreUtils.objectsEqual(size, FieldTags.OPTION_CHAIN_TAG.tagOf(basicDataRequest))) {
                if (CoreUtils.isNotEmpty(basicDataRequestId)) {
                    // Any previous request id is handed to forwardToDispatcher before it is
                    // replaced.
                    Control.getInstance().forwardToDispatcher(basicDataRequestId);
                }
                basicDataRequest = OptionRequest.createSubscriptionRequest(conid, size);
                basicDataRequestId = Control.getInstance().sendQuoteRequestWithResult(basicDataRequest, new SummaryListener() {
                    @Override
                    public void onError(String errorMessage) {
                        MessageUtils.logError("Option chain performance details basic data request failed, reason=" + errorMessage);
                    }

                    @Override
                    public void onSummary(ChartSummary summary) {
                        // The timestamp moves only on success, so after an error the next
                        // startState sends the request again.
                        basicDataTimestamp = System.currentTimeMillis();
                        basicData = summary;
                        onDataUpdated(PerfDetailSubscription.this);
                    }
                });
            }

            if ((now - chartTimestamp) > TimeUnit.MINUTES.toMillis(5)
                    || !CoreUtils.objectsEqual(size, FieldTags.OPTION_CHAIN_TAG.tagOf(chartRequest))) {
                if (CoreUtils.isNotEmpty(chartRequestId)) {
                    Control.getInstance().forwardToDispatcher(chartRequestId);
                }
                // Cleared before sending, so the chart shows LOADING until points or an error
                // arrive.
                chartPoints = null;
                chartStatusText = AndroidResources.getString(R.string.LOADING);
                chartRequest = OptionRequest.createPriceRequest(conid, size);
                chartRequestId = Control.getInstance().sendAccountWatch(chartRequest, new ExchangeListener() {
                    @Override
                    public void onError(String errorMessage) {
                        MessageUtils.logError("performanceChartRequest error: " + errorMessage);
                        // The error text takes the status slot, so setChartData shows it as the
                        // chart label; chartTimestamp is left unchanged, so the request is retried
                        // on the next start.
                        chartStatusText = errorMessage;
                        onDataUpdated(PerfDetailSubscription.this);
                    }

                    @Override
                    public void onExchanges(List list, String str) {
                        chartTimestamp = System.currentTimeMillis();
                        chartStatusText = null;
                        chartPoints = list;
                        chartCurrency = str;
                        onDataUpdated(PerfDetailSubscription.this);
                    }
                });
            }

            // Cached state is delivered even when neither request was sent.
            deliverToAttachedFragment();
        }

        /**
         * Static bridge that the anonymous listeners call.
         */
        public static void onDataUpdated(PerfDetailSubscription subscription) {
            subscription.deliverToAttachedFragment();
        }

        @Override
        public void stopState() {
            // startState returns early without a record, so the unsubscribe is skipped in that
            // case too.
            if (record != null) {
                // Undoes the subscribeListener call made in startState.
                record.unsubscribeListener(recordListener, true);
            }
        }

        /**
         * Record updates only re-apply the cached basicData; the chart is left as it is.
         */
        public final ControlProvider recordListener = new ControlProvider() {
            private void notifyUpdate() {
                ImpactOptPerfDetailFragment fragment = (ImpactOptPerfDetailFragment) getHost();
                if (fragment != null) {
                    if (basicData != null) {
                        applyBasicData(fragment, basicData);
                    }
                }
            }

            @Override
            public IntFlags getConnection() {
                // The connection asks for MarketDataField.FieldId162 only.
                return new IntFlags(MarketDataField.FieldId162);
            }

            @Override
            public void onRecord(Record record) {
                // Posted to the UI thread; notifyUpdate reads the host when it runs and does
                // nothing if no fragment is bound.
                BaseTwsPlatform.runOnUi(this::notifyUpdate);
            }
        };
    }
}
