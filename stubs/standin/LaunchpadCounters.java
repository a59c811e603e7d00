/*
 * Stand-in for the trading server (stubs/ only, not part of the app): the trade launchpad's counters, "CO"
 * (portfolio.CashOrder, sent by TradeLaunchpadManager; TRANSMIT 0 subscribes, 1 unsubscribes). The answer,
 * without a request id, goes to the dispatcher's counters processor (portfolio.RecentQuotesCounters): KEY_TAG /
 * VALUE_TAG pairs, "o" the user's working orders, "t" their trades. The session sends it again on each order
 * or trade of the user while subscribed.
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

    /** The counters of the accounts' orders and trades. */
    static Fix.Out of(Book book, List<String> accounts) {
        int open = 0;
        for (Book.Order o : book.ordersOf(accounts)) {
            if (o.isWorking()) open++;
        }
        return new Fix.Out("CO").put(FieldTags.KEY_TAG, "o").put(FieldTags.VALUE_TAG, open)
                .put(FieldTags.KEY_TAG, "t").put(FieldTags.VALUE_TAG, book.tradesOf(accounts).size());
    }
}
