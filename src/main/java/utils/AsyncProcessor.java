package utils;

public interface AsyncProcessor
{
    /**
     * Works on p0 with p1 (e.g. sorts the list p0 by p1). Whether the call completes asynchronously depends on the
     * implementation.
     */
    void process(final Object p0, final Comparator2 p1);

    /** Sorts the list by the comparator (same as process). */
    default void sort(final java.util.List list, final Comparator2 comparator) {
        process(list, comparator);
    }
}
