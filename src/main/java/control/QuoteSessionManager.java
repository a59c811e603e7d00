/*
 * A market data manager that tracks, per record key, a listener and a ContractKey state in two
 * concurrent maps. bindRecord registers both and subscribes a record once, using the record's
 * snapshotRequestSent flag as a guard, or unsubscribes it and drops the listener. onRecord
 * forwards record updates to the listener. setSnapshotMode resets records according to their
 * state, and getActiveMarketRequests builds requests for bound records that are not PROFESSIONAL.
 */
package control;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.contract2.ContractDescriptor;
import app.flags.IntFlags;
import app.flags.MarketDataField;
import mktdata.MarketRequest;

public class QuoteSessionManager extends MarketDataManager implements ControlProvider {

    public static final IntFlags quoteTemplate = new IntFlags(MarketDataField.f181704, MarketDataField.f16, MarketDataField.f8,
            MarketDataField.f138, MarketDataField.f167, MarketDataField.T, MarketDataField.f144, MarketDataField.f174,
            MarketDataField.f143, MarketDataField.f266, MarketDataField.f153, MarketDataField.f155, MarketDataField.f884,
            MarketDataField.f47, MarketDataField.f9977, MarketDataField.f707, MarketDataField.f168, MarketDataField.f58,
            MarketDataField.f40, MarketDataField.f53, MarketDataField.f846, MarketDataField.f848);

    public static final IntFlags orderTemplate = new IntFlags(MarketDataField.f117380, MarketDataField.f117379,
            MarketDataField.f117381, MarketDataField.f117373);

    /**
     * Built from the two templates above, which must already be initialised; static fields
     * initialise in declaration order. getConnection returns this combined template.
     */
    public static final IntFlags combinedTemplate = new IntFlags(quoteTemplate, orderTemplate);

    /**
     * A static counter shared by every instance; createRecord takes ids QS1, QS2 and so on from
     * it.
     */
    public static int sessionCounter = 1;

    /**
     * Both maps are keyed by record.getKey(). ConcurrentHashMap rejects null keys and values,
     * which is why bindRecord checks both arguments before calling put.
     */
    public final Map handlersById = new ConcurrentHashMap();
    public final Map statesById = new ConcurrentHashMap();

    /**
     * True only for ids that begin with "QS", the prefix createRecord uses; ids made by
     * QuoteRecordFactory start with "QQ" and return false.
     */
    public static boolean isQuoteSession(Record record) {
        return record != null && record.getRecordId().startsWith("QS");
    }

    @Override
    public void setSnapshotMode(boolean snapshot) {
        Iterator it = recordsByKey.values().iterator();
        while (it.hasNext()) {
            Record record = (Record) it.next();
            // A record with no stored state is not PROFESSIONAL, so it is reset unconditionally.
            if (!ContractKey.PROFESSIONAL.equals(statesById.get(record.getKey()))) {
                record.reset(snapshot);
            } else if (record.getSnapshotRequestSent().getAndSet(false)) {
                record.reset(snapshot);
                onRecord(record);
            }
        }
    }


    @Override
    public List getActiveMarketRequests() {
        List result = new ArrayList();
        // Only keys that bindRecord put in statesById are visited. Keys with no record in
        // recordsByKey are skipped, and so are records that build a null request.
        Iterator it = statesById.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if (ContractKey.PROFESSIONAL.equals(entry.getValue())) {
                continue;
            }
            Record rec = (Record) recordsByKey.get(entry.getKey());
            if (rec != null) {
                MarketRequest req = rec.buildMarketRequest();
                if (req != null) {
                    result.add(req);
                }
            }
        }
        return result;
    }

    @Override
    public Record createRecord(ContractDescriptor parsedCt) {
        String id = "QS" + sessionCounter++;
        Record result = new Record(parsedCt, id);
        result.setInternal(true);
        return result;
    }

    @Override
    public IntFlags getConnection() {
        return combinedTemplate;
    }

    @Override
    public void onRecord(Record aRecord) {
        // Without a registered listener the update is dropped.
        RecordListener handler = (RecordListener) handlersById.get(aRecord.getKey());
        if (handler != null) {
            handler.onRecord(aRecord);
        }
    }

    public Record createRecordFor(String aContractCode) {
        // Passes null for both extra arguments of the inherited getOrCreateRecord.
        return getOrCreateRecord(new ContractDescriptor(aContractCode), null, null);
    }

    // with a listener and state: registers both and subscribes once; otherwise unsubscribes and drops the listener
    public boolean bindRecord(Record record, RecordListener eventSink, ContractKey ck) {
        // The method returns true only when this call wins the compareAndSet from false to true.
        // Binding an already subscribed record updates its listener and state but returns false.
        boolean shouldSubscribe = false;
        if (eventSink != null && ck != null) {
            String recId = record.getKey();
            statesById.put(recId, ck);
            handlersById.put(recId, eventSink);
            shouldSubscribe = record.getSnapshotRequestSent().compareAndSet(false, true);
            if (shouldSubscribe) {
                record.subscribeListener(this, true);
                record.getSnapshotRequestSent().compareAndSet(false, true);
            }
        } else {
            // When either argument is null, the record is unsubscribed and its listener removed;
            // its entry in statesById is kept.
            record.unsubscribeListener(this, true);
            handlersById.remove(record.getKey());
        }
        return shouldSubscribe;
    }

    /**
     * Replaces the listener and immediately delivers the record's current content to it through
     * onRecord. It does not touch state or the subscription, and a null eventSink throws from
     * ConcurrentHashMap.
     */
    public void attachHandler(Record aRecord, RecordListener eventSink) {
        String id = aRecord.getKey();
        handlersById.put(id, eventSink);
        onRecord(aRecord);
    }

}
