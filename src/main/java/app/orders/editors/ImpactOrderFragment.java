/*
 * Order subscription logic that, besides the superclass's record listener, follows a separate
 * order record fetched from OrdersManager by the record's order key. fieldsHolder is subscribed to
 * that record only between addRecordListener and removeRecordListener; loadRecord fetches it later
 * when needed and subscribes only if the listener is already added. On tab resume the holder gets
 * the callbacks' record listener and is fed the current order record before the superclass
 * resumes.
 */
package app.orders.editors;

import app.contract2.SecType;

import control.QuoteStatus;
import control.Record;

import app.flags.IntFlags;
import app.flags.MarketDataField;

import java.util.Arrays;
import java.util.List;

import orders.OrderRulesResponse;

import app.records.RecordHolder;

import app.activity.base.ActivityHost;
import sab.gt.impact.options.details.ImpactOptPerfDetailFragment;
import sab.gt.impact.orders.ImpactOrderEditCallbacks;
import app.shared.activity.orders.OrderBuilder;
import app.shared.activity.orders.OrderSubscriptionLogic2;
import app.shared.activity.orders.OrdersManager;

import text.CoreUtils;

import utils.MessageUtils;

public class ImpactOrderFragment extends OrderSubscriptionLogic2 {

    public Record orderRecord;
    /** Between addRecordListener and removeRecordListener: the order view is attached. */
    public boolean recordListenerAdded;
    public final RecordHolder fieldsHolder = new RecordHolder() {
        @Override
        public IntFlags getConnection() {
            IntFlags connection = new IntFlags();
            // Three market data fields are requested only when performance is enabled on the
            // record and the security type allows the options performance detail; otherwise the
            // flag set stays empty.
            if (MessageUtils.boolOrDefault(ImpactOrderFragment.this.getRecord().getPerformanceEnabled(), false)
                    && ImpactOptPerfDetailFragment.allowForSecType(
                            SecType.fromCode(ImpactOrderFragment.this.getRecord().getSecurityType())))
                connection.addAll(Arrays.asList(new Integer[]{
                        MarketDataField.FieldId36,
                        MarketDataField.FieldId34,
                        MarketDataField.FieldId35
                }));
            return connection;
        }
    };

    public ImpactOrderFragment(OrderBuilder dialog, ImpactOrderEditCallbacks activity) {
        super(dialog, activity);
    }

    @Override
    public void onTabResume(ActivityHost activity) {
        syncRecordListener();
        super.onTabResume(activity);
    }

    @Override
    public List getAccounts(OrderRulesResponse rulesResponse) {
        return OrderSubscriptionLogic2.getSecondaryAllocations(rulesResponse);
    }

    /**
     * Subscribes fieldsHolder after the superclass adds its record listener; removeRecordListener
     * unsubscribes it again.
     */
    @Override
    public void addRecordListener() {
        super.addRecordListener();
        recordListenerAdded = true;
        // The record is fetched here only if loadRecord has not set one and the key is non-blank.
        if (orderRecord == null && CoreUtils.isNotBlank(getRecord().getOrderRecordKey()))
            orderRecord = OrdersManager.instance().fetchRecord(getRecord().getOrderRecordKey());
        if (orderRecord != null)
            orderRecord.subscribe(fieldsHolder);
    }

    /** The default order state is the snapshot record holder (set before live data arrives). */
    public RecordHolder getDefaultOrderState() {
        return getSnapshotRecordHolder();
    }

    public void setDefaultOrderState(RecordHolder holder) {
        setSnapshotRecordHolder(holder);
    }

    public boolean isPriceCapActive() {
        return QuoteStatus.isFrozenOrIndicative(getRecord().getKeyCode());
    }

    @Override
    public void removeRecordListener() {
        // Unsubscribes before the superclass runs, so no field updates reach fieldsHolder while it
        // removes its listener.
        if (orderRecord != null) {
            orderRecord.unsubscribe(fieldsHolder);
        }
        recordListenerAdded = false;
        super.removeRecordListener();
    }

    public final void syncRecordListener() {
        // Runs before super.onTabResume, so the holder has its listener and the current record
        // before the superclass resumes.
        fieldsHolder.setListener(callbacks.getRecordListener());
        if (orderRecord != null)
            fieldsHolder.onRecord(orderRecord);
    }

    public void loadRecord(String recordKey) {
        // An existing record wins, so a later call with another key is ignored.
        if (orderRecord != null)
            return;
        orderRecord = OrdersManager.instance().fetchRecord(recordKey);
        // Subscribes only while the order view is attached; otherwise addRecordListener subscribes
        // it later.
        if (recordListenerAdded && orderRecord != null)
            orderRecord.subscribe(fieldsHolder);
    }
}
