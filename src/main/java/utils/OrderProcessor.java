/*
 * Turns order bundles into a per-key cache of records and tells a listener which keys changed.
 * onUpdate filters the bundle's messages, then either rebuilds the cache from a snapshot or
 * applies a single incremental message. Subclasses supply the record key, record creation, storage
 * name and the onData hook, and may opt into filtering and required tags. Incremental updates are
 * skipped until a cache exists, and a message carrying a single non-null tag ends that order and
 * removes its record.
 */
package utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import text.CoreUtils;
import text.Logger;

import orders.OrderBundle;
import orders.OrdersListener2;

import fix.message.ApiMessage;

import fix.tag.FieldTags;
import fix.tag.FixTag;

/**
 * Keeps per-order state in a cache keyed by getRecordId and reports updated keys to the listener.
 */
public abstract class OrderProcessor {
    public OrdersListener2 listener;
    public Map<Object, RecordBase> cache;
    public BulletinPredicate filter;
    /**
     * Built during construction, before subclass fields are set, so getStorageName must not depend
     * on them.
     */
    public final Logger logger = new BaseLogger(this.getStorageName() + "@" + this.hashCode());

    public abstract void onData(Object key);

    public void onUpdate(OrderBundle bundle) {
        // Without a listener the bundle is dropped and the cache is left untouched.
        OrdersListener2 listener = this.listener;
        if (listener != null) {
            List<ApiMessage> list0 = this.applyFilter(bundle.getOrders());
            int size = list0.size();
            List<Object> li = new ArrayList();
            // A flagged bundle is a snapshot, and so is the first bundle for a processor that
            // supports filtering, since it has no cache yet. A snapshot discards the old cache.
            boolean snapshot = bundle.isFlagged() || this.supportsFiltering() && this.cache == null;
            if (snapshot) {
                this.cache = this.newCache();
                this.processSnapshot(list0, size, li);
            } else {
                this.processNoSnapshot(list0, li);
            }

            // An incremental update that arrived before any snapshot leaves the cache null, so
            // nothing is reported.
            if (this.cache != null) {
                listener.onOrders(li, snapshot);
            }
        }
    }

    public void setFilter(BulletinPredicate filter) {
        this.filter = filter;
    }

    public BulletinPredicate getFilter() {
        return this.filter;
    }

    public final List<ApiMessage> applyFilter(List<ApiMessage> messages) {
        // A null filter or an empty list returns the caller's own list; otherwise a new list of
        // the accepted messages.
        if (this.filter != null && !MessageUtils.isEmptyCollection(messages)) {
            List<ApiMessage> result = new ArrayList(messages.size());
            Iterator iterator = messages.iterator();

            while (iterator.hasNext()) {
                ApiMessage item = (ApiMessage) iterator.next();
                if (this.filter.accept(item)) {
                    result.add(item);
                }
            }

            return result;
        } else {
            return messages;
        }
    }

    public boolean supportsFiltering() {
        return false;
    }

    public RecordBase findState(Object key) {
        return this.cache == null ? null : this.cache.get(key);
    }

    public List<FieldTags.ActionKey> requiredTags() {
        return null;
    }

    public final boolean isComplete(ApiMessage order) {
        List<FixTag> tags = order.getTags();
        int size = tags.size();
        // Complete means exactly one non-null tag: [X, null] is complete, while [X, Y] and an
        // empty list are not; a one-element list counts without a null check. The loop stops at
        // the second non-null tag.
        if (size == 1) {
            return true;
        } else {
            int countTagged = 0;
            Iterator iterator = tags.iterator();

            while (iterator.hasNext()) {
                FixTag tag = (FixTag) iterator.next();
                if (tag != null && ++countTagged > 1) {
                    break;
                }
            }

            return countTagged == 1;
        }
    }

    public OrdersListener2 getListener() {
        return this.listener;
    }

    public void setListener(OrdersListener2 listener) {
        this.listener = listener;
    }

    public final Logger getLogger() {
        return this.logger;
    }

    public abstract Object getRecordId(ApiMessage order);

    public abstract RecordBase createRecord(ApiMessage order);

    public final Map<Object, RecordBase> newCache() {
        return new ConcurrentHashMap();
    }

    public abstract String getStorageName();

    /**
     * Tags from the previous state fill gaps in the incoming order; the kept record then takes the
     * completed order (OrderRecord2.mergeFrom: the newer message), so new non-empty values win.
     */
    public final Object applyOrder(ApiMessage order, boolean logMissingTags) {
        // Created here when missing, so this works before any snapshot.
        if (this.cache == null) {
            this.cache = this.newCache();
        }

        Object key = this.getRecordId(order);
        RecordBase prev = this.cache.get(key);
        // The new record is built from the order before the gaps are filled from prev.
        RecordBase state = this.createRecord(order);
        List<FixTag> prevTags;
        if (prev != null) {
            prevTags = prev.getTags();
            Iterator iterator = prevTags.iterator();

            // Mutates the incoming message: each previous tag whose incoming value isEmptyValue is
            // added to it.
            while (iterator.hasNext()) {
                FixTag tag = (FixTag) iterator.next();
                if (isEmptyValue(order.getTag(tag.getDefinition()))) {
                    order.addTag(tag);
                }
            }

            prev.mergeFrom(state);
            // prev, now merged, is what goes back into the cache, so the cached object keeps its
            // identity.
            state = prev;
        } else if (logMissingTags) {
            // Only for a key seen for the first time; logs the first missing required tag and
            // stops.
            List<FieldTags.ActionKey> required = this.requiredTags();
            if (required != null) {
                Iterator iterator = required.iterator();

                while (iterator.hasNext()) {
                    FieldTags.ActionKey requiredTag = (FieldTags.ActionKey) iterator.next();
                    if (order.getTag(requiredTag) == null) {
                        this.getLogger().err(".onOrderChanged Got update with incomplete order data (orderId=" + key + "): missed required tag " + requiredTag + ", order message: " + order);
                        break;
                    }
                }
            }
        }

        this.cache.put(key, state);
        return key;
    }

    public void removeState(Object key) {
        if (this.cache != null) {
            this.cache.remove(key);
        }

    }

    public Map<Object, RecordBase> getCache() {
        return this.cache;
    }

    public void resetCache() {
        this.cache = this.newCache();
    }

    public void processNoSnapshot(List<ApiMessage> messages, List<Object> keysUpdated) {
        // Any count other than one is logged as an error and dropped.
        if (messages.size() == 1) {
            if (this.cache == null) {
                this.getLogger().log(".processNoSnapShot Orders update skipped, snapshot is not recieved yet", true);
            } else {
                this.processSingle(keysUpdated, messages.get(0));
            }
        } else {
            this.getLogger().err(".processNoSnapShot For NOT snapshot received more than one update [" + messages + "]");
        }

    }

    public void processSnapshot(List<ApiMessage> messages, int size, List<Object> keysUpdated) {
        // size comes from the caller and must not exceed messages.size().
        for (int i = 0; i < size; ++i) {
            ApiMessage order = messages.get(i);
            RecordBase state = this.createRecord(order);
            // Keys here come from the record's getKey, not from getRecordId as in applyOrder.
            Object key = state.getKey();
            if (this.cache == null) {
                this.cache = this.newCache();
            }

            // A second block for the same key is merged through applyOrder into the record already
            // cached, after its value-less tags are removed, and the key is reported again.
            if (this.cache.containsKey(key)) {
                this.getLogger().err("processSnapshot: got 2 tag blocks related to the same order; orderId=" + key + "; message orders: " + messages);
                List<FixTag> tags = order.getTags();
                // drop tags without a value
                for(int j = tags.size() - 1; j >= 0; --j) {
                    if (tags.get(j).getValue() == null) {
                        tags.remove(j);
                    }
                }
                this.applyOrder(order, true);
            } else {
                this.cache.put(key, state);
            }

            keysUpdated.add(key);
        }

        // Reports no last key once a snapshot has been applied.
        this.onData(null);
    }

    public void processSingle(List<Object> keysUpdated, ApiMessage order) {
        this.processOne(keysUpdated, order, true);
    }

    public void processOne(List<Object> keysUpdated, ApiMessage order, boolean logMissingTags) {
        // A complete message removes the record and reports its key without calling onData; any
        // other message is merged and passed to onData.
        if (this.isComplete(order)) {
            Object key = this.getRecordId(order);
            this.removeState(key);
            keysUpdated.add(key);
        } else {
            Object key = this.applyOrder(order, logMissingTags);
            keysUpdated.add(key);
            this.onData(key);
        }

    }

    /**
     * Zero or max markers count as empty; an Integer counts as empty when isZeroOrMaxInt returns true.
     */
    public static boolean isEmptyValue(Object value) {
        // Character 0 counts as empty, any other non-null object outside the listed types does
        // not, and null does.
        if (value instanceof Double) {
            return MessageUtils.isZeroOrMax((Double) value);
        } else if (value instanceof Integer) {
            return CoreUtils.isZeroOrMaxInt((Integer) value);
        } else if (value instanceof Long) {
            return MessageUtils.isZeroOrMaxLong((Long) value);
        } else if (value instanceof Character) {
            return ((Character) value).charValue() == 0;
        } else if (value instanceof String) {
            return CoreUtils.isEmpty((String) value);
        } else {
            return value == null;
        }
    }

}
