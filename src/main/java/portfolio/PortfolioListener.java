package portfolio;

import zalbevio.PortfolioEventBase;

/**
 * Listener of portfolio updates, messages, errors and the recent-quote counters; each callback
 * defaults to doing nothing, so a listener implements the ones it takes.
 */
public interface PortfolioListener {
    public default void onUpdate(PortfolioEventBase e) {
    }

    public default void onError(String message) {
    }

    public default void onCountersChanged(RecentQuotesCounters.CountersData data) {
    }

    public default void onMessage(String msg) {
    }
}
