/*
 * Receives portfolio records, each wrapped as PortfolioRowData, for open, keyed and refreshed
 * events.
 */
package zalbevio;

public interface PortfolioCallback {

    void onPortfolioOpened(final PortfolioRowData data);

    void onPortfolioKeyed(final String sessionId, final PortfolioRowData data);

    void onPortfolioRefreshed(PortfolioRowData data);


}
