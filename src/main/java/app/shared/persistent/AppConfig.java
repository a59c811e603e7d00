package app.shared.persistent;

import android.content.Context;
import android.util.Pair;

import com.connection.connect.BaseConnectLogic;

import java.util.List;

import api.LinkType;
import app.auth.token.AuthCodeHolder;
import authkey.AuthKeySettings;
import control.AllowedFeatures;
import control.Control;
import app.listeners.SettingsStore;
import app.shared.activity.login.LanguageManager;
import shared.app.BaseTwsPlatform;
import sab.gt.shared.auth.token.AuthRegion;
import app.shared.columnchooser.IconRegistry;
import sab.gt.shared.orders.PortfolioOrdersSortType;
import app.shared.util.AppInstallUtils;
import app.config.SessionController;
import text.CoreUtils;
import text.StatusMessage;
import zalbevio.PortfolioSortOption;
import utils.BaseLogger;
import utils.DebugSettings;
import utils.MessageUtils;
import utils.StringHelper;

public class AppConfig extends PreferencesWrapper implements AuthKeySettings {
    public static AppConfig instance = null;
    /** The same object as instance (callers reach it under both names). */
    public static AppConfig INSTANCE = null;

    public final BaseLogger logger = new BaseLogger("Config::");

    public static boolean isHostExempt(final String host) {
        return SharedPersistentStorage.getInstance().isConmanSslEnabled(host);
    }

    public static String getRedirectHostKey(final SessionController session) {
        return session.isFree()
            ? "REDIRECT_HOST_FOR_FREE"
            : session.isDemo()
            ? "REDIRECT_HOST_FOR_DEMO"
            : "REDIRECT_HOST_FOR_PAID";
    }

    public static void init(final Context ctx) {
        if (instance == null) {
            instance = new AppConfig(ctx);
            INSTANCE = instance;
        }
    }

    public AppConfig(final Context ctx) {
        super(ctx);
    }

    /**
     * Waits until the stored settings are read: SharedPreferences loads its file on a background
     * thread and any read blocks until that is done.
     */
    public void ensureLoaded() {
        preferences.getAll();
    }

    public void setTradeButtonSellBuy(boolean sellBuy) {
        putBoolean("TRADE_BUTTON_SELL_BUY", sellBuy);
    }

    public void setDsaAdsLastPaidSecondFactor(boolean dsaAdsLastPaidSecondFactor) {
        putBoolean("DSA_ADS_LAST_PAID_SECOND_FACTOR", dsaAdsLastPaidSecondFactor);
    }

    public String getPushMsgsIds() {
        return getString("IB_PUSH_MSGS_IDS");
    }

    public void setLargerCharts(boolean largerCharts) {
        putBoolean("LARGER_CHARTS", largerCharts);
    }

    public String getOsVersion() {
        return getString("OS_VERSION");
    }

    public void setRememberMeIntroDisplayed(boolean rememberMeIntroDisplayed) {
        putBoolean("REMEMBER_ME_INTRO_DISPLAYED", rememberMeIntroDisplayed);
    }

    public void setRecurringInvestmentsPostTradeAds(boolean recurringInvestmentsPostTradeAds) {
        putBoolean("RECURRING_INVESTMENTS_POST_TRADE_ADS", recurringInvestmentsPostTradeAds);
    }

    public int getTradePushAdvOnMtaShownCnt() {
        return getInt("TRADE_PUSH_ADV_ON_MTA_SHOWN_CNT", 0);
    }

    public boolean getTradeButtonSellBuy() {
        return getBoolean("TRADE_BUTTON_SELL_BUY");
    }

    public boolean getDsaAdsLastPaidSecondFactor() {
        return getBoolean("DSA_ADS_LAST_PAID_SECOND_FACTOR", false);
    }

    /** Whether the second-factor choice offers the "other method" entry after the listed methods. */
    public boolean allowOtherSecondFactor() {
        return getBoolean("ALLOW_OTHER_SECOND_FACTOR", false);
    }

    public void setPushMsgsIds(String pushMsgsIds) {
        putString("IB_PUSH_MSGS_IDS", pushMsgsIds);
    }

    public boolean getLargerCharts() {
        return getBoolean("LARGER_CHARTS", false);
    }

    public void setOsVersion(String osVersion) {
        putString("OS_VERSION", osVersion);
    }

    public boolean getRememberMeIntroDisplayed() {
        return getBoolean("REMEMBER_ME_INTRO_DISPLAYED", false);
    }

    public boolean getRecurringInvestmentsPostTradeAds() {
        return getBoolean("RECURRING_INVESTMENTS_POST_TRADE_ADS", true);
    }

    public void setTradePushAdvOnMtaShownCnt(int tradePushAdvOnMtaShownCnt) {
        putInt("TRADE_PUSH_ADV_ON_MTA_SHOWN_CNT", tradePushAdvOnMtaShownCnt);
    }

    public String getCachedSsoParams() {
        return getString("CACHED_SSO_PARAMS");
    }

    public int getDsaAdsShownCounter() {
        return getInt("DSA_ADS_SHOWN_COUNTER", 0);
    }

    public String getPushServiceFarm() {
        return getString("IB_PUSH_SERVICE_FARM");
    }

    public String getLastFarm() {
        return getString("LAST_FARM");
    }

    public void setPaidWasLogged(boolean paidWasLogged) {
        putBoolean("PAID_WAS_LOGGED", paidWasLogged);
    }

    public String getRequestedLanguage() {
        return getString("REQUESTED_LANGUAGE");
    }

    public void setServeRevertToast(boolean serveRevertToast) {
        putBoolean("SERVE_REVERT_TOAST", serveRevertToast);
    }

    public void setTradePushAdvOnPosttradeShown(boolean tradePushAdvOnPosttradeShown) {
        putBoolean("TRADE_PUSH_ADV_ON_POSTTRADE_SHOWN", tradePushAdvOnPosttradeShown);
    }

    public void setCachedSsoParams(String cachedSsoParams) {
        putString("CACHED_SSO_PARAMS", cachedSsoParams);
    }

    public void setDsaAdsShownCounter(int dsaAdsShowCounter) {
        putInt("DSA_ADS_SHOWN_COUNTER", dsaAdsShowCounter);
    }

    public long getPushSuppressTime() {
        return getLong("IB_PUSH_SUPPRESS_TIME", 0L);
    }

    public void setLastFarm(String lastFarm) {
        putString("LAST_FARM", lastFarm);
    }

    public boolean getPaidWasLogged() {
        return getBoolean("PAID_WAS_LOGGED");
    }

    public void setRequestedLanguage(String reqLang) {
        putString("REQUESTED_LANGUAGE", reqLang);
    }

    public boolean getServeRevertToast() {
        return getBoolean("SERVE_REVERT_TOAST", true);
    }

    public boolean getTradePushAdvOnPosttradeShown() {
        return getBoolean("TRADE_PUSH_ADV_ON_POSTTRADE_SHOWN", false);
    }

    public void setChartAnnotations(boolean chartAnnotations) {
        putBoolean("CHART_ANNOTATIONS", chartAnnotations);
    }

    public long getDsaAdsShownDate() {
        return getLong("DSA_ADS_SHOWN_DATE");
    }

    public void setPushSuppressTime(long time) {
        putLong("IB_PUSH_SUPPRESS_TIME", time);
    }

    public long getLastLogUpdateDate() {
        return getLong("LAST_LOG_UPDATE_DATE");
    }

    public void setPaperTrading(boolean paperTrading) {
        putBoolean("PAPER_TRADING", paperTrading);
    }

    public void clearDomainCameraPermissions() {
        putString("DOMAIN_CAMERA_PERMISSIONS", "");
    }

    public void setServeOptIn(boolean serveOptIn) {
        putBoolean("SERVE_OPT_IN", serveOptIn);
    }

    public void setTradingViewChart(boolean tradingViewChart) {
        putBoolean("TRADING_VIEW_CHART", tradingViewChart);
    }

    public boolean getChartAnnotations() {
        return getBoolean("CHART_ANNOTATIONS");
    }

    public void setDsaAdsShownDate(long sdsaAdsShownDate) {
        putLong("DSA_ADS_SHOWN_DATE", sdsaAdsShownDate);
    }

    public boolean getPushTestCipher() {
        return getBoolean("IB_PUSH_TEST_CIPHER", false);
    }

    public void setLastLogUpdateDate(long lastLogUpdateDate) {
        putLong("LAST_LOG_UPDATE_DATE", lastLogUpdateDate);
    }

    public int getPaperTradingLogonState() {
        return getInt("PAPER_TRADING_LOGON_STATE", 0);
    }

    public void setResetQuotes(boolean resetQuotes) {
        putBoolean("RESET_QUOTES", resetQuotes);
    }

    public boolean getServeOptIn() {
        return getBoolean("SERVE_OPT_IN", true);
    }

    public boolean getTradingViewChart() {
        return getBoolean("TRADING_VIEW_CHART", true);
    }

    public void setChartIndicators(boolean chartIndicators) {
        putBoolean("CHART_INDICATORS", chartIndicators);
    }

    public String getEmail() {
        return getString("EMAIL");
    }

    public void setImpactBuildSimulation(boolean impactBuildSimulation) {
        putBoolean("IMPACT_BUILD_SIMULATION", impactBuildSimulation);
    }

    public String getLastLoginHost() {
        return getString("LAST_LOGIN_HOST");
    }

    public void setPaperTradingLogonState(int lastState) {
        putInt("PAPER_TRADING_LOGON_STATE", lastState);
    }

    public boolean getResetQuotes() {
        return getBoolean("RESET_QUOTES", true);
    }

    public void setShowTvChartBanner(final boolean showTvChartBanner) {
        putBoolean("SHOW_TV_CHART_BANNER", showTvChartBanner);
    }

    public void setTvChartAdChecked(boolean tvChartAdChecked) {
        putBoolean("TV_CHART_AD_CHECKED", tvChartAdChecked);
    }

    public boolean getChartIndicators() {
        return getBoolean("CHART_INDICATORS", true);
    }

    public void setEmail(String email) {
        putString("EMAIL", email);
    }

    public boolean getImpactBuildSimulation() {
        return getBoolean("IMPACT_BUILD_SIMULATION", false);
    }

    public void setLastLoginHost(String lastLoginHost) {
        putString("LAST_LOGIN_HOST", lastLoginHost);
    }

    public void setPartitionInfoSeen(boolean partitionInfoSeen) {
        putBoolean("PARTITION_INFO_SEEN", partitionInfoSeen);
    }

    public void setResetScanners(boolean resetScanners) {
        putBoolean("RESET_SCANNERS", resetScanners);
    }

    public boolean getShowTvChartBanner() {
        return getBoolean("SHOW_TV_CHART_BANNER", false);
    }

    public boolean getTvChartAdChecked() {
        return getBoolean("TV_CHART_AD_CHECKED", false);
    }

    public void setChartOrth(boolean chartOrth) {
        putBoolean("CHART_ORTH", chartOrth);
    }

    public String getFarm() {
        return getString("FARM");
    }

    public String getImpactOptionsColumnMode() {
        return getString("IMPACT_OPTIONS_COLUMN_MODE");
    }

    public void setLastLoginIsDemo(boolean lastLoginIsDemo) {
        putBoolean("LAST_LOGIN_IS_DEMO", lastLoginIsDemo);
    }

    public boolean getPartitionInfoSeen() {
        return getBoolean("PARTITION_INFO_SEEN", false);
    }

    public boolean getResetScanners() {
        return getBoolean("RESET_SCANNERS");
    }

    public void setShowTvChartTooltip(final boolean tvChartTooltipWasShown) {
        putBoolean("SHOW_TV_CHART_TOOLTIP", tvChartTooltipWasShown);
    }

    public String getUid() {
        return getString("UID");
    }

    public boolean getChartOrth() {
        return getBoolean("CHART_ORTH");
    }

    public void setFarm(String farm) {
        putString("FARM", farm);
    }

    public void setImpactOptionsColumnMode(String columnMode) {
        putString("IMPACT_OPTIONS_COLUMN_MODE", columnMode);
    }

    public boolean getLastLoginIsDemo() {
        return getBoolean("LAST_LOGIN_IS_DEMO", false);
    }

    public boolean getPdfDeltaNeutral() {
        return getBoolean("PDF_DELTA_NEUTRAL", true);
    }

    public void clearSwitchToLegacyTradesEnabled() {
        remove("SWITCH_TO_LEGACY_TRADES_ENABLED");
    }

    public boolean getShowTvChartTooltip() {
        return getBoolean("SHOW_TV_CHART_TOOLTIP", false);
    }

    public void setUid(String uid) {
        putString("UID", uid);
    }

    public String getDefaultChartPeriod() {
        return getChartPeriod("2h");
    }

    public void setFirstChartStudyPreselected(boolean firstChartStudyPreselected) {
        putBoolean("FIRST_CHART_STUDY_PRESELECTED", firstChartStudyPreselected);
    }

    public boolean getDefaultToOptionsChain() {
        return getBoolean("DEFAULT_TO_OPTIONS_CHAIN");
    }

    public long getLastLoginTime() {
        return getLong("LAST_LOGIN_TIME");
    }

    public boolean getPdfIncludeStockLeg() {
        return getBoolean("PDF_INCLUDE_STOCK_LEG", false);
    }

    public String getRestTelemetryUrl() {
        return getString("REST_TELEMETRY_URL");
    }

    public void setPortfolioShowZeroPositions(boolean portfolioShowZeroPositions) {
        putBoolean("PORTFOLIO_SHOW_ZERO_POSITIONS", portfolioShowZeroPositions);
    }

    public void setUnlimitedTradesIntroDismissed(boolean dismiss) {
        putBoolean("UNLIMITED_TRADES_INTRO_DISMISSED", dismiss);
    }

    public void setChartPeriod(final String chartPeriod) {
        setOrRemoveSetting("CHART_PERIOD", chartPeriod);
    }

    public boolean getFirstChartStudyPreselected() {
        return getBoolean("FIRST_CHART_STUDY_PRESELECTED");
    }

    public void setHideWeeklies(boolean hideWeeklies) {
        putBoolean("HIDE_WEEKLIES", hideWeeklies);
    }

    public void setLastLoginTime(final long lastLoginTime) {
        putLong("LAST_LOGIN_TIME", lastLoginTime);
    }

    public void setPdfIntroShown(boolean pdfIntroShown) {
        putBoolean("PDF_INTRO_SHOWN", pdfIntroShown);
    }

    public void setRestTelemetryUrl(String restTelemetryUrl) {
        putString("REST_TELEMETRY_URL", restTelemetryUrl);
    }

    public boolean getPortfolioShowZeroPositions() {
        return getBoolean("PORTFOLIO_SHOW_ZERO_POSITIONS", false);
    }

    public boolean getUnlimitedTradesIntroDismissed() {
        return getBoolean("UNLIMITED_TRADES_INTRO_DISMISSED", false);
    }

    public String getChartPeriodChanger() {
        return getString("CHART_PERIOD_CHANGER");
    }

    public boolean shouldForceShowSsl() {
        return DebugSettings.instance().isDebugMode() && getBoolean("FORCE_SHOW_SSL", false);
    }

    public boolean getHideWeeklies() {
        return getBoolean("HIDE_WEEKLIES");
    }

    public long getLastPingTime() {
        return getLong("LAST_PING_TIME");
    }

    public boolean getPdfIntroShown() {
        return getBoolean("PDF_INTRO_SHOWN", true);
    }

    public String getReuters2NossoCustomUrl() {
        return getString("REUTERS2_NOSSO_CUSTOM_URL");
    }

    public Boolean getSimGcmAvailability() {
        return parseBooleanSetting("SIM_GCM_AVAILABILITY");
    }

    public long getUpgradeReminderTime() {
        return getLong("UPGRADE_REMINDER_TIME");
    }

    public String getAbFeatures() {
        return getString("AB_FEATURES");
    }

    public void setChartPeriodChanger(final String chartPeriod) {
        setOrRemoveSetting("CHART_PERIOD_CHANGER", chartPeriod);
    }

    public void setFutureRoll(final boolean futureRoll) {
        putBoolean("FUTURE_ROLL", futureRoll);
    }

    public long getImpactWelcomeAbFeatureCheckTime() {
        return getLong("IMPACT_WELCOME_AB_FEATURE_CHECK_TIME");
    }

    public void setLastPingTime(long lastPingTime) {
        putLong("LAST_PING_TIME", lastPingTime);
    }

    public String getPdfMaxLegs() {
        return getString("PDF_MAX_LEGS", "2");
    }

    public void setReuters2NossoCustomUrl(String url) {
        putString("REUTERS2_NOSSO_CUSTOM_URL", url);
    }

    public void setSimGcmAvailability(final Boolean simGcmAvailability) {
        setBooleanSetting("SIM_GCM_AVAILABILITY", simGcmAvailability);
    }

    public void setUpgradeReminderTime(final long upgradeReminderTime) {
        putLong("UPGRADE_REMINDER_TIME", upgradeReminderTime);
    }

    public void setAbFeatures(final String abFeatures) {
        putString("AB_FEATURES", abFeatures);
    }

    public void setChartStudies(boolean chartStudies) {
        putBoolean("CHART_STUDIES", chartStudies);
    }

    public boolean getFutureRoll() {
        return getBoolean("FUTURE_ROLL", true);
    }

    public void setImpactWelcomeAbFeatureCheckTime(long impactWelcomeAbFeatureCheckTime) {
        putLong("IMPACT_WELCOME_AB_FEATURE_CHECK_TIME", impactWelcomeAbFeatureCheckTime);
    }

    public String getLastUpgradeState() {
        return getString("LAST_UPGRADE_STATE");
    }

    public PortfolioOrdersSortType getPortfolioOrdersSortType() {
        return PortfolioOrdersSortType.getByCodeName(getString("PORTFOLIO_ORDERS_SORT_TYPE", PortfolioOrdersSortType.MOST_RECENT.codeName()));
    }

    public void setRtlFeatureIntroSeen(boolean seen) {
        putBoolean("RTL_FEATURE_INTRO_SEEN", seen);
    }

    public Boolean getSimGcmRegistrationException() {
        return parseBooleanSetting("SIM_GCM_REGISTRATION_EXCEPTION");
    }

    public void setUpgradeToShortTokenHashes(final boolean upgradeToShortTokenHashes) {
        putBoolean("UPGRADE_TO_SHORT_TOKEN_HASHES", upgradeToShortTokenHashes);
    }

    public String getAccountTabName() {
        return getString("ACCOUNT_TAB_NAME", null);
    }

    public boolean getChartStudies() {
        return getBoolean("CHART_STUDIES");
    }

    public void setFxPortfolio(final boolean fxPortfolio) {
        putBoolean("FX_PORTFOLIO", fxPortfolio);
    }

    public void setIncreasedContrast(boolean increasedContrast) {
        putBoolean("INCREASED_CONTRAST", increasedContrast);
        IconRegistry.INSTANCE.reload();
    }

    public void setLastUpgradeState(final String lastUpgradeState) {
        putString("LAST_UPGRADE_STATE", lastUpgradeState);
    }

    public void setPortfolioOrdersSortType(PortfolioOrdersSortType sortType) {
        putString("PORTFOLIO_ORDERS_SORT_TYPE", sortType.codeName());
    }

    public boolean getRtlFeatureIntroSeen() {
        return getBoolean("RTL_FEATURE_INTRO_SEEN", false);
    }

    public void setSimGcmRegistrationException(final Boolean simGcmRegistrationException) {
        setBooleanSetting("SIM_GCM_REGISTRATION_EXCEPTION", simGcmRegistrationException);
    }

    public boolean getUpgradeToShortTokenHashes() {
        return getBoolean("UPGRADE_TO_SHORT_TOKEN_HASHES", false);
    }

    public void setAccountTabName(String selectedTabName) {
        putString("ACCOUNT_TAB_NAME", selectedTabName);
    }

    public String getChartStudyConfig() {
        return getString("CHART_STUDY_CONFIG");
    }

    public boolean getFxPortfolio() {
        return getBoolean("FX_PORTFOLIO", true);
    }

    public boolean getIncreasedContrast() {
        return getBoolean("INCREASED_CONTRAST", false);
    }

    public void setLegacyMenuFeedbackShown(boolean shown) {
        putBoolean("LEGACY_MENU_FEEDBACK_SHOWN", shown);
    }

    public int getPortfolioScreenMaxHeight() {
        return getInt("PORTFOLIO_SCREEN_MAX_HEIGHT", -1);
    }

    public void setSaveUsername(final boolean saveUsername) {
        putBoolean("SAVE_USERNAME", saveUsername);
    }

    public void setSimulateCcpPwdLogin(final boolean simulateCcpPwdLogin) {
        putBoolean("SIMULATE_CCP_PWD_LOGIN", simulateCcpPwdLogin);
    }

    public void setUseNsSecureConnect(final boolean useNsSecureConnect) {
        putBoolean("USE_NS_SECURE_CONNECT", useNsSecureConnect);
    }

    public void addDomainCameraPermission(final String domain) {
        if (CoreUtils.isNotEmpty(domain)) {
            final String permittedDomains = getString("DOMAIN_CAMERA_PERMISSIONS");
            if (CoreUtils.isEmpty(permittedDomains)) {
              putString("DOMAIN_CAMERA_PERMISSIONS", domain);
            }
            else if (!isDomainListMatch(permittedDomains, domain)) {
              putString("DOMAIN_CAMERA_PERMISSIONS", permittedDomains + "\u0001" + domain);
            }
        }
    }

    public final boolean isDomainListMatch(final String domainList, final String domain) {
        if (CoreUtils.isEmpty(domain) || CoreUtils.isEmpty(domainList)) {
            return false;
        }

        final String[] domains = domainList.split("\u0001");
        for (final String d : domains) {
            if (CoreUtils.stringsEqual(domain, d)) {
                return true;
            }
        }

        return false;
    }


    public void setChartStudyConfig(String studyConfig) {
        putString("CHART_STUDY_CONFIG", studyConfig);
    }

    public String getFyiSystemNotifyIds() {
        return getString("FYI_SYSTEM_NOTIFY_IDS", "");
    }

    public boolean getLegacyMenuFeedbackShown() {
        return getBoolean("LEGACY_MENU_FEEDBACK_SHOWN", false);
    }

    public void setPortfolioScreenMaxHeight(final int portfolioScreenMaxHeight) {
        putInt("PORTFOLIO_SCREEN_MAX_HEIGHT", portfolioScreenMaxHeight);
    }

    public boolean getSaveUsername() {
        return getBoolean("SAVE_USERNAME", AllowedFeatures.isImpactSettings());
    }

    public boolean getSimulateCcpPwdLogin() {
        return getBoolean("SIMULATE_CCP_PWD_LOGIN", false);
    }

    public boolean getUseNsSecureConnect() {
        return getBoolean("USE_NS_SECURE_CONNECT", !DebugSettings.instance().isDebugMode());
    }

    public String getEffectiveAdid() {
        if (DebugSettings.instance().isDevMode()) {
            final String adid = getSimulatedAdid();
            if (CoreUtils.isNotEmpty(adid)) {
                return adid;
            }
        }

        return getString("ADID");
    }

    public String getChartStudyGroupConfig() {
        return getString("CHART_STUDY_GROUP_CONFIG");
    }

    public void setFyiSystemNotifyIds(String ids) {
        putString("FYI_SYSTEM_NOTIFY_IDS", ids);
    }

    public final void dismissNavMenuBannerIfFlagged(final boolean isFirstInstall) {
        if (isFirstInstall) {
            setNavMenuDeprecationBannerDismissed(true);
        }
    }

    public void setLegacyOptionChainsFirstTime(final Boolean value) {
        putBoolean("LEGACY_OPTION_CHAINS_FIRST_TIME", value);
    }

    public String getPortfolioSelectedTabName() {
        return getString("PORTFOLIO_SELECTED_TAB_NAME");
    }

    public String getScanners() {
        return getString("SCANNERS");
    }

    public String getSimulateMcc() {
        return getString("SIMULATE_MCC");
    }

    public void setUseSsl(final boolean useSsl) {
        putBoolean("USE_SSL", useSsl);
    }

    public void setAdid(String adid) {
        putString("ADID", adid);
    }

    public void setChartStudyGroupConfig(String config) {
        putString("CHART_STUDY_GROUP_CONFIG", config);
    }

    public long getGcmToPush() {
        return getLong("GCM_TO_RALTARA");
    }

    public void applyDefaultSettings() {
        if (!hasKey("POST_ORDER_STATUS_SCREEN")) {
            instance.setPostOrderStatusScreen(instance.getPostOrderStatusScreen());
        }

        if (!hasKey("BASIC_DISPLAY_MODE")) {
            instance.setBasicDisplayMode(instance.getBasicDisplayMode());
        }

        if (!hasKey("TRADING_VIEW_CHART")) {
            instance.setTradingViewChart(instance.getTradingViewChart());
        }

        if (!hasKey("SHOW_POSITION_VALUE_IN_BASE_CURRENCY")) {
            instance.setShowPositionValueInBaseCurrency(instance.getShowPositionValueInBaseCurrency());
        }

        if (!hasKey("BEEP_FORTRADE")) {
            instance.setBeepForTrade(instance.getBeepForTrade());
        }

        if (!hasKey("SAVE_USERNAME")) {
            instance.setSaveUsername(instance.getSaveUsername());
        }

        if (!hasKey("AUTO_RECONNECT")) {
            instance.setAutoReconnect(instance.getAutoReconnect());
        }

        if (!hasKey("FUTURE_ROLL")) {
            instance.setFutureRoll(instance.getFutureRoll());
        }

        if (getShowLegacyOptionChains()) {
            setSwitchToLegacyOptionsChainEnabled(Boolean.TRUE);
        }
    }

    public boolean getLegacyOptionChainsFirstTime() {
        return getBoolean("LEGACY_OPTION_CHAINS_FIRST_TIME", true);
    }

    public void setPortfolioSelectedTabName(String selectedTabName) {
        putString("PORTFOLIO_SELECTED_TAB_NAME", selectedTabName);
    }

    public void setScanners(String config) {
        putString("SCANNERS", config);
    }

    public void setSimulateMcc(String simulateMcc) {
        putString("SIMULATE_MCC", simulateMcc);
    }

    public boolean shouldUseSsl(String host) {
        final boolean isHostException = isHostExempt(host);

        final boolean sslEnabled = getBoolean("USE_SSL", !isHostException);


        boolean sslEnabledCorrectly =
            sslEnabled && !isHostException; // SSL is forced


        sslEnabledCorrectly = sslEnabledCorrectly || (!sslEnabled && (isHostException || (DebugSettings.instance().isDebugMode() && shouldForceShowSsl()))); // SSL must be disabled, or debug host

        if (!sslEnabledCorrectly) {
            return true;
        }

        return sslEnabled;
    }

    public void setAllowFxPreciseOrders(boolean allowFxPreciseOrders) {
        putBoolean("ALLOW_FX_PRECISE_ORDERS", allowFxPreciseOrders);
    }

    public String getChartType() {
        return getString("CHART_TYPE");
    }

    public void setGcmToPush(final long startTime) {
        putLong("GCM_TO_RALTARA", startTime);
    }

    public void applyUpgradeState(final BaseTwsPlatform.UpgradeState value) {
        final boolean firstInstall = value == BaseTwsPlatform.UpgradeState.NEW_USER;

        applyTickColorsSchema(firstInstall);

        resetOptionChainFlags();

        resetServeOptions(firstInstall);

        initQd4ItemsHighlight(value);

        applyLargerChartsDefault(firstInstall);

        dismissNavMenuBannerIfFlagged(firstInstall);

        initLegacyTradesSwitch(firstInstall);

        OrderEntryIntro.initDefaults(value == BaseTwsPlatform.UpgradeState.UPGRADE);

        detectProperRegion(value == BaseTwsPlatform.UpgradeState.UPGRADE);

        if (!hasKey("UNLIMITED_TRADES_INTRO_DISMISSED")) {
            setUnlimitedTradesIntroDismissed(firstInstall);
        }
    }

    public boolean getLiteProIconAllowed() {
        return getBoolean("LITE_PRO_ICON_ALLOWED", false);
    }

    public PortfolioSortOption getPorfolioSorting() {
        return PortfolioSortOption.fromKey(getString("PORFOLIO_SORTING"));
    }

    public String getServerBuildAndRev() {
        return getString("SERVER_BUILD_AND_REV");
    }

    public String getSimulateSsoBaseUrl() {
        return getString("SIMULATE_SSO_BASE_URL");
    }

    public boolean getUseSsl() {
        return getBoolean("USE_SSL", true);
    }

    public boolean shouldAllowFxPreciseOrders() {
        return !AllowedFeatures.isCnBuild() && getBoolean("ALLOW_FX_PRECISE_ORDERS", false);
    }

    public void setChartType(String chartType) {
        putString("CHART_TYPE", chartType);
    }

    public String getGenerateKeysFatalErrorSimulation() {
        return getString("GENERATE_KEYS_FATAL_ERROR_SIMULATION");
    }

    public final void detectProperRegion(final boolean isMigration) {
        if (!AllowedFeatures.isImpactMigrationEnabled()) {
            return;
        }

        final String current = getPartnerRegion();
        AuthRegion region = null;

        if (CoreUtils.isNotEmpty(current)) {
            region = AuthRegion.findRegion(new AuthCodeHolder(current));
        }
        else if (isMigration) {
            region = AuthRegion.Companion.getDefault();
        }

        if (region == null) {
            final List<AuthRegion> installed = AppInstallUtils.getInstalledProviders();
            final int count = installed.size();
            if (count == 1) {
                region = installed.get(0);
                logger.log("detectProperRegion installed app for region::" + region, true);
            }
            else {
                logger.log(count == 0
                    ? "detectProperRegion: no installation found, do search in ALL regions"
                    : "detectProperRegion: found installation for next regions:" + installed);
                final Pair<String, AuthRegion> search = AppInstallUtils.findCurrentProvider(count == 0
                    ? AuthRegion.Companion.getAll()
                    : installed
                );
                if (search.second != null) {
                    region = search.second;
                    logger.log(String.format("detectProperRegion: detected region per sim country=%s::%s", search.first, region), true);
                }
                else {
                    region = AuthRegion.Companion.getFallback();
                    logger.log(String.format("detectProperRegion: no region found per sim country=%s, set %s", search.first, region), true);
                }
            }
        }

        if (!MessageUtils.equalsIgnoreCaseSafe(current, region.getRegionCode())) {
            setPartnerRegion(region.getRegionCode());
            logger.log(String.format("ACME: region-code update %s -> %s", current, region.getRegionCode()), true);
        }
        else {
            logger.log(String.format("ACME: region-code=%s", current), true);
        }
    }

    public boolean getLiteUser() {
        return getBoolean("LITE_USER", false);
    }

    public void setPorfolioSorting(final PortfolioSortOption sorting, final boolean ascending, final boolean abs) {
        putString("PORFOLIO_SORTING", sorting.getKey());
        putBoolean("PORFOLIO_SORTING_ASCENDING", ascending);
        putBoolean("PORTFOLIO_SORTING_ABS", abs);
    }

    public void setServerBuildAndRev(String buildAndVersion) {
        putString("SERVER_BUILD_AND_REV", buildAndVersion);
    }

    public void setSimulateSsoBaseUrl(String ssoBaseUrl) {
        putString("SIMULATE_SSO_BASE_URL", ssoBaseUrl);
    }

    public String getSecondFactor() {
        return getString("2ndFactor");
    }

    public void setAllowHotbackup(boolean allowHotbackup) {
        putBoolean("ALLOW_HOTBACKUP", allowHotbackup);
    }

    public String getChartUserStudiesConfig() {
        return getString("CHART_USER_STUDIES_CONFIG");
    }

    public void setGenerateKeysFatalErrorSimulation(String exceptionClass) {
        putString("GENERATE_KEYS_FATAL_ERROR_SIMULATION", exceptionClass);
    }

    public final void applyTickColorsSchema(boolean firstInstall) {
        if (firstInstall && !containsKey("TICK_COLORS_SCHEMA")) {
            setTicksColorSchema(
                firstInstall && LanguageManager.isChineseOrJapanese() ? TicksColorSchema.INVERSE : TicksColorSchema.REGULAR
            );
        }
    }

    public String getLogUploadKey() {
        return getString("LOG_UPLOAD_KEY");
    }

    public boolean getPortfolioSortingAbs() {
        return getBoolean("PORTFOLIO_SORTING_ABS", false);
    }

    public String getBaseUrl(final LinkType type) {
        return getString("BASE_URL_" + type.getCode());
    }

    public void setSimulateVulnerableDevice(boolean vulnerable) {
        putBoolean("SIMULATE_VULNERABLE_DEVICE", vulnerable);
    }

    public void setSecondFactor(String secondFactor) {
        putString("2ndFactor", secondFactor);
    }

    public boolean getAllowHotbackup() {
        return getBoolean("ALLOW_HOTBACKUP", true);
    }

    public void setChartUserStudiesConfig(String userConfig) {
        putString("CHART_USER_STUDIES_CONFIG", userConfig);
    }

    public boolean getAnalyticsEventReported(final String event) {
        return getBoolean("ANALYTICS_EVENTS_REPORTED_" + event, false);
    }

    public final void applyLargerChartsDefault(boolean firstInstall) {
        if (firstInstall)
            setLargerCharts(true);
    }

    public void setLogUploadKey(final String logUploadKey) {
        if (CoreUtils.isNotEmpty(logUploadKey)) {
            putString("LOG_UPLOAD_KEY", logUploadKey);
        }
    }

    public boolean getPorfolioSortingAscending() {
        return getBoolean("PORFOLIO_SORTING_ASCENDING", false);
    }

    public void setBaseUrl(final LinkType type, final String url) {
        putString("BASE_URL_" + type.getCode(), url);
    }

    public boolean getSimulateVulnerableDevice() {
        return getBoolean("SIMULATE_VULNERABLE_DEVICE", false);
    }

    public String getUname() {
        return StringHelper.decryptWithMac(getString("UNAME"));
    }

    public void setThirdPartyLogin(final boolean thirdPartyLogin) {
        putBoolean("3RD_PARTY_LOGIN", thirdPartyLogin);
    }

    public void upgradeSettings() {
        migrateLegacyUserNames();

        cleanupInvalidRedirectHosts();
        applyDefaultSettings();
    }

    public final Boolean parseBooleanSetting(final String key) {
        final String temp = getString(key);

        if (CoreUtils.stringsEqual(temp, Boolean.TRUE.toString())) {
            return true;
        }

        if (CoreUtils.stringsEqual(temp, Boolean.FALSE.toString())) {
            return false;
        }

        return null;
    }

    public final void initLegacyTradesSwitch(boolean isFirstInstall) {
        if (!hasKey("SWITCH_TO_LEGACY_TRADES_ENABLED")) {
            setSwitchToLegacyTradesEnabled(!isFirstInstall);
        }
    }

    public String getLogUploadUrl() {
        return getString("LOG_UPLOAD_URL");
    }

    public void setPostOrderStatusScreen(boolean show) {
        putBoolean("POST_ORDER_STATUS_SCREEN", show);
    }

    public void setServiceAgreementAccepted(final boolean serviceAgreementAccepted) {
        putBoolean("SERVICE_AGREEMENT_ACCEPTED", serviceAgreementAccepted);
    }

    public String getSimulatedAdid() {
        return getString("SIMULATED_ADID");
    }

    public void setUname(String uname) {
        putString("UNAME", StringHelper.encryptWithMac(uname));
    }

    public boolean getThirdPartyLogin() {
        return getBoolean("3RD_PARTY_LOGIN", true);
    }

    public final void cleanupInvalidRedirectHosts() {
        for (final BaseConnectLogic.ProbedHostConfig config : BaseConnectLogic.REDIRECT_CONFIGS) {
            final String lastUsedHost = getString(config.getRedirectionConfigKey());

            if (CoreUtils.isNotEmpty(lastUsedHost)) {
                StatusMessage parseResult = null;
                try {
                    parseResult = BaseConnectLogic.parseHostPort(lastUsedHost);
                }
                catch (final Throwable ignore) {} // treat thrown exception as parse null
                if (parseResult == null) {
                    AppConfig.instance.remove(config.getRedirectionConfigKey());

                    MessageUtils.warning(String.format(
                        "Config.cleanupInvalidRedirectHosts:removed invalid redirect host %s->\"%s\"",
                        config.getRedirectionConfigKey(),
                        lastUsedHost
                    ));
                }
            }
        }
    }

    public String getChartPeriod(final String defaultVal) {
        return getString("CHART_PERIOD", defaultVal);
    }

    public void syncLiteUserFlags() {
        final AllowedFeatures features = Control.getInstance().getCacheManager();
        if (features != null && features.isFeaturesLoaded()) {
            if (features.isGfisAttributionEnabled()) {
                putBoolean("LITE_PRO_ICON_ALLOWED", true);
            }

            putBoolean("LITE_USER", features.isLiteUserEnabled());
        }
    }

    public void setLogUploadUrl(final String logUploadUrl) {
        putString("LOG_UPLOAD_URL", logUploadUrl);
    }

    public boolean getPostOrderStatusScreen() {
        return getBoolean("POST_ORDER_STATUS_SCREEN", true);
    }

    public boolean getServiceAgreementAccepted() {
        return getBoolean("SERVICE_AGREEMENT_ACCEPTED");
    }

    public void setSimulatedAdid(String adid) {
        putString("SIMULATED_ADID", adid);
    }

    public String getVersion() {
        return getString("VERSION");
    }

    @Override
    public boolean isUuidChanged() {
        return getBoolean("UUID_CHANGED");
    }

    public void setAllowNightly(boolean allow) {
        putBoolean("ALLOW_NIGHTLY", allow);
    }

    public void setComboPositionsEnabled(Boolean combo) {
        putBoolean("COMBO_POSITIONS_ENABLED", combo);
    }

    public void setAlvoNorSimulation(boolean value) {
        putBoolean("GLOBAL_TRADER_SIMULATION", value);
    }

    public final void resetServeOptions(boolean isFirstInstall) {
        if (isFirstInstall) {
            setServeOptIn(false);
            setServeRevertToast(false);
        }
    }

    public String getMac() {
        return getString("MAC");
    }

    public void setPostTradeShowMoreDetails(final boolean postTradeShowMoreDetails) {
        putBoolean("POST_TRADE_SHOW_MORE_DETAILS", postTradeShowMoreDetails);
    }

    public void setAnalyticsEventReported(final String event, final boolean reported) {
        putBoolean("ANALYTICS_EVENTS_REPORTED_" + event, reported);
    }

    public String getSimulatedGooglePushProtocol() {
        return getString("SIMULATED_GOOGLE_PUSH_PROTOCOL");
    }

    public void setVersion(String version) {
        putString("VERSION", version);
    }

    @Override
    public int getAuthKeySleep() {
        return getInt("IB_KEY_SLEEP");

    }

    public boolean getAllowNightly() {
        return getBoolean("ALLOW_NIGHTLY");
    }

    public boolean getComboPositionsEnabled() {
        return getBoolean("COMBO_POSITIONS_ENABLED", true);
    }

    public boolean getAlvoNorSimulation() {
        return getBoolean("GLOBAL_TRADER_SIMULATION", false);
    }

    public final void initQd4ItemsHighlight(BaseTwsPlatform.UpgradeState value) {
        if (getInt("QD4_ITEMS_HIGHLIGHT", -1) == -1) {
            putInt("QD4_ITEMS_HIGHLIGHT", value == BaseTwsPlatform.UpgradeState.UPGRADE ? 7 : 0);
        }
    }

    public void setMac(String macAddress) {
        putString("MAC", macAddress);
    }

    public boolean getPostTradeShowMoreDetails() {
        return getBoolean("POST_TRADE_SHOW_MORE_DETAILS", true);
    }

    public void enableUserSpecificWatchlists() {
        putBoolean("USER_SPECIFIC_WATCHLISTS", true);

    }

    public void setSimulatedGooglePushProtocol(String protocol) {
        putString("SIMULATED_GOOGLE_PUSH_PROTOCOL", protocol);
    }

    public void setWatermarkHidden(boolean hide) {
        putBoolean("WATERMARK_HIDDEN", hide);
    }

    @Override
    public boolean isAuthKeyQaMode() {
        return this.getBoolean("IB_KEY_QA_MODE");
    }

    public void setAllowScreenshots(boolean allow) {
        this.putBoolean("ALLOW_SCREENSHOTS", allow);
    }

    @Override
    public void resetSimulationFlags() {
        this.setAuthKeyRecoveryDialogDeclined(false);
        setAuthKeySimulateChangeUuid(false);
        setAuthKeySimulateEligibleUuid(false);
        setUuidChanged(false);
        setUuidRecoveryDeclined(false);
        this.setAuthKeySleep(0);
    }

    public boolean containsDomainCameraPermission(final String domain) {
        final String permittedDomains = getString("DOMAIN_CAMERA_PERMISSIONS");

        return isDomainListMatch(permittedDomains, domain);
    }

    public final void resetOptionChainFlags() {
        final String lastUpgradeState = getLastUpgradeState();
        if (lastUpgradeState != null) {
            if (lastUpgradeState.equals(BaseTwsPlatform.UpgradeState.NEW_USER.codeName())) {
                putBoolean("LEGACY_OPTION_CHAINS_FIRST_TIME", false);
            }

            putBoolean("SHOW_LEGACY_OPTION_CHAINS", false);
        }
    }

    /**
     * Moves plain-text login names from the legacy keys to their encrypted keys.
     */
    public final void migrateLegacyUserNames() {
        String str;

        if (this.hasKey("USERNAME")) {
            str = this.getString("USERNAME");
            if (CoreUtils.isNotEmpty(str) && DebugSettings.instance() != null) {
                setUname(str);
            }

            remove("USERNAME");
        }

        if (this.hasKey("RO_USER")) {
            str = this.getString("RO_USER");
            if (CoreUtils.isNotEmpty(str) && DebugSettings.instance() != null) {
                setRoUname(str);
            }

            remove("RO_USER");
        }
    }

    public void setPriceChartInOe(boolean show) {
        this.putBoolean("PRICE_CHART_IN_OE", show);
    }

    public void setShowAllOrders(boolean showAll) {
        this.putBoolean("SHOW_ALL_ORDERS", showAll);
    }

    public void setStoreDemoPwd(boolean store) {
        this.putBoolean("STORE_DEMO_PWD", store);
    }

    public boolean getWatermarkHidden() {
        return this.getBoolean("WATERMARK_HIDDEN");
    }

    @Override
    public boolean isSimulateSlowRecoveryCheck() {
        return this.getBoolean("IB_KEY_SIMULATE_SLOW_RECOVERY_CHECK");
    }

    public boolean getAllowScreenshots() {
        return this.getBoolean("ALLOW_SCREENSHOTS", true);
    }

    public int getContractDetailsShownCounter() {
        return this.getInt("CONTRACT_DETAILS_SHOWN_COUNTER");
    }

    public void setMtaCreated(boolean val) {
        this.putBoolean("MTA_CREATED", val);
    }

    public void setMiscUrlsRestSync(boolean success) {
        this.putBoolean("MISC_URLS_REST_SYNC", success);
    }

    public boolean getPriceChartInOe() {
        return this.getBoolean("PRICE_CHART_IN_OE", true);
    }

    public boolean getShowAllOrders() {
        return this.getBoolean("SHOW_ALL_ORDERS", false);
    }

    public boolean getStoreDemoPwd() {
        return this.getBoolean("STORE_DEMO_PWD", false);
    }

    public void setRtaoWelcomeScreen(final boolean rtaoWelcomeScreen) {
        this.putBoolean("RTAO_WELCOME_SCREEN", rtaoWelcomeScreen);
    }

    public void setAqaMode(boolean value) {
        this.putBoolean("AQA_MODE", value);
    }

    public void setContractDetailsShownCounter(int counter) {
        this.putInt("CONTRACT_DETAILS_SHOWN_COUNTER", counter);
    }

    /** Whether the "new quote details: try later" hint may be shown at all. */
    public boolean nextGenSnackbarEnabled() {
        return getBoolean("NEXT_GEN_SNACKBAR_ENABLED", true);
    }

    /** The hint is pending until the contract details screen has shown it once. */
    public boolean nextGenSnackbarPending() {
        return getBoolean("NEXT_GEN_SNACKBAR_PENDING", true);
    }

    public void setNextGenSnackbarPending(boolean pending) {
        putBoolean("NEXT_GEN_SNACKBAR_PENDING", pending);
    }

    /** The user's choice of the classic quote details screen (off after "try the new interface"). */
    public boolean getClassicQuoteDetails() {
        return getBoolean("CLASSIC_QUOTE_DETAILS", false);
    }

    public void setClassicQuoteDetails(boolean classic) {
        putBoolean("CLASSIC_QUOTE_DETAILS", classic);
    }

    /** The contract details feedback dialog (105) is offered once. */
    public boolean feedbackDialogShown() {
        return getBoolean("CD_FEEDBACK_DIALOG_SHOWN", false);
    }

    public void setFeedbackDialogShown(boolean shown) {
        putBoolean("CD_FEEDBACK_DIALOG_SHOWN", shown);
    }

    /** The debug menu opened by five clicks (BaseActivity.onFifthClick): on in debug mode unless set otherwise. */
    public boolean isFifthClickEnabled() {
        return getBoolean("FIFTH_CLICK_ENABLED", DebugSettings.instance().isDebugMode());
    }

    public void setPartnerBuildSimulation(boolean value) {
        this.putBoolean("HSBC_BUILD_SIMULATION", value);
    }

    public boolean getMtaCreated() {
        return this.getBoolean("MTA_CREATED");
    }

    public boolean getMiscUrlsRestSync() {
        return this.getBoolean("MISC_URLS_REST_SYNC", false);
    }

    public void setPrivacyMode(boolean privacyMode) {
        final PersistentSettingsApi userStorage = UserPersistentStorage.getInstance();
        if (userStorage != null) {
            userStorage.setPrivacyModeTooltipShown(false);
        }
        this.putBoolean("PRIVACY_MODE", privacyMode);
    }

    public boolean shouldShowCompanyName() {
        return AllowedFeatures.isCompanyNameForced() || this.getBoolean("SHOW_COMPANY_NAME", false);
    }

    public void setSuppressRatingWizard(boolean suppress) {
        this.putBoolean("SUPPRESS_RATING_WIZARD", suppress);
    }

    public boolean getRtaoWelcomeScreen() {
        return this.getBoolean("RTAO_WELCOME_SCREEN", false);
    }

    public boolean getAqaMode() {
        return this.getBoolean("AQA_MODE");
    }

    @Override
    public boolean isExtendedLog() {
        return this.getBoolean("EXTENDED_LOG");
    }

    public String getConverterChartPeriod() {
        return this.getString("CONVERTER_CHART_PERIOD");
    }

    public boolean getPartnerBuildSimulation() {
        return this.getBoolean("HSBC_BUILD_SIMULATION", false);
    }

    public boolean isInverseTicksColor() {
        return getTicksColorSchema() == TicksColorSchema.INVERSE;
    }

    public long getMiscUrlsUpdateTime() {
        return this.getLong("MISC_URLS_UPDATE_TIME", 0L);
    }

    public boolean shouldEnforcePrivacyMode() {
        return this.getBoolean("PRIVACY_MODE", false) && AllowedFeatures.privacyModeSetting.isEnabled(true);
    }

    public void setShowFullScreenTvChartTooltip(final boolean tvChartTooltipWasShown) {
        this.putBoolean("SHOW_FULL_SCREEN_TV_CHART_TOOLTIP", tvChartTooltipWasShown);
    }

    public boolean getSuppressRatingWizard() {
        return this.getBoolean("SUPPRESS_RATING_WIZARD", false);
    }

    @Override
    public void setUuidRecoveryDeclined(boolean val) {
        this.putBoolean("IB_KEY_UUID_RECOVERY_DECLINED", val);
    }

    public void setAskBotInOe(boolean value) {
        this.putBoolean("ASK_IBOT_IN_OE", value);
    }

    public void setConverterChartPeriod(String chartPeriod) {
        setOrRemoveSetting("CONVERTER_CHART_PERIOD", chartPeriod);
    }

    public String getPartnerEnvironment() {
        return this.getString("HSBC_ENVIRONMENT", "hsbc-prod");
    }

    public void setAuthKeyInNavmenu(boolean value) {
        this.putBoolean("IB_KEY_IN_NAVMENU", value);
    }

    public void setMiscUrlsUpdateTime(long time) {
        putLong("MISC_URLS_UPDATE_TIME", time);
    }

    public void setPushIdToTelemetryReported(boolean reported) {
        putBoolean("PUSH_ID_TO_TELEMETRY_REPORTED", reported);
    }

    public boolean getShowFullScreenTvChartTooltip() {
        return this.getBoolean("SHOW_FULL_SCREEN_TV_CHART_TOOLTIP", true);
    }

    public void setSwitchToLegacyOptionsChainEnabled(final Boolean value) {
        this.putBoolean("SWITCH_TO_LEGACY_OPTIONS_CHAIN_ENABLED", value);
    }

    @Override
    public void setUuidChanged(boolean val) {
        this.putBoolean("UUID_CHANGED", val);
    }

    public boolean getAskBotInOe() {
        return this.getBoolean("ASK_IBOT_IN_OE", true);
    }

    public String getCqeCache() {
        return this.getString("CQE_CACHE");
    }

    public void setPartnerEnvironment(String partnerEnv) {
        this.putString("HSBC_ENVIRONMENT", partnerEnv);
    }

    public boolean getAuthKeyInNavmenu() {
        return this.getBoolean("IB_KEY_IN_NAVMENU", true);
    }

    public String getMtaNotChecked() {
        return this.getString("MTA_NOT_CHECKED");
    }

    public boolean getPushIdToTelemetryReported() {
        return this.getBoolean("PUSH_ID_TO_TELEMETRY_REPORTED");
    }

    public void setShowFxPrecision(boolean showFxPrecision) {
        this.putBoolean("SHOW_FX_PRECISION", showFxPrecision);
    }

    public boolean getSwitchToLegacyOptionsChainEnabled() {
        return this.getBoolean("SWITCH_TO_LEGACY_OPTIONS_CHAIN_ENABLED", false);
    }

    @Override
    public boolean isPublicNetwork() {
        return getBoolean("PUBLIC_NETWORK", true);
    }

    public void setAutoReconnect(final boolean autoReconnect) {
        putBoolean("AUTO_RECONNECT", autoReconnect);
    }

    public void setCqeCache(String s) {
        this.putString("CQE_CACHE", s);
    }

    public String getPartnerRegion() {
        return this.getString("HSBC_REGION");
    }

    public void setAuthKeyQaMode(boolean value) {
        this.putBoolean("IB_KEY_QA_MODE", value);
    }

    public void setMtaNotChecked(String s) {
        this.putString("MTA_NOT_CHECKED", s);
    }

    public final void setBooleanSetting(final String key, final Boolean value) {
        putString(key, value == null ? "?" : value.toString());
    }

    public boolean shouldShowFxPrecision() {
        return !AllowedFeatures.isCnBuild() && getBoolean("SHOW_FX_PRECISION", false);
    }

    public void setSwitchToLegacyTradesEnabled(final Boolean value) {
        putBoolean("SWITCH_TO_LEGACY_TRADES_ENABLED", value);
    }

    public boolean getAutoReconnect() {
        return getBoolean("AUTO_RECONNECT", true);
    }

    public void setCrashOnInit(final boolean crashOnInit) {
        putBoolean("CRASH_ON_INIT", crashOnInit);
    }

    public void setPartnerRegion(String region) {
        this.putString("HSBC_REGION", region);
    }

    public void setAuthKeySimulateChangeUuid(boolean value) {
        this.putBoolean("IB_KEY_SIMULATE_CHANGE_UUID", value);
    }

    public void setMtaShown(boolean val) {
        this.putBoolean("MTA_SHOWN", val);
    }

    public final void setOrRemoveSetting(final String key, final String value) {
        if (!CoreUtils.isEmpty(value)) {
            putString(key, value);
        }
        else {
            remove(key);
        }
    }

    public void setShowLegacyContractDetails(boolean value) {
        putBoolean("SHOW_LEGACY_CONTRACT_DETAILS", value);
    }

    public boolean isLegacyTradesEnabled() {
        return this.getBoolean("SWITCH_TO_LEGACY_TRADES_ENABLED", false) && !SettingsStore.getBoolean("FORCE_LEGACY_TRADES");
    }

    public String getChartBarSize() {
        return this.getString("CHART_BAR_SIZE");
    }

    public boolean getCrashOnInit() {
        return this.getBoolean("CRASH_ON_INIT");
    }

    public void setPartnerShowRegionSelector(boolean show) {
        this.putBoolean("HSBC_SHOW_REGION_SELECTOR", show);
    }

    public boolean getAuthKeySimulateChangeUuid() {
        return this.getBoolean("IB_KEY_SIMULATE_CHANGE_UUID");
    }

    public void setNavMenuDeprecationBannerDismissed(boolean value) {
        this.putBoolean("NAV_MENU_DEPRECATION_BANNER_DISMISSED", value);
    }

    public int getQd4ItemsHighlight() {
        return this.getInt("QD4_ITEMS_HIGHLIGHT", 0);
    }

    public boolean getShowLegacyContractDetails() {
        return this.getBoolean("SHOW_LEGACY_CONTRACT_DETAILS", false);
    }

    public void setSwitchToLegacyTradesFirstTime(final Boolean value) {
        this.putBoolean("SWITCH_TO_LEGACY_TRADES_FIRST_TIME", value);
    }

    public void setChartBarSize(String chartBarSize) {
        setOrRemoveSetting("CHART_BAR_SIZE", chartBarSize);
    }

    public boolean getDebugKeys() {
        return getBoolean("DEBUG_KEYS");
    }

    public boolean getPartnerShowRegionSelector() {
        return this.getBoolean("HSBC_SHOW_REGION_SELECTOR", AllowedFeatures.isImpactMigrationEnabled());
    }

    public void setAuthKeySimulateEligibleUuid(boolean value) {
        this.putBoolean("IB_KEY_SIMULATE_ELIGIBLE_UUID", value);
    }

    public boolean getNavMenuDeprecationBannerDismissed() {
        return this.getBoolean("NAV_MENU_DEPRECATION_BANNER_DISMISSED", false);
    }

    public int getQuotesPageIndex() {
        return this.getInt("QUOTES_PAGE_INDEX");
    }

    public boolean shouldShowLegacyMenu() {
        return !AllowedFeatures.isAccountMenuEnabled() || this.getBoolean("SHOW_LEGACY_MENU", false);
    }

    public boolean getSwitchToLegacyTradesFirstTime() {
        return this.getBoolean("SWITCH_TO_LEGACY_TRADES_FIRST_TIME", true);
    }

    public void setBasicDisplayMode(boolean showBasic) {
        this.putBoolean("BASIC_DISPLAY_MODE", showBasic);
    }

    public String getDefaultFullChartPeriod() {
        return this.getString("DEFAULT_FULL_CHART_PERIOD", "2h");
    }

    public String getAuthKeyCheckDefaultAccount() {
        return this.getString("IB_KEY_CHECK_DEFAULT_ACCOUNT");
    }

    public boolean getAuthKeySimulateEligibleUuid() {
        return this.getBoolean("IB_KEY_SIMULATE_ELIGIBLE_UUID");
    }

    public void setNavMenuHint(boolean value) {
        this.putBoolean("NAV_MENU_HINT", value);
    }

    public void setQuotesPageIndex(int index) {
        this.putInt("QUOTES_PAGE_INDEX", index);
    }

    public void setShowLegacyOptionChains(final Boolean value) {
        this.putBoolean("SHOW_LEGACY_OPTION_CHAINS", value);
    }

    public String getSwitchingColumnConfig() {
        return this.getString("SWITCHING_COLUMN_CONFIG");
    }

    public boolean getBasicDisplayMode() {
        return this.getBoolean("BASIC_DISPLAY_MODE", false);
    }

    public void setDefaultFullChartPeriod(String chartPeriod) {
        setOrRemoveSetting("DEFAULT_FULL_CHART_PERIOD", chartPeriod);
    }

    public void setAuthKeyCheckDefaultAccount(String defaultAccount) {
        this.putString("IB_KEY_CHECK_DEFAULT_ACCOUNT", defaultAccount);
    }

    public void setAuthKeySimulateLegacyKeyPresent(boolean value) {
        this.putBoolean("IB_KEY_SIMULATE_LEGACY_LORVAVIA_PRESENT", value);
    }

    public boolean getNavMenuHint() {
        return this.getBoolean("NAV_MENU_HINT", false);
    }

    public long getRatingWizardShowTime() {
        return this.getLong("RATING_WIZARD_SHOW_TIME", 0L);
    }

    public boolean getShowLegacyOptionChains() {
        return this.getBoolean("SHOW_LEGACY_OPTION_CHAINS", false);
    }

    public void setSwitchingColumnConfig(String count) {
        this.putString("SWITCHING_COLUMN_CONFIG", count);
    }

    public void setBeepForTrade(boolean isBeep) {
        this.putBoolean("BEEP_FORTRADE", isBeep);
    }

    public void setDevBuild(boolean isDev) {
        this.putBoolean("DEV_BUILD", isDev);
    }

    public void setAuthKeyPinNumbersOnly(boolean numbersOnly) {
        this.putBoolean("IB_KEY_PIN_NUMERS_ONLY", numbersOnly);
    }

    public boolean getAuthKeySimulateLegacyKeyPresent() {
        return this.getBoolean("IB_KEY_SIMULATE_LEGACY_LORVAVIA_PRESENT");
    }

    public void setNewOptionChainsReverFirstTime(final Boolean value) {
        this.putBoolean("NEW_OPTION_CHAINS_REVER_FIRST_TIME", value);
    }

    public void setRatingWizardShowTime(long time) {
        this.putLong("RATING_WIZARD_SHOW_TIME", time);
    }

    public void setShowLegacyTradesScreen(final Boolean value) {
        this.putBoolean("SHOW_LEGACY_TRADES_SCREEN", value);
    }

    public void setSyncColumnsLayout(boolean syncColumnsLayout) {
        this.putBoolean("SYNC_COLUMNS_LAYOUT", syncColumnsLayout);
    }

    public boolean getBeepForTrade() {
        return this.getBoolean("BEEP_FORTRADE", true);
    }

    public boolean getDevBuild() {
        return this.getBoolean("DEV_BUILD", false);
    }

    public boolean getAuthKeyPinNumbersOnly() {
        return this.getBoolean("IB_KEY_PIN_NUMERS_ONLY", true);
    }

    public void setAuthKeySimulateSlowRecoveryCheck(boolean value) {
        this.putBoolean("IB_KEY_SIMULATE_SLOW_RECOVERY_CHECK", value);
    }

    public boolean getNewOptionChainsReverFirstTime() {
        return this.getBoolean("NEW_OPTION_CHAINS_REVER_FIRST_TIME", true);
    }

    public void setReadOnlyAccessAdShown(boolean shown) {
        this.putBoolean("READ_ONLY_ACCESS_AD_SHOWN", shown);
    }

    public boolean shouldShowLegacyTradesScreen() {
        return this.getBoolean("SHOW_LEGACY_TRADES_SCREEN", false) || SettingsStore.getBoolean("FORCE_LEGACY_TRADES");
    }

    public boolean getSyncColumnsLayout() {
        return this.getBoolean("SYNC_COLUMNS_LAYOUT", true);
    }

    public int getBingoShownCounter() {
        return this.getInt("BINGO_SHOWN_COUNTER");
    }

    public String getDeviceManufacture() {
        return this.getString("DEVICE_MANUFACTURE");
    }

    public void setAuthKeyRecoveryDialogDeclined(boolean value) {
        this.putBoolean("IB_KEY_RECOVERY_DIALOG_DECLINED", value);
    }

    public boolean getPaperTrading() {
        return this.getBoolean("PAPER_TRADING", false);
    }

    public void setNoAndroidKeyStoreSimulation(boolean value) {
        this.putBoolean("NO_ANDROID_KEY_STORE_SIMULATION", value);
    }

    public boolean getReadOnlyAccessAdShown() {
        return this.getBoolean("READ_ONLY_ACCESS_AD_SHOWN", false);
    }

    public void setShowJaltaVio(boolean showJaltaVio) {
        this.putBoolean("SHOW_LIVE_ORDERS", showJaltaVio);
    }

    public void setSystemFonts(boolean systemFonts) {
        this.putBoolean("SYSTEM_FONTS", systemFonts);
    }

    public void setBingoShownCounter(int counter) {
        this.putInt("BINGO_SHOWN_COUNTER", counter);
    }

    public String getDeviceVer() {
        return this.getString("DEVICE_VER");
    }

    public boolean getAuthKeyRecoveryDialogDeclined() {
        return this.getBoolean("IB_KEY_RECOVERY_DIALOG_DECLINED");
    }

    public void setPublicNetwork(boolean value) {
        this.putBoolean("PUBLIC_NETWORK", value);
    }

    public boolean getNoAndroidKeyStoreSimulation() {
        return this.getBoolean("NO_ANDROID_KEY_STORE_SIMULATION", false);
    }

    public String getRoUname() {
        return StringHelper.decryptWithMac(this.getString("RO_UNAME"));
    }

    public boolean getShowJaltaVio() {
        return this.getBoolean("SHOW_LIVE_ORDERS", true);
    }

    public boolean getSystemFonts() {
        return this.getBoolean("SYSTEM_FONTS", false);
    }

    public int getAlraFenFont() {
        return this.getInt("BOOK_TRADER_FONT");
    }

    public void setDhAuthFailSimulation(boolean value) {
        this.putBoolean("DH_AUTH_FAIL_SIMULATION", value);
    }

    public void setAuthKeySleep(int sleepTime) {
        this.putInt("IB_KEY_SLEEP", sleepTime);
    }

    public void setSdsaLandingAuthPreferred(boolean value) {
        this.putBoolean("SDSA_LANDING_AUTH_PREFERRED", value);
    }

    public void setNonSslConnectionAcceptedByUser(boolean value) {
        this.putBoolean("NON_SSL_CONNECTION_ACCEPTED_BY_USER", value);
    }

    public void setRoUname(String roUname) {
        this.putString("RO_UNAME", StringHelper.encryptWithMac(roUname));
    }

    public void setShowMenuBack(boolean showMenuBack) {
        this.putString("SHOW_MENU_BACK", Boolean.toString(showMenuBack));
    }

    public String getTaxlotNossoCustomUrl() {
        return this.getString("TAXLOT_NOSSO_CUSTOM_URL");
    }

    public void setAlraFenFont(int fontSizeDiff) {
        this.putInt("BOOK_TRADER_FONT", fontSizeDiff);
    }

    public boolean getDhAuthFailSimulation() {
        return this.getBoolean("DH_AUTH_FAIL_SIMULATION", false);
    }

    public boolean getAuthKeyUuidRecoveryDeclined() {
        return this.getBoolean("IB_KEY_UUID_RECOVERY_DECLINED");
    }

    public boolean getSdsaLandingAuthPreferred() {
        return this.getBoolean("SDSA_LANDING_AUTH_PREFERRED", true);
    }

    public boolean getNonSslConnectionAcceptedByUser() {
        return this.getBoolean("NON_SSL_CONNECTION_ACCEPTED_BY_USER", false);
    }

    public String getSettingIfNotNearest(final String settingName) {
        return isNearestServerDisabled() ? null : this.getString(settingName);
    }

    public boolean getShowMenuBack() {
        return Boolean.parseBoolean(this.getString("SHOW_MENU_BACK", Boolean.toString(false)));
    }

    public void setTaxlotNossoCustomUrl(String taxlotNossoCustomUrl) {
        this.putString("TAXLOT_NOSSO_CUSTOM_URL", taxlotNossoCustomUrl);
    }

    public String getAlraFenOrderParams() {
        return this.getString("BOOK_TRADER_ORDER_PARAMS");
    }

    /**
     * Clears the highlight flag of a single QD4 item.
     *
     * @param itemFlags flag of one QD4 item; values with more than one bit set are ignored
     * @return true if settings was changed
     */
    public boolean disableQd4ItemHighlight(int itemFlags) {
        if (Integer.bitCount(itemFlags) == 1) {
            final int prevFlags = getQd4ItemsHighlight();
            final int newFlags = prevFlags & (~itemFlags);
            if (prevFlags != newFlags) {
              putInt("QD4_ITEMS_HIGHLIGHT", newFlags);

              return true;
            }
        }
        else {
            MessageUtils.logError("disableQD4ItemHighlight(int itemFlags) is ignored, because one flag bit is expected, but number of set bit is " + Integer.bitCount(itemFlags));
        }

        return false;
    }

    public void setPushDebugInNotificationBar(boolean value) {
        this.putBoolean("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR", value);
    }

    public String getLanguage() {
        return this.getString("LANGUAGE");
    }

    public void setOrderEditAccountData(boolean isEnabled) {
        this.putBoolean("ORDER_EDIT_ACCOUNT_DATA", isEnabled);
    }

    public void setRedirectHost(final SessionController session, final String value) {
        setOrRemoveSetting(getRedirectHostKey(session), value);
    }

    public void setShowPortfolioPullDownBanner(boolean value) {
        this.putBoolean("showPortfolioPullDownBanner", value);
    }

    public String getTheme() {
        return this.getString("THEME", AllowedFeatures.isImpactOnly() ? "0" : "2");
    }

    public void setAlraFenOrderParams(String alraFenOrderParams) {
        this.putString("BOOK_TRADER_ORDER_PARAMS", alraFenOrderParams);
    }

    public boolean isNearestServerDisabled() {
        return !this.getBoolean("USE_NEAREST_SERVER", true);
    }

    public boolean getPushDebugInNotificationBar() {
        return this.getBoolean("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR", DebugSettings.instance().isDebugMode());
    }

    public void setLanguage(String lang) {
        this.putString("LANGUAGE", lang);
    }

    public boolean getOrderEditAccountData() {
        return this.getBoolean("ORDER_EDIT_ACCOUNT_DATA", true);
    }

    public boolean getShowPortfolioPullDownBanner() {
        return this.getBoolean("showPortfolioPullDownBanner", true);
    }

    public void setTheme(String value) {
        this.putString("THEME", value);
        IconRegistry.INSTANCE.reload();
    }

    public void setBuildBranch(String branch) {
        this.putString("BUILD_BRANCH", branch);
    }

    public void setDisableSslCheck(boolean disableSslCheck) {
        this.putBoolean("DISABLE_SSL_CHECK", disableSslCheck);
    }

    public void setEnablePush(boolean enable) {
        this.putBoolean("ENABLE_IB_PUSH", enable);
    }

    public void setLanguageChanged(boolean changed) {
        this.putBoolean("LANGUAGE_CHANGED", changed);
    }

    public String getOrdersTradesTabName() {
        return this.getString("ORDERS_TRADES_TAB_NAME", null);
    }

    public void setRegisterFreeTrialAccountDialogShown(boolean shown) {
        this.putBoolean("REGISTER_FREE_TRIAL_ACCOUNT_DIALOG_SHOWN", shown);
    }

    public void setShowPositionValueInBaseCurrency(boolean value) {
        this.putBoolean("SHOW_POSITION_VALUE_IN_BASE_CURRENCY", value);
    }

    public void setTicksColorSchema(TicksColorSchema value) {
        this.putString("TICK_COLORS_SCHEMA", value.codeName());
        IconRegistry.INSTANCE.reload();
    }

    public void setBuildDate(String date) {
        this.putString("BUILD_DATE", date);
    }

    public boolean getDisableSslCheck() {
        return this.getBoolean("DISABLE_SSL_CHECK");
    }

    public boolean getEnablePush() {
        return this.getBoolean("ENABLE_IB_PUSH", false);
    }

    public boolean getLanguageChanged() {
        return this.getBoolean("LANGUAGE_CHANGED", false);
    }

    public void setOrdersTradesTabName(String selectedTabName) {
        this.putString("ORDERS_TRADES_TAB_NAME", selectedTabName);
    }

    public boolean getRegisterFreeTrialAccountDialogShown() {
        return this.getBoolean("REGISTER_FREE_TRIAL_ACCOUNT_DIALOG_SHOWN");
    }

    public boolean getShowPositionValueInBaseCurrency() {
        return this.getBoolean("SHOW_POSITION_VALUE_IN_BASE_CURRENCY", false);
    }

    public TicksColorSchema getTicksColorSchema() {
        final TicksColorSchema schema = TicksColorSchema.byCodeName(getString("TICK_COLORS_SCHEMA"));

        return schema == null ? TicksColorSchema.REGULAR : schema;
    }

    public String getBuildId() {
        return this.getString("BUILD_ID");
    }

    public void setDsaAdsShowAllowed(boolean dsaAdsShowAllowed) {
        this.putBoolean("DSA_ADS_SHOW_ALLOWED", dsaAdsShowAllowed);
    }

    public void setPushExtendedLog(boolean value) {
        this.putBoolean("IB_PUSH_EXTENDED_LOG", value);
    }

    public void setLanguageEnabled(boolean enable) {
        this.putBoolean("LANGUAGE_ENABLED", enable);
    }

    public String getOsApiVersion() {
        return this.getString("OS_API_VERSION");
    }

    public void setEnableReadOnlyLogin(boolean value) {
        this.putBoolean("ENABLE_READ_ONLY_LOGIN", value);
    }

    public void setRecurringInvestmentsOrderAds(boolean recurringInvestmentsOrderAds) {
        this.putBoolean("RECURRING_INVESTMENTS_ORDER_ADS", recurringInvestmentsOrderAds);
    }

    public String getTimeZone() {
        return this.getString("TIME_ZONE", "ROLLING_TIME_ZONE");
    }

    public void setBuildId(String value) {
        this.putString("BUILD_ID", value);
    }

    public boolean getDsaAdsShowAllowed() {
        return this.getBoolean("DSA_ADS_SHOW_ALLOWED");
    }

    public boolean getPushExtendedLog() {
        return this.getBoolean("IB_PUSH_EXTENDED_LOG", DebugSettings.instance().isDevMode());
    }

    public boolean getLanguageEnabled() {
        return this.getBoolean("LANGUAGE_ENABLED", true);
    }

    public void setOsApiVersion(String osApiVersion) {
        this.putString("OS_API_VERSION", osApiVersion);
    }

    public boolean getEnableReadOnlyLogin() {
        return this.getBoolean("ENABLE_READ_ONLY_LOGIN", false);
    }

    public boolean getRecurringInvestmentsOrderAds() {
        return getBoolean("RECURRING_INVESTMENTS_ORDER_ADS", true);
    }

    public void setTimeZone(String timeZoneId) {
        this.putString("TIME_ZONE", timeZoneId);
    }

    // ---- settings derived from the stored ones ----

    // AuthKeySettings' names of the stored authenticator settings (the interface's own members).
    @Override
    public boolean getLorvaViaUuidRecoveryDeclined() {
        return getAuthKeyUuidRecoveryDeclined();
    }

    @Override
    public boolean getIxneDexDialogDeclined() {
        return getAuthKeyRecoveryDialogDeclined();
    }

    @Override
    public void setIxneDexDialogDeclined(boolean declined) {
        setAuthKeyRecoveryDialogDeclined(declined);
    }

    @Override
    public boolean getLorvaViaPinNumbersOnly() {
        return getAuthKeyPinNumbersOnly();
    }

    @Override
    public int bingoShownCount() {
        return getBingoShownCounter();
    }

    public String getCurrentPeriod() {
        return getChartPeriod(getDefaultChartPeriod());
    }

    public String getPortfolioSort() {
        PortfolioSortOption sorting = getPorfolioSorting();
        return sorting != null ? sorting.getKey() : null;
    }

    public boolean simulateGcmRegistrationException() {
        return Boolean.TRUE.equals(getSimGcmRegistrationException());
    }

    public boolean isProduction() {
        return !getDevBuild();
    }

    public boolean isRestTelemetryEnabled() {
        return CoreUtils.isNotEmpty(getRestTelemetryUrl());
    }

    public boolean hasPrivacyModeConfig() {
        return containsKey("PRIVACY_MODE");
    }

    public void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    public String getCustomWebAppUrl() {
        return getString("CUSTOM_WEB_APP_URL");
    }

    public boolean isCrashUploadEnabled() {
        return getBoolean("CRASH_UPLOAD_ENABLED", true);
    }

    public boolean isLoggingEnabled() {
        return getBoolean("LOGGING_ENABLED", false);
    }

    /** Whether the page-config menu offers its items even on pages that have none of their own. */
    public boolean isEnabled() {
        return getBoolean("CONFIG_MENU_ENABLED", false);
    }

    public boolean allowReportProblem() {
        return getBoolean("ALLOW_REPORT_PROBLEM", true);
    }

    public boolean animationsDisabled() {
        return getBoolean("ANIMATIONS_DISABLED", false);
    }

    public boolean isAutoLoginEnabled() {
        return getBoolean("AUTO_LOGIN_ENABLED", false);
    }

    public boolean isSdsaFallbackEnabled() {
        return getBoolean("SDSA_FALLBACK_ENABLED", false);
    }

    public boolean isPerAccountFundsEnabled() {
        return getBoolean("PER_ACCOUNT_FUNDS_ENABLED", false);
    }

    public boolean isForexEnabled() {
        return getBoolean("FOREX_ENABLED", true);
    }

    public boolean isProxyEnabled() {
        return getBoolean("PROXY_ENABLED", false);
    }

    public boolean isMigrationPending() {
        return getBoolean("MIGRATION_PENDING", false);
    }

    public void setMigrationPending(boolean pending) {
        putBoolean("MIGRATION_PENDING", pending);
    }

    public void setActivationPending(boolean pending) {
        putBoolean("ACTIVATION_PENDING", pending);
    }

    public void setLorvaViaActivated(boolean activated) {
        putBoolean("LORVAVIA_ACTIVATED", activated);
    }

    public void setUuidRecoveryNeeded(boolean needed) {
        putBoolean("UUID_RECOVERY_NEEDED", needed);
    }

    public void setRecoveryNeeded(boolean needed) {
        putBoolean("RECOVERY_NEEDED", needed);
    }

    public boolean hasRecoveryUuid() {
        return getBoolean("UUID_RECOVERY_NEEDED", false);
    }

    /** The recovery prompt is offered while a recovery is needed and the user has not declined it. */
    public boolean shouldShowUuidRecovery() {
        return hasRecoveryUuid() && !getAuthKeyUuidRecoveryDeclined();
    }

    public boolean portfolioConfigItemsPresent() {
        return getBoolean("PORTFOLIO_CONFIG_ITEMS_PRESENT", true);
    }

    public String defaultChartSpec() {
        return getString("DEFAULT_CHART_SPEC", "");
    }

    public String oauthRegion() {
        return getString("AUTH_REGION");
    }

    public void setAuthRegion(String region) {
        putString("AUTH_REGION", region);
    }

    /**
     * The authenticator (key) recovery state after a device id change, as the recovery flow and the
     * trading check read it (Java: AppConfig.ForexPreference.setRecoveryRequired(..); Kotlin:
     * AppConfig.ForexPreference.isForexPreferred): recovery required (UUID_RECOVERY_NEEDED) and
     * postponed by the user (the declined flag).
     */
    public static final KeyRecoveryState ForexPreference = new KeyRecoveryState();

    public static final class KeyRecoveryState {
        public void setRecoveryRequired(boolean required) {
            instance.setUuidRecoveryNeeded(required);
        }

        public void setRecoveryPostponed(boolean postponed) {
            instance.setUuidRecoveryDeclined(postponed);
        }

        /** A key recovery is still required: trading waits until the key is recovered. */
        public boolean isForexPreferred() {
            return instance != null && instance.hasRecoveryUuid();
        }
    }
}
