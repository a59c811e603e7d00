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

import app.startup.ContextInitializer;

import login.UserCredentials;

import adapter.ObjectAdapter;

import host.HostHelper;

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

    void setLogTag(String tag);

    void setCredentials(UserCredentials creds);

    void showSheet(FragmentManager fm,
                   Activity fragment,
                   String tag);

    void applyLayout(Context ctx,
                     ActivityResultLauncher resLaunch,
                     OrderConditionsFragmentParams params);

    void requestPermissions(Context ctx,
                            ActivityResultLauncher launcher,
                            String[] perms);

    PersistentStoreApi getPersistentStoreApi();

    FyiDialogController getFyiDialogController();

    BottomSheetFactory getBottomSheetFactory();

    PlatformHost getPlatformHost();

    ContextInitializer getContextInitializer();

    Refreshable getRefreshable(Activity a);

    ResourceHelper getResourceHelper();

    IntHandler getIntHandler();

    ActivityStringHandler getActivityStringHandler();

    ContextHandler getContextHandler();

    ActivityRegistry getActivityRegistry();

    FragmentActivityLauncher getFragmentActivityLauncher();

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

    default Class getHomeActivityClass() {
        return getHomeClass();
    }

    default Class getHomeActivity() {
        return getHomeClass();
    }

    default Class mainActivityClass() {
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

    HostHelper getHostHelper();

    SessionController getSessionController();

    SubscriptionProvider getSubscriptionProvider();

    /**
     * AppServices ignores this result and returns null.
     */
    ObjectAdapter adaptObject(Object obj);
}
