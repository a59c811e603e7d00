package utils;

public interface AsyncProcessor
{
    /**
     * Works on items with comparator (e.g. sorts the list items by comparator). Whether the call completes asynchronously depends on the
     * implementation.
     */
    void process(final Object items, final Comparator2 comparator);

    /** Sorts the list by the comparator (same as process). */
    default void sort(final java.util.List list, final Comparator2 comparator) {
        process(list, comparator);
    }
}
