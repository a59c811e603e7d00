/*
 * Routes navigation-menu selections to their destinations and keeps the menu refreshed for one
 * activity. The constructor subscribes to feature-cache results, web-app descriptor loads, config
 * changes and one menu-items provider, and every relevant change goes through refreshTask so that
 * refresh runs on the UI thread. unregister must later undo exactly those subscriptions. A chosen
 * item goes from navigateTo to handleNavItem, then to handleExtras or routeToActivity, which
 * either switches a page, reconfigures or opens a root fragment, opens an SSO browser, or starts
 * an intent. Static helpers decide how a back press is handled and whether the top activity can
 * take an intent in place instead of a new launch.
 */
package app.activity.navmenu;

import androidx.core.app.NotificationManagerCompat;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;

import control.AllowedFeatures;
import control.Control;
import control.EventSink;
import control.LoginStateListener;
import control.LogoffReason;

import links.LinksDescriptor;

import api.LinkType;

import app.activity.base.ActivityHost;
import app.activity.base.ActivityMarker;
import app.activity.base.AsyncUiHost;
import app.activity.base.BaseActivity;
import app.activity.base.BaseActivityController;
import app.activity.base.BaseSingleFragmentActivity;
import app.activity.base.CollapseController;
import app.activity.base.NavigationHost;
import app.activity.base.NavigationRootHost;
import app.activity.base.Refreshable;
import app.activity.base.ViewState;

import sab.gt.activity.converter.CloseCurrenciesActivity;
import sab.gt.activity.converter.ConverterActivity;
import sab.gt.activity.jaltavio.OrdersTradesActivity;
import sab.gt.activity.main.RootContainerActivity;
import app.trade.activity.selectcontract.QueryContractActivity;
import sab.gt.app.R;
import app.shared.activity.base.ActivityEventHandler;
import app.shared.activity.base.RoRwSwitchLogic;
import shared.app.BaseClient;
import shared.app.HostCallbacks;
import shared.app.LogoutHelper;
import app.shared.fyi.NotificationMode;
import app.trader.shared.options.OptionsUtils;
import app.shared.persistent.AppConfig;
import app.shared.persistent.UserPersistentStorage;
import sab.gt.shared.selectcontract.RedirectTarget;
import app.shared.ui.component.UrlLauncher;
import app.shared.util.BaseUIUtil;
import app.shared.util.SelectContractIntents;

import utils.BaseLogger;
import utils.TextSpanUtils;

import app.contract2.SecType;

import app.compat.AndroidResources;

import app.config.AppServices;
import app.config.DialogFactory;
import app.client.Client;
import app.intro.FeedbackUtil;
import app.impact.ImpactMenuItems;
import app.net.CqeManager;
import app.ia.IAPortfolioUtils;
import app.optionchain2.OptionChainHelper;
import app.push2.TwsPushMessageHandler;
import app.navigation.Navigator;
import app.galmeria.NavigateAwayListener;
import sso.AssoAuthenticator;
import ssoserver.SsoAction;
import text.CoreUtils;
import webdriver.RestWebAppDescriptor;

/**
 * Callbacks from cached feature results and from the menu-items provider both end in refreshTask.
 * onEvent ignores every event.
 */
public abstract class NavMenuController implements LoginStateListener, EventSink, Refreshable, MenuItemsProvider.MenuItemsListener {
    /**
     * The prefix uses the runtime class, so log lines name the concrete subclass rather than this
     * class.
     */
    public final BaseLogger logger = new BaseLogger(getClass().getSimpleName() + ": ");
    /**
     * Fixed at construction. unregister reads it to decide whether to remove the three listeners
     * that the constructor added, so the two always agree.
     */
    public final boolean listening;
    public final AppCompatActivity activity;
    /**
     * This same instance is added to and removed from RestWebAppDescriptor, so it must not be
     * replaced. runOnUiThread lets load callbacks from other threads trigger refresh; on the UI
     * thread it runs at once.
     */
    public final Runnable refreshTask = new Runnable() {
        @Override public void run() { activity.runOnUiThread(this::refreshNow); }
        private void refreshNow() {
            refresh();
        }
    };

    /**
     * Returns true when the press was consumed. The start drawer is closed first, then the end
     * drawer; neither check looks at keyCode. Only a BACK key on a navigation root reaches the
     * fallback. For example, BACK on a root activity with both drawers closed and no interactive
     * back action shows the fallback and returns true.
     */
    public static boolean handleBackPress(int keyCode, Activity activity, AbstractNavMenu navMenu) {
        if (navMenu != null && navMenu.getDrawerLayout().isDrawerVisible(GravityCompat.START)) {
            navMenu.getDrawerLayout().closeDrawer(GravityCompat.START);
            return true;
        }
        if (navMenu != null && navMenu.getDrawerLayout().isDrawerVisible(GravityCompat.END)) {
            navMenu.getDrawerLayout().closeDrawer(GravityCompat.END);
            return true;
        }
        // A NavigationHost whose backPressAction yields an interactive ViewState handles the press
        // itself, so in that case the fallback is skipped and false is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK && isNavigationRootActivity(activity) &&
                !(activity instanceof NavigationHost && ((NavigationHost) activity).backPressAction()
                        .filter(state -> ((ViewState) state).isInteractive()).isPresent())) {
            handleBackFallback(activity, navMenu);
            return true;
        }
        return false;
    }

    /**
     * When the config flag is set, the drawer is toggled (nothing happens if navMenu is null).
     * Otherwise the exit dialog is shown instead.
     */
    public static void handleBackFallback(Activity activity, AbstractNavMenu navMenu) {
        boolean showMenuBack = AppConfig.instance.getShowMenuBack();
        if (showMenuBack) {
            if (navMenu != null)
                navMenu.toggleDrawer();
        }
        else
            activity.showDialog(BaseActivityController.DIALOG_EXIT);
    }

    /**
     * An ActivityMarker that is not a NavigationRootHost always counts as a root. A
     * NavigationRootHost counts only while isNavigationRoot returns true.
     */
    public static boolean isNavigationRootActivity(Object activity) {
        return activity instanceof ActivityMarker &&
                (!(activity instanceof NavigationRootHost) || ((NavigationRootHost) activity).isNavigationRoot());
    }

    /**
     * Only an OrdersTradesActivity in search mode returns true. shouldNavigate then refuses to
     * reuse that screen, so a new launch happens instead.
     */
    public static boolean isInOrdersSearchMode(Activity activity) {
        if (activity instanceof OrdersTradesActivity) {
            OrdersTradesActivity otActivity = (OrdersTradesActivity) activity;
            if (otActivity.isInSearchMode())
                return true;
        }
        return false;
    }

    /**
     * True means the given activity is already the intent's target and may handle the intent in
     * place. An intent without a component always yields false.
     */
    public static boolean shouldNavigate(Activity activity, Intent intent) {
        return intent.getComponent() != null &&
                CollapseController.isActivityNamed(activity, intent.getComponent().getClassName()) &&
                !isInOrdersSearchMode(activity) &&
                !isFullAuthMismatch(activity, intent);
    }

    public static boolean canOpenInActivity(Activity activity, Intent intent) {
        return shouldNavigate(activity, intent);
    }

    /**
     * Applies only to QueryContractActivity. The old intent counts as full-auth when the extra is
     * non-null at all, while the new one counts only when its value equals the literal key string.
     * Example: old value set and new extra absent gives true XOR false, which is a mismatch, so
     * the screen is not reused.
     */
    public static boolean isFullAuthMismatch(Activity activity, Intent intent) {
        if (activity instanceof QueryContractActivity) {
            String oldFullAuthExtra = getBundleString(activity.getIntent().getExtras(), "FULLAUTH_EXTRA");
            String newFullAuthExtra = getBundleString(intent.getExtras(), "FULLAUTH_EXTRA");

            return (oldFullAuthExtra != null ^ "FULLAUTH_EXTRA".equals(newFullAuthExtra));
        }
        return false;
    }

    public static String getBundleString(Bundle bundle, String key) {
        return bundle != null ? bundle.getString(key) : null;
    }

    /**
     * Any non-null "no_collapse" value, such as the "true" set by the open* helpers, starts the
     * intent over the current stack. Otherwise the stack is collapsed toward NavMenuBlankActivity,
     * and the intent is started from whichever activity is reported once collapsing ends.
     */
    public static void startNavIntent(final Activity activity, final Intent intent) {
        String noCollapse = intent.getStringExtra("no_collapse");
        if (noCollapse != null)
            BaseUIUtil.startActivityWithResult(activity, intent);
        else
            CollapseController.getInstance().collapseToWithCallback(activity,
                    NavMenuBlankActivity.class, new ActivityEventHandler() {
                        @Override public void onActivityStateChanged(Activity activity, boolean collapsing) {
                            if (!collapsing && activity != null)
                                BaseUIUtil.startActivityWithResult(activity, intent);
                        }
                        // Stops the collapse early at an activity that can take the intent itself,
                        // but never at RootContainerActivity.
                        @Override public boolean isActivityReady(Activity activity) {
                            return canOpenInActivity(activity, intent) && !(activity instanceof RootContainerActivity);
                        }
                    });
    }

    /**
     * The provider is chosen by isInternalBuild, and unregister repeats the same test. The
     * listener is therefore removed from the same provider only while that flag gives the same
     * answer at both times.
     */
    public NavMenuController(AppCompatActivity activity, boolean listening) {
        this.activity = activity;
        this.listening = listening;
        if (listening) {
            Control.getInstance().getCacheManager().addListener(this);
            RestWebAppDescriptor.addLoadListener(refreshTask);
            AppConfig.instance.addListener(this);
        }

        if (AllowedFeatures.isInternalBuild())
            ImpactMenuItems.INSTANCE.addListener(this);
        else
            NavMenuMapProvider.INSTANCE.addListener(this);
    }

    /**
     * Always reports ready, so login-state callbacks are never held back by this controller.
     */
    @Override public boolean isReady() {
        return true;
    }

    /**
     * Only results served from cache trigger a refresh here; fresh results do not.
     */
    @Override public void notifyResult(AllowedFeatures result, boolean fromCache) {
        if (fromCache)
            refreshTask.run();
    }

    @Override public void onEvent(String name, Object value) {
    }

    @Override public void onMenuItemsChanged() {
        refreshTask.run();
    }

    /**
     * Must be called when the owning activity is done with this controller, or the singletons keep
     * references to it and to the activity.
     */
    public void unregister() {
        if (listening) {
            Control.getInstance().getCacheManager().removeListener(this);
            RestWebAppDescriptor.removeLoadListener(refreshTask);
            AppConfig.instance.removeListener(this);
        }

        if (AllowedFeatures.isInternalBuild())
            ImpactMenuItems.INSTANCE.removeListener(this);
        else
            NavMenuMapProvider.INSTANCE.removeListener(this);
    }

    public void navigateTo(NavMenuItemDescriptor navMenuItem) {
        // A NavigateAwayListener gets to finish or confirm leaving first, and the item is handled
        // only once it invokes the callback.
        if (activity instanceof NavigateAwayListener)
            ((NavigateAwayListener) activity).navigateAway(() -> handleNavItemLater(navMenuItem));
        else
            handleNavItem(navMenuItem);
    }

    /**
     * The first source that applies wins: the item's action, then intent extras, then the
     * right-badge link type, then the links descriptor, and finally the target class or nav
     * target. Any intent that carries extras is fully handled by the extras path, so its badge and
     * descriptor are never consulted.
     */
    public final void handleNavItem(NavMenuItemDescriptor navMenuItem) {
        Runnable r = navMenuItem.getAction();
        if (r != null) {
            r.run();
            return;
        }

        LinksDescriptor desc = navMenuItem.getLinksDescriptor();
        LinkType linkType = navMenuItem.getRightBadge();
        Intent intent = navMenuItem.getIntent();

        Bundle content = intent != null ? intent.getExtras() : null;
        if (content != null) {
            // This key puts the whole extras dispatch behind the authorization check; the context
            // passed back is not used afterward.
            if (content.get("FULLAUTH_CUSTOM_NAV_EXTRA") != null) {
                RoRwSwitchLogic.startIfAuthorized(activity, context -> handleExtrasAuthorized(content, intent, navMenuItem, (Context) context));
            } else {
                handleExtras(content, intent, navMenuItem);
            }
            return;
        }

        if (linkType != null) {
            AssoAuthenticator.requestUrlViaLinks(activity, linkType);
            return;
        }

        if (desc != null) {
            TextSpanUtils.openLinkDescriptor(desc);
            return;
        }

        routeToActivity(navMenuItem.getTargetClass(), navMenuItem.getNavTarget(), intent);
    }

    /**
     * Entry point for the deferred callback from navigateAway. It behaves exactly like
     * handleNavItem.
     */
    public final void handleNavItemLater(final NavMenuItemDescriptor navMenuItem) {
        handleNavItem(navMenuItem);
    }

    public final void handleExtrasAuthorized(Bundle content, Intent intent, NavMenuItemDescriptor navMenuItem, Context context) {
        handleExtras(content, intent, navMenuItem);
    }

    /**
     * The keys are tested in a fixed order and the first match returns, so an extras bundle with
     * several keys acts only on the earliest one. Most tests need a non-null value, but the
     * containsKey tests also match a key that maps to null. A bundle with none of these keys falls
     * through to routeToActivity.
     */
    public void handleExtras(Bundle content, Intent intent, NavMenuItemDescriptor navMenuItem) {
        if (content.get("UPGRADE") != null) {
            Client.getInstance().startUpgrade();
            return;
        }
        // Without a live session a confirmation dialog is shown; with a live session logout
        // happens at once with the regular reason.
        if (content.get("LOGOUT") != null) {
            if (!Client.getInstance().isLiveSession())
                activity.showDialog(BaseActivityController.DIALOG_LOG_OUT);
            else {
                LogoutHelper.logout(LogoffReason.REGULAR);
            }
            return;
        }
        if (content.containsKey("BETA_VERSION_EXTRA")) {
            Client.getInstance().openUrl("https://play.google.com/apps/testing/sab.gt.app", false);
            FeedbackUtil.logFeedbackAction("BETA");
            return;
        }
        if (content.get("NOTIFICATION") != null) {
            launchNotifications(navMenuItem.getTargetClass(), intent);
            return;
        }
        // The item is routed only after authorization succeeds; otherwise nothing is launched from
        // here.
        if (content.get("FULLAUTH_EXTRA") != null) {
            RoRwSwitchLogic.startIfAuthorized(activity, x -> launchNavItem(navMenuItem, intent, (Context) x));
            return;
        }
        if (content.get("CONVERT_EXTRA") != null) {
            // Requires the activity to be a BaseActivity; the cast fails otherwise. The same holds
            // for the feedback and close-currencies paths.
            ConverterActivity.startActivity((BaseActivity) activity, null);
            return;
        }

        if (content.get("IBOT_FEEDBACK") != null) {
            FeedbackUtil.openFeedback(activity);
            return;
        }

        // The side is passed as a character: 'B' for buy and 'S' for sell.
        if (content.get("BUY_ORDER_EXPANDABLE") != null) {
            openOrderPanel('B');
            return;
        }
        if (content.get("SELL_ORDER_EXPANDABLE") != null) {
            openOrderPanel('S');
            return;
        }

        if (content.get("BOOK_TRADER_EXPANDABLE") != null) {
            openAlraFen();
            return;
        }

        if (content.get("OPTIONS_EXPANDABLE") != null) {
            openOptions();
            return;
        }

        if (content.get("CLOSE_CURRENCIES_EXPANDABLE") != null) {
            openCloseCurrencies();
            return;
        }

        if (content.containsKey("MANAGE_MY_ACCOUNT_EXTRA")) {
            Toast.makeText(activity, AndroidResources.getString(R.string.LOGIN_TO_CLIENT_PORTAL), Toast.LENGTH_LONG).show();
            return;
        }

        if (content.containsKey("PENDING_PORTAL_TASKS")) {
            // When no message is pending, the key is still consumed and nothing opens.
            if (CqeManager.getManager().getPendingMessage().isPresent()) {
                CqeManager manager = CqeManager.getManager();
                BaseClient.getInstance().launchSso(activity, manager.getPendingMessage().get());
            }
            return;
        }

        if (content.containsKey("INTERACTIVE_ADVISORS_ID")) {
            IAPortfolioUtils.openInvestActivity(activity);
            return;
        }

        if (content.containsKey("FEEDBACK")) {
            // Marks the feedback tooltip as shown before opening feedback. The source label passed
            // along depends on whether the build is internal.
            UserPersistentStorage.getInstance().setFeedBackTooltipShown(true);
            String clickedFrom = AllowedFeatures.isInternalBuild() ? "Account Summary" : "Navigation Menu";
            ((BaseActivity) activity).getOrCreateFeedbackLogic().showFeedback(clickedFrom);
            return;
        }

        routeToActivity(navMenuItem.getTargetClass(), navMenuItem.getNavTarget(), intent);
    }

    public void onResumeHook() {
    }

    public void onPauseHook() {
    }

    /**
     * The mode extra is written into the caller's intent, which changes that intent, and the
     * intent is then routed with no SSO action.
     */
    public final void launchNotifications(Class targetClass, Intent intent) {
        boolean showPermissionDlg = false;
        HostCallbacks callbacks = AppServices.getInstance().getHostCallbacks();
        if (callbacks != null) {
            boolean permissionPolicy = NotificationManagerCompat.from(activity).areNotificationsEnabled();
            showPermissionDlg = !permissionPolicy;
        }

        // Unread TWS push messages select TWS_PUSH regardless of permission. Otherwise a denied
        // permission selects BULLETIN and a granted one selects FYI. With no host callbacks,
        // permission counts as granted.
        String notificationMode = !TwsPushMessageHandler.getInstance().isEmpty() ? NotificationMode.TWS_PUSH.codeName() :
                showPermissionDlg ? NotificationMode.BULLETIN.codeName() : NotificationMode.FYI.codeName();
        intent.putExtra("sab.gt.fyi.notification_mode", notificationMode);
        routeToActivity(targetClass, null, intent);
    }

    public final void launchNavItem(final NavMenuItemDescriptor navMenuItem, final Intent intent, Context x) {
        routeToActivity(navMenuItem.getTargetClass(), navMenuItem.getNavTarget(), intent);
    }

    /**
     * Opens url through UrlLauncher, deferred behind navigateAway in the same way as navigateTo.
     */
    public void showToast(final String url) {
        if (activity instanceof NavigateAwayListener)
            ((NavigateAwayListener) activity).navigateAway(() -> showToastLater(url));
        else
            UrlLauncher.openUrl(activity, url);
    }

    public final void showToastLater(final String url) {
        UrlLauncher.openUrl(activity, url);
    }

    /**
     * Routes to intentClass with no nav target, after navigateAway confirms when the activity
     * listens for it.
     */
    public void launchActivity(final Class intentClass, final Intent intent) {
        if (activity instanceof NavigateAwayListener)
            ((NavigateAwayListener) activity).navigateAway(() -> launchAfterNavigate(intentClass, intent));
        else
            routeToActivity(intentClass, null, intent);
    }

    public final void launchAfterNavigate(final Class intentClass, final Intent intent) {
        routeToActivity(intentClass, null, intent);
    }

    /**
     * "no_collapse" makes startNavIntent launch the order editor directly over the current stack,
     * with multiple selection.
     */
    private void openOrderPanel(char side) {
        Intent intent = SelectContractIntents.orderEditIntent(activity, side, null, false,
                OptionsUtils.ComboWebAppStartupMode.MULTIPLE_SELECTION);
        intent.putExtra("no_collapse", "true");
        launchNavIntent(intent);
    }

    public final void openAlraFen() {
        // The listed security types are passed in an array alongside the joined codes of all
        // selectable types, with BOOK_TRADER as the redirect target and single selection.
        Intent intent = SelectContractIntents.derivativeRedirectIntent(activity,
                new String[] {
                        SecType.INDEX.toString(), SecType.BAG.toString(), SecType.BOND.toString(),
                        SecType.BILL.toString(),
                        SecType.FIXED.toString(), SecType.FUND.toString() },
                SecType.joinTypeCodes(SecType.getSelectableTypes()),
                RedirectTarget.BOOK_TRADER,
                OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION);
        intent.putExtra("no_collapse", "true");
        launchNavIntent(intent);
    }

    public final void openCloseCurrencies() {
        CloseCurrenciesActivity.startActivity((BaseActivity) activity, "clspcsh");
    }

    public final void openOptions() {
        Intent i = OptionChainHelper.createComboIntent(activity);
        i.putExtra("no_collapse", "true");
        launchNavIntent(i);
    }

    /**
     * The click is logged only when the intent names a component; the launch happens either way.
     */
    private void launchNavIntent(Intent intent) {
        if (intent.getComponent() != null)
            logger.log("Nav Menu " + intent.getComponent().getClassName() + " clicked " + intent, true);

        startNavIntent(activity, intent);
    }

    /**
     * The caller's extras are copied first, so the root-fragment class extra overwrites any entry
     * with the same key. Because no "no_collapse" extra is added, the stack is collapsed before
     * launch unless the extras already carry one.
     */
    public final void openRootFragment(Bundle extras, Class target) {
        Intent intent = new Intent(activity, RootContainerActivity.class);
        if (extras != null)
            intent.putExtras(extras);

        intent.putExtra("sab.gt.root.fragment", target);
        launchNavIntent(intent);
    }

    /**
     * Decision order: a non-null target is opened as a page or root fragment; otherwise an SSO
     * action opens the browser; otherwise an intent already matching the top activity is
     * reconfigured there; otherwise any remaining intent is launched. With all three arguments
     * null, nothing happens.
     */
    public final void routeToActivity(Class target, SsoAction action, Intent intent) {
        // it's ok if intent is null
        Bundle extras = intent == null ? null : intent.getExtras();
        // The top activity is read once, before any branch, and only the intent branches use it.
        Activity top = DialogFactory.getTopActivity();
        if (target != null) {
            // A Navigator switches pages in place and never launches RootContainerActivity.
            if (activity instanceof Navigator)
                ((Navigator) activity).switchPage(target, extras);
            else if (!(activity instanceof BaseSingleFragmentActivity)) {
                openRootFragment(extras, target);
            } else {
                ActivityHost fragment = ((BaseSingleFragmentActivity) activity).fragment();
                // if root is the same, try to reconfigure the current fragment
                if (fragment != null && CoreUtils.objectsEqual(target, fragment.getClass())) {
                    // When reconfiguration reports false, the fragment is reopened through a new
                    // root-fragment launch instead.
                    boolean configured = ((BaseSingleFragmentActivity) activity).reconfigureCurrentFragmentIfNeeded(extras);
                    if (!configured)
                        openRootFragment(extras, target);
                } else
                    openRootFragment(extras, target);
            }
        } else if (action != null)
            AssoAuthenticator.openSsoBrowser(activity, action);
        else if (intent != null && intent.getComponent() != null && shouldNavigate(top, intent)) {
            // same activity, reconfigure it, already visible
            if (top instanceof AsyncUiHost)
                ((AsyncUiHost) top).onReconfigure(intent);
            else {
                // The target is already on top but cannot reconfigure itself, so the click is only
                // logged and no second copy is opened.
                String className = intent.getComponent().getClassName();
                logger.log(className + " click ignored due to already opened", true);
            }
        } else if (intent != null)
            launchNavIntent(intent);
    }
}
