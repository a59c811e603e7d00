package app.shared.persistent;

import java.util.List;
import java.util.Map;

import utils.DirtyTrackingList;

/**
 * The user store as the watchlist, layout and close-all code uses it: quote pages and their
 * index, layouts and close-all position data.
 */
public interface PersistentStoreBase {

    void setCloseAllPositionsData(Map closeAllPosSafekeepData);

    Map getCloseAllPositionsData();

    void saveLayouts();

    DirtyTrackingList getQuotePages();

    void saveQuotePages(List quotePages, Runnable onSaved);

    /**
     * Saves the quote pages that are dirty, then runs the callback.
     */
    void ensureQuotePages(Runnable runnable);

    int getQuotePageIndex();

    void setQuotePageIndex(int index);

    boolean isSupported();

    boolean isInitialized();

    void markInitialized();
}
