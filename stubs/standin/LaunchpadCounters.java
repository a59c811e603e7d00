/*
 * Stand-in for the trading server (stubs/ only, not part of the app): the trade launchpad's counters, "CO"
 * (portfolio.CashOrder, sent by TradeLaunchpadManager; TRANSMIT 0 subscribes, 1 unsubscribes). The answer,
 * without a request id, goes to the dispatcher's counters processor (portfolio.RecentQuotesCounters): KEY_TAG /
 * VALUE_TAG pairs, "o" the user's working orders, "t" their trades, "e" 1 when they hold options (else 0) and
 * "i" how many of them are in the money (TradePageCounterViewModel's in-the-money options), "m" and "p" the short
 * and the long option positions (the launchpad's options count, "sell / buy": CountersData.sellOptionsCount,
 * buyOptionsCount).
 * The session sends it again on each order or trade of the user while subscribed.
 */
package standin;

import fix.tag.FieldTags;
import java.util.List;

final class LaunchpadCounters {

    private LaunchpadCounters() {
    }

    /** True when the "CO" request subscribes (TRANSMIT 0), false when it unsubscribes. */
    static boolean subscribes(Fix.In m) {
        return !"1".equals(m.get(FieldTags.TRANSMIT, "0"));
    }

    /** The counters of the accounts' orders, trades, options in the money and short / long option positions. */
    static Fix.Out of(Book book, Prices prices, List<String> accounts) {
        int open = 0;
        for (Book.Order o : book.ordersOf(accounts)) {
            if (o.isWorking()) open++;
        }
        int options = 0, inTheMoney = 0, shortOptions = 0;
        synchronized (book) {
            for (String account : accounts) {
                for (Book.Position p : book.account(account).positions.values()) {
                    Prices.Instrument i = p.quantity == 0 ? null : prices.get(p.conid);
                    if (i != null && "OPT".equals(i.secType)) options++;
                    if (i != null && "OPT".equals(i.secType) && p.quantity < 0) shortOptions++;
                    if (i != null && Options.inTheMoney(prices, p.conid)) inTheMoney++;
                }
            }
        }
        return new Fix.Out("CO").put(FieldTags.KEY_TAG, "o").put(FieldTags.VALUE_TAG, open)
                .put(FieldTags.KEY_TAG, "t").put(FieldTags.VALUE_TAG, book.tradesOf(accounts).size())
                .put(FieldTags.KEY_TAG, "e").put(FieldTags.VALUE_TAG, options > 0 ? 1 : 0)
                .put(FieldTags.KEY_TAG, "i").put(FieldTags.VALUE_TAG, inTheMoney)
                .put(FieldTags.KEY_TAG, "m").put(FieldTags.VALUE_TAG, shortOptions)
                .put(FieldTags.KEY_TAG, "p").put(FieldTags.VALUE_TAG, options - shortOptions);
    }
}
