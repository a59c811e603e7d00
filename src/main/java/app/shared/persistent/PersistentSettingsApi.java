/*
 * Declares the getters and setters of the logged-in user's settings, mostly as matched set/get or
 * set/is pairs. It extends PersistentStoreBase and WebAppUrlHolder, so an implementation must also
 * supply their quote-page, layout, close-all and URL methods. Several base methods are declared
 * here again with the same signatures; these are the same abstract methods, so one implementation
 * serves both interfaces. Many types are raw (Map, List, Stream, LinkedHashSet), so callers cast
 * elements themselves.
 */
package app.shared.persistent;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONObject;

import app.bulletin.ReadBulletinsData;
import app.contract2.SecType;
import app.shared.ui.manageitems.ManageableItemConfig;
import app.watchlist.QuotePersistentItem;
import app.webapp.ParsedProperties;
import app.webapp.WebAppUrlHolder;
import utils.DirtyTrackingList;

/**
 * Settings of the logged-in user, as UserPersistentStorage keeps them: UI flags, last screens,
 * feature maps, quote pages, chart banner state and saved lists.
 */
public interface PersistentSettingsApi extends PersistentStoreBase, WebAppUrlHolder {

    /**
     * Same signature as in PersistentStoreBase, so this adds no second method.
     */
    void saveLayouts();

    /**
     * Configurations are kept per group name, and setManageableItemConfig with the same name is
     * the matching writer.
     */
    ManageableItemConfig getManageableItemConfig(String groupName);

    void setManageableItemConfig(String groupName, ManageableItemConfig config);

    void setPortfolioRibbonDropdownOpened(boolean v);
    boolean isPortfolioRibbonDropdownOpened();
    void setShowCancelledOrdersOnOrdersScreen(boolean v);
    boolean isShowCancelledOrdersOnOrdersScreen();
    void setShowFilledOrdersOnOrdersScreen(boolean v);
    boolean isShowFilledOrdersOnOrdersScreen();
    void setUnlimitedTradesGroupByAccount(boolean b);
    boolean isUnlimitedTradesGroupByAccount();
    void setUnlimitedTradesGroupById(boolean b);
    boolean isUnlimitedTradesGroupById();
    /**
     * Stores a Class, not an instance, so a caller can recreate the last screen by type.
     */
    void setLastActiveFragment(Class fragment);
    Class getLastActiveFragment();
    void setLastTradeSortId(String id);
    String getLastTradeSortId();
    void setOptionExerciseSelectedFilterId(String id);
    String getOptionExerciseSelectedFilterId();
    int takeOptionExerciseSelectedFilterIndex();
    void setOptionExerciseExpiringInDays(int days);
    int getOptionExerciseExpiringInDays();
    boolean isDisplayCashRows();
    void setDisplayCashRows(boolean displayCashRows);
    boolean isChartExchangeBannerDismissedByUser();
    void setChartExchangeBannerDismissedByUser(boolean b);
    boolean isDoNotShowChartBannerUntilNextLogin();
    void setDoNotShowChartBannerUntilNextLogin(boolean b);
    /**
     * The seen time is a long in milliseconds, per the setter's name. clearFirstTimeUserSeenTime
     * and hasFirstTimeUserSeenChartBanner work on the same value.
     */
    long getFirstTimeUserSeenChartBanner();
    void setFirstTimeUserSeenChartBannerMillis(long millis);
    void clearFirstTimeUserSeenTime();
    boolean hasFirstTimeUserSeenChartBanner();
    boolean isChartTimeZoneSetByUser();
    void setChartTimeZoneSetByUser(boolean b);
    boolean isWatchlistRegionDefaultsImported();
    void setWatchlistRegionDefaultsImported(boolean b);
    boolean isWatchlistReservedIdsImported();
    void setWatchlistReservedIdsImported(boolean b);
    String getBottomMenuId();
    void setBottomMenuId(String id);
    /**
     * The legacy bottom-menu id is kept apart from the current id, with its own getter and setter.
     */
    String getBottomMenuIdLegacy();
    void setBottomMenuIdLegacy(String id);
    Class getLastActiveActivity();
    void setLastActiveActivity(Class activityClass);
    void setLastActiveFragmentExtra(String extra);
    String getLastActiveFragmentExtra();
    /**
     * Feature maps are raw Maps looked up by string key. putFeatureMap sets a single key, while
     * saveFeatureMaps and saveFeatureOverrides take whole maps.
     */
    Map getFeatureMaps();
    void putFeatureMap(String key, Map values);
    Map getFeatureMap(String key);
    void saveFeatureMaps(Map settings);
    Map getAllFeatureMaps();
    void saveFeatureOverrides(Map settings);
    boolean isBottomMenuEdited();
    void setBottomMenuEdited(boolean b);
    void setBottomMenuHasTransactions(boolean b);
    boolean isBottomMenuHasTransactions();
    /**
     * Returns the message record as ParsedProperties, the same indexed-field record the persistent
     * items use.
     */
    ParsedProperties getMessageStore();
    void setCcpScannersCloudMigrateDone(boolean b);
    boolean isCcpScannersCloudMigrateDone();
    void setFenleMexMigrateDone(boolean b);
    boolean isFenleMexMigrateDone();
    /**
     * The search filter is kept per SecType; getSearchFilterString returns it as a single string.
     */
    boolean isSearchFilterSelected(SecType type);
    void setSearchFilter(SecType type, boolean selected);
    void clearMessages();
    /**
     * The boolean chooses whether a delay is taken into account when deciding that quotes are
     * dirty.
     */
    boolean isQuotesDirty(boolean useDelay);
    void setChartZoom(float zoomLevel);
    float getChartZoom();
    String getNews2DefaultLanguage();
    void setNews2DefaultLanguage(String defaultLanguage);
    boolean isBottomHelpPopupShown();
    void setBottomHelpPopupShown(boolean b);
    int getBottomMenuHintCounter();
    void setBottomMenuHintCounter(int i);
    void setShownHomePage(boolean b);
    boolean isShownHomePage();
    void setShownMidpriceHelp(boolean b);
    boolean isShownMidpriceHelp();
    void setShownImpactWatchlistNotification(boolean b);
    boolean isShownImpactWatchlistNotification();
    void setScannerMsgSeen(boolean b);
    boolean isScannerMsgSeen();
    boolean showExchangeCodes();
    void setShowExchangeCodes(boolean b);
    void setQuoteDetailsTabs(String tabs);
    String getQuoteDetailsTabs();
    boolean isQuoteDetailsShowPnlPerc();
    void setQuoteDetailsShowPnlPerc(boolean b);
    String getTradeLaunchpadWatchlist();
    void setTradeLaunchpadWatchlist(String data);
    void setPaperUserLoggedInAsApplicant(boolean b);
    String getOrderLastUsedAllocation();
    void setOrderLastUsedAllocation(String method);
    /**
     * The ibbot user state is a counter that can be decremented, and hasIbbotUserState tests it.
     */
    void decrementIbbotUserState();
    boolean hasIbbotUserState();
    String getPermissionTimestamp();
    void setPermissionTimestamp(String timestamp);
    void setPrivacyModeSnackbarMuted(boolean b);
    boolean isPrivacyModeSnackbarMuted();
    /**
     * These timestamps are long values, each with its own setter and getter.
     */
    void setLastSuccessCqePortalPendingTasks(long timestamp);
    long getLastSuccessCqePortalPendingTasks();
    void setLastShownToastPendingTasks(long timestamp);
    long getLastShownToastPendingTasks();
    void setLastShownCqeLoginMessages(long timestamp);
    long getLastShownCqeLoginMessages();
    void setLastFyiResetTime(long time);
    long getLastFyiResetTime();
    /**
     * Same method as in PersistentStoreBase.
     */
    void ensureQuotePages(Runnable runnable);
    void setContractClarificationTimeStamp(String contractClarificationTimeStamp);
    String getContractClarificationTimeStamp();
    void muteWebMessagesNow();
    /**
     * Returns a boxed Long, so callers must handle a null result before unboxing.
     */
    Long getWebMsgMuteTime();
    void clearUserState();
    boolean isUserState();
    void setAllowAutoDelayed(boolean isAutoDelayed);
    boolean isAllowAutoDelayed();
    void setShownTooltips(String tooltips);
    String getShownTooltips();
    int getQuotePageIndex();
    void setQuotePageIndex(int index);
    void setCdMktDataPanelExpanded(boolean expanded);
    boolean isCdMktDataPanelExpanded();
    void setCdMktDataPanelUnderlyingTabSelected(boolean selected);
    boolean isCdMktDataPanelUnderlyingTabSelected();
    void setOptionsToolsOpened(boolean isOpen);
    boolean isOptionsToolsOpened();
    boolean isOrdanymdSeen();
    void setOrdanymdSeen(boolean b);
    boolean isSimplifiedOrderEntryMode();
    void setSimplifiedOrderEntryMode(boolean value);
    String getGcmRegistrationId();
    void setHasOptionPermission(boolean b);
    boolean hasOptionPermission();
    void setPushNotificationsEnabled(boolean isEnabled);
    boolean isPushNotificationsEnabled();
    boolean isRecurringInvestment();
    void setRecurringInvestment(boolean b);
    /** Ids of the contract details sections the user left expanded (a new set each call, in stored order). */
    java.util.LinkedHashSet<String> expandedSections();
    void setExpandedSections(java.util.LinkedHashSet<String> ids);
    /** Ids of the expanded partition sections, oldest expanded first. */
    java.util.LinkedHashSet<String> expandedPartitionSections();
    void setExpandedPartitionSections(java.util.LinkedHashSet<String> ids);
    /** Whether contract details subscribe the portfolio fields with the market data. */
    boolean portfolioFieldsEnabled();
    boolean isTradeActionsExpanded();
    void setTradeActionsExpanded(boolean b);
    boolean isImpactOrderEntryPricePanelExpanded();
    void setImpactOrderEntryPricePanelExpanded(boolean b);
    boolean isTradingPermissionOptionsTapped();
    void setTradingPermissionOptionsTapped(boolean b);
    void setPaperAccountNoLongerPreviewAccepted(boolean b);
    boolean isPaperAccountNoLongerPreviewAccepted();
    void markInitialized();
    boolean isInitialized();
    boolean isSupported();
    /**
     * Counters travel as a JSON string, while the A/B feature cache is kept as a JSONObject.
     */
    void setCounters(String countersJson);
    String getCounters();
    JSONObject getAbFeaturesCache();
    void setAbFeaturesCache(JSONObject value);
    /**
     * Takes a callback, as the base interface's declaration does, so callers can act once saving
     * is done.
     */
    void saveQuotePages(List quotePages, Runnable onSaved);
    void saveSectionMap(Map fields);
    Map getSectionMap();
    /**
     * Two sets are kept: the section set and the ordered section set. LinkedHashSet keeps
     * insertion order and drops duplicates.
     */
    LinkedHashSet getSectionSet();
    LinkedHashSet getOrderedSectionSet();
    void setSectionSet(LinkedHashSet sections);
    void setOrderedSectionSet(LinkedHashSet sections);
    void setRecurringTransactions(boolean b);
    boolean isRecurringTransactions();
    void setScannerFilters(String id, String filter);
    String getScannerFilters(String id);
    void setWebSection(String tag, String value);
    /**
     * Returns a Stream, which can be traversed only once, so a caller needs a fresh call for each
     * traversal.
     */
    Stream getPortfolioPages();
    void setPortfolioPages(Stream stream);
    void clearCaches();
    /**
     * Same quote-page list as PersistentStoreBase exposes; DirtyTrackingList lets ensureQuotePages
     * tell which pages changed.
     */
    DirtyTrackingList getQuotePages();
    /**
     * Looks up a single quote page by its cache key rather than by index.
     */
    QuotePersistentItem getCachedPage(String cacheKey);
    void saveOrderedSectionsAsync();
    void setWasExistingUserBeforeChartBanner(boolean existing);
    boolean isWasExistingUserBeforeChartBanner();
    boolean isFeedBackTooltipShown();
    void setFeedBackTooltipShown(boolean v);
    boolean isPrivacyModeTooltipShown();
    void setPrivacyModeTooltipShown(boolean v);
    void setAllocationGroupsExpandState(String selected);
    String getAllocationGroupsExpandState();
    void setAllocationGroupsSecondaryExpandState(String selected);
    String getAllocationGroupsSecondaryExpandState();
    void saveMessages();
    String getSearchFilterString();
    void setLastBulletin(ReadBulletinsData collection );
    ReadBulletinsData getBulletin();
    String getChartTimeZoneTypeId();
    void setChartTimeZoneTypeId(String id);

    /**
     * Last login time as a long, with a matching setter.
     */
    long getLastLoginTime();

    void setLastLoginTime(long value);

    /**
     * The account of the last submitted order; read back as the allocation account.
     */
    void setAccountId(String accountId);

    String getAllocationAccount();

    void setPortfolioExtraData(String data);

    boolean isCustomerMode();

    boolean needsCcpSync();

    /**
     * Read side of the news base URL that setNewsBaseUrl stores.
     */
    String newsBaseUrl();

    /** The news (News2) REST base url the links service gave (NewsUrls.setBaseUrl). */
    void setNewsBaseUrl(String url);

    boolean skipHomepagePreload();

    /**
     * Write-only here: this interface declares no getter for the persistent-login or
     * terms-accepted flags.
     */
    void setPersistentLogin(boolean value);

    void setTermsAccepted(boolean value);

    boolean isOpenInRoot();
}
