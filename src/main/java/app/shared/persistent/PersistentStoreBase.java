package app.shared.persistent;

import java.util.List;
import java.util.Map;

import app.watchlist.QuotePersistentItem;

/**
 * Settings shared by the store interfaces: session flags, quotes, layouts and close-all position
 * data.
 */
public interface PersistentStoreBase {

    boolean shouldShowLogin();

    void setSessionFlag(int val);

    int getAccountStatus();

    void resetNewUserFlag();

    void clearSessionCache();

    List getQuotes();

    QuotePersistentItem getSessionEntry(String key);

    void runWhenQuotesReady(Runnable r);

    void setCloseAllPositionsData(Map closeAllPosSafekeepData);
    
    void saveLayouts();

    /**
     * The callback is passed along with the quote items.
     */
    void saveQuotes(List quoteItems, Runnable runWhenLayoutDone);


    boolean isLiveDataEnabled();
    Map getCloseAllPositionsData();
}
