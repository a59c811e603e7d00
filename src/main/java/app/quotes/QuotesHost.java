/*
 * Gives a screen's page tracker, data host and adapter; quotes count as available by default.
 */
package app.quotes;

public interface QuotesHost {
    QuotesPageTracker pageTracker();
    QuotesDataHost quotesSubscription();
    QuotesAdapter getIQuotesAdapter();

    default boolean canProvideQuotes() { return true; }
}
