package utils;

/**
 * Access to order ids and status of an order entry, and its place in the parent/child tree that
 * the order comparators (utils.OrderComparators, app.sorting.OrderComparator) sort by: the parent
 * id, the chain of ancestor ids and the nesting level they store, and the creation time. The two
 * comparators name the same things differently (chain = parents, rank = level, priority = creation
 * time); those names forward here.
 */
public interface OrderNode {
    Long[] getOrderIds();

    Long orderId();

    boolean isValid();

    void setStatus(int type);

    Long getLong();

    Long getLongValue();

    void setOrderIds(Long[] longOrderId);

    /** Id of the parent order, or null for a top-level order. */
    Long getParentId();

    /** Ancestor ids, nearest first, as the comparator stored them; null when none. */
    Long[] getParents();

    void setParents(Long[] parents);

    /** Nesting level (0 to 2) as the comparator stored it. */
    int getLevel();

    void setLevel(int level);

    /** Creation time of the order; null when unknown. */
    Long getCreationTime();

    default Long[] getChain() {
        return getParents();
    }

    default void setChain(Long[] chain) {
        setParents(chain);
    }

    default boolean hasChain() {
        Long[] chain = getChain();
        return chain != null && chain.length > 0;
    }

    default void setRank(int rank) {
        setLevel(rank);
    }

    default Long getPriority() {
        return getCreationTime();
    }
}
