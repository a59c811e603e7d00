package app.shared.persistent;

import java.util.List;
import java.util.Map;

import app.watchlist.QuotePersistentItem;

import shared.app.MiscUrlChecker;
import app.shared.ui.ScrollablePricePanel;

/**
 * Store for dialog messages, tokens, SSL status, data availability and some UI state.
 */
public interface PersistentStoreApi {

    boolean shouldShowLogin();

    void resetNewUserFlag();

    void clearSessionCache();

    List getQuotes();

    QuotePersistentItem getSessionEntry(String key);

    void runWhenQuotesReady(Runnable r);

    void setCloseAllPositionsData(Map closeAllPosSafekeepData);

    Map getCloseAllPositionsData();

    void saveLayouts();

    /**
     * The callback is passed along with the quote items.
     */
    void saveQuotes(List quoteItems, Runnable runWhenLayoutDone);

    boolean isLiveDataEnabled();

    TokenStorage getSstStorage();

    /** The session token failed its test (LogoutHelper, TST_FAILED): the stored session (SST) token is dropped. */
    default void clearAuthTokens() {
        getSstStorage().clearToken();
    }

    /**
     * A read-only access (PST) token is stored and valid, so an auto-logout may drop the session to read-only access
     * (AutoLogoutMgr.canDowngradeToRo) instead of logging out.
     */
    default boolean isRoDowngradeAllowed() {
        return hasPstKey() && getPstStorage().hasValidToken();
    }

    String getConmanSsl();

    void clearPermanent();

    int getQuotesPageIndex();

    void setQuotesPageIndex(int flag);


    void putEmptyMessage(String dialogName);

    /**
     * Values that conditional dialogs keep (a flag is a key stored with an empty value), kept with
     * the dialog messages.
     */
    boolean isFlagSet(String key);

    boolean hasPersistedValue(String key);

    void clearFlag(String key);

    String getStoredValue(String key);

    void setStoredValue(String key, String value);

    boolean hasMessage(String dialogName);

    String getMessage(String dialogName);

    void putMessage(String dialogName, String value);

    void saveMessages();

    void markDialogShown(String dialogName);

    boolean hasPstKey();

    void saveFeatureIntro();

    void logDataAvailabilityState();

    void saveDataAvailability();

    void onLogout();

    void setMiscUrls(Map urls);

    Map getMiscUrlsMap();

    /**
     * Three separate token stores, reached through their own getters.
     */
    PstTokenStorage getPstStorage();
    void clearReadOnlyData();
    TokenStorage getTstStorage();
    TokenStorage getStStorage();

    void setTimeZone(String timezone);

    String getTimeZone();

    void addConmanSslEntry(long timestamp, String name, MiscUrlChecker.SslStatus status);

    /**
     * Gets the SSL entry saved under the given name.
     */
    SslStatusStore.SslStatusEntry getConmanSslEntry(String name);

    void setSecondFactorFlag(int val);

    int getSecondFactorSmsDialog();

    void addDataAvailability(String secType, String exchange, boolean allowed);

    DataAvailabilityPersistentItem getAvailability(String secType, String exchange);

    boolean isDataAvailable(String secType, String exchange);

    boolean hasDialog(String dialogName);

    void setScrollablePricePanelState(ScrollablePricePanel.ScrollState scrollState);

    ScrollablePricePanel.ScrollState getScrollablePricePanelState();
}
