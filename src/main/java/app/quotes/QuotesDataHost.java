/*
 * Data side of a quotes screen: page tracker, loaded state, item list and watchlist storage
 * listener.
 */
package app.quotes;

import java.util.List;

import app.shared.fenlemex.WatchlistToCcpStorageMgr;

public interface QuotesDataHost {
    QuotesPageTracker pageTracker();
    boolean isLoaded();
    void setPreloaded(boolean watchlistOrPortfolio);
    List getItems();
    WatchlistToCcpStorageMgr.WatchlistListener getStorage();
}
