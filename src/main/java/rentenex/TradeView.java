/*
 * Read access to one displayed trade, keyed and labelled. Its default methods forward to getTrade
 * and getLabel, and getSymbol tolerates a null trade.
 */
package rentenex;

public interface TradeView {
    String getKey();

    TradeRecord getTrade();

    String getLabel();

    boolean isVisible();

    default TradeRecord getRecord() {
        return getTrade();
    }

    default TradeRecord getTradeRecord() {
        return getTrade();
    }

    /** The symbol of the trade, null without one. */
    default String getSymbol() {
        TradeRecord trade = getTrade();
        return trade == null ? null : trade.getSymbol();
    }

    default String getText() {
        return getLabel();
    }
}
