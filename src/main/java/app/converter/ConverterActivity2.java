/*
 * Keeps the converter chart's state: a current record and a RecordHolder that is subscribed to it
 * only between startState and stopState. switchRecord moves that subscription from the old record
 * to the new one and asks the chart subscription to load it. When a host that is a RecordListener
 * detaches, the holder is pointed at that host and handed the current record. Attaching a host
 * clears that target again. The nested subscription stores the chart period under a
 * converter-specific setting and picks a period the symbol supports.
 */
package app.converter;

import control.Record;

import app.contract2.ContractDescriptor;

import history.TimeSeriesPan;

import java.util.List;

import app.records.RecordHolder;
import records.RecordListener;

import app.activity.base.ActivityHost;
import app.shared.activity.base.ActivityStateHandler;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ChartSubscription;
import app.shared.activity.base.StatefulActivityHolder;
import app.shared.chart.ChartHelper;
import app.shared.chart.ChartView;
import app.shared.persistent.AppConfig;

import app.study.ChartType;
import app.study.StudyCapabilities;
import app.study.TimeSeriesKey;

import text.CoreUtils;

public class ConverterActivity2 extends StatefulActivityHolder {

    public Record currentRecord;
    public RecordHolder chartListener;

    public ConverterActivity2(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public void setChartListener(RecordHolder listener) {
        this.chartListener = listener;
    }

    @Override
    public ActivityStateHandler createStateHandler() {
        return new ConverterChartSubscription(this);
    }

    public void switchRecord(Record record) {
        // Records are compared by reference, so passing the current record again neither
        // resubscribes nor reloads the chart.
        if (currentRecord != record) {
            // Must run before the field changes, since unregisterChartListener works on
            // currentRecord; running it later would leave the old record holding the listener.
            unregisterChartListener();
            currentRecord = record;
            registerChartListener();
            getChartSubscription().loadRecord(record.getChartKey(), record);
        }
    }

    public final void registerChartListener() {
        // Both null checks let start, stop and switch run before a record or a listener has been
        // set.
        if (currentRecord != null && chartListener != null)
            currentRecord.subscribe(chartListener);
    }

    public final void unregisterChartListener() {
        if (currentRecord != null && chartListener != null)
            currentRecord.unsubscribe(chartListener);
    }

    public RecordHolder getChartListener() {
        return chartListener;
    }

    public ChartSubscription getChartSubscription() {
        // The cast holds because createStateHandler returns a ConverterChartSubscription, which
        // extends ChartSubscription.
        return (ChartSubscription) getStateHandler();
    }

    @Override
    public void attachHost(ActivityHost host) {
        if (chartListener != null)
            chartListener.setListener(null);
        super.attachHost(host);
    }

    @Override
    public void detachHost(ActivityHost host) {
        if (chartListener != null && host instanceof RecordListener) {
            RecordHolder listener = chartListener;
            listener.setListener((RecordListener) host);
            // The current record is delivered at once, so the host has the latest data without
            // waiting for an update.
            if (currentRecord != null)
                chartListener.onRecord(currentRecord);
        }
        super.detachHost(host);
    }

    @Override
    public void startState() {
        registerChartListener();
        super.startState();
    }

    @Override
    public void stopState() {
        unregisterChartListener();
        super.stopState();
    }

    public static class ConverterChartSubscription extends ChartSubscription {
        public ConverterChartSubscription(StatefulActivityHolder holder) {
            super(holder, true, ChartView.Mode.converter);
        }

        @Override
        public void saveTimeSeries(String timeseries) {
            // Empty periods are not stored, so the period saved earlier is kept.
            if (CoreUtils.isNotEmpty(timeseries))
                AppConfig.instance.setConverterChartPeriod(timeseries);
        }

        @Override
        public void saveChartKey(TimeSeriesKey value) {
            String label = value.getLabel();
            // The key's label is written to the same converter period setting that saveTimeSeries
            // uses.
            if (CoreUtils.isNotEmpty(label))
                AppConfig.instance.setConverterChartPeriod(label);
        }

        @Override
        public String getLogName() {
            return "ConverterChartSubscription";
        }

        @Override
        public TimeSeriesKey buildTimeSeriesKey(Record record, ContractDescriptor contractDescriptor) {
            String symbol = record.getSymbol();

            StudyCapabilities capabilities = record.getStudyCapabilities();
            // Orth is used only when both the user setting and the record's study capabilities
            // allow it.
            boolean useOrth = AppConfig.instance.getChartOrth() && capabilities.isEnabled();
            String defaultKey = capabilities.defaultKey(symbol);
            List<String> all = capabilities.getKeys(symbol);

            String timeSeries = AppConfig.instance.getConverterChartPeriod();
            if (CoreUtils.isEmpty(timeSeries)) {
                // With no converter period saved yet, the general default is used and saved as the
                // converter's own period.
                timeSeries = AppConfig.instance.getDefaultChartPeriod();
                saveTimeSeries(timeSeries);
            }

            // A period not offered for this symbol falls back to the last key: with keys [a, b, c]
            // and a saved period x, c is used.
            if (CoreUtils.isEmpty(timeSeries) || !all.contains(timeSeries))
                timeSeries = all.get(all.size() - 1);

            return new TimeSeriesKey(contractDescriptor, defaultKey, timeSeries,
                              null, ChartType.LINE,
                              null, null, null,
                              useOrth, ChartHelper.isPlatformEnabled(symbol), TimeSeriesPan.NONE);
        }
    }
}
