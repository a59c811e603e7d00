package app.config;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentManager;

import app.activity.base.Refreshable;
import app.activity.orders.orderconditions.OrderConditionsFragmentParams;

import shared.app.BaseTwsPlatform;

import app.shared.fyi.FyiDialogController;
import app.shared.persistent.PersistentStoreApi;


import login.UserCredentials;



/**
 * Host-provided implementation behind AppServices; each method maps to the static wrapper of the
 * same name.
 */
public interface AppFacade {

    void setActivity(Activity a);

    Activity getCurrentActivity();

    ActivityLauncher getActivityLauncher();

    // Intents
    AppIntentFactory getAppIntentFactory();

    IntentProvider2 getIntentProvider2();

    FullIntentProvider getFullIntentProvider();

    StringIntentProvider getStringIntentProvider();

    TwoArgIntentProvider getTwoArgIntentProvider();

    LaunchIntentProvider getLaunchIntentProvider();

    ExtendedIntentProvider getExtendedIntentProvider();

    ActivityNavigator getActivityNavigator();

    PortfolioNavigator getPortfolioNavigator();

    OptionsNavigator getOptionsNavigator();

    RecordNavigator getRecordNavigator();

    IntentFactory getIntentFactory();

    Class getHomeClass();

    //Service access
    boolean isReady();

    boolean isLoggedIn();

    void initPlatform(BaseTwsPlatform.PlatformContext ctx);

    void onLoginSucceeded(UserCredentials credentials);

    void startOrderConditions(Context ctx, ActivityResultLauncher launcher, OrderConditionsFragmentParams fragmentParams);

    void startOneCancelsAnother(Context ctx, ActivityResultLauncher launcher, String[] firstLegSecTypeCodes);

    PersistentStoreApi getPersistentStore();

    FyiDialogController getFyiDialogController();

    BottomSheetFactory getBottomSheetFactory();

    PlatformHost getPlatformHost();

    Refreshable getRefreshable(Activity a);

    ResourceHelper getResourceHelper();

    IntHandler getIntHandler();

    ActivityStringHandler getActivityStringHandler();

    ContextHandler getContextHandler();

    ActivityRegistry getActivityRegistry();

    byte[] getKeyBytes();

    void showProgressMessage(String message);

    void clearAppServices();

    /** The class of the activity on screen. */
    Class getCurrentClass();

    void runOnPlatformThread(Runnable run);

    FragmentActivityLauncher getFragmentActivityLauncher();

    config.ConverterIntents getConverterIntents();

    config.StockScannerLauncher getStockScannerLauncher();

    Application getApplication();

    default Context getContext() {
        return getApplication();
    }

    default Class loginActivityClass() {
        return getActivityRegistry().loginActivityClass();
    }

    default Class getPortfolioFragmentClass() {
        return getActivityRegistry().portfolioFragment();
    }

    default Class getHomepageFragmentClass() {
        return getActivityRegistry().homepageFragment();
    }

    // ---- the names callers use for the application and the registry's classes

    default Application application() {
        return getApplication();
    }

    default Context appContext() {
        return getApplication();
    }

    /** The user turned the TradingView chart off in the settings (TRADING_VIEW_CHART, on by default). */
    default boolean isTradingViewDisabled() {
        return !app.shared.persistent.AppConfig.instance.getTradingViewChart();
    }

    /** The platform's context (the application), as the IB Key platform accessors take it. */
    default Context platform() {
        return getApplication();
    }

    default Context getPlatform() {
        return getApplication();
    }

    /** The quotes page's subscription (the grid page controller). */
    default app.quotes.QuotesDataHost quotesSubscription() {
        return getSubscriptionProvider().quotesSubscription();
    }

    /** The text color of a value by its sign (BaseUIUtil.getValueColor). */
    default int getValueColor(String value, Context context) {
        return app.shared.util.BaseUIUtil.getValueColor(value, context);
    }

    /** Registers the host's subscription with the app's live subscriptions. */
    default void registerHost(app.shared.activity.base.ActivityStateHost host) {
        getSubscriptionProvider().registerSubscription(host);
    }

    /** A "don't show again" flag is set (a key stored with an empty value). */
    default boolean isFlagSet(String key) {
        return getPersistentStore().isFlagSet(key);
    }

    default void dontShowAgain(String key) {
        getPersistentStore().putEmptyMessage(key);
    }

    /** A dialog the user chose never to see again (TwsDialogFragment). */
    default boolean isSuppressed(String dialogId) {
        return isFlagSet(dialogId);
    }

    default void suppressDialog(String dialogId) {
        dontShowAgain(dialogId);
    }

    /** The contract selector callbacks registered under the code. */
    default app.contract.state.ContractSelectorCallbacks getCallback(int code) {
        return getSubscriptionProvider().getContractSelector(code);
    }

    default Context context() {
        return getApplication();
    }

    default Application getApp() {
        return getApplication();
    }

    /** The application object itself (TwsApp). */
    default sab.gt.app.TwsApp getServices() {
        return (sab.gt.app.TwsApp) getApplication();
    }

    default android.content.Intent getImpLensSettingStartIntent(Context context) {
        return getAppIntentFactory().createLensSettingsImpactIntent(context);
    }

    default Class getHomeActivityClass() {
        return getHomeClass();
    }

    default Class getHomeActivity() {
        return getHomeClass();
    }

    default Class mainActivityClass() {
        return getHomeClass();
    }

    /** The first page of the main screen: the home page. */
    default Class mainFragmentClass() {
        return getActivityRegistry().homepageFragment();
    }

    /** The page the root container shows first (the home page). */
    default Class defaultPage() {
        return mainFragmentClass();
    }

    /** The web app of a contract's trade (title, company name, trade and allocation ids), from the intent factory. */
    default android.content.Intent createWebAppIntentForContract(Context context, int conid, String title, String companyName,
                                                                 String ordId, String alcId) {
        return getIntentFactory().createWebAppIntent(context, conid, title, companyName, ordId, alcId);
    }

    /** The combo web app opened on the given startup screen, from the intent factory. */
    default android.content.Intent createWebAppIntent(Context context, app.trader.shared.options.OptionsUtils.ComboWebAppStartupMode mode) {
        return getIntentFactory().createStartupIntent(context, mode);
    }

    /** The mobile trading assistant is allowed for the session (its notification settings are shown). */
    default boolean isMtaSupported() {
        return control.Control.getInstance().getCacheManager().isMobileTradingAssistantEnabled();
    }

    /** Debug logging is on: screen-state messages go to the app's log rather than logcat. */
    default boolean useAppLogger() {
        return utils.MessageUtils.hasExtLog();
    }

    /** Debug runs fail on misuse (a resource read before the resources are set) instead of going on. */
    default boolean isStrictMode() {
        return control.Control.isDebugMode();
    }

    /** Opens the bulletin screen with the request code (bulletin links; as the header's bulletin icon does). */
    /** FX precise orders are withheld from the settings (feature RESTRICT_FX_PRECISE_ORDERS). */
    default boolean isFxPreciseOrdersRestricted() {
        return control.Control.getInstance().getCacheManager().isFxPreciseOrdersRestricted();
    }

    /** Login on startup is not offered (feature DISABLE_EXPRESS_LOGIN). */
    default boolean isExpressLoginDisabled() {
        return control.Control.getInstance().getCacheManager().isExpressLoginDisabled();
    }

    /** The option chain screen on the contract's chain parameters (contract details' options button). */
    default android.content.Intent createOptionChainIntent(androidx.fragment.app.FragmentActivity activity,
                                                           app.trader.shared.options.OptionsUtils.OptionsParams params) {
        return AppServices.optionsNavigator().buildOptionChainIntent(activity, params);
    }

    default void openActivity(Activity activity, int requestCode) {
        getFyiDialogController().showDialogWithRequestCode(activity, requestCode);
    }

    /** The popup that shows a bulletin (BulletinsMessageHandler: the bulletin id goes in its arguments). */
    default androidx.fragment.app.DialogFragment createBulletinDialog() {
        return new sab.gt.activity.bulletin.BulletinFragmentDialog();
    }

    /** The page a new root container opens on ("sab.gt.root.fragment"): the default page. */
    default Class getRootFragment() {
        return defaultPage();
    }

    /** The portfolio page of the root container. */
    default Class portfolioPage() {
        return getActivityRegistry().portfolioFragment();
    }

    /** The activity the screens collapse to before login opens (the home activity). */
    default Class baseActivity() {
        return getHomeClass();
    }

    default Class getContractDetailsActivity() {
        return getActivityRegistry().contractDetailsClass();
    }

    default Class getContractDetailsActivityClass() {
        return getActivityRegistry().contractDetailsClass();
    }

    default Class getContractDetailsClass() {
        return getActivityRegistry().contractDetailsClass();
    }

    default Class contractDetailsActivityClass() {
        return getActivityRegistry().contractDetailsClass();
    }

    default Class getContractDetailsActivity2() {
        return getActivityRegistry().contractDetailsClass();
    }

    default Class legacyContractDetailsActivity() {
        return getActivityRegistry().contractDetailsClass();
    }

    default Class getAlraFenActivity() {
        return getActivityRegistry().alraFenClass();
    }

    default Class getCalendarActivity() {
        return getActivityRegistry().calendarClass();
    }

    default Class getConditionActivityClass() {
        return getActivityRegistry().conditionEditClass();
    }

    default Class getDefaultWebAppClass() {
        return getActivityRegistry().gen2WebViewClass();
    }

    default Class getFyiActivityClass() {
        return getActivityRegistry().fyiNotificationClass();
    }

    default Class getOrderActivityClass() {
        return getActivityRegistry().orderEditClass();
    }

    default Class getOrderEditActivity() {
        return getActivityRegistry().orderEditClass();
    }

    default Class orderEditActivityClass() {
        return getActivityRegistry().orderEditClass();
    }

    default Class orderEntryActivityClass() {
        return getActivityRegistry().orderEditClass();
    }

    default Class getOrderTicketClass() {
        return getActivityRegistry().orderEditClass();
    }

    default Class orderStatusActivityClass() {
        return getActivityRegistry().ordersTradesActivityClass();
    }

    default Class getQuotesClass() {
        return getActivityRegistry().quotesClass();
    }

    default Class getScannerActivity() {
        return getActivityRegistry().scannerClass();
    }

    default Class scannerActivityClass() {
        return getActivityRegistry().scannerClass();
    }

    default Class ibotActivityClass() {
        return getActivityRegistry().ibBotClass();
    }

    default Class optionExpirationListActivity() {
        return getActivityRegistry().optionExpirationClass();
    }

    default Class portfolioActivityClass() {
        return getActivityRegistry().portfolioActivityClass();
    }

    default Class getTaxOptimizerWebActivity() {
        return getActivityRegistry().taxOptimizerClass();
    }

    SessionController getSessionController();

    SubscriptionProvider getSubscriptionProvider();

    // ---- names the screens use for the session and links

    /** An app link (the app's own scheme) opened by the app itself: the launcher's deep-link filter takes it. */
    default android.content.Intent createLinkIntent(Activity activity, android.net.Uri uri) {
        return new android.content.Intent(android.content.Intent.ACTION_VIEW, uri).setPackage(activity.getPackageName());
    }

    default session.UserSession getUserSession() {
        return shared.app.BaseClient.getInstance().getUserSession();
    }

    default String getSessionUser() {
        return shared.app.BaseClient.getInstance().getUserName();
    }

    /** The app's session client (login, tokens, the session's notification handlers). */
    default shared.app.BaseClient client() {
        return shared.app.BaseClient.getInstance();
    }

    default shared.app.HostCallbacks getHostCallbacks() {
        return shared.app.BaseClient.getInstance().getHostCallbacks();
    }

    default shared.app.HostCallbacks currentHost() {
        return getHostCallbacks();
    }

    default boolean isLiveMode() {
        return shared.app.BaseClient.getInstance().isLiveSession();
    }

    default boolean isPaidAccount() {
        return shared.app.BaseClient.getInstance().isPaidLogin();
    }

    default com.connection.connect.ConnectionParams getConnectionParams(com.connection.connect.Environment2 environment) {
        return shared.app.BaseClient.getInstance().getConnectionParams(environment);
    }

    default boolean isPnlEnabled() {
        return control.Control.getInstance().getCacheManager().isContractPnlEnabled();
    }

    /** Drops the server connection (the login response asked for it); the reconnect logic takes over. */
    default void dropConnection() {
        control.Control.getInstance().disconnectWithDefaults("dropConnection", false);
    }

    default Class getLoginActivityClass() {
        return loginActivityClass();
    }

    /** The one-time hints (feature intros) the user has seen. */
    default app.shared.persistent.FeatureIntroManager getHints() {
        return app.shared.persistent.FeatureIntroManager.getInstance();
    }

    default Class contractDetailsActivity() {
        return getActivityRegistry().contractDetailsClass();
    }

    default Class getAlertsClass() {
        return getActivityRegistry().alertEditClass();
    }
    /** Lite mode: a trading session whose features mark the lite user (no read-only access). */
    default boolean isLiteMode() {
        return !shared.app.BaseClient.isReadOnlyAccount()
                && control.Control.getInstance().allowedFeatures().isLiteUserEnabled();
    }

    /** Full mode: a trading session that is neither read-only nor lite. */
    default boolean isFullMode() {
        return !shared.app.BaseClient.isReadOnlyAccount()
                && !control.Control.getInstance().allowedFeatures().isLiteUserEnabled();
    }
    /** A transmit waits for the terms dialog (dialog 94) until the user accepted the terms once (BaseClient.isUpgradeBlocked). */
    default boolean isOrderConfirmationRequired() {
        return client().isUpgradeBlocked();
    }

    /**
     * The second-factor screen's optional panel (other ways to get the code) is shown when the settings allow
     * another second factor (ALLOW_OTHER_SECOND_FACTOR, as the second-factor choice reads it).
     */
    default boolean isOptionalPanelEnabled() {
        return app.shared.persistent.AppConfig.instance.allowOtherSecondFactor();
    }

    /** The read-only access controller of the session (BaseClient keeps one, made on first use). */
    default shared.app.ReadOnlyAccessController getReadOnlyAccessController() {
        return shared.app.BaseClient.getInstance().getReadOnlyController();
    }
}
