/*
 * Shows a snapshot of one contract's quote in a dialog: last trade, change, bid and ask size with
 * price, exchange lists and three rows of paired values, plus a refresh control. showDialog packs
 * the contract id, leg position and BBO exchange into a Bundle and asks the activity to show
 * dialog 122; the constructor reads those keys, inflates and binds every view and loads the Record
 * from Control. onCreate then requests a snapshot with updateListener, whose onRecord hops to the
 * UI thread and rewrites all views and currentRecord. cancel tells Control through
 * requestSnapshotFor and removes dialog 122, and the exchange rows open BboExchangesDialog with
 * the latest lists.
 */
package app.bratalia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import control.Control;
import control.ContractKey;
import control.Record;
import control.RecordListener;

import text.CoreUtils;

import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import java.text.SimpleDateFormat;
import java.util.Date;

import shared.app.BaseAlertDialog;
import app.shared.util.BaseUIUtil;

import app.compat.AndroidResources;
import app.contract2.ContractDescriptor;

import utils.DateFormats;
import utils.MessageUtils;

public class SnapshotDialog extends BaseAlertDialog {
    /**
     * Each label is looked up once when the class is first loaded and then shared by every dialog
     * instance.
     */
    public static final String LAST_EXCHANGES_LABEL = AndroidResources.getString(StringIds2.last_exchanges_label);
    public static final String BID_EXCHANGES_LABEL = AndroidResources.getString(StringIds2.bid_exchanges_label);
    public static final String ASK_EXCHANGES_LABEL = AndroidResources.getString(StringIds2.ask_exchanges_label);
    public static final String LEFT_VALUE_LABEL = AndroidResources.getString(StringIds2.left_value_label);
    public static final String RIGHT_VALUE_LABEL = AndroidResources.getString(StringIds2.right_value_label);
    public static final String HIGH_LEFT_VALUE_LABEL = AndroidResources.getString(StringIds2.high_left_value_label);
    public static final String LOW_LEFT_VALUE_LABEL = AndroidResources.getString(StringIds2.low_left_value_label);
    public static final String HIGH_RIGHT_VALUE_LABEL = AndroidResources.getString(StringIds2.high_right_value_label);
    public static final String LOW_RIGHT_VALUE_LABEL = AndroidResources.getString(StringIds2.low_right_value_label);
    /**
     * Used as a String.format pattern that formatTimestamp fills with the formatted time as its
     * single argument.
     */
    public static final String TIMESTAMP_FORMAT = AndroidResources.getString(StringIds2.snapshot_time_format);
    public static final String ENABLED_TEXT = AndroidResources.getString(StringIds2.snapshot_refresh_enabled);
    public static final String DISABLED_TEXT = AndroidResources.getString(StringIds2.snapshot_refresh_disabled);

    public final Activity activity;
    /**
     * Key for all Control requests made here; the constructor rejects an empty value, so it is
     * never empty after construction.
     */
    public final String conidExchange;
    /**
     * Loaded once in the constructor and never replaced; symbol, contract key and subscribe all
     * read it, while updates go to currentRecord.
     */
    public final Record record;
    public final TextView timestampView;
    public final TextView lastPriceView;
    public final TextView lastSizeView;
    public final TextView lastXView;
    public final TextView changeView;
    public final TextView changePercentView;
    public final TextView bidSizeXPriceView;
    public final TextView askPriceXSizeView;
    public final View priceSection;
    public final TextView lastExchangesView;
    public final View bidExchangesSection;
    public final TextView bidExchangesView;
    public final View askExchangesSection;
    public final TextView askExchangesView;
    public final TextView leftValueView;
    public final TextView rightValueView;
    public final TextView highLeftValueView;
    public final TextView highRightValueView;
    public final TextView lowLeftValueView;
    public final TextView lowRightValueView;
    public final ViewGroup refreshContainer;
    public final TextView refreshText;
    /**
     * Seeded with the loaded record, then replaced by each record that arrives at updateListener.
     * The exchange click handlers read it.
     */
    public Record currentRecord;
    /**
     * Starts from the bundle value and changes only when an incoming record carries a non-empty
     * one, so an update without an exchange keeps the previous value.
     */
    public String bboExchange;
    /**
     * Passed to Control by subscribe and by onCreate on restore; Control delivers each updated
     * Record through onRecord.
     */
    public final RecordListener updateListener = new RecordListener() {
        // Rewrites every bound view from one record; currentRecord is set first so an exchange
        // click sees the same data that is on screen.
        private void updateViews(final Record record) {
            currentRecord = record;
            String exchange = record.getBboExchange();
            if (CoreUtils.isNotEmpty(exchange)) {
                bboExchange = exchange;
            }

            updateTimestamp(record);
            updateLastTrade(record);
            changeView.setText(record.getChange());
            changeView.setTextColor(BaseUIUtil.getValueTextColorRes(record.getChange(), SnapshotDialog.this.getContext()));
            changePercentView.setText(record.getChangePercent());
            changePercentView.setTextColor(BaseUIUtil.getValueTextColorRes(record.getChangePercent(), SnapshotDialog.this.getContext()));
            // Null when the layout has no last-exchanges container, so that field is skipped.
            if (lastExchangesView != null) {
                lastExchangesView.setText(CoreUtils.sanitize(record.getLastExchanges()));
            }
            updateExchanges(record);
            leftValueView.setText(record.getLeftValue());
            rightValueView.setText(record.getRightValue());
            highLeftValueView.setText(record.getHighLeftValue());
            highRightValueView.setText(record.getHighRightValue());
            lowLeftValueView.setText(record.getLowLeftValue());
            lowRightValueView.setText(record.getLowRightValue());
        }

        @Override
        public void onRecord(final Record record) {
            // Views may be touched only on the UI thread, so the update is posted there.
            activity.runOnUiThread(() -> updateViews(record));
        }
    };

    /**
     * Throws IllegalArgumentException for a missing bundle or empty conidExchange; the leg
     * position and BBO exchange may be null.
     */
    public SnapshotDialog(final Activity activity, final Bundle arguments) {
        super(activity);
        this.activity = activity;

        if (arguments == null) {
            throw new IllegalArgumentException("Cannot create SnapshotDialog with missing bundle");
        }

        conidExchange = arguments.getString("sab.gt.activity.conidExchange");
        if (CoreUtils.isEmpty(conidExchange)) {
            throw new IllegalArgumentException("Cannot create SnapshotDialog with empty conidEx");
        }

        String tabPos = arguments.getString("sab.gt.activity.legs.position");
        bboExchange = arguments.getString("bbo_exchange_key");

        // The view is inflated and set on the dialog before any lookup, since every field below is
        // found inside it.
        final View view = inflateView();
        setView(view);

        timestampView = view.findViewById(ViewIds.timestamp);
        BaseUIUtil.setDescriptionByMode(timestampView, null, "TIMESTAMP");
        lastPriceView = view.findViewById(ViewIds.last_price);
        BaseUIUtil.setDescriptionOrRes(lastPriceView, StringIds2.last_price_description, "LAST_PRICE");
        lastSizeView = view.findViewById(ViewIds.last_size);
        BaseUIUtil.setDescriptionOrRes(lastSizeView, StringIds2.last_size_description, "LAST_SIZE");
        lastXView = view.findViewById(ViewIds.last_x);
        BaseUIUtil.setDescriptionByMode(lastXView, null, "LAST_X");
        changeView = view.findViewById(ViewIds.change);
        BaseUIUtil.setDescriptionOrRes(changeView, StringIds2.change_description, "CHANGE");
        changePercentView = view.findViewById(ViewIds.change_percent);
        BaseUIUtil.setDescriptionOrRes(changePercentView, StringIds2.change_percent_description, "CHANGE_PERCENT");
        bidSizeXPriceView = view.findViewById(ViewIds.bid_size_x_price);
        BaseUIUtil.setDescriptionByMode(bidSizeXPriceView, null, "BID_SIZE_X_PRICE");
        askPriceXSizeView = view.findViewById(ViewIds.ask_price_x_size);
        BaseUIUtil.setDescriptionByMode(askPriceXSizeView, null, "ASK_PRICE_X_SIZE");
        priceSection = view.findViewById(ViewIds.price_section);

        // The leg position is passed as a suffix, so the same contract id can give a different
        // record per leg.
        record = Control.getInstance().getRecordWithSuffix(new ContractDescriptor(conidExchange), tabPos);
        currentRecord = record;
        setupSymbol((TextView) view.findViewById(ViewIds.symbol));
        // Both professional-only rows are shown only for a professional contract key and otherwise
        // take no space.
        int visibility = ContractKey.isProfessional(record.getContractKey()) ? View.VISIBLE : View.GONE;
        view.findViewById(ViewIds.professional_only_1).setVisibility(visibility);
        view.findViewById(ViewIds.professional_only_2).setVisibility(visibility);


        // The last-exchanges container is optional; when it is absent, lastExchangesView stays
        // null and no click listener is attached.
        final ViewGroup lastExchangesContainer = view.findViewById(ViewIds.last_exchanges_container);
        lastExchangesView = lastExchangesContainer != null ? lastExchangesContainer.findViewById(ViewIds.exchanges_value) : null;
        if (lastExchangesContainer != null) {
            final View titleView = lastExchangesContainer.findViewById(ViewIds.exchanges_title);
            if (titleView instanceof TextView) {
                ((TextView) titleView).setText(LAST_EXCHANGES_LABEL);
                BaseUIUtil.setDescriptionOrRes(lastExchangesView, StringIds2.last_exchanges_description, "LAST_EXCHANGES");
            }
        }

        // The bid and ask containers are looked up without a null check, so the layout must
        // contain both.
        bidExchangesSection = view.findViewById(ViewIds.bid_exchanges_container);
        final View bidExchangesTitleView = bidExchangesSection.findViewById(ViewIds.exchanges_title);
        if (bidExchangesTitleView != null) {
            ((TextView) bidExchangesTitleView).setText(BID_EXCHANGES_LABEL);
        }
        bidExchangesView = bidExchangesSection.findViewById(ViewIds.exchanges_value);
        BaseUIUtil.setDescriptionOrRes(bidExchangesView, StringIds2.bid_exchanges_description, "BID_EXCHANGES");

        askExchangesSection = view.findViewById(ViewIds.ask_exchanges_container);
        final View askExchangesTitleView = askExchangesSection.findViewById(ViewIds.exchanges_title);
        if (askExchangesTitleView != null) {
            ((TextView) askExchangesTitleView).setText(ASK_EXCHANGES_LABEL);
        }
        askExchangesView = askExchangesSection.findViewById(ViewIds.exchanges_value);
        BaseUIUtil.setDescriptionOrRes(askExchangesView, StringIds2.ask_exchanges_description, "ASK_EXCHANGES");

        // Each values row reuses the same label and value child ids, so the lookups are scoped to
        // the row's ViewGroup to reach the right pair.
        final ViewGroup valuesRow03 = view.findViewById(ViewIds.values_row_1);
        ((TextView) valuesRow03.findViewById(ViewIds.left_label)).setText(LEFT_VALUE_LABEL);
        leftValueView = valuesRow03.findViewById(ViewIds.left_value);
        BaseUIUtil.setDescriptionOrRes(leftValueView, StringIds2.left_value_description, "LEFT_VALUE");
        ((TextView) valuesRow03.findViewById(ViewIds.right_label)).setText(RIGHT_VALUE_LABEL);
        rightValueView = valuesRow03.findViewById(ViewIds.right_value);
        BaseUIUtil.setDescriptionOrRes(rightValueView, StringIds2.right_value_description, "RIGHT_VALUE");

        final ViewGroup valuesRow04 = view.findViewById(ViewIds.values_row_2);
        ((TextView) valuesRow04.findViewById(ViewIds.left_label)).setText(HIGH_LEFT_VALUE_LABEL);
        highLeftValueView = valuesRow04.findViewById(ViewIds.left_value);
        BaseUIUtil.setDescriptionOrRes(highLeftValueView, StringIds2.high_left_value_description, "HIGH_LEFT_VALUE");
        ((TextView) valuesRow04.findViewById(ViewIds.right_label)).setText(HIGH_RIGHT_VALUE_LABEL);
        highRightValueView = valuesRow04.findViewById(ViewIds.right_value);
        BaseUIUtil.setDescriptionOrRes(highRightValueView, StringIds2.high_right_value_description, "HIGH_RIGHT_VALUE");

        final ViewGroup valuesRow05 = view.findViewById(ViewIds.values_row_3);
        ((TextView) valuesRow05.findViewById(ViewIds.left_label)).setText(LOW_LEFT_VALUE_LABEL);
        lowLeftValueView = valuesRow05.findViewById(ViewIds.left_value);
        BaseUIUtil.setDescriptionOrRes(lowLeftValueView, StringIds2.low_left_value_description, "LOW_LEFT_VALUE");
        ((TextView) valuesRow05.findViewById(ViewIds.right_label)).setText(LOW_RIGHT_VALUE_LABEL);
        lowRightValueView = valuesRow05.findViewById(ViewIds.right_value);
        BaseUIUtil.setDescriptionOrRes(lowRightValueView, StringIds2.low_right_value_description, "LOW_RIGHT_VALUE");

        refreshContainer = view.findViewById(ViewIds.refresh_container);
        refreshText =  refreshContainer.findViewById(ViewIds.refresh_text);;
        // Refresh requests a new snapshot; cancel tells Control and removes the dialog.
        refreshContainer.setOnClickListener(v -> onRefreshClicked(v));
        view.findViewById(ViewIds.cancel_button).setOnClickListener(v -> onCancelClicked(v));
        if (lastExchangesContainer != null) {
            lastExchangesContainer.setOnClickListener(v -> onLastExchangesClicked(v));
        }
        // Exchange sections open a dialog of the matching side's exchanges taken from
        // currentRecord.
        bidExchangesSection.setOnClickListener(v -> onBidExchangeClicked(v));
        askExchangesSection.setOnClickListener(v -> onAskExchangeClicked(v));
    }

    public static SnapshotDialog create(final Activity activity, final Bundle arguments) {
        return new SnapshotDialog(activity, arguments);
    }

    private void onRefreshClicked(final View v) {
        subscribe();
    }

    private void onCancelClicked(final View v) {
        cancel();
    }

    private void onLastExchangesClicked(final View v) {
        // Reads currentRecord rather than record so the list matches the latest update.
        BboExchangesDialog.showIfNotEmpty(activity, bboExchange, currentRecord.getLastExchanges());
    }

    public static void show(final Activity activity, final Record record) {
        showWithCurrency(activity, record, null);
    }

    public static void showWithCurrency(final Activity activity, final Record record, final String currency) {
        showDialog(activity, record.getConidExchange(), record.getBboExchange(), record.getLegsPosition(), currency);
    }

    /**
     * Logs and shows nothing when the activity is null or conidEx is empty; the first three keys
     * are the ones the constructor reads back, and the currency is added only when non-empty.
     */
    public static void showDialog(final Activity activity, final String conidEx, final String bboExchange, final String legsPos, final String currency) {
        if (activity != null && CoreUtils.isNotEmpty(conidEx)) {
            final Bundle bundle = new Bundle();
            bundle.putString("sab.gt.activity.conidExchange", conidEx);
            bundle.putString("sab.gt.activity.legs.position", legsPos);
            bundle.putString("bbo_exchange_key", bboExchange);
            if (CoreUtils.isNotEmpty(currency)) {
                bundle.putString("sab.gt.order.rule.trading.currency", currency);
            }

            // 122 is the id under which the activity manages this dialog
            activity.showDialog(122, bundle);
        } else {
            MessageUtils.logError("Cannot open snapshot/consolidated dialog with missing activity or conidex.");
        }
    }

    public Record getRecord() {
        return record;
    }

    public View inflateView() {
        return getLayoutInflater().inflate(LayoutIds.snapshot_dialog, null);
    }

    public final void onBidExchangeClicked(final View v) {
        BboExchangesDialog.showIfNotEmpty(activity, bboExchange, currentRecord.getBidExchanges());
    }

    public final void onAskExchangeClicked(final View v) {
        BboExchangesDialog.showIfNotEmpty(activity, bboExchange, currentRecord.getAskExchanges());
    }

    public TextView getLastPriceView() {
        return lastPriceView;
    }

    public View getRefreshText() {
        return refreshText;
    }

    /**
     * Refresh is enabled only while no snapshot request is in flight. The time shows only when
     * refresh is enabled and the snapshot time is non-zero. For example, a pending request shows
     * the disabled text and "--" even if a time is known.
     */
    public final void updateTimestamp(final Record record) {
        boolean snapshotIsInProgress = record.getSnapshotRequestSent().get();
        boolean refreshEnabled = !snapshotIsInProgress;
        refreshContainer.setEnabled(refreshEnabled);
        refreshText.setEnabled(refreshEnabled);
        refreshText.setText(refreshEnabled ? ENABLED_TEXT : DISABLED_TEXT);

        // The record keeps the time in milliseconds; 0 means no snapshot yet.
        String time = record.getSnapshotTime() != 0L ? Long.toString(record.getSnapshotTime()) : null;
        if (refreshEnabled && CoreUtils.isNotEmpty(time)) {
            timestampView.setText(formatTimestamp(time, DateFormats.getTimeZoneTimeFormat()));
        } else {
            timestampView.setText("--");
        }
    }

    /**
     * Sends the snapshot request with updateListener, then sets the refresh state at once from the
     * record Control holds for this contract instead of waiting for the first update.
     */
    public void subscribe() {
        Control control = Control.getInstance();
        ContractKey contractKey = ContractKey.parse(record.getContractKey());
        control.requestSnapshot(conidExchange, updateListener, contractKey);
        updateTimestamp(control.getRecordByConidEx(conidExchange));
    }

    /**
     * A side counts as present when its price or its size is non-empty. For example, bid price
     * "1.5" with an empty size still shows the bid row and section. When neither side has data,
     * the price section is hidden and its text is left as it was.
     */
    public final void updateExchanges(final Record record) {
        bidExchangesView.setText(CoreUtils.sanitize(record.getBidExchanges()));
        askExchangesView.setText(CoreUtils.sanitize(record.getAskExchanges()));
        final String bidPrice = record.getBidPrice();
        final String bidSize = record.getBidSize();
        final String askPrice = record.getAskPrice();
        final String askSize = record.getAskSize();

        boolean showBidSections = CoreUtils.isNotEmpty(bidPrice) || CoreUtils.isNotEmpty(bidSize);
        boolean showAskSections = CoreUtils.isNotEmpty(askPrice) || CoreUtils.isNotEmpty(askSize);

        // Show the top section if either side has data.
        final boolean showPriceSection = showBidSections || showAskSections;
        if (showPriceSection) {
            // Sides without data get an empty string, so a one-sided quote shows text on one side
            // only.
            bidSizeXPriceView.setText(formatBidSizeXPrice(showBidSections, bidSize, bidPrice));
            askPriceXSizeView.setText(formatAskPriceXSize(showAskSections, askPrice, askSize));
        }

        BaseUIUtil.setVisibleOrGone(priceSection, showPriceSection);

        BaseUIUtil.setVisibleOrGone(askExchangesSection, showAskSections);
        BaseUIUtil.setVisibleOrGone(bidExchangesSection, showBidSections);

        // Called after every visibility change so a subclass can react; this class leaves it
        // empty.
        onExchangesUpdated(showBidSections, showAskSections);
    }

    public void onExchangesUpdated(final boolean showBidSections, final boolean showAskSections) {}

    public void setupSymbol(final TextView textView) {
        textView.setText(BaseUIUtil.bidiWrapDefault(record.getDisplayExchange()));
        BaseUIUtil.setDescriptionByMode(textView, record.getDisplayExchange(), "SYMBOL");
    }

    /**
     * The separator view is hidden only when both price and size are empty, and stays visible when
     * either one has a value.
     */
    public void updateLastTrade(final Record record) {
        String lastPrice = record.getLastPrice();
        String lastSize = record.getLastSize();
        lastSizeView.setText(lastSize);
        lastPriceView.setText(lastPrice);

        int lastXVisibility = View.VISIBLE;
        if (CoreUtils.isEmpty(lastPrice) && CoreUtils.isEmpty(lastSize)) {
            lastXVisibility = View.GONE;
        }
        lastXView.setVisibility(lastXVisibility);
    }

    @Override
    public void cancel() {
        final Control control = Control.getInstance();
        control.requestSnapshotFor(conidExchange);
        activity.removeDialog(122);
    }

    @Override
    public void onCreate(Bundle bundle) {
        if (bundle == null) {
            subscribe();
        } else {
            Control.getInstance().requestSnapshotForRecord(conidExchange, updateListener);
        }

        super.onCreate(bundle);
    }

    /**
     * In a left-to-right layout, size 100 and price 1.25 give "100 x 1.25"; in a right-to-left
     * layout the operands are swapped to "1.25 x 100" and bidi-wrapped. It returns an empty string
     * when show is false.
     */
    public CharSequence formatBidSizeXPrice(final boolean show, final String bidSize, final String bidPrice) {
        if (show) {
            if (!BaseUIUtil.isRtlLayout()) {
                return String.format("%s x %s", CoreUtils.sanitize(bidSize), CoreUtils.sanitize(bidPrice));
            } else {
                return BaseUIUtil.bidiWrapDefault(String.format("%s x %s", CoreUtils.sanitize(bidPrice), CoreUtils.sanitize(bidSize)));
            }
        }
        return "";
    }

    /**
     * Mirrors formatBidSizeXPrice with price first, so ask price 1.30 and size 200 give "1.30 x
     * 200" in a left-to-right layout.
     */
    public CharSequence formatAskPriceXSize(final boolean show, final String askPrice, final String askSize) {
        if (show) {
            if (!BaseUIUtil.isRtlLayout()) {
                return String.format("%s x %s", CoreUtils.sanitize(askPrice), CoreUtils.sanitize(askSize));
            } else {
                return BaseUIUtil.bidiWrapDefault(String.format("%s x %s", CoreUtils.sanitize(askSize), CoreUtils.sanitize(askPrice)));
            }
        }
        return "";
    }

    /**
     * The string is parsed as epoch milliseconds, formatted with the given formatter and placed
     * into TIMESTAMP_FORMAT. Empty input gives "--", and unparsable input is logged and also gives
     * "--".
     */
    public static String formatTimestamp(final String timestamp, final SimpleDateFormat formatter) {
        if (CoreUtils.isEmpty(timestamp)) {
            return "--";
        }
        try {
            long l = Long.parseLong(timestamp);
            return String.format(TIMESTAMP_FORMAT, formatter.format(new Date(l)));
        } catch (NumberFormatException e) {
            MessageUtils.logErrorWithCause("Could not parse snapshot time", e);
        }
        return "--";
    }
}
