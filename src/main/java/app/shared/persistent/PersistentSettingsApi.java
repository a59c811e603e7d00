package app.shared.persistent;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONObject;

import app.bulletin.ReadBulletinsData;
import app.contract2.SecType;
import app.shared.ui.manageitems.ManageableItemConfig;
import app.webapp.ParsedProperties;
import app.webapp.WebAppUrlHolder;

/**
 * Settings for the whole app, including device details, UI flags, permissions, build info and
 * saved lists.
 */
public interface PersistentSettingsApi extends PersistentStoreBase, WebAppUrlHolder {

    boolean isFirstLaunch();

    void setShowTooltips(boolean value);

    void setConfirmOrders(boolean value);

    void setSoundEnabled(boolean value);

    void setVibrationEnabled(boolean value);

    /**
     * Takes a value and returns a boolean, with both rules set by the implementation.
     */
    boolean markAndCheck(boolean value);

    boolean isNewUser();

    void setDarkMode(boolean value);

    void setCompactView(boolean value);

    /**
     * Saves a map under the given name.
     */
    void setNamedMap(String name, Map values);

    String getDeviceModel();

    String getDeviceVersion();

    void setLanguage(String value);

    void setLastLoginTime(long value);

    void resetDefaults();

    boolean isTutorialDone();

    boolean isTermsAccepted();

    boolean isPrivacyAccepted();

    boolean isUpgradePending();

    void setDateFormat(String value);

    void setAliases(Map aliases);

    void setAutoLogin(boolean value);

    void clearHistory();

    void setUserName(String value);

    void setRememberUser(boolean value);

    /**
     * Enabling is checked per sec type and pairs with setSecTypeEnabled.
     */
    boolean isSecTypeEnabled(SecType secType);

    boolean isLoggedInBefore();

    void setRecentSymbols(LinkedHashSet symbols);

    boolean isPaperAccount();

    void setLastSyncTime(long value);

    boolean isDemoMode();

    void setShowNews(boolean value);

    void setLastCheckTime(long value);

    void setStartActivity(Class value);

    boolean isSimulatedServer();

    void setShowCharts(boolean value);

    JSONObject getJsonConfig();

    void setLastAccount(String value);

    String getOsVersion();

    void setShowPortfolio(boolean value);

    void setShowWatchlist(boolean value);

    Map getMapSetting(String key);

    void setShowAlerts(boolean value);

    void setNotificationsEnabled(boolean value);

    boolean isProxyEnabled();

    boolean isCacheEnabled();

    void setServerHost(String value);

    void setDebugLogging(boolean value);

    String getStringSetting(String key);

    void setEventLogging(boolean value);

    void setFontScale(float value);

    void dumpSettings();

    String getAppVersion();

    void setInstallTime(long value);

    void setDeviceId(String value);

    boolean isAutoRefresh();

    void setStreamingEnabled(boolean value);

    Class getStartActivity();

    void setSecTypeEnabled(SecType secType, boolean enabled);

    /**
     * Gives direct access to the parsed properties behind the settings.
     */
    ParsedProperties getProperties();

    void setShowSplash(boolean value);

    boolean isSessionSaved();

    boolean isHistoryEnabled();

    boolean isTracingEnabled();

    LinkedHashSet getRecentSymbols();

    void setShowWelcome(boolean value);

    void setShowTips(boolean value);

    boolean isProfilingEnabled();

    void setFullScreen(boolean value);

    String getCarrierName();

    void clearCache();

    void resetCounters();

    void setPushToken(String value);

    void setLandscapeAllowed(boolean value);

    String getCountryCode();

    Map getAliases();

    void clearTokens();

    /**
     * The offset is boxed, so null can be returned.
     */
    Long getServerTimeOffset();

    void setKeepScreenOn(boolean value);

    String getRegionCode();

    String getEmail();

    void setBiometricsEnabled(boolean value);

    int getStartPage();

    String getLocale();

    void setPinEnabled(boolean value);

    void setLastReadMessageId(String value);

    long getLastPromptTime();

    void setFontSize(int value);

    void setChartType(String value);

    void putProperty(String key, String value);

    Map getCustomProperties();

    void setChartStudyConfig(String value);

    boolean isDevBuild();

    boolean isReleaseBuild();

    boolean isCrashDetected();

    void setShowBalances(boolean value);

    void setShowPositions(boolean value);

    String getCurrency();

    boolean isMigrationDone();

    boolean isRatingShown();

    boolean isFeedbackShown();

    Map getColumnWidths();

    boolean isSurveyShown();

    boolean isOnboardingShown();

    void setBuildId(String value);

    void setJsonConfig(JSONObject config);

    /**
     * Recent searches are passed as a Stream, which can be used only once.
     */
    Stream getRecentSearches();

    void setShowOrders(boolean value);

    boolean isHelpShown();

    long getLastBackupTime();

    void setCustomProperties(Map properties);

    String getHomeScreen();

    boolean isDisclaimerShown();

    /**
     * Item layout is kept per group name and pairs with setManageableItemConfig.
     */
    ManageableItemConfig getManageableItemConfig(String groupName);

    void setShowTrades(boolean value);

    String getLastTab();

    boolean isWarningShown();

    void setShowExecutions(boolean value);

    LinkedHashSet getFavoriteSymbols();

    void setBuildDate(String value);

    void setColorBlindMode(boolean value);

    long getLastAlertTime();

    boolean isAccountLinked();

    void setLargeFont(boolean value);

    void setShowGrid(boolean value);

    boolean isDeviceRegistered();

    void setBuildBranch(String value);

    ReadBulletinsData getReadBulletinsData();

    String getLastPage();

    int getRefreshInterval();

    void setAnimationsEnabled(boolean value);

    boolean isPushRegistered();

    float getFontScale();

    String getLastQuery();

    void putAlias(String key, String value);

    void setHapticFeedback(boolean value);

    void clearRecentItems();

    long getLastNewsTime();

    void setFavoriteSymbols(LinkedHashSet symbols);

    long getLastRatingTime();

    void setReadBulletinsData(ReadBulletinsData readBulletinsData);

    boolean isTokenRefreshed();

    boolean isLocationAllowed();

    void setOfflineMode(boolean value);

    void setSslCheckDisabled(boolean value);

    String getLastError();

    void setDefaultExchange(String value);

    void setLaunchCount(int value);

    void setManageableItemConfig(String groupName, ManageableItemConfig config);

    boolean isCameraAllowed();

    void setLastActivity(Class value);

    void setLastSymbol(String value);

    boolean isContactsAllowed();

    boolean isStorageAllowed();

    boolean isCalendarAllowed();

    void setColumnWidths(Map widths);

    void setNightlyBuildsAllowed(boolean value);

    void setRecentSearches(Stream searches);

    boolean isAutoUpdate();

    void setBetaFeatures(boolean value);

    String getInstallId();

    void setThemeName(String value);

    Class getLastActivity();

    String getSessionId();

    boolean isWifiOnly();

    boolean isRoamingAllowed();

    boolean isLowDataMode();

    int getLayoutVersion();

    void setLastUpdateTime(long value);

    void setCrashReporting(boolean value);

    String getReferrer();

    boolean isBackgroundSync();
}
