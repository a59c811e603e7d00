/*
 * Maps screen names to the activity and fragment classes and the intents the app starts.
 * Implementers supply the abstract getters and intent builders. Each default method is built on
 * one of them, on AppServices, or on the launcher class, so overriding one abstract getter changes
 * every alias that uses it. Defaults that go through AppServices need the facade installed with
 * AppServices.setServices before they are called.
 */
package app.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.shared.web.WebAppParams;

/**
 * Lookup of activity and fragment classes and launch intents by name; PlatformBridge2 holds the
 * one implementation. Intent methods build the launch intent with their arguments.
 */
public interface ActivityRegistry {
    /**
     * Return types are raw Class, so the compiler does not check whether a getter returns an
     * activity class or a fragment class.
     */
    Class quotesFragment();
    Class lorvaViaChallengeClass();
    Class alertEditClass();
    Class selectInstrumentClass();
    Class selectScannerTypeClass();
    Class conditionEditClass();
    Class scannerClass();
    Class lorvaViaChallengeSingleClass();
    Class manageDevicesClass();
    Class calendarClass();
    Class marketsFragmentClass();
    Class ordersTradesFragmentClass();
    Class ordersTradesActivityClass();
    Class scannerListClass();
    Class marketsClass();
    Class closeAllPositionsClass();
    Class fyiNotificationClass();
    Class notificationClass();
    Class balancesClass();
    Class optionExpirationClass();
    Class ibBotClass();
    Class tradeLaunchpadClass();
    Class filterResultClass();
    Class cyneFenClass();
    Class taxOptimizerClass();
    Class videoClass();
    Class exploreClass();
    Class loginActivityClass();
    Class openAccountClass();
    Class portfolioActivityClass();
    Class quotesClass();
    Class newsFragment();
    Class optionExerciseListClass();
    Class homepageFragment();
    Class welcomeClass();
    Class listWebappClass();
    Intent lorvaViaEnableUserIntent(Context ctx, Uri dynLink);
    Intent lorvaViaCardPreAuthIntent(Context ctx, String userName, String accountEndingDigits, String paToken, String merchant);
    Class gen2WebViewClass();
    Class lorvaViaLandingClass();
    Class recurringInvestmentClass();
    Class lorvaViaCustomerVerificationClass();
    Class queryContractClass();
    Class faqClass();
    Class contractDetailsClass();
    Class portfolioFragment();
    Intent welcomeIntent(Context context);
    Intent newsIntent(Context context, WebAppParams params);
    Intent impactFriendReferralIntent(Context context);
    Intent friendReferralIntent(Context context);
    /**
     * Takes an Activity rather than a Context, unlike the other intent builders here.
     */
    Intent tradingSettingsIntent(Activity activity, Uri dynamicLink);
    Class mtaActivityClass();
    Class mtaClass();
    Class scannersActivityClass();
    Class accountClass();
    Class alraFenClass();
    Class alraFenOrderEntryClass();
    Class alraFenModifyOrderClass();
    Class deliveryIntentClass();
    Class editFiltersClass();
    Class orderEditClass();
    Class contactUsClass();
    Class fullAccessLoginClass();
    Class swapHoldingsClass();
    Class postTradeExperienceClass();

    /** The activity whose screen now opens as a fragment of the root container: the portfolio. */
    default Class migratedActivity() {
        return portfolioActivityClass();
    }

    /**
     * Fragment counterpart of migratedActivity, likewise taken from the portfolio getter.
     */
    default Class migratedFragment() {
        return portfolioFragment();
    }

    // ---- the names callers use (AppServices.screens(), activities(), ...) for the classes above

    /** The home screen (BaseActivity collapses to it). */
    default Class getHomeActivityClasses() { return AppServices.getHomeClass(); }
    /**
     * From here each alias returns the class of the abstract getter it calls. Several names share
     * one getter, so overriding that getter moves each alias that uses it.
     */
    default Class alertEditActivity() { return alertEditClass(); }
    default Class alertEditorClass() { return alertEditClass(); }
    default Class conditionEditorClass() { return conditionEditClass(); }
    default Class cyneFenActivity() { return cyneFenClass(); }
    default Class marketsActivity() { return marketsClass(); }
    default Class notificationsActivity() { return notificationClass(); }
    default Class optionExerciseActivity() { return optionExerciseListClass(); }
    default Class ordersTradesActivity() { return ordersTradesActivityClass(); }
    /**
     * getTradesActivityClass and ordersTradesActivity both return the activity class, while
     * getTradesPage returns the fragment class.
     */
    default Class getTradesActivityClass() { return ordersTradesActivityClass(); }
    default Class getTradesPage() { return ordersTradesFragmentClass(); }
    default Class scannersActivity() { return scannersActivityClass(); }
    default Class scannersFragment() { return scannerListClass(); }
    /**
     * The watchlists alias resolves to the quotes class.
     */
    default Class watchlistsActivity() { return quotesClass(); }
    /**
     * Both web app aliases return the Gen2 web view class.
     */
    default Class webAppActivity() { return gen2WebViewClass(); }
    default Class getWebAppActivityClass() { return gen2WebViewClass(); }
    /**
     * This alias and the four after it, down to activityClass, each return contractDetailsClass().
     */
    default Class contractDetailsActivityClass() { return contractDetailsClass(); }
    default Class contractDetailsActivity() { return contractDetailsClass(); }
    default Class getContractDetailsActivity() { return contractDetailsClass(); }
    default Class getDetailsActivityClass() { return contractDetailsClass(); }
    default Class activityClass() { return contractDetailsClass(); }
    default Class manageDevicesActivity() { return manageDevicesClass(); }
    default Class scannerActivity() { return scannerClass(); }
    /**
     * The scanner setup, scanner type and new-scanner aliases map to editFiltersClass,
     * selectScannerTypeClass and selectInstrumentClass, in that order.
     */
    default Class scannerSetupActivity() { return editFiltersClass(); }
    default Class scannerTypeActivity() { return selectScannerTypeClass(); }
    default Class newScannerActivity() { return selectInstrumentClass(); }
    /**
     * Contract selection and target search both return the query contract class, while swap search
     * returns swapHoldingsClass.
     */
    default Class selectContractActivityClass() { return queryContractClass(); }
    default Class swapSearchActivity() { return swapHoldingsClass(); }
    default Class targetSearchActivity() { return queryContractClass(); }
    /**
     * Both order edit aliases return orderEditClass; orderActivityClass below returns the
     * post-trade class instead.
     */
    default Class getOrderActivity() { return orderEditClass(); }
    default Class orderEditActivity() { return orderEditClass(); }
    /** The screen an order opens once it is submitted (the preview sheet's post-order status screen). */
    default Class orderActivityClass() { return postTradeExperienceClass(); }
    default Class getLoginActivityClass() { return loginActivityClass(); }
    default Class getRecurringInvestClass() { return recurringInvestmentClass(); }

    /** The main screen (the root container). */
    default Class mainActivityClass() { return AppServices.getInstance().getHomeClass(); }

    /**
     * Explicit intent for the home class that the installed facade reports; it throws a
     * NullPointerException if no facade has been installed.
     */
    default Intent createMainIntent(Context context) { return new Intent(context, mainActivityClass()); }

    /** The start screen, the app's launcher: where a logged-out user is routed. */
    default Class getStartActivityClass() { return sab.gt.activity.launcher.LauncherActivity.class; }

    /**
     * launchActivityClass and getMainActivity both return the start screen, not mainActivityClass.
     * getStartActivityClass names the launcher class itself, so it gives that class unless an
     * implementation overrides it.
     */
    default Class launchActivityClass() { return getStartActivityClass(); }

    default Class getMainActivity() { return getStartActivityClass(); }
}
