package utils;

public interface AsyncProcessor
{
    /**
     * p1 receives the result for p0. Whether the call completes asynchronously depends on the
     * implementation.
     */
    void process(final Object p0, final Callback p1);
}
