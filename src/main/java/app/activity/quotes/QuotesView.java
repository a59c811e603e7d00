package app.activity.quotes;

import app.shared.fenlemex.WatchlistToCcpStorageMgr;

/**
 * Callbacks a quotes screen offers for progress display, opening the watchlist library and
 * refreshing.
 */
public interface QuotesView {
    void showProgressBar();

    void hideProgressBar();

    void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab elibTabReturn);

    void refreshIfNeeded(boolean needFullRefresh);
}
