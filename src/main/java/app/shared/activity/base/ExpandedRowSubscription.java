/*
 * Keeps one expanded table row's live market data and mini chart in step with the contract key
 * that the ActivityStateHandler base subscribes and unsubscribes. On subscribe it fetches the
 * row's Record and builds a TableCell for it. It asks for a chart on a worker thread and attaches
 * RecordBinder to the record; for combo rows it also attaches ColumnBinder to follow the legs.
 * TimeSeriesProcessor receives chart data, paints it inline or on a ChartBitmapThread, stores the
 * paint on the cell and pushes a copy of the cell to the bound ExpandedRowListener. Chart results,
 * errors and forced updates are accepted only while the cell's key matches the current key, so
 * late results for an earlier row are dropped.
 */
package app.shared.activity.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import app.compat.AndroidResources;
import app.config.AppServices;
import app.contract2.ContractDescriptor;
import app.contract2.SecType;
import app.flags.MarketDataField;
import app.flags.IntFlags;
import app.requests.AccountRequest;
import app.rules.KeyValue;
import app.activity.base.ActivityHost;
import shared.app.WorkerThreadManager;
import app.shared.chart.ChartAdapter;
import app.shared.chart.ChartBitmapThread;
import app.shared.chart.ChartHelper;
import app.shared.chart.ChartPaintData;
import app.shared.chart.ChartPainter;
import app.shared.chart.ChartTarget;
import app.shared.chart.ChartTheme;
import app.shared.chart.ChartTraderLine;
import app.shared.chart.ChartView;
import app.shared.persistent.AppConfig;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.ChartRowViewHolder;
import app.shared.ui.table.TableCell;
import app.shared.util.BaseUIUtil;
import app.study.StudyCapabilities;
import app.study.TimeSeriesKey;
import app.tablemodel.ListItem;
import app.watchlist.QuotePersistentItem;

import control.AllowedFeatures;
import control.ContractKey;
import control.Control;
import control.LoginStepListener;
import control.PortfolioSource;
import control.Record;

import history.DataCallback;
import history.SourceWidget;
import history.TimeSeriesData;
import history.TimeSeriesManager;

import portfolio.TagSet;

import res.DimenRes;
import res.LabelKeys;
import res.StringIds2;

import text.CoreUtils;

import utils.MessageUtils;
import utils.StringVector;

import java.util.List;
import java.util.Objects;

/**
 * Key type is ContractDescriptor and subscriber data is the AccountRequest taken from the list
 * item; the listener is attached through bind/unbind from activity or host callbacks.
 */
public class ExpandedRowSubscription extends ActivityStateHandler<ContractDescriptor, AccountRequest> implements SubscriptionCallbacks {

    /** The expanded row's mini chart is painted with the shared default theme (the only chart theme of the app). */
    public static final ChartTheme chartType = ChartTheme.DEFAULT;
    /**
     * Base market data fields requested for the row when the cache manager does not report an
     * extended portfolio; buildColumns starts from a new IntFlags built from it.
     */
    public static final IntFlags portFlds1 = new IntFlags(MarketDataField.FieldId14, MarketDataField.FieldId23, MarketDataField.FieldId590, MarketDataField.FieldId15, MarketDataField.FieldId16, MarketDataField.FieldId18, MarketDataField.FieldIdAlias0, MarketDataField.FieldId19, MarketDataField.FieldId8, MarketDataField.FieldId9, MarketDataField.FieldId6, MarketDataField.FieldId5, MarketDataField.FieldId4, MarketDataField.FieldId3, MarketDataField.FieldId46, MarketDataField.FieldId53, MarketDataField.FieldId565);
    /**
     * Base field set for the extended portfolio case: portFlds1's fields plus FieldId78.
     */
    public static final IntFlags portFlds2 = new IntFlags(portFlds1).add(MarketDataField.FieldId78);
    /**
     * Tag names used to build portfolioFilter and the filter that RecordBinder.getPortfolio
     * returns.
     */
    public static final String[] portfolioFields = {"cl", "fp", "mv", "t"};
    /**
     * Static switch read by processSeries: false paints the chart inline on the calling thread,
     * true paints it on a ChartBitmapThread.
     */
    public static boolean useBitmapThread = false;
    /**
     * Supplies the activity whose screen width sizes the chart.
     */
    public final BaseSubscription subscription;
    /**
     * Listener on the row's own record; pushes field updates and holds the key the chart was last
     * requested for.
     */
    public final RecordBinder binder = new RecordBinder();
    /**
     * Listener on combo legs' records, registered only for combo keys; created through the
     * overridable createColumnBinder.
     */
    public final ColumnBinder recordBinder;
    public final TimeSeriesProcessor processor;
    public final TagSet portfolioFilter = new TagSet(portfolioFields);
    /**
     * When non-empty, record subscriptions go through resubscribeForAccount instead of
     * resubscribe.
     */
    public String accountId;
    /**
     * Last bitmap thread started; processSeries inspects it to skip or cancel work.
     */
    public ChartBitmapThread processorThread;
    /**
     * Bound listener, null while no activity or host is bound; mirrored into both binders.
     */
    public ExpandedRowListener receiver;
    /**
     * Record fetched in onSubscribe; subscribeRow, unsubscribeRow and releaseRow use it directly,
     * so they need onSubscribe to have run first.
     */
    public Record record;
    /**
     * Cell for the current row; reused while its key matches and carries the latest chart paint,
     * so copies of it carry the chart too.
     */
    public TableCell rowData;
    /**
     * Set by markColumnsDirty and consumed by unsubscribeRow for combo keys, which clears the
     * ColumnBinder's cached columns.
     */
    public boolean columnsDirty;

    /**
     * Same as the single-argument constructor, with the account that routes record subscriptions.
     */
    public ExpandedRowSubscription(BaseSubscription subscription, String accountId) {
        this(subscription);
        this.accountId = accountId;
    }

    /**
     * createColumnBinder is called from the constructor, so an override runs before a subclass's
     * own field initializers.
     */
    public ExpandedRowSubscription(BaseSubscription subscription) {
        this.subscription = subscription;
        processor = new TimeSeriesProcessor();
        recordBinder = createColumnBinder();
    }

    public ColumnBinder createColumnBinder() {
        return new ColumnBinder();
    }

    /**
     * Both lookups resolve to the Control singleton.
     */
    private static Control getTradingApi() {
        return getSessionApi();
    }

    private static Control getSessionApi() {
        return Control.getInstance();
    }

    private static String getSubscriptionTag() {
        return chooseTag();
    }

    /**
     * Subscription tag added by RecordBinder.getPortfolio: "dpl" when the primary tag setting is
     * on, otherwise "fupl".
     */
    public static String chooseTag() {
        return AppServices.getSettings().isPrimaryTagEnabled() ? "dpl" : "fupl";
    }

    /**
     * Objects that are not ExpandedRowListener are logged and ignored. When the row is already
     * subscribed, the current cell is replayed at once, so a newly bound listener shows data
     * without waiting for the next update.
     */
    public final void bind(Object activity) {
        if (activity instanceof ExpandedRowListener) {
            ExpandedRowListener expandedRowListener = (ExpandedRowListener) activity;
            binder.setReceiver(expandedRowListener);
            recordBinder.setReceiver(expandedRowListener);
            this.receiver = expandedRowListener;
            if (isSubscribed()) {
                forceRowUpdate(currentKey());
            }
        } else {
            MessageUtils.logError("Unable to bind to non " + ExpandedRowListener.class.getSimpleName() + " object: " + activity);
        }
    }

    /**
     * Clears the listener everywhere; chart results that arrive afterwards are still stored on
     * rowData and reach the next listener through bind's replay.
     */
    public final void unbind(Object activity) {
        if (activity instanceof ExpandedRowListener) {
            receiver = null;
            binder.setReceiver(null);
            recordBinder.setReceiver(null);
        } else {
            MessageUtils.logError("Unable to unbind from non " + ExpandedRowListener.class.getSimpleName() + " activity: " + activity);
        }
    }

    /**
     * A null or invalid key does nothing. The binder's key is cleared and the record listeners
     * removed before the chart unsubscription is posted to the worker that also runs
     * requestChart's request.
     */
    public void releaseRow(ContractDescriptor conid) {
        if (conid != null && conid.isValid()) {
            binder.setConid(null);
            unsubscribeRow(conid);
            if (Control.isGlobalPaused()) {
                MessageUtils.logWithFlag("Expander Unsubscribed conid" + record.getConid(), true);
            }
            WorkerThreadManager.getWorker().post(new Runnable() {
                @Override
                public void run() {
                    getTradingApi().getTimeSeries().unsubscribe(processor);
                    processor.setConid(null);
                }

            });
        }
    }

    /**
     * Reads receiver and rowData once into locals, so the check and the push use the same values
     * even if another call changes the fields in between.
     */
    public void forceRowUpdate(ContractDescriptor conidRow) {
        ExpandedRowListener listener = receiver;
        TableCell data = rowData;
        if (canUpdateRow(conidRow, listener, data)) {
            listener.onExpandedRowDataUpdate(new TableCell(data));
            if (Control.isGlobalPaused()) {
                MessageUtils.logWithFlag("Row force update called :" + conidRow, true);
            }
        }
    }

    /**
     * True only when a listener and a cell exist, the cell's key equals the current key, and the
     * current key equals conidRow. For example, after switching from row A to row B,
     * onUnsubscribed(A) fails the last test and pushes nothing.
     */
    public final boolean canUpdateRow(ContractDescriptor conidRow, ExpandedRowListener receiver, TableCell expandedCellData) {
        return !(receiver == null || expandedCellData == null) && CoreUtils.objectsEqual(expandedCellData.getKey(), currentKey()) && CoreUtils.objectsEqual(currentKey(), conidRow);
    }

    /**
     * Recomputed on each call from the current record. A futures record without an extended
     * portfolio gets portFlds1 plus FieldId160, FieldId452 and FieldId46. Security types not named
     * fall to the last branch (FieldId41 and FieldIdStockExtra). With no record, only the base set
     * and the two flag-driven fields apply.
     */
    public IntFlags buildColumns() {
        IntFlags result;
        if (Control.getInstance().getCacheManager().isExtendedPortfolio()) {
            result = new IntFlags(portFlds2);
        } else {
            result = new IntFlags(portFlds1);
        }
        if (record != null) {
            SecType secType = SecType.fromCode(record.getSecType());
            if (secType == SecType.FUTURES) {
                result.add(MarketDataField.FieldId160);
                result.add(MarketDataField.FieldId452);
                result.add(MarketDataField.FieldId46);
            } else if (secType == SecType.OPTIONS || secType == SecType.FUTURES_OPTIONS) {
                result.add(MarketDataField.FieldId65);
                result.add(MarketDataField.FieldId66);
            } else if (secType == SecType.WARRANT || secType == SecType.IOPT) {
                result.add(MarketDataField.FieldId100);
            } else if (secType == SecType.COMMODITY || secType == SecType.FOREX) {
                result.add(MarketDataField.FieldId452);
                result.add(MarketDataField.FieldId46);
            } else if (secType == SecType.BOND || secType == SecType.BILL) {
                result.add(MarketDataField.FieldId161);
            } else {
                result.add(MarketDataField.FieldId41);
                result.add(MarketDataField.FieldIdStockExtra);
            }
        }
        if (Control.getInstance().getCacheManager().isMarketDataFlagEnabled()) {
            result.add(MarketDataField.FieldId228);
        }
        if (AllowedFeatures.isChartTimeZoneEnabled()) {
            result.add(MarketDataField.FieldId617);
        }
        return result;
    }

    /**
     * Takes effect at the next unsubscribeRow of a combo key.
     */
    public void markColumnsDirty() {
        columnsDirty = true;
    }

    /**
     * Unsubscribes and subscribes the current row again.
     */
    public void refreshRow() {
        // Unsubscribing first lets the following subscribeRow add the listeners again and trigger
        // a fresh subscription; for combos it also lets dirty columns be reset before they are
        // requested again.
        if (this.isSubscribed()) {
            ContractDescriptor conid = currentKey();
            unsubscribeRow(conid);
            subscribeRow(conid);
        }
    }

    /**
     * A resubscription is issued only when the listener add reports true. For non-combo keys the
     * && short-circuits and the columns listener is never added.
     */
    public final void subscribeRow(ContractDescriptor conid) {
        Control control = Control.getInstance();
        if (record.addRecordListener(binder, true)) {
            if (CoreUtils.isNotEmpty(accountId)) {
                control.resubscribeForAccount(record, accountId);
            } else {
                control.resubscribe(record);
            }
        }
        if (conid.isCombo() && record.addColumnsListener(recordBinder, true)) {
            control.resubscribeColumns(record);
        }
    }

    /**
     * Mirrors subscribeRow. For combos, a pending dirty mark clears ColumnBinder's cached fields,
     * so its getConnection rebuilds them from the layout on the next request.
     */
    public final void unsubscribeRow(ContractDescriptor conid) {
        Control control = Control.getInstance();
        if (record.removeRecordListener(binder, true)) {
            if (CoreUtils.isNotEmpty(accountId)) {
                control.resubscribeForAccount(record, accountId);
            } else {
                control.resubscribe(record);
            }
        }
        if (conid.isCombo()) {
            if (record.removeColumnsListener(recordBinder, true)) {
                control.resubscribeColumns(record);
            }
            // columns are rebuilt on the next request once marked dirty
            if (columnsDirty) {
                columnsDirty = false;
                recordBinder.onNextStep();
            }
        }
    }

    /**
     * Re-requests the chart from the record's own descriptor, capabilities and security type;
     * RecordBinder.updateConid calls it when the record's descriptor differs from the binder's
     * key.
     */
    public final void dispatchRecord(Record record) {
        requestChart(record.getContractDescriptor(), record.getStudyCapabilities(), record.getSecType());
    }

    public final void requestChart(final ContractDescriptor conid, StudyCapabilities capabilities, final String secType) {
        // The chart periods offered for this security type (the capabilities' keys under it).
        StringVector chartTypes = capabilities.getKeys(secType);
        String chartSpec;
        // When every period applies to this security type the full period changer picks the
        // period, otherwise the partial one; an empty result falls back to the configured default spec.
        if (chartTypes.size() == capabilities.countStudyKeys()) {
            chartSpec = ChartHelper.chooseNextPeriod(chartTypes);
        } else {
            chartSpec = ChartHelper.selectPeriod(chartTypes);
        }
        if (CoreUtils.isEmpty(chartSpec)) {
            chartSpec = AppConfig.INSTANCE.defaultChartSpec();
        }
        // The loading paint is set and pushed right away, before any data arrives; this push does
        // not check the cell's key.
        TableCell data = rowData;
        ExpandedRowDataListener listener = receiver;
        if (data != null) {
            data.setChartPaint(new ChartPaintData(AndroidResources.getString(StringIds2.chart_loading)));
            if (listener != null) {
                listener.onExpandedRowDataUpdate(new TableCell(data));
            }
        }
        if (Control.isGlobalPaused()) {
            MessageUtils.logWithFlag("Expander requesting chart " + conid + " " + chartSpec, true);
        }
        // Copied into a final local so the anonymous Runnable can capture it.
        final String spec = chartSpec;
        WorkerThreadManager.getWorker().post(new Runnable() {
            @Override
            public void run() {
                // The processor's key is set on the worker before the request, so onData and
                // onBitmapReady compare results against this contract.
                processor.setConid(conid);
                // The key's fx panel flag is set for a forex contract.
                Control.getInstance().getTimeSeries().requestContractChart(conid, spec,
                        Boolean.valueOf(SecType.isForex(SecType.fromCode(secType))), SourceWidget.EXPANDED_ROW, processor);
            }
        });
    }

    @Override public String getLogName() {
        return "ExpandedRowSubscription";
    }

    /**
     * Builds the key from its string form.
     */
    @Override public ContractDescriptor resolveKey(String keyStr) {
        return new ContractDescriptor(keyStr);
    }

    /**
     * Casts the item's display info, so a list item carrying any other type fails here with
     * ClassCastException.
     */
    @Override public AccountRequest createSubscriber(ListItem key) {
        return (AccountRequest) key.getDisplayInfo();
    }

    /**
     * Called with the key being left; releases the row's listeners and chart subscription.
     */
    @Override public void onUnsubscribe(Object oldKey) {
        releaseRow((ContractDescriptor) oldKey);
    }

    /**
     * Forces a push only if the old key still equals the current key, as canUpdateRow requires.
     */
    @Override public void onUnsubscribed(Object oldKey) {
        forceRowUpdate((ContractDescriptor) oldKey);
    }

    /**
     * Null or invalid keys are ignored entirely.
     */
    @Override public void onSubscribe() {
        ContractDescriptor conid = currentKey();
        if (conid != null && conid.isValid()) {
            AccountRequest request = getData();
            record = getSessionApi().getRecord(conid);
            TableCell data = rowData;
            // An existing cell for the same key is kept, so its chart paint survives a
            // resubscription; otherwise a new cell is built from the record.
            if (data == null || !CoreUtils.objectsEqual(data.getKey(), conid)) {
                rowData = new TableCell(record, conid);
            }
            // A chart is requested only when the row's record has a security type and the request
            // carries study capabilities (its context); the row itself is subscribed in either case.
            String secType = record != null ? record.getSecType() : null;
            if (request != null && CoreUtils.isNotEmpty(secType)) {
                StudyCapabilities capabilities = request.getContext();
                if (capabilities != null) {
                    binder.setConid(conid);
                    requestChart(conid, capabilities, secType);
                }
            }
            subscribeRow(conid);
            if (Control.isGlobalPaused()) {
                MessageUtils.logWithFlag("Expander subscribed conid " + record.getConid(), true);
            }
        }
    }

    public ContractDescriptor getRowKey() {
        return currentKey();
    }

    @Override public void onActivityBound(Activity activity) {
        bind(activity);
    }

    @Override public void onHostBound(ActivityHost host) {
        bind(host);
    }

    @Override public void onActivityUnbound(Activity activity) {
        unbind(activity);
    }

    @Override public void onHostUnbound(ActivityHost host) {
        unbind(host);
    }

    /**
     * Chart callback for the row. Its conid is volatile because it is written on the worker thread
     * and read from data and paint callbacks.
     */
    public class TimeSeriesProcessor implements DataCallback, ChartTarget {

        public final int countLimit;
        public final int sizeScale;
        public volatile ContractDescriptor conid;
        public String lastTitle;
        public TimeSeriesData series;

        public TimeSeriesProcessor() {
            // Chart height in pixels, returned by getPaintHeight.
            countLimit = AndroidResources.getDimensionPixels(DimenRes.expanded_chart_height);
            // The percent resource is kept as is and applied to the screen width in getPaintWidth.
            sizeScale = AndroidResources.getInteger(LabelKeys.expanded_chart_width_percent);
        }

        /**
         * Lets the time series layer drop work once the row is unsubscribed or the key has moved
         * on.
         */
        @Override
        public boolean isCancelled(ContractDescriptor key) {
            return !isSubscribed() || !CoreUtils.objectsEqual(key, currentKey());
        }

        @Override
        public void onData(TimeSeriesKey key, TimeSeriesData data) {
            // Nothing is stored while no cell exists; otherwise the series is kept only when this
            // processor's key matches the cell's key and the row is subscribed.
            TableCell oldData = rowData;
            if (oldData == null) {
                return;
            }
            if (CoreUtils.objectsEqual(conid, oldData.getKey()) && isSubscribed()) {
                series = data;
                processSeries();
            } else {
                MessageUtils.logError("Chart data ignored not subscribed or wrong conid");
            }
        }

        /**
         * Updates the stored series from the current record and paints it into a chart bitmap.
         */
        public final void processSeries() {
            // Reads the shared fields into locals so one pass works on a single series and key.
            // The title and series info are refreshed from the current record before painting,
            // which lets refreshTitle repaint on a title change.
            TimeSeriesData series = this.series;
            ContractDescriptor conidEx = this.conid;
            if (series == null || conidEx == null) {
                return;
            }
            Record record = Control.getInstance().getRecord(conidEx);
            series.setTitle(record.getTitle());
            series.setSeriesInfo(record.getSeriesInfo());
            this.series = series;

            ChartBitmapThread thread = processorThread;
            // An alive thread for the same key is left to finish, and this call returns; an alive
            // thread for another key is cancelled and painting continues.
            if (thread != null && thread.isAlive() && CoreUtils.objectsEqual(thread.getKey(), conidEx)) {
                if (Control.isGlobalPaused()) {
                    MessageUtils.logWithFlag("Expander ignoring series data thread is busy with same bitmap:" + conid, true);
                }
                return; // a chart thread is already processing the data
            } else if (thread != null && thread.isAlive() && !CoreUtils.objectsEqual(thread.getKey(), conidEx)) {
                stopThread(thread);
            }

            if (series.getBarCount() > 0) {
                TimeSeriesKey key = series.getKey();
                ChartPainter chartPainter = new ChartPainter(series, false, key.getChartType(), true, null, null);
                chartPainter.setSmoothing(true);
                ChartPaintData data = new ChartPaintData.Full(chartPainter, false, false, false, ChartView.Mode.readonly);
                if (useBitmapThread) {
                    // The thread is given this processor as its target, the current key and the
                    // row font size.
                    ChartBitmapThread thread1 = new ChartBitmapThread(this, series, currentKey(), data, ChartRowViewHolder.getChartFontSize());
                    thread1.start();
                    processorThread = thread1;
                    if (Control.isGlobalPaused()) {
                        MessageUtils.logWithFlag("Bitmap thread started:" + conidEx + " " + series.getTimePeriod(), true);
                    }
                } else {
                    // paint without a separate thread
                    data.setDirty(series.getRequestStatus() == TimeSeriesManager.RequestStatus.SNAPSHOT);
                    onBitmapReady(key, data);
                }
            } else {
                // A series with zero bars shows the empty message instead of a chart.
                showError(ChartAdapter.EMPTY_MESSAGE, series.getKey());
            }
        }


        /**
         * Cancels first, then interrupts; an exception from interrupt is logged so processSeries
         * can go on to paint the new key.
         */
        public final void stopThread(ChartBitmapThread existingThread) {
            existingThread.cancel();
            try {
                existingThread.interrupt();
            } catch (Exception e) {
                MessageUtils.logException(e);
            }
        }

        public void setConid(ContractDescriptor conid) {
            this.conid = conid;
        }

        @Override public int getPaintHeight() {
            return countLimit;
        }

        /**
         * Integer math multiplies before dividing: a 1080 px screen at 90 percent gives 1080 * 90
         * / 100 = 972 px.
         */
        @Override public int getPaintWidth() {
            return BaseUIUtil.getScreenWidth(getSubscription().activity()) * sizeScale / 100;
        }

        /**
         * Same key and subscription check as onData. The paint is stored on the cell even with no
         * listener bound, so bind's replay later delivers it.
         */
        @Override public void onBitmapReady(final TimeSeriesKey key, ChartPaintData data) {
            Bitmap bitmap = data.getBitmap();
            ExpandedRowDataListener receiver = getReceiver();
            TableCell oldData = rowData;
            if (oldData == null) {
                return;
            }
            if (CoreUtils.objectsEqual(conid, oldData.getKey()) && isSubscribed()) {
                if (Control.isGlobalPaused()) {
                    MessageUtils.logWithFlag("Expander Bitmap ready " + conid + " " + key.getLabel() + " " + bitmap, true);
                }
                oldData.setChartPaint(data);
                if (receiver != null) {
                    if (Control.isGlobalPaused()) {
                        MessageUtils.logWithFlag("Expander Bitmap pushed to receiver " + conid + " " + key.getLabel() + " " + bitmap, true);
                    }
                    receiver.onExpandedRowDataUpdate(new TableCell(oldData));
                }
            } else {
                MessageUtils.logWarning("Chart paint result ignored!");
            }
        }

        @Override public ChartTheme getLookAndFeel() {
            return getChartType();
        }

        /**
         * Passes the key as onError's first argument with no second key.
         */
        @Override public void showError(String message, TimeSeriesKey chartSubject) {
            onError(chartSubject, null, message);
        }

        /**
         * Replaces the chart paint with one showing the message, under the same key and
         * subscription check as onBitmapReady.
         */
        @Override public void onError(TimeSeriesKey history, TimeSeriesKey chartSubject, String message) {
            if (Control.isGlobalPaused()) {
                MessageUtils.logWithFlag("Expander chart fail " + message, true);
            }
            ExpandedRowDataListener receiver = getReceiver();
            TableCell oldData = rowData;
            if (oldData == null) {
                return;
            }
            if (CoreUtils.objectsEqual(conid, oldData.getKey()) && isSubscribed()) {
                oldData.setChartPaint(new ChartPaintData(message));
                if (receiver != null) {
                    receiver.onExpandedRowDataUpdate(new TableCell(oldData));
                } else {
                    if (Control.isGlobalPaused()) {
                        MessageUtils.logWarning("Chart fail ignored due to null receiver!");
                    }
                }
            } else {
                MessageUtils.logError("Chart failure ignored not subscribed or wrong conid");
            }
        }

        @Override
        public boolean equals(Object that) {
            if (this == that) {
                return true;
            }
            if (that == null || getClass() != that.getClass()) {
                return false;
            }
            TimeSeriesProcessor processor1 = (TimeSeriesProcessor) that;
            return CoreUtils.objectsEqual(conid, processor1.conid);
        }

        @Override
        public int hashCode() {
            return conid != null ? conid.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "ExpandedRowSubscription.TimeSeriesProcessor[" +
                    "conidEx=" + conid +
                    "]";
        }

        /**
         * The expanded chart is painted read-only, so touches on trader lines are ignored.
         */
        @Override public void onTraderLineTouched(ChartTraderLine line, MotionEvent event) {
        }

        /**
         * Repaints only when the record's title differs from the last one seen; the first call
         * with a non-null title repaints because lastTitle starts null. RecordBinder.onRecord
         * calls it on each matching update, so quotes with an unchanged title cause no repaint.
         */
        public void refreshTitle() {
            ContractDescriptor update = conid;
            if (update == null) {
                return;
            }
            Record record = Control.getInstance().getRecord(update);
            String newTitle = record.getTitle();
            if (!Objects.equals(newTitle, lastTitle)) {
                lastTitle = newTitle;
                processSeries();
            }
        }
    }

    /**
     * Listener for a combo row's leg records. Its field set is cached until onNextStep clears it.
     */
    public class ColumnBinder extends RecordBinder implements LoginStepListener {

        public IntFlags columns = new IntFlags();

        /**
         * Dropping the cached set makes getConnection rebuild it from the layout.
         */
        @Override public void onNextStep() {
            columns = new IntFlags();
        }

        /**
         * Empty override, so leg records never re-request the chart or change a key.
         */
        @Override public void updateConid(Record record, ContractDescriptor conid) {
        }

        /**
         * Matches when the record's conId equals a leg of the current key. For legs 101 and 202,
         * an update for 202 matches, but only while the cell's key still equals the current key.
         */
        @Override public boolean matchesRecord(Record record, ExpandedRowListener receiver, TableCell expandedCellData) {
            if (!(receiver == null || expandedCellData == null)) {
                ContractDescriptor selectedConid = expandedCellData.getKey();
                ContractDescriptor rowKey = currentKey();
                if (CoreUtils.objectsEqual(selectedConid, rowKey)) {
                    ContractDescriptor conid = record.getContractDescriptor();
                    List<ContractDescriptor.ComboLeg> legs = rowKey.getLegs();
                    for (ContractDescriptor.ComboLeg leg : legs) {
                        if (leg.getContract().getConId() == conid.getConId()) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override public IntFlags getConnection() {
            // Built lazily: the active layout's field IDs plus FieldId58 and FieldId14, and
            // FieldId228 when the market data flag is on.
            if (MessageUtils.isEmptyCollection(columns.getValues())) {
                List<Integer> fields;
                if (Control.getInstance().getCacheManager().isCymeRex()) {
                    fields = BaseLayoutManager.getCymeRexLayout().getFieldIds();
                } else {
                    fields = BaseLayoutManager.getPortfolioLayout().getFieldIds();
                }
                columns.addAll(fields);
                columns.add(MarketDataField.FieldId58);
                columns.add(MarketDataField.FieldId14);
                if (getTradingApi().getCacheManager().isMarketDataFlagEnabled()) {
                    columns.add(MarketDataField.FieldId228);
                }
            }
            return columns;
        }
    }

    /**
     * Listener for the row's own record: pushes updates, runs the data availability check and
     * re-requests the chart when the record's descriptor changes.
     */
    public class RecordBinder implements PortfolioSource {

        public ExpandedRowListener receiver;
        /**
         * Key for which the availability check last ran with exchange and security type present,
         * so the dialogs appear once per key.
         */
        public ContractDescriptor previousConid;
        /**
         * Key the chart was last requested for; null until onSubscribe requests a chart and again
         * after releaseRow.
         */
        public ContractDescriptor conid;

        public void setConid(ContractDescriptor conid) {
            this.conid = conid;
        }

        public void setReceiver(ExpandedRowListener receiver) {
            this.receiver = receiver;
        }

        /**
         * Example: when onSubscribe had no capabilities, conid is still null, so the first
         * matching update differs, calls dispatchRecord with the record's own capabilities and
         * adopts the record's descriptor.
         */
        public void updateConid(Record record, ContractDescriptor conid) {
            if (!CoreUtils.objectsEqual(conid, record.getContractDescriptor())) {
                dispatchRecord(record);
                this.conid = record.getContractDescriptor();
            }
        }

        public boolean matchesRecord(Record record, ExpandedRowListener receiver, TableCell expandedCellData) {
            ContractDescriptor conid = record.getContractDescriptor();
            return canUpdateRow(conid, receiver, expandedCellData);
        }

        /**
         * Only with the isCymeRex cache mode does the record subscribe with tags: portfolioFields
         * plus chooseTag's tag; otherwise TagSet.EMPTY.
         */
        @Override public TagSet getPortfolio() {
            if (Control.getInstance().getCacheManager().isCymeRex()) {
                TagSet filter = new TagSet(portfolioFields);
                // The current subscription tag is added to a fresh copy of the base fields on every call.
                filter.add(getSubscriptionTag());
                return filter;
            }
            return TagSet.EMPTY;
        }

        /**
         * Recomputed per call, so the requested fields follow the record's current security type.
         */
        @Override public IntFlags getConnection() {
            return buildColumns();
        }

        @Override public void onRecord(final Record record) {
            final ExpandedRowListener receiver = this.receiver;
            TableCell oldData = rowData;
            final ContractDescriptor conid = this.conid;
            if (Control.isGlobalPaused()) {
                MessageUtils.logWithFlag("Expander rec update " + record.getConid(), true);
            }
            // matchesRecord returning true guarantees receiver and oldData are non-null for the
            // steps below.
            if (matchesRecord(record, receiver, oldData)) {
                processor.refreshTitle();
                receiver.onExpandedRowDataUpdate(new TableCell(oldData));
                AccountRequest request = ExpandedRowSubscription.this.getData();
                String label = record.getExchange();
                String sym = record.getSecType();
                String isin = record.getIsin();
                // Without an ISIN on the record, the request's token is used for the restriction
                // check.
                if (CoreUtils.isEmpty(isin) && request != null) {
                    isin = request.getToken();
                }
                boolean hasSymbols = CoreUtils.isNotEmpty(label) && CoreUtils.isNotEmpty(sym);
                // The check runs once per key, only for restricted contracts with both exchange
                // and security type known, and only when the listener asks for it. A dialog is
                // shown for each missing permission: one for the record's exchange and one for the
                // request label, so both can appear.
                if (receiver.needMarketDataAvailabilityUpdates() && !CoreUtils.objectsEqual(previousConid, currentKey()) &&
                    ContractKey.isRestricted(isin) && AppServices.getSettings().isDataAvailabilityCheckEnabled() && hasSymbols) {
                    if (AppServices.getPermissions().findPermission(sym, label) == null) {
                        receiver.showDataAvailabilityDialog(QuotePersistentItem.describeRecord(record), new KeyValue(label, sym));
                    }
                    String requestLabel = request != null ? request.getLabel() : null;
                    if (CoreUtils.isNotEmpty(requestLabel) && AppServices.getPermissions().findPermission(sym, requestLabel) == null) {
                        receiver.showDataAvailabilityDialog(QuotePersistentItem.describeRecord(record), new KeyValue(requestLabel, sym));
                    }
                }
                // previousConid advances only once exchange and security type are present, so the
                // check is retried on later updates until they arrive.
                if (hasSymbols) {
                    previousConid = currentKey();
                }
                // Runs last so the row is pushed before any chart re-request starts.
                updateConid(record, conid);
            }
        }

    }

    private ExpandedRowListener getReceiver() {
        return receiver;
    }

    private BaseSubscription getSubscription() {
        return subscription;
    }

    private static ChartTheme getChartType() {
        return chartType;
    }

    /**
     * Row listener that can also show the data availability dialog and reports whether it wants
     * those checks.
     */
    public interface ExpandedRowListener extends ExpandedRowDataListener {

        void showDataAvailabilityDialog(String conidTitle, KeyValue premiss);

        boolean needMarketDataAvailabilityUpdates();
    }
}
