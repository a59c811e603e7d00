/*
 * Debug screen that exercises the web socket connection and the aggregated-trade service and shows
 * their output in one TextView. Its buttons drop the connection, set
 * WebSocketConnection.debugInvalidToken, request trades for three ranges, and request details for
 * the first trade of the latest snapshot. A trade request attaches two TextViewLogger instances,
 * blue to the trade service's logger and red to the web socket log, and both write back through
 * appendToLog. onDestroyGuarded detaches them and removes each recorded request, and the log text
 * and request keys are kept across instance-state saving.
 */
package app.activity.debug;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import control.Control;

import text.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.activity.trades.unlimited.UnlimitedTradesSubscription;

import org.json.JSONException;

import app.activity.base.BaseFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.util.BaseUIUtil;

import ws.WebSocketConnection;
import ws.services.AggTradeDataService;

public class WebSocketFragment extends BaseFragment<BaseSubscription> implements LogAppender {

    /**
     * Set in onViewCreatedGuarded; appendToLog, appendToLogWithLineSeparator and clearLog do
     * nothing while it is null.
     */
    private TextView m_logTextView;

    private static final String LOG_BUNDLE_KEY = "Bundle.Key.Log";
    private static final String REQUEST_IDS_KEY = "Requests.Keys";

    /**
     * Keys of requests this fragment sent, held without duplicates so onDestroyGuarded calls
     * removeCommand once per key; saved to and restored from the Bundle.
     */
    private final ArrayList<String> m_sentRequests = new ArrayList<>();

    /**
     * Red carries web socket log messages and blue carries trade service messages; both append to
     * this fragment's own view.
     */
    private final Logger m_textViewLoggerRed = new TextViewLogger(this, Color.RED);
    private final Logger m_textViewLoggerBlue = new TextViewLogger(this, Color.BLUE);

    /**
     * First trade of the most recent snapshot; null before any snapshot, after an empty one, and
     * right after a new trade request. The details button reads it.
     */
    private AggTradeDataService.AggTrade m_firstTrade;

    private final AggTradeDataService.TradesSnapshotListener m_listener = new AggTradeDataService.TradesSnapshotListener() {
        @Override
        public void onError(String requestKey, Date startDate, Date endDate, String errorMessage, boolean isRetriable,
                String requestKeyPassedInInParameters) {
            logger().log(".requestTrades.onError " + "message=" + errorMessage);
        }

        @Override
        public void onSnapshot(String requestKey, Date startDate, Date endDate, List listOfTrades, boolean hasMore,
                boolean truncated, boolean filteredByPNL, String pnlBaseCurrency, Map codeDescriptionsMap,
                String requestKeyPassedInParameters) {
            logger().log(".requestTrades.onTrades listOfTrades(size=" + listOfTrades.size() + ")=" + listOfTrades + "; hasMore=" + hasMore
                    + "; pnlBaseCurrency" + pnlBaseCurrency + "; codeDescriptionsMap" + codeDescriptionsMap);
            // The raw list is not typed, so the first element is cast to AggTrade.
            m_firstTrade = listOfTrades.isEmpty() ? null : (AggTradeDataService.AggTrade) (listOfTrades.get(0));
        }
    };

    /**
     * Attaches both loggers before sending, so output produced while the request runs reaches the
     * view.
     */
    private void requestTrades(Date start, Date end) {
        AggTradeDataService tradeDataService = UnlimitedTradesSubscription.aggTradeService();
        tradeDataService.getLogger().addListener(m_textViewLoggerBlue);
        Control.getInstance().getWebSocket().getLog().addListener(m_textViewLoggerRed);

        List<AggTradeDataService.AggTradeDataFields> fields = AggTradeDataService.AggTradeDataFields.allFields();

        // Cleared before sending, so the details button does nothing until a snapshot arrives.
        m_firstTrade = null;
        String requestKey = tradeDataService.requestTradesDefault(start, end, fields, m_listener);
        // A null key records nothing, and a repeated key is not added twice.
        if (requestKey != null) {
            if (!m_sentRequests.contains(requestKey)) {
                m_sentRequests.add(requestKey);
            }
        }
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... parameters) {
        // This screen needs no data subscription from the base class, so it returns the EMPTY
        // constant.
        return BaseSubscription.EMPTY;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.websocket_test, container, false);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    /**
     * Removes every recorded request from the trade service, then detaches both loggers, then lets
     * the base class finish.
     */
    @Override
    public void onDestroyGuarded() {
        AggTradeDataService tradeDataService = UnlimitedTradesSubscription.aggTradeService();

        m_sentRequests.forEach(tradeDataService::removeCommand);

        tradeDataService.getLogger().removeListener(m_textViewLoggerBlue);
        Control.getInstance().getWebSocket().getLog().removeListener(m_textViewLoggerRed);

        super.onDestroyGuarded();
    }

    @Override
    public String toString() {
        return "Web Socket";
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);

        // The log is read from the view, so it is saved only while a view exists; request keys are
        // saved every time.
        if (getView() != null) {
            final TextView logTextView = (TextView) requireViewById(R.id.log);
            // toString keeps the characters but drops the color spans, so a restored log comes
            // back uncolored.
            outState.putString(LOG_BUNDLE_KEY, logTextView.getText().toString());
        }

        outState.putStringArrayList(REQUEST_IDS_KEY, m_sentRequests);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        final TextView logTextView = view.requireViewById(R.id.log);
        m_logTextView = logTextView;

        // Saved keys are added back so that a later destroy still removes requests sent before the
        // state was saved.
        if (savedInstanceState != null) {
            logTextView.setText(savedInstanceState.getString(LOG_BUNDLE_KEY));

            final ArrayList<String> saved = savedInstanceState.getStringArrayList(REQUEST_IDS_KEY);
            if (saved != null) {
                m_sentRequests.addAll(saved);
            }
        }

        BaseUIUtil.findViewAndConsume(view, R.id.clearLog, o -> o.setOnClickListener(v -> clearLog()));
        BaseUIUtil.findViewAndConsume(view, R.id.copyLog, o -> o.setOnClickListener(v -> {
            BaseUIUtil.copyToClipboard(logTextView.getContext(), logTextView.getText().toString(), "Log");
            Toast.makeText(logTextView.getContext(), "Log copied to clipboard", Toast.LENGTH_SHORT).show();
        }));

        BaseUIUtil.findViewAndConsume(view, R.id.dropConnection, o -> o.setOnClickListener(v -> {
            // Logged in black after a blank line, which sets the button action apart from service
            // output.
            appendToLogWithLineSeparator("Dropping connection");
            Control.getInstance().getWebSocket().dropConnection();
        }));

        BaseUIUtil.findViewAndConsume(view, R.id.brokeSSO, o -> o.setOnClickListener(v -> {
            // Only sets the static flag; the current connection is left as it is.
            WebSocketConnection.debugInvalidToken = true;
            appendToLogWithLineSeparator("SSO will be broken on a next connection.");
        }));

        // All ranges end at the moment the view was created, not when a button is pressed. A view
        // created at 10:00 requests 10:00 to 10:00 for today and 10:00 seven days earlier for the
        // week.
        Calendar calendar = Calendar.getInstance();
        Date end = calendar.getTime();

        calendar.add(Calendar.DAY_OF_YEAR, -7);
        Date weekIngo = calendar.getTime();

        // The calendar is reset to now first, so "monthAgo" is 30 days before now.
        calendar.setTime(end);
        calendar.add(Calendar.DAY_OF_YEAR, -30);
        Date monthAgo = calendar.getTime();

        BaseUIUtil.findViewAndConsume(view, R.id.requestTodayTrades, o -> o.setOnClickListener(v -> {
            // Start and end are the same Date instance.
            requestTrades(end, end);
        }));
        BaseUIUtil.findViewAndConsume(view, R.id.requestWeekTrades, o -> o.setOnClickListener(v -> {
            requestTrades(weekIngo, end);
        }));
        BaseUIUtil.findViewAndConsume(view, R.id.requestMonthTrades, o -> o.setOnClickListener(v -> {
            requestTrades(monthAgo, end);
        }));

        BaseUIUtil.findViewAndConsume(view, R.id.requestTradeDetails, o -> o.setOnClickListener(v -> {
            // Reads the field once into a local, so the checks and the request use the same trade
            // even if a snapshot replaces it meanwhile.
            final AggTradeDataService.AggTrade firstTrade = m_firstTrade;
            if (firstTrade != null) {
                String requestedTradeId = firstTrade.getTradeId();
                if (requestedTradeId != null) {
                    logger().log("requestTradeDetails for tradeId=" + requestedTradeId + "...");

                    AggTradeDataService tradeDataService = UnlimitedTradesSubscription.aggTradeService();
                    // The details listener only logs, and its key is recorded the same way as in
                    // requestTrades.
                    String requestKey = tradeDataService.requestTradeDetails(requestedTradeId, AggTradeDataService.AggTradeDetailsFields.allFields(),
                            new AggTradeDataService.TradesDetailsListener() {
                                @Override
                                public void onError(String requestKey, String errorMessage) {
                                    logger().log(".requestTradeDetails.onError " + "message=" + errorMessage);
                                }

                                @Override
                                public void onDetails(String requestKey, AggTradeDataService.AggTradeDetails aggTradeDetails) {
                                    logger().log(".requestTradeDetails.onTradeDetails " + "aggTradeDetails=" + aggTradeDetails);
                                }
                            });
                    if (requestKey != null) {
                        if (!m_sentRequests.contains(requestKey)) {
                            m_sentRequests.add(requestKey);
                        }
                    }
                }
            }
        }));
    }

    @Override
    public void appendToLog(String text, int color) {
        final TextView t = m_logTextView;
        if (t != null) {
            LogAppender.appendOnUiThread(t, text, false, color);
        }
    }

    /**
     * Writes a black entry with a blank line before it; the button actions use it.
     */
    public void appendToLogWithLineSeparator(String text) {
        final TextView t = m_logTextView;
        if (t != null) {
            LogAppender.appendOnUiThread(t, text, true, Color.BLACK);
        }
    }

    /**
     * Clears only the visible text; recorded request keys and m_firstTrade stay as they are.
     */
    public void clearLog() {
        final TextView t = m_logTextView;
        if (t != null) {
            t.setText("");
        }
    }

}
