/*
 * Keeps one Record per market-data subscription in two concurrent maps, one by composite key and
 * one by server id, both filled at the same moment when a record is created. Records are created
 * lazily under a double-checked lock; all other reads go through the maps without locking. Records
 * are turned into MarketRequest lists for one server id, for a given list, or for every record
 * that can build one. Server update messages are routed by server id to records found here or in
 * the Control's extended and snapshot stores, where they either wipe the record's data or apply
 * field changes.
 */
package control;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.flags.BitMask;
import app.flags.QuoteRequest;
import fix.tag.FieldTags;
import mktdata.MarketRequest;
import text.CoreUtils;
import utils.MessageUtils;
import app.contract2.ContractDescriptor;
import fix.message.ApiMessage;
import fix.message.MessageUtil;

public class MarketDataManager {
    /**
     * Guards only record creation in getOrCreateRecord, so two threads cannot both create a record
     * for the same key; reads skip it and rely on the concurrent maps.
     */
    public final Object lock = new Object();
    /**
     * Key is the contract key, or "id|actualKey" when the actual contract differs, plus ":suffix"
     * when a suffix is given.
     */
    public final Map recordsByKey = new ConcurrentHashMap();
    /**
     * Holds the same Record objects as recordsByKey, under each record's server id at the time it
     * was created; a later record with an equal server id replaces the earlier entry here.
     */
    public final Map recordsByServerId = new ConcurrentHashMap();

    /**
     * Expects "tradeLink:bid/ask,bid/ask,..."; for example "T:b1/a1,b2/a2" stores {b1=a1, b2=a2}
     * under "T". Blank text or text without ':' stores nothing, and text after a second ':' is
     * ignored.
     */
    public static void parseExtraParams(String linksValue) {
        if (CoreUtils.isNotBlank(linksValue)) {
            String[] linksPairs = linksValue.split(":");

            if (linksPairs.length > 1) {
                String tradePriceLink = linksPairs[0];
                String linksString = linksPairs[1];
                Map links = new LinkedHashMap();
                String[] linksList = linksString.split(",");
                int len = linksList.length;

                for (int i = 0; i < len; i++) {
                    String[] linkPair = linksList[i].split("/");
                    // Entries without '/' or with a blank side are skipped; a repeated bid link
                    // keeps the ask link given last, at the position of its first appearance.
                    if (linkPair.length > 1) {
                        String bidPriceLink = linkPair[0];
                        String askPriceLink = linkPair[1];
                        if (CoreUtils.isNotBlank(bidPriceLink) && CoreUtils.isNotBlank(askPriceLink)) {
                            links.put(bidPriceLink, askPriceLink);
                        }
                    }
                }

                Control.getInstance().putLinks(tradePriceLink, links);
            }
        }
    }

    /**
     * Resets every record with the given mode; recordsByServerId holds the same objects and needs
     * no separate pass.
     */
    public void setSnapshotMode(boolean snapshot) {
        Iterator i = recordsByKey.values().iterator();

        while (i.hasNext()) {
            Record record = (Record) i.next();

            record.reset(snapshot);
        }
    }

    public void cancelAll() {
        Iterator iterator = this.recordsByKey.values().iterator();

        while (iterator.hasNext()) {
            Record record = (Record) iterator.next();

            record.clearPendingFields();
        }

    }

    /**
     * Returns a list of zero or one request. The record's own request is used when it builds one.
     * Otherwise a request is built from the raw request fields with an empty mask and the record's
     * option. An unknown server id is logged and gives an empty list, as does a record with blank
     * fields.
     */
    public List getMarketRequest(String serverId) {
        List marketRequests = new ArrayList();
        Record record = (Record) recordsByServerId.get(serverId);

        if (record != null) {
            MarketRequest marketRequest = record.buildMarketRequest();

            if (marketRequest != null) {
                marketRequests.add(marketRequest);
            } else if (CoreUtils.isNotBlank(record.getRequestFields())) {
                MarketRequest mktData = new MarketRequest(serverId, record.getRequestFields(), BitMask.EMPTY, null, null, record.getKeySuffix());

                mktData.setOption(record.getRequestOption());

                marketRequests.add(mktData);
            }
        } else {
            MessageUtils.logError("Unable to find record serverId for add mkt data:" + serverId);
        }

        return marketRequests;
    }

    /**
     * Unlike getMarketRequest, every record yields a request, even with blank request fields. Each
     * request's contract key is set from actualContract, which overwrites it with null when no
     * actual contract is given.
     */
    public List buildMarketRequests(List records, ContractDescriptor actualContract) {
        List result = new ArrayList();
        Iterator iterator = records.iterator();

        while (iterator.hasNext()) {
            Record record = (Record) iterator.next();
            MarketRequest mktData = record.buildMarketRequest();

            if (mktData == null) {
                mktData = new MarketRequest(record.getServerId(), record.getRequestFields(), BitMask.EMPTY, null, null, record.getKeySuffix());
            }

            mktData.setContractKey(actualContract != null ? actualContract.getKey() : null);
            result.add(mktData);
        }

        return result;
    }

    /**
     * Only records whose buildMarketRequest returns non-null are included; there is no fallback to
     * raw fields here.
     */
    public List getActiveMarketRequests() {
        List records = new ArrayList();
        Iterator iterator = recordsByKey.values().iterator();

        while (iterator.hasNext()) {
            Record record = (Record) iterator.next();
            MarketRequest mktData = record.buildMarketRequest();

            if (mktData != null) {
                records.add(mktData);
            }
        }

        return records;
    }


    /**
     * Factory used by getOrCreateRecord for every new record; a subclass can override it to supply
     * another Record type.
     */
    public Record createRecord(ContractDescriptor contract) {
        return new Record(contract);
    }

    public Record getOrCreateRecord(ContractDescriptor contract, ContractDescriptor actualContract, String suffix) {
        String key;

        // For a contract with id 42 whose actual contract has key "X" and differs from it, the key
        // is "42|X", and with suffix "s" it becomes "42|X:s".
        if (actualContract == null || !actualContract.differsFrom(contract)) {
            key = contract.getKey();
        } else {
            key = Integer.toString(contract.getId()) + '|' + actualContract.getKey();
        }

        if (CoreUtils.isNotBlank(suffix)) {
            key = key + ':' + suffix;
        }

        Record record = (Record) recordsByKey.get(key);

        if (record == null) {
            synchronized (lock) {
                // Re-read under the lock, because another thread may have created the record after
                // the unlocked get missed it.
                record = (Record) recordsByKey.get(key);

                if (record == null) {
                    record = createRecord(contract);
                    record.setKeySuffix(suffix);
                    record.setContractInfo(actualContract);
                    recordsByKey.put(key, record);
                    // The server id is read after the suffix and actual contract are set, so it is
                    // registered as the record reports it after setup.
                    recordsByServerId.put(record.getServerId(), record);
                }
            }
        }

        return record;
    }

    /** The names callers use for getOrCreateRecord. */
    public Record getOrCreate(ContractDescriptor contract, ContractDescriptor actualContract, String suffix) {
        return getOrCreateRecord(contract, actualContract, suffix);
    }

    /**
     * Like getOrCreate, this creates and registers a record when the key is new;
     * getRecordByServerId is the lookup that never creates.
     */
    public Record lookup(ContractDescriptor contract, ContractDescriptor actualContract, String suffix) {
        return getOrCreateRecord(contract, actualContract, suffix);
    }

    public Record getRecord(ContractDescriptor contract, ContractDescriptor actualContract, String suffix) {
        return getOrCreateRecord(contract, actualContract, suffix);
    }

    public Record resolve(String conidEx, ContractDescriptor actualContract, String suffix) {
        return getOrCreateRecord(new ContractDescriptor(conidEx), actualContract, suffix);
    }

    public Record getRecordByServerId(String serverId) {
        return (Record) recordsByServerId.get(serverId);
    }

    /**
     * The table is split into one message per SERVER_ID tag. Messages with a blank server id are
     * skipped, and messages whose server id matches no record are dropped without logging.
     */
    public void processServerUpdate(QuoteRequest managedFieldsTable) {
        List messages = MessageUtil.extractMessages(FieldTags.SERVER_ID.getTag(), managedFieldsTable);

        for (int i = 0, n = messages.size(); i < n; i++) {
            ApiMessage message = (ApiMessage) messages.get(i);
            String serverId = FieldTags.SERVER_ID.getString(message);

            if (CoreUtils.isNotBlank(serverId)) {
                // Price links are parsed before the record lookup, so they are stored even when no
                // record matches.
                parseExtraParams(FieldTags.PRICE_LINKS.getString(message));
                Record agent = (Record) recordsByServerId.get(serverId);

                // Lookup falls back first to the Control's extended records and then to its
                // snapshot cache.
                if (agent == null) {
                    Control control = Control.getInstance();
                    agent = control.ensureExtendedRecords().getRecordByServerId(serverId);

                    if (agent == null) {
                        agent = control.ensureSnapshotCache().getRecordByServerId(serverId);
                    }
                }

                if (agent != null) {
                    Boolean remove = FieldTags.WIPE_MARKET_DATA.getBoolean(message);

                    // A null or false wipe flag takes the update path. Quote-session records are
                    // never wiped here; they only log a warning.
                    if (remove != null && remove) {
                        if (!QuoteSessionManager.isQuoteSession(agent)) {
                            MessageUtils.logInfo("wipe market data requested for (serverId=" + agent.getServerId() + ") " + agent);
                            agent.reset(false);
                        } else {
                            MessageUtils.logWarning("wipe market data ignored for snapshot(serverId=" + agent.getServerId() + ") for " + agent);
                        }
                    } else {
                        // Each message gets a fresh MarketDataChanges, so changes do not
                        // accumulate across messages.
                        agent.applyUpdate(message, new MarketDataChanges());
                    }
                }
            }
        }
    }
}
