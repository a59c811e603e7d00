package orders.list;

import java.util.Collection;
import java.util.Map;

import fix.message.ApiMessage;
import fix.tag.FieldTags;
import orders.OrderRecord2;
import utils.OrderProcessor;
import utils.RecordBase;

/**
 * The orders of one order list, kept by order key (FieldTags.ORDER_KEY, the key OrderRecord2
 * reads), each as an OrderRecord2.
 */
public class OrderListModel extends OrderProcessor {

    @Override
    public void onData(Object key) {
        // The list logic reads the records through the listener's key list; nothing else to do.
    }

    @Override
    public Object getRecordId(ApiMessage order) {
        return FieldTags.ORDER_KEY.get(order);
    }

    @Override
    public RecordBase createRecord(ApiMessage order) {
        return new OrderRecord2(order);
    }

    @Override
    public String getStorageName() {
        return "OrderListStorage";
    }

    /** The kept orders; null before the first snapshot. */
    public Collection<RecordBase> records() {
        Map<Object, RecordBase> cache = getCache();
        return cache != null ? cache.values() : null;
    }

    /** The kept orders by key; null before the first snapshot. */
    public Map<Object, RecordBase> getOrderMap() {
        return getCache();
    }

    /** The keys of the kept orders as text; null before the first snapshot. */
    public java.util.Set<String> getKeySet() {
        Map<Object, RecordBase> cache = getCache();
        if (cache == null) {
            return null;
        }
        java.util.Set<String> keys = new java.util.HashSet<>();
        for (Object key : cache.keySet()) {
            keys.add(String.valueOf(key));
        }
        return keys;
    }

    /** The kept orders by key; null before the first snapshot. */
    @SuppressWarnings("unchecked")
    public Map<Long, OrderRecord2> getOrdersById() {
        return (Map) getCache();
    }
}
