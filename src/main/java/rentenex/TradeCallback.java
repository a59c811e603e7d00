/*
 * Receives one trade record, or an error text on failure.
 */
package rentenex;

public interface TradeCallback {
    void onTrade(TradeRecord tradeRecord);
    void onFail(String error);
}
