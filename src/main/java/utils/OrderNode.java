package utils;

/**
 * An order entry as the order comparators (app.sorting.OrderComparator and its subclasses) sort
 * it: its ids, its parent, the ancestor ids and the nesting level the comparator stores on it, and
 * its sequence number. orders.list.OrderRow is the implementer: the stored ancestor chain is its
 * ids, the level its position (OrderUiHelper reads it as the row's level).
 */
public interface OrderNode {

    /** The order id, or null when the row has no order. */
    Long orderId();

    /** The key of the order record. */
    Long getId();

    /** Id of the parent order, or null for a top-level order. */
    Long getParentId();

    /** Ancestor ids, nearest first, as the comparator stored them; null when none. */
    Long[] getIds();

    void setIds(Long[] ids);

    /** Nesting level (0 to 2) as the comparator stored it. */
    void setPosition(int position);

    /** Sequence number of the order; null when it has none. */
    Long getSequenceNumber();

    boolean isSequenced();

    default Long[] getChain() {
        return getIds();
    }

    default void setChain(Long[] chain) {
        setIds(chain);
    }

    default boolean hasChain() {
        Long[] chain = getChain();
        return chain != null && chain.length > 0;
    }

    default void setRank(int rank) {
        setPosition(rank);
    }

    /** What the comparators sort by first (higher first): the order's sequence number. */
    default Long getPriority() {
        return getSequenceNumber();
    }
}
