package utils;

/**
 * Rate limit settings of a logger: at most maxCount messages per window of windowMillis.
 */
public class OrderSymbolRules {

    public final int maxCount;
    public final long windowMillis;

    public OrderSymbolRules(int maxCount, long windowMillis) {
        this.maxCount = maxCount;
        this.windowMillis = windowMillis;
    }
}
