/*
 * Callback that receives the counter type the user tapped.
 */
package sab.gt.activity.tradelaunchpad;

public interface TradePageCounterClickListener {
	void onTradePageCounterClicked(TradePageCounterType type);
}
