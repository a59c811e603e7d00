package rentenex;

/**
 * Read-only view of a trade as shown in a list, keyed by a string.
 */
public interface TradeView {
    String getKey();

    TradeRecord getTrade();

    String getLabel();

    boolean isVisible();
}
