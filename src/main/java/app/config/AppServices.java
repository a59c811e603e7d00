/*
 * Static access point to the one AppFacade the app installs with setServices. Most static methods
 * read the services field and forward to a facade getter, often under several alias names, so
 * these forwarders throw a NullPointerException before setServices runs; isInitialized and
 * hasSessionController are the null-safe checks. A few helpers skip the facade and read Control,
 * BaseClient or other singletons directly. The nested helpers and the settings objects are static
 * singletons made at class load, except header notifications, which are built on each call.
 */
package app.config;

import android.app.Activity;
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
 * Abstract and made up only of static members, so it is not instantiated directly; its state lives
 * in static fields.
 */
public abstract class AppServices {

    /**
     * Stores the same facade in both public fields. instance(), getInstance() and the forwarders
     * read services, so a direct write to one field is not seen through the other.
     */
    public static void setServices(AppFacade services) {
        AppServices.services = services;
        AppServices.instance = services;
    }

    /** The installed facade under the name Kotlin callers use (AppServices.instance.services). */
    public static AppFacade instance;

    /**
     * Read by every forwarder below; null until setServices runs.
     */
    public static AppFacade services;

    /** The installed facade; callers reach its members through instance() or getInstance(). */
    public static AppFacade instance() {
        return services;
    }

    public static AppFacade getInstance() {
        return services;
    }

    /**
     * The registry aliases below each call getActivityRegistry() on the facade and differ only in
     * name.
     */
    public static ActivityRegistry activityRegistry() {
        return services.getActivityRegistry();
    }

    /** The activity and fragment classes, under the names callers use for the registry. */
    public static ActivityRegistry screens() {
        return services.getActivityRegistry();
    }

    public static ActivityRegistry activities() {
        return services.getActivityRegistry();
    }

    public static ActivityRegistry activityClasses() {
        return services.getActivityRegistry();
    }

    public static ActivityRegistry getActivityClasses() {
        return services.getActivityRegistry();
    }

    public static ActivityRegistry getRouter() {
        return services.getActivityRegistry();
    }

    public static ActivityRegistry getRootPages() {
        return services.getActivityRegistry();
    }

    public static ActivityRegistry factory() {
        return services.getActivityRegistry();
    }

    public static ActivityRegistry activityFactory() {
        return services.getActivityRegistry();
    }

    public static ActivityRegistry contractDetails() {
        return services.getActivityRegistry();
    }

    public static ActivityRegistry navigator() {
        return services.getActivityRegistry();
    }

    public static ActivityRegistry getNavigator() {
        return services.getActivityRegistry();
    }

    public static ActivityRegistry getLauncher() {
        return services.getActivityRegistry();
    }

    /**
     * Short name for the lens intent factory; it makes the same call as getAppIntentFactory().
     */
    public static AppIntentFactory lenses() {
        return services.getAppIntentFactory();
    }

    public static OptionsNavigator optionsNavigator() {
        return services.getOptionsNavigator();
    }

    public static OptionsNavigator optionsIntents() {
        return services.getOptionsNavigator();
    }

    public static SubscriptionProvider subscriptions() {
        return services.getSubscriptionProvider();
    }

    public static RecordNavigator getDetailsNavigator() {
        return services.getRecordNavigator();
    }

    public static ActivityLauncher getActivityStarter() {
        return services.getActivityLauncher();
    }

    public static SessionController sessionController() {
        return services.getSessionController();
    }

    /**
     * Null-safe: false when no facade is installed and also when the facade has no session
     * controller; the && skips the getter when services is null.
     */
    public static boolean hasSessionController() {
        return services != null && services.getSessionController() != null;
    }

    /**
     * Same test as hasSessionController.
     */
    public static boolean isSessionAvailable() {
        return hasSessionController();
    }

    public static Activity currentActivity() {
        return services.getCurrentActivity();
    }

    public static Activity getTopActivity() {
        return services.getCurrentActivity();
    }

    public static Activity topActivity() {
        return services.getCurrentActivity();
    }

    /**
     * Returns the current activity when there is one, else the application, so a context is
     * available whenever the facade's application is set.
     */
    public static Context getActivityContext() {
        Activity activity = services.getCurrentActivity();
        return activity != null ? activity : services.getApplication();
    }

    /** The facade, for its getApplication() / getContext(). */
    public static AppFacade getApplication() {
        return services;
    }

    public static AppFacade appContext() {
        return services;
    }

    public static AppFacade getContextHolder() {
        return services;
    }

    public static AppFacade getContextProvider() {
        return services;
    }

    public static AppFacade getApplicationInstance() {
        return services;
    }

    public static AppFacade app() {
        return services;
    }

    public static BottomSheetFactory getBottomSheetFactory() {
        return services.getBottomSheetFactory();
    }

    /**
     * Hands the platform context to the facade; the facade must already be installed.
     */
    public static void initPlatform(BaseTwsPlatform.PlatformContext ctx) {
        services.initPlatform(ctx);
    }


    /** Starts a login with these credentials (the login screen's path). */
    public static void startLogin(UserCredentials credentials) {
        services.onLoginSucceeded(credentials);
    }

    /**
     * Same call as startLogin: both pass the credentials to the facade's onLoginSucceeded.
     */
    public static void setCredentials(UserCredentials creds) {
        services.onLoginSucceeded(creds);
    }

    public static Activity getCurrentActivity() {
        return services.getCurrentActivity();
    }

    public static void setActivity(Activity a) {
        services.setActivity(a);
    }

    public static Class getHomeClass() {
        return services.getHomeClass();
    }

    public static void startOrderConditions(Context ctx,
                                            ActivityResultLauncher launcher,
                                            OrderConditionsFragmentParams fragmentParams) {
        services.startOrderConditions(ctx, launcher, fragmentParams);
    }

    public static void startOneCancelsAnother(Context ctx,
                                              ActivityResultLauncher launcher,
                                              String[] firstLegSecTypeCodes) {
        services.startOneCancelsAnother(ctx, launcher, firstLegSecTypeCodes);
    }

    public static boolean isReady() {
        return services.isReady();
    }

    public static AppIntentFactory getAppIntentFactory() {
        return services.getAppIntentFactory();
    }

    /**
     * The only check here for the facade alone; test it before calling a forwarder when the facade
     * may not yet be installed.
     */
    public static boolean isInitialized() {
        return services != null;
    }

    public static boolean isLoggedIn() {
        return services.isLoggedIn();
    }

    public static FullIntentProvider getFullIntentProvider() {
        return services.getFullIntentProvider();
    }

    public static Refreshable getRefreshable(Activity a) {
        return services.getRefreshable(a);
    }

    public static ContextHandler getContextHandler() {
        return services.getContextHandler();
    }

    public static TwoArgIntentProvider getTwoArgIntentProvider() {
        return services.getTwoArgIntentProvider();
    }

    public static ResourceHelper getResourceHelper() {
        return services.getResourceHelper();
    }

    public static ActivityStringHandler getActivityStringHandler() {
        return services.getActivityStringHandler();
    }

    public static ActivityRegistry getActivityRegistry() {
        return services.getActivityRegistry();
    }

    public static IntentProvider2 getIntentProvider2() {
        return services.getIntentProvider2();
    }

    public static FragmentActivityLauncher getFragmentActivityLauncher() {
        return services.getFragmentActivityLauncher();
    }

    public static LaunchIntentProvider getLaunchIntentProvider() {
        return services.getLaunchIntentProvider();
    }

    public static ExtendedIntentProvider getExtendedIntentProvider() {
        return services.getExtendedIntentProvider();
    }

    public static PlatformHost getPlatformHost() {
        return services.getPlatformHost();
    }

    public static OptionsNavigator getOptionsNavigator() {
        return services.getOptionsNavigator();
    }

    public static PortfolioNavigator getPortfolioNavigator() {
        return services.getPortfolioNavigator();
    }

    public static FyiDialogController getFyiDialogController() {
        return services.getFyiDialogController();
    }

    public static IntentFactory getIntentFactory() {
        return services.getIntentFactory();
    }

    public static StringIntentProvider getStringIntentProvider() {
        return services.getStringIntentProvider();
    }

    public static ActivityLauncher getActivityLauncher() {
        return services.getActivityLauncher();
    }

    /**
     * These four persistent store aliases, plus getStore and getDataStore below, each call
     * getPersistentStore() on the facade.
     */
    public static PersistentStoreApi getPersistentStoreApi() {
        return services.getPersistentStore();
    }

    public static PersistentStoreApi getPersistentStore() {
        return services.getPersistentStore();
    }

    public static PersistentStoreApi persistentStore() {
        return services.getPersistentStore();
    }

    public static PersistentStoreApi getPersistentStorage() {
        return services.getPersistentStore();
    }

    public static RecordNavigator getRecordNavigator() {
        return services.getRecordNavigator();
    }

    public static SessionController getSessionController() {
        return services.getSessionController();
    }

    public static SubscriptionProvider getSubscriptionProvider() {
        return services.getSubscriptionProvider();
    }

    public static IntHandler getIntHandler() {
        return services.getIntHandler();
    }

    public static ActivityNavigator getActivityNavigator() {
        return services.getActivityNavigator();
    }

    // ---- names the callers use

    public static control.AllowedFeatures getFeatures() {
        // Reads the cache manager from Control directly, so it does not need the facade; the cache
        // manager is returned as the AllowedFeatures type.
        return control.Control.getInstance().getCacheManager();
    }

    public static control.AllowedFeatures features() {
        return getFeatures();
    }

    /** The accounts and allocations of the session. */
    public static account.AllocationDataHolder accounts() {
        // Also skips the facade and reads the allocation holder from Control.
        return control.Control.getInstance().getAllocationHolder();
    }

    public static ActivityRegistry getAppClasses() {
        return activityRegistry();
    }

    /**
     * The platform and session singletons are read directly, not through the facade.
     */
    public static shared.app.BaseTwsPlatform getPlatform() {
        return shared.app.BaseTwsPlatform.getInstance();
    }

    public static shared.app.BaseClient getSessionManager() {
        return shared.app.BaseClient.getInstance();
    }

    /**
     * Class of the facade's current activity, or null when there is none; the facade itself must
     * be installed.
     */
    public static Class topActivityClass() {
        Activity activity = services.getCurrentActivity();
        return activity != null ? activity.getClass() : null;
    }

    /**
     * A separate accessor from getPersistentStore, which goes through the facade; this one reads
     * the shared storage singleton.
     */
    public static app.shared.persistent.SharedPersistentStorage getSharedStorage() {
        return app.shared.persistent.SharedPersistentStorage.getInstance();
    }

    public static PersistentStoreApi getStore() {
        return services.getPersistentStore();
    }

    /** The live subscriptions, under the name the fragments use to find theirs. */
    public static SubscriptionProvider subscriptionStorage() {
        return services.getSubscriptionProvider();
    }

    public static FyiDialogController getFyiController() {
        return services.getFyiDialogController();
    }

    /** The screens the header's notification icons open (through the platform's FYI controller). */
    public static HeaderNotifications headerNotifications() {
        // Builds a new wrapper on each call, capturing the FYI controller the facade returns at
        // that moment.
        return new HeaderNotifications(services.getFyiDialogController());
    }

    /** Colors of signed values: the theme's positive / negative color, else the primary text color. */
    public static final class ValueColors {
        /**
         * Holds no state, so one shared instance serves every caller.
         */
        public int colorFor(String value, Context context) {
            return app.shared.util.BaseUIUtil.getValueColor(value, context);
        }
    }

    private static final ValueColors VALUE_COLORS = new ValueColors();

    public static ValueColors valueColors() {
        return VALUE_COLORS;
    }

    /** Price changes are colored as signed values. */
    public static ValueColors changeColors() {
        return VALUE_COLORS;
    }

    /** The header's notification button: the same screens. */
    public static HeaderNotifications notificationProvider() {
        // Returns a fresh wrapper, as headerNotifications does.
        return headerNotifications();
    }

    /**
     * Thin wrapper over one FYI controller; each open method forwards to it with the caller's
     * activity.
     */
    public static final class HeaderNotifications {
        /**
         * Fixed at construction, so a controller the facade hands out later is not seen by an
         * existing wrapper.
         */
        private final FyiDialogController controller;

        /**
         * Package-private, so only code in app.config can construct it, as headerNotifications()
         * does.
         */
        HeaderNotifications(FyiDialogController controller) {
            this.controller = controller;
        }

        /**
         * expandLatestUnread reaches the controller unchanged.
         */
        public void openFyi(Activity activity, boolean expandLatestUnread) {
            controller.showDialogCancelable(activity, expandLatestUnread);
        }

        /**
         * Calls setDialogCancelable rather than showDialogCancelable, with the same arguments.
         */
        public void openTwsPush(Activity activity, boolean expandLatestUnread) {
            controller.setDialogCancelable(activity, expandLatestUnread);
        }

        /**
         * Same call as AppFacade.openActivity: the controller gets the activity and the request
         * code.
         */
        public void openBulletin(Activity activity, int requestCode) {
            controller.showDialogWithRequestCode(activity, requestCode);
        }

        /** The platform handles a click on the header notification button itself (true when it did). */
        public boolean handleButtonClick() {
            // The result is whatever the controller's isDialogShowing returns.
            return controller.isDialogShowing();
        }

        /**
         * Alias of openFyi.
         */
        public void openNotifications(Activity activity, boolean expandLatestUnread) {
            openFyi(activity, expandLatestUnread);
        }
    }

    /** The persistent store (data availability of exchanges, ...). */
    public static PersistentStoreApi getDataStore() {
        return services.getPersistentStore();
    }

    /** The activity and fragment classes. */
    public static ActivityRegistry navigation() {
        return services.getActivityRegistry();
    }

    /** The application side of the facade (its context). */
    public static AppFacade platform() {
        return services;
    }

    /** The services the LorvaVia screens use (their platform() context). */
    public static AppFacade lorvaViaServices() {
        return services;
    }

    public static AppFacade environment() {
        return services;
    }

    /** The app's screen classes (login, home, ...). */
    public static AppFacade getConfig() {
        return services;
    }

    /**
     * Created at class load and shared by every caller; it does not depend on the installed
     * facade.
     */
    private static final SubscriptionTracker subscriptionTracker = new SubscriptionTracker();

    /** The subscription of the screen that registered last (SubscriptionTracker). */
    public static SubscriptionTracker getActivityTracker() {
        return subscriptionTracker;
    }

    /** The trade launchpad sheet the activities' trade button opens (the platform's context handler shows it). */
    public static final class TradeLaunchpad {
        public void open(Activity activity) {
            // Passes the activity as the Context of the facade's context handler; the facade must
            // be installed when open runs, not when the object is made.
            services.getContextHandler().handle(activity);
        }
    }

    /**
     * Holds no state; the facade is looked up on each open call.
     */
    private static final TradeLaunchpad TRADE_LAUNCHPAD = new TradeLaunchpad();

    public static TradeLaunchpad tradeLaunchpad() {
        return TRADE_LAUNCHPAD;
    }

    /** Told when the auto-logout timer drops the server connection (the app stayed in background). */
    public interface ConnectionDropHandler {
        /**
         * Has a single method, so a lambda can implement it, as CONNECTION_DROP_HANDLER does.
         */
        void onConnectionDropped();
    }

    /**
     * The web apps' SSO sessions went with the connection: the Gen2 web app containers restart their SSO on
     * the next resume.
     */
    private static final ConnectionDropHandler CONNECTION_DROP_HANDLER =
            () -> sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewFragmentContainer.Companion.setSessionDropped();

    /**
     * Returns the same handler each time; calling it only sets the Gen2 container's
     * session-dropped state.
     */
    public static ConnectionDropHandler connectionDropHandler() {
        return CONNECTION_DROP_HANDLER;
    }

    /**
     * The three settings objects are created once at class load. Note that settings() returns
     * UiSettings while getSettings() returns DisplaySettings.
     */
    private static final UiSettings uiSettings = new UiSettings();
    private static final DisplaySettings displaySettings = new DisplaySettings();
    private static final DataPermissions dataPermissions = new DataPermissions();

    /** The app-wide choices (alert condition picker, dismissed banners, themed context). */
    public static UiSettings settings() {
        return uiSettings;
    }

    /** The table display choices (P&L tag, availability check, leg dash, value color). */
    public static DisplaySettings getSettings() {
        return displaySettings;
    }

    /** The market data availability known for a symbol / exchange label. */
    public static DataPermissions getPermissions() {
        return dataPermissions;
    }
}
