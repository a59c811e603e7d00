/*
 * Hosts one root fragment, built from a class named in the launch intent, and hands it the first
 * chance at key, back, search, navigation-button, FYI, bulletin, quotes and config-menu callbacks,
 * falling back to the base activity when the fragment declines. It also runs the bottom navigation
 * controller's lifecycle: the controller is set up after each setContentView, rebuilt or torn down
 * when the navigation type changes or on resume, paused and resumed with the activity, and
 * unregistered on destroy. Account and recurring-investment listeners are added in onResumeGuarded
 * and removed in onPause, and a local broadcast receiver for homepage switching lives from
 * onCreateGuarded to onDestroyGuarded. The onboarding tour, the account-menu intro tooltip and the
 * bottom sheets are coordinated here, so bulletin sheets wait while the tour is showing. A
 * portfolio page that the current fragment cannot open is stored and written into the arguments of
 * the next fragment attached.
 */
package sab.gt.activity.main;

import account.Account;
import account.AccountChangeListener;
import account.AccountChangeListener2;
import account.RecurringInvestmentAccountListener;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.notify2.ActionSet;

import app.net.CqePortalMessage;

import app.garsanor.GarsaNorScoreConfig;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.compat.AndroidResources;

import impact.completeapp.CompleteApplicationPlugin;

import app.config.AppServices;
import app.shared.web.Lens;
import sab.gt.impact.lens.ImpactLensSettingsWebAppActivity;

import control.AllowedFeatures;
import control.Control;
import control.LinksCacheManager;

import app.galmeria.NavigateAwayListener;

import app.alerts.DialogFactory;

import app.root.RootActivityHolder;


import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import api.LinkType;
import api.LinksListener;

import app.jaltavio.ActivityCallbacks;

import app.navigation.Navigator;

import app.quotes.QuotesAdapter;
import app.quotes.QuotesDataHost;
import app.quotes.QuotesHost;
import app.quotes.QuotesPageTracker;

import app.activity.base.ActivityHost;
import app.activity.base.BaseActivity;
import app.activity.base.BaseActivityController;
import app.activity.base.BaseActivityDelegate;
import app.activity.base.BaseFragmentActivity;
import app.activity.base.BaseSingleFragmentActivity;
import app.activity.base.Describable;
import app.activity.base.NavigationHost;
import app.activity.base.NavigationRootHost;
import app.activity.base.Refreshable;
import sab.gt.activity.crypto.IHomePageNavigationActivity;
import sab.gt.activity.homepage.HomepageFragment;
import app.activity.navmenu.AbstractNavMenu;
import app.activity.navmenu.BottomNavMenu;
import app.activity.navmenu.NavMenuController;
import app.activity.portfolio.PortfolioContainerFragment;
import app.activity.portfolio.PortfolioPageNames;
import app.activity.portfolio.PortfolioPageSwitcher;
import app.activity.quotes.QuotesFragment;
import app.activity.webdriver.WebDrivenFragment;
import sab.gt.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import sab.gt.activity.melneno.restapiwebapp.lens.LensStatesManager;
import sab.gt.app.R;
import sab.gt.app.TwsApp;
import sab.gt.impact.quotes.ImpactQuotesFragment;
import sab.gt.impact.userapplstatus.UserApplicationStateBottomSheet;
import sab.gt.impact.userapplstatus.UserApplicationStateManager;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import shared.app.BaseTwsPlatform;
import sab.gt.shared.bulletin.BulletinsMessageHandler;
import sab.gt.shared.orderstrades.OrdersTradesPageType;
import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.recurringinvestment.RecurringInvestmentManager;
import app.shared.ui.BaseTooltipWindow;
import app.shared.ui.OnboardingTour;
import app.shared.ui.TwsToolbar;
import sab.gt.shared.ui.tooltip.Tooltip;
import sab.gt.shared.ui.tooltip.TooltipFactory;
import sab.gt.shared.ui.tooltip.TooltipType;
import app.shared.util.BaseUIUtil;
import app.shared.util.PermissionsManager;

import app.client.SubscriptionManager;

import app.uar.UarDataManager;

import utils.BackPressAction;
import utils.MessageUtils;

/**
 * Root activity displaying a single fragment with content
 */
public class RootContainerActivity extends BaseSingleFragmentActivity<RootContainerActivity.RootFragment>
        implements NavigationRootHost, Describable, ActivityCallbacks, NavigationHost, NavigateAwayListener,
        QuotesHost, BaseTooltipWindow.ImpactTooltipListener, IHomePageNavigationActivity, PortfolioPageSwitcher, Navigator, TwsToolbar.ToolbarListener {
    /**
     * Onboarding tour. It is created in showImpactTooltip or rebuilt in
     * onRestoreInstanceStateGuarded, saved in onSaveInstanceStateGuarded and read by
     * allowToShowBottomSheet. It stays null until one of those runs.
     */
    private OnboardingTour m_introLayer;
    /**
     * Portfolio page requested while the current fragment was not a PortfolioPageSwitcher.
     * onAttachFragment consumes it and clears it on every attach, whether or not it was applied.
     */
    private PortfolioPageNames m_needToSwitchToPortfolioPage;
    /**
     * Bottom navigation controller. It is null when the feature is off or before setup, created by
     * initializeBottomNavMenu or refreshBottomNavMenu, and unregistered and set back to null by
     * destroyBottomNavigation.
     */
    private NavMenuController m_bottomNavigationAdapter;
    /**
     * Looked up in the content view by initializeBottomNavMenu. It stays null if that layout has
     * no such view, which makes refreshBottomNavMenu skip creating the controller.
     */
    private FrameLayout m_bottomNavigationContainer;
    private BottomNavigationView m_bottomNavigationView;
    /**
     * Once a tooltip object is stored here, tryShowAccMenuIntroTooltip returns early. This field
     * is only ever assigned there, so the tooltip is created at most once per activity instance,
     * unless the factory returns null.
     */
    private Tooltip m_accMenuIntroTooltip = null;

    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after super.setContentView so that contentView() already holds the inflated bottom
        // navigation views. The View-based overload below does the same.
        setAndRefreshBottomNavigation();
    }

    /**
     * Contract for every fragment hosted here; createFragment casts the created fragment to it.
     * Most defaults return false, meaning "not handled", so the activity runs its own behaviour
     * instead.
     */
    public interface RootFragment extends app.activity.base.ActivityHost, sab.gt.shared.activity.configmenu.ConfigMenuProvider {
        default boolean onKeyDown(final int keyCode, final KeyEvent event) {
            return false;
        }

        /**
         * Title string for this fragment. Is displayed in root activity
         */
        String getTitle();

        default BaseFragmentActivity.ToolbarBehavior toolbarBehavior() {
            // Internal builds get NONE and other builds DISABLED. setupHeader passes the value to
            // setBehaviors.
            return AllowedFeatures.isInternalBuild() ? BaseFragmentActivity.ToolbarBehavior.NONE : BaseFragmentActivity.ToolbarBehavior.DISABLED;
        }

        default int getTitleView() {
            return R.layout.root_screen_title;
        }

        default Boolean toolbarExpanded() {
            // setupHeader passes the value to setBehaviors unchanged, so the default hands it
            // null.
            return null;
        }

		/**
		 * Denotes whether the Privacy Mode Toggle functionality is enabled. Default value is true.
		 */
		default boolean isPrivacyModeToggleEnabled() {
			return true;
		}

        /**
         * Callback executed when user pressed nav button in toolbar
         *
         * @return false - normal hamburger behavior (open navigation drawer) is executed
         */
        default Boolean onNavMenuClick(final View view) {
            // The activity's onNavMenuClick runs super.onNavMenuClick only for FALSE. Both TRUE
            // and null count as handled and stop there.
            return Boolean.FALSE;
        }

        default boolean navigateAway(Runnable action) {
            // Returning true means the fragment took charge of the finisher runnable. Returning
            // false makes the activity run it at once.
            return false;
        }

        default boolean startSearch(Activity activity) {
            // Reached through the activity's startSearch after navigateAway. False makes the
            // activity fall back to super.startSearch.
            return false;
        }

        default boolean onBackPressed() {
            return false;
        }

        default boolean containsPartitions() {
            return false;
        }

        default boolean orderSubmitSnackbarAction() {
            return false;
        }

        /**
         * If it returns {@code true}, then fragment will be subscribed in it's onResume() method. If it returns {@code false}, then fragment will not be subscribed.
         */
        default boolean subscribeOnActivityResume() {
            // Read directly by the activity's subscribeOnResumeEvent.
            return true;
        }

        default void onWindowFocusChanged(boolean hasFocus) {
        }

        default void finishedOnIncorrectStartup() {
        }

        /**
         * Return true if the fragment is displaying the import dialog.
         */
        default boolean displayImportDialog() {
            // Read in several places. While true, the base logic's isIntroSkipped reports true and
            // the no-paper-account disclaimer is not shown.
            return false;
        }

        /**
         * Screen name used for feedback; null by default.
         */
        default String screenNameForFeedback() {
            return null;
        }

        @Override
        default void beforeThreeDotMenuAction() {
        }

        default boolean onFyisUpdated() {
            // False lets the activity run super.onFyisUpdated.
            return false;
        }

	    /**
         * @return false if enableImpactTradeLaunchpad api is not supported
         */
        default boolean enableImpactTradeLaunchpad() {
            // The activity ANDs this with its own super result, so either side can disable the
            // launchpad.
            return true;
        }

        /**
         * Process click on the trade launchpad button.
         *
         * @return false means ignored.
         */
        default boolean processTradeLaunchpadClick(OrdersTradesPageType ordersTradesPageType) {
            return false;
        }

        /**
         * Bottom sheet config menu is not supported in internal builds
         */
        @Override
        default boolean supportsBottomSheetConfigMenu() {
            return !AllowedFeatures.isInternalBuild();
        }

        @Override
        default boolean notifiesTelemetry() {
            // True only when the hosting activity is a RootContainerActivity and this fragment
            // sits in that activity's main holder container. A fragment placed in another
            // container ID therefore reports false.
            return getActivity() instanceof RootContainerActivity && getFragment().getId() == ((RootContainerActivity) getActivity()).fragmentHolderId();
        }

	    default boolean isNavigationRoot() {
		    // The activity's isNavigationRoot forwards to this method and returns true when there
		    // is no fragment.
		    return true;
	    }
    }

    /**
     * Registered only in internal builds, in onResumeGuarded, and removed in onPause. Each refresh
     * re-applies the fragment's title and toolbar behaviour through setupHeader.
     */
    private final AccountChangeListener2 m_accountListener = new AccountChangeListener() {
        @Override
        public void onRefresh() {
            setupHeader();
        }
    };

    private final RecurringInvestmentAccountListener m_recInvListener = new RecurringInvestmentAccountListener() {
        // Registered on every resume. The drawer refresh is posted to the main thread, so it runs
        // there whichever thread delivers the callback.
        @Override
        public void onAccountsChanged() {
            final AbstractNavMenu navMenu = baseLogic().getNavMenu();
            if (navMenu != null) {
                // Skipped when the base logic has no nav menu.
                BaseTwsPlatform.postToMainThread(navMenu::refresh);
            }
        }
    };

    private NavMenuController createBottomNavigationAdapter(final View bottomNavigation) {
        // The build type chooses which BottomNavMenu implementation drives the given view.
        if (AllowedFeatures.isInternalBuild()) {
            return new app.impact.BottomNavMenu(bottomNavigation, this);
        } else {
            return new BottomNavMenu(bottomNavigation, this);
        }
    }

    @Override
    public RootFragment createFragment() {
        final Intent intent = getIntent();
        // The class comes from the launch intent. If the extra is missing, fragmentClass is null
        // and newInstance throws NullPointerException, which the catch below turns into the
        // default fragment.
        @SuppressWarnings("unchecked") final Class<Fragment> fragmentClass = (Class<Fragment>) intent.getSerializableExtra("sab.gt.root.fragment");
        Fragment newLogic;
        try {
            newLogic = fragmentClass.newInstance();
        } catch (@SuppressWarnings(
                "CheckReturnValue") final Exception e) {
            MessageUtils.logErrorWithCause("Error creating new Fragment " + fragmentClass + ": " + e, e);
            // The same fallback covers classes without an accessible no-argument constructor.
            // Whatever class is used must implement RootFragment, or the cast in the return
            // statement throws.
            newLogic = createDefaultFragment();
        }
        // The fragment receives every launch intent extra, including the one naming its own class.
        newLogic.setArguments(intent.getExtras());
        return (RootFragment) newLogic;
    }

    @Override
    public void onBulletinsUpdated(final BulletinsMessageHandler handler) {
        // The fragment goes first. The base bulletin handling runs only when the fragment returns
        // false.
        if (!fragment().onBulletinsUpdated(handler)) {
            super.onBulletinsUpdated(handler);
        }
    }

    @Override
    public BackPressAction backPressAction() {
        final RootFragment fragment = fragment();
        // Web-driven fragments and account-selector web-app containers supply their own back
        // behaviour. Every other fragment gets BackPressAction.none().
        if (fragment instanceof WebDrivenFragment) {
            return ((WebDrivenFragment) fragment).backPressAction();
        }
        if (fragment instanceof BaseContainerForWebAppWithAccountSelector) {
            return ((BaseContainerForWebAppWithAccountSelector) fragment).getChildBackPressAction();
        }
        return BackPressAction.none();
    }

	private void initializeBottomNavMenu(final View root, boolean isBottomNavMenuFeatureOn) {
		this.m_bottomNavigationContainer = (FrameLayout) root.findViewById(R.id.bottomNavigationContainer);
		this.m_bottomNavigationView = root.findViewById(R.id.bottomNavigation);
        // When the feature is on, the controller here is built over the whole root view.
        // refreshBottomNavMenu instead builds it over m_bottomNavigationView.
        if (isBottomNavMenuFeatureOn) {
            this.m_bottomNavigationAdapter = createBottomNavigationAdapter(root);
        }
	}

    private void destroyBottomNavigation() {
        // A local copy is unregistered first, then the field is cleared, so a later
        // refreshBottomNavMenu can create a fresh controller.
        final NavMenuController m_bottomNavigationAdapter = this.m_bottomNavigationAdapter;
        if (m_bottomNavigationAdapter != null) {
            m_bottomNavigationAdapter.unregister();
            this.m_bottomNavigationAdapter = null;
        }
    }

    public void refreshBottomNavMenu() {
        if (isFeatureBottomNavMenu()) {
            // A controller is created only when none exists and both views were found. Repeated
            // calls therefore leave an existing controller in place.
            if (this.m_bottomNavigationAdapter == null && this.m_bottomNavigationContainer != null && this.m_bottomNavigationView != null) {
                this.m_bottomNavigationContainer.setVisibility(View.VISIBLE);
                this.m_bottomNavigationAdapter = createBottomNavigationAdapter(this.m_bottomNavigationView);
            }
        } else {
            // When the feature is off, the controller is unregistered and the container is hidden.
            destroyBottomNavigation();
            if (this.m_bottomNavigationView != null) {
                this.m_bottomNavigationContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void refreshBottomNavMenuIfNeeded() {
        super.refreshBottomNavMenuIfNeeded();
        // Only refreshes an existing controller. Creating or removing one is left to
        // refreshBottomNavMenu.
        final Refreshable navigationAdapter = this.m_bottomNavigationAdapter;
        if (navigationAdapter != null) {
            navigationAdapter.refresh();
        }
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        final List<PageConfigContext> list = fragment() != null ? fragment().configItemsList() : null;
        // Never returns null. With no fragment, or a fragment returning null, the caller gets an
        // empty list.
        return list == null ? new ArrayList<PageConfigContext>() : list;
    }

    @Override
    public boolean configItemsPresent() {
        final RootFragment fragment = fragment();
        return fragment != null ? fragment.configItemsPresent() : false;
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        setAndRefreshBottomNavigation();
    }

    private void setAndRefreshBottomNavigation() {
        // When the content view cannot show a bottom or title nav menu, the bottom navigation is
        // left untouched.
        if (canShowBottomOrInsertTitleNavMenu()) {
            initializeBottomNavMenu(contentView(), isFeatureBottomNavMenu());
            refreshBottomNavMenu();
        }
    }

    @Override
    public void setNavigationType(final TwsToolbar.NavDefaultDrawable navigationType) {
        super.setNavigationType(navigationType);
        // A new navigation type can turn the bottom navigation feature on or off, so presence is
        // re-evaluated here.
        refreshBottomNavMenu();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The fragment sees each key first. Only when it returns false does the base activity
        // handle the key.
        return fragment().onKeyDown(keyCode, event) ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public BaseActivityController.ActivityHost createActivityInterface() {
        return new Refresher(this);
    }

    @Override
    public BaseActivityController createBaseActivityLogic(final BaseActivityController.ActivityHost activityHost) {
        // Both variants override the same two hooks in the same way. Internal builds wrap
        // CompleteApplicationPlugin and others BaseActivityDelegate.
        final BaseActivityController baseLogic;
        if (AllowedFeatures.isInternalBuild()) {
            baseLogic = new CompleteApplicationPlugin(activityHost) {
                @Override
                public boolean isIntroSkipped() {
                    // The intro counts as skipped while the current fragment is displaying its
                    // import dialog.
                    return RootContainerActivity.this.displayImportDialog();
                }

                @Override
                public void showFeatureIntro(DialogFactory.FeatureIntroHost providedViews) {
                    // The user application bottom sheet takes priority. The normal feature intro
                    // runs only when the sheet was not shown.
                    if (!RootContainerActivity.this.showUserApplicationBottomSheet()) {
                        super.showFeatureIntro(providedViews);
                    }
                }
            };
        } else {
            baseLogic = new BaseActivityDelegate(activityHost) {
                @Override
                public boolean isIntroSkipped() {
                    return RootContainerActivity.this.displayImportDialog();
                }

                @Override
                public void showFeatureIntro(DialogFactory.FeatureIntroHost providedViews) {
                    if (!RootContainerActivity.this.showUserApplicationBottomSheet()) {
                        super.showFeatureIntro(providedViews);
                    }
                }
            };
        }
        return baseLogic;
    }

    private boolean showUserApplicationBottomSheet() {
        final UserApplicationStateManager manager = UserApplicationStateManager.getManagerInstance();
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Returns true only when the sheet was actually shown, which tells the caller to skip the
        // feature intro.
        if (manager.shouldShowSheet(fragmentManager)) {
            UserApplicationStateBottomSheet.show(fragmentManager);
            return true;
        }
        return false;
    }

    private boolean displayImportDialog() {
        // Without a fragment, no import dialog is considered open.
        final RootFragment fragment = fragment();
        if (fragment != null) {
            return fragment.displayImportDialog();
        } else {
            return false;
        }
    }

    @Override
    public void onRestoreInstanceStateGuarded(final Bundle savedInstanceState) {
        super.onRestoreInstanceStateGuarded(savedInstanceState);
        // The tour is rebuilt only when the saved state says one existed. The completion action is
        // set again, as in showImpactTooltip, so a restored tour still ends with the CQE bottom
        // sheet.
        if (OnboardingTour.wasRestored(savedInstanceState)) {
            m_introLayer = new OnboardingTour(this, contentView());
            m_introLayer.restoreState(savedInstanceState, contentView());
            m_introLayer.setCompletionAction(this::showCqeBottomSheet);
        }
    }

    private void saveLastActiveFragment(RootFragment fragment) {
        final PersistentSettingsApi settings = UserPersistentStorage.getInstance();
        // Nothing is persisted when user storage is not available.
        if (settings != null) {
            final Class<?> fragmentClass = fragment.getFragment().getClass();
            MessageUtils.logWithFlag("saving last Active fragment: " + fragmentClass, true);
            settings.setLastActiveFragment(fragmentClass);
            settings.setLastActiveFragmentExtra(fragment.extraDataForPersistent());
        }
    }

    @Override
    public void onFragmentResumed(final ActivityHost logic) {
        final RootFragment fragment = fragment();
        // Comparing identities limits this to the root fragment. Nested fragments that resume do
        // not touch privacy mode, the toolbar or the saved last fragment.
        if (logic == fragment) {
            //Privacy Mode
            final boolean isPrivacyEnforced = AppConfig.instance.shouldEnforcePrivacyMode();
            // When privacy is enforced, the fragment's toggle flag decides. Otherwise false is
            // passed. Example: enforced true with toggle false gives false; enforced false gives
            // false whatever the toggle.
            setupPrivacyMode(isPrivacyEnforced && logic instanceof RootFragment ? ((RootFragment) logic).isPrivacyModeToggleEnabled() : isPrivacyEnforced);
            refreshToolbar();
            //update logic as last active fragment
            saveLastActiveFragment(fragment);
        }
    }

    public RootContainerActivity() {
        super();
    }

    public static NavMenuController accessBottomNavigationAdapter(RootContainerActivity activity) {
        // Same field as getBottomNavigationMenu. Returns null whenever no controller exists.
        return activity.m_bottomNavigationAdapter;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The container type is chosen before super.onCreateGuarded runs.
        setRootContainerType(AllowedFeatures.isInternalBuild() ? BaseActivity.ContainerType.IMPACT : BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        super.onCreateGuarded(savedInstanceState);
        final Account currentAccount = Control.getInstance().getCurrentAccount();
        // The lens settings screen opens on startup only when it was never shown, an account is
        // present, the reconnect is secure and the build is internal-only.
        if (!LensStatesManager.getInstance().isFirstTimeSettingShown() &&
                currentAccount != null && Control.getInstance().isSecureReconnect() && AllowedFeatures.isInternalOnlyBuild()) {
            // Within that case, either feedback is disabled or the account's lens state must allow
            // showing the settings on startup.
            if (!Control.getInstance().getAllocationHolder().isFeedbackEnabled() || LensStatesManager.getInstance().getStateFor(currentAccount.getAccountId()).allowedToShowSettingOnStartup()) {
                startActivity(createImpactSettingIntentForFirsTimeUser(this));
                // The flag is set straight after starting the screen, so later creates skip this
                // block.
                LensStatesManager.getInstance().setFirstTimeSettingShown(true);
            }
        }

        if (AllowedFeatures.isInternalBuild()) {
            BaseUIUtil.setHeaderText((TextView) findViewById(R.id.watermark_text));
        }

        // The notification permission is asked only on a fresh create, not on recreation, and only
        // on Android 13 (TIRAMISU) or newer, where that runtime permission exists.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionsManager.requestNotificationPermissions(this);
        }
        // The receiver is registered on the application-wide LocalBroadcastManager.
        // onDestroyGuarded unregisters it.
        LocalBroadcastManager.getInstance(TwsApp.instance())
                .registerReceiver(m_commonBroadcastReceiver, new IntentFilter("sab.gt.shared.action.switch_homepage"));
        if (getTwsToolbar() != null)
            getTwsToolbar().setToolbarListener(this);
        final AbstractNavMenu navigationDrawer = navigationDrawer();
        if (navigationDrawer != null) {
            // Only opening the drawer matters here: it dismisses the account-menu intro tooltip.
            // The other callbacks do nothing.
            navigationDrawer.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(final View drawerView, final float slideOffset) {

                }

                @Override
                public void onDrawerOpened(final View drawerView) {
                    dismissAccMenuIntroToolTipIfShowing();
                }

                @Override
                public void onDrawerClosed(final View drawerView) {

                }

                @Override
                public void onDrawerStateChanged(final int newState) {

                }
            });
        }

        // Container visibility follows the bottom navigation feature flag at creation time.
        BaseUIUtil.setVisibleOrGone(findViewById(R.id.bottomNavigationContainer), isFeatureBottomNavMenu());
    }

    private Fragment createDefaultFragment() {
        // Used when createFragment cannot instantiate the requested class. It is a quotes
        // fragment, chosen by build type.
        return AllowedFeatures.isInternalBuild() ? new ImpactQuotesFragment<>() : new QuotesFragment();
    }

    public static Intent createImpactSettingIntentForFirsTimeUser(Context context) {
        // The impact lens settings screen (BaseLensSettingsWebAppActivity reads the first-time flag).
        final Intent intent = ImpactLensSettingsWebAppActivity.getStartIntent(context, Lens.IMPACT);
        // Boolean extra marking the first-time-user case.
        intent.putExtra("sab.gt.activity.melneno.restapiwebapp.impactdashboard.firsttimeuser", true);
        return intent;
    }

    private void dismissAccMenuIntroToolTipIfShowing() {
        if (m_accMenuIntroTooltip != null) {
            // Only a tooltip in SHOWING state is dismissed. The field keeps its object, so
            // tryShowAccMenuIntroTooltip will not create another.
            if (m_accMenuIntroTooltip.getState() == Tooltip.State.SHOWING) {
                m_accMenuIntroTooltip.dismiss();
            }
        }
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public void onDestroyGuarded() {
        // Receiver and bottom navigation are released before the base teardown runs.
        LocalBroadcastManager.getInstance(TwsApp.instance()).unregisterReceiver(m_commonBroadcastReceiver);
        destroyBottomNavigation();
        super.onDestroyGuarded();
    }

    @Override
    public void onBackPressed() {
        // The fragment consumes back presses first. super.onBackPressed runs only when it returns
        // false.
        if (!fragment().onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public int customTitleLayoutId() {
        // Internal builds pick between feedback and no-feedback title layouts from the allocation
        // holder. Every other build uses window_title_root_container.
        return AllowedFeatures.isInternalBuild() ?
                Control.getInstance().getAllocationHolder().isFeedbackEnabled() ?
                        R.layout.impact_window_title_root_container :
                        R.layout.impact_window_title_root_container_nofeedback :
                    R.layout.window_title_root_container;
    }

    @Override
    public void finishedOnIncorrectStartup() {
        // Guarded because startup can end before a fragment exists.
        if (fragment() != null) {
            fragment().finishedOnIncorrectStartup();
        }
    }

    @Override
    public boolean processTradeLaunchpadClick(OrdersTradesPageType ordersTradesPageType) {
        final RootFragment rootFragment = fragment();
        // False when there is no fragment, meaning the click is ignored.
        return rootFragment != null && rootFragment.processTradeLaunchpadClick(ordersTradesPageType);
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        // The super check comes first. When it is false, the fragment is never asked.
        return super.enableImpactTradeLaunchpad() && fragment().enableImpactTradeLaunchpad();
    }

	@Override
	public RootActivityHolder description() {
		return new RootActivityHolder(RootContainerActivity.class);
	}

    @Override
    public void navigateAway(final Runnable finisher) {
        // The fragment may hold the finisher, for example to run it later. Otherwise it runs
        // immediately.
        if (!fragment().navigateAway(finisher)) {
            finisher.run();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Startup dialogs are rechecked and the launchpad button refreshed only once a root
        // fragment exists.
        if (fragment() != null) {
            if (baseLogic() != null) {
                baseLogic().checkStartupDialogs();
            }
            invalidateTradeLaunchpadFAB();
        }
	    // A pending page is handed over as the tabbed page name argument, and only to a fragment
	    // that can switch portfolio pages.
	    if (m_needToSwitchToPortfolioPage != null && fragment instanceof PortfolioPageSwitcher) {
			Bundle args = fragment.getArguments();
			// The fragment may have no arguments yet, so a new Bundle is created before the page
			// name is added.
			if (args == null) {
				args = new Bundle();
			}
		    args.putString("sab.gt.activity.tabbed.page.name", m_needToSwitchToPortfolioPage.symbol());
		    fragment.setArguments(args);
	    }
	    // Cleared after every attach. A request made before a non-switcher fragment attaches is
	    // therefore not kept for later ones.
	    m_needToSwitchToPortfolioPage = null;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void onPause() {
        // Mirrors onResumeGuarded: the account listener exists only in internal builds, while the
        // recurring investment listener is always removed.
        if (AllowedFeatures.isInternalBuild()) {
            Control.getInstance().removeAccountListener(m_accountListener);
        }
        RecurringInvestmentManager.getInstance().removeAccountListener(m_recInvListener);

        final NavMenuController navigationAdapter = m_bottomNavigationAdapter;
        if (navigationAdapter != null) {
            // The controller's pause hook runs before super.onPause.
            navigationAdapter.onPauseHook();
        }

        super.onPause();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Notification permission results are handled here and not passed to super. Every other
		// request code goes to the base implementation.
		if (requestCode == PermissionsManager.notificationRequestCode) {
			// The dismissed flag is set to false when the OS is older than Android 13 or the
			// permission was not granted.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !PermissionsManager.isNotificationGranted(permissions, grantResults)) {
				PermissionsManager.setNotificationDialogDismissed(false);
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        // Internal builds listen for account changes. Other builds may instead fetch the transfers
        // link for the legacy menu.
        if (AllowedFeatures.isInternalBuild()) {
            Control.getInstance().addAccountListener(m_accountListener);
        } else if (AppConfig.instance.shouldShowLegacyMenu() && LinksCacheManager.getInstance().getLinks()
				.get(LinkType.transfers.getCode()) == null) { //link was not requested yet
            // The drawer is refreshed on success and on failure alike, so it redraws once the
            // request settles either way.
            UarDataManager.INSTANCE.getOrRequestLinks(LinkType.transfers, new LinksListener() {
                @Override
                public void onLinksLoaded(Map links) {
                    m_navigationDrawerUpdater.run();
                }

                @Override
                public void onFailure(String reason) {
                    m_navigationDrawerUpdater.run();
                }
            });
        }

        // Registered on every resume and removed again in onPause.
        RecurringInvestmentManager.getInstance().addAccountListener(m_recInvListener);

        tryShowAccMenuIntroTooltip();
        // The bottom navigation is refreshed before the resume hook, so a controller created
        // during this resume also gets onResumeHook.
        refreshBottomNavMenu();

        final NavMenuController navigationAdapter = m_bottomNavigationAdapter;
        if (navigationAdapter != null) {
            navigationAdapter.onResumeHook();
        }
    }

    private final Runnable m_navigationDrawerUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs the drawer refresh on the UI thread, whichever thread invokes this runnable.
            runOnUiThread(() -> {
                final AbstractNavMenu navigationDrawer = navigationDrawer();
                if (navigationDrawer != null) {
                    navigationDrawer.refresh();
                }
            });
        }
    };

    @Override
    public boolean subscribeOnResumeEvent() {
        // Unlike the null-checked callbacks, this forwards without a null check, so a fragment
        // must exist.
        return fragment().subscribeOnActivityResume();
    }

    @Override
    public void onWindowFocusChangedImpl(final boolean hasFocus) {
        super.onWindowFocusChangedImpl(hasFocus);
        final RootFragment fragment = fragment();
        // Focus changes reach the fragment only when one exists.
        if (fragment != null) {
            fragment.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onFyisUpdated() {
        // FYI updates go to the fragment first. super.onFyisUpdated runs only when it returns
        // false.
        if (!fragment().onFyisUpdated()) {
            super.onFyisUpdated();
        }
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public void startSearch() {
        // The search is wrapped in navigateAway, so the fragment can delay or handle the departure
        // before its own or the base search starts.
        navigateAway(() -> {
            if (!fragment().startSearch(RootContainerActivity.this)) {
                RootContainerActivity.super.startSearch();
            }
        });

    }

    @Override
    public boolean showHeaderFyiButton() {
        // With no fragment the FYI button is shown. Otherwise the fragment decides.
        return fragment() == null || fragment().allowNotificationsOnToolbar();
    }

    @Override
    public boolean allowFeatureIntro() {
	    return true;
    }

    @Override
    public boolean allowShowNavMenu() {
        return true;
    }

    @Override
    public void setupHeader() { //called when the account changed to update the header
        // Both title and toolbar behaviour come from the fragment. Nothing changes when there is
        // none.
        final RootFragment fragment = fragment();
        if (fragment != null) {
            setTitle(fragment.getTitle(), fragment.getTitleView());
            setBehaviors(fragment.toolbarBehavior(), true, fragment.toolbarExpanded());
        }
    }

    @Override
    public void onFragmentChanged(Boolean isFeatureIntroActive) {
        super.onFragmentChanged(isFeatureIntroActive);
        // Reset the intro on fragment change if it is triggered.
        if (isFeatureIntroActive != null && isFeatureIntroActive) {
            dismissAccMenuIntroToolTipIfShowing();
            // Because tryShowAccMenuIntroTooltip returns early once a tooltip object exists, this
            // only creates one if none was created before.
            tryShowAccMenuIntroTooltip();
            // Trigger CQE for Navigation
            if (canShowNavigationCes()) {
                // The navigation score prompt is shown only when canShowNavigationCes allows it
                // and the config finds the user eligible.
                GarsaNorScoreConfig.INSTANCE.showIfEligible(getSupportFragmentManager());
            }
        }
    }

    @Override
    public boolean supportsCQEPendingTasks() {
        return true;
    }

    private void tryShowAccMenuIntroTooltip() {
        if (m_accMenuIntroTooltip != null) {
            return;
        }

        // The tooltip is created only when its type should be shown and the current fragment is
        // not the portfolio container.
        if (
                TooltipType.ACCOUNT_MENU_INTRODUCTION.shouldBeShown() &&
                !(fragment() instanceof PortfolioContainerFragment)
        ) {
            m_accMenuIntroTooltip = TooltipFactory
                    .getInstance()
                    .createTooltip(
                            this,
                            TooltipType.ACCOUNT_MENU_INTRODUCTION,
                            Gravity.START | Gravity.TOP
                    );

            // The factory can return null. The field then stays null and a later call may try
            // again.
            if (m_accMenuIntroTooltip != null) {
                final TwsToolbar toolbar = getTwsToolbar();
                final View anchorView;

                if (toolbar != null) {
                    anchorView = toolbar.getNavigationView();
                } else {
                    anchorView = null;
                }

                // Without a toolbar navigation view the tooltip object is kept but never shown.
                // Because the field is set, later calls do not retry.
                if (anchorView != null) {
                    final Button btnTakeMeThere = m_accMenuIntroTooltip.getContentView().findViewById(R.id.btnTooltipAction);

                    if (btnTakeMeThere != null) {
                        btnTakeMeThere.setText(AndroidResources.getString(R.string.TAKE_ME_THERE));
                        // Clicking dismisses the tooltip and opens the drawer. Nothing happens
                        // when no drawer exists.
                        btnTakeMeThere.setOnClickListener(click -> {
                            final AbstractNavMenu navMenu = navigationDrawer();

                            if (m_accMenuIntroTooltip != null && navMenu != null) {
                                m_accMenuIntroTooltip.dismiss();
                                // Open the drawer
                                navMenu.openDrawer();
                            }
                        });
                    }

                    showTooltip(m_accMenuIntroTooltip, anchorView);
                }
            }
        }
    }

    /**
     * Shows the onboarding tour, followed by the CQE bottom sheet once it completes
     */
    @Override
    public void showImpactTooltip() {
        // Replaces any earlier tour reference with a new tour on the content view.
        m_introLayer = new OnboardingTour(this, contentView());
        m_introLayer.setCompletionAction(this::showCqeBottomSheet);
        m_introLayer.show();
    }

    @Override
    public boolean supportsBottomSheetConfigMenu() {
        // Forwarded without a null check, so a fragment must exist.
        return fragment().supportsBottomSheetConfigMenu();
    }

    /**
     * Allows the showing of Bulletins Bottom Sheets within this activity
     * @param actionSet the bottom sheet to be shown
     * @return false if the intro layer is showing and the bottom sheet is a bulletin bottom sheet
     */
    @Override
    public boolean allowToShowBottomSheet(ActionSet actionSet) {
        // Only bulletin sheets (the server's notification action sets, not the CQE portal-task
        // sheet) are blocked, and only while the tour is visibly showing.
        return m_introLayer == null || !m_introLayer.isShowing() || actionSet instanceof CqePortalMessage;
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // Only an existing tour writes its state, matching the wasRestored check on restore.
        if (m_introLayer != null) {
            m_introLayer.saveState(outState);
        }
    }

    /**
     * Switches the fragment to the homepage without finishing the activity
     */
    @Override
    public void switchFragmentToHomePage() {
        // Switching happens only when the homepage feature is allowed; otherwise the call is
        // silently ignored.
        if (HomepageFragment.isHomePageAllowed()) {
            Bundle extras;
            // The homepage receives the launch intent's extras, or an empty Bundle when there is
            // no intent.
            if (getIntent() != null){
                extras = getIntent().getExtras();
            } else {
                extras = new Bundle();
            }
            switchFragment(HomepageFragment.class, extras);
        }
    }

    @Override
    public void scrollToHomePageSection(final IHomePageNavigationActivity.HomepageSection section) {
        final RootFragment fragment = fragment();
        // Only a HomepageFragment can scroll to a section. Any other fragment ignores the request.
        if (fragment instanceof HomepageFragment) {
            ((HomepageFragment)fragment).scrollToSection(section);
        }
    }

    @Override
    public void switchPage(Class fragment, Bundle args) {
        // Delegates directly to changeFragment with the given class and arguments.
        changeFragment(fragment, args);
    }

	@Override
	public boolean switchToPortfolioPage(final PortfolioPageNames name, boolean changePage) {
		final RootFragment fragment = fragment();
		// A switcher fragment handles the request itself and its result is returned.
		if (fragment instanceof PortfolioPageSwitcher) {
			return ((PortfolioPageSwitcher)fragment).switchToPortfolioPage(name, changePage);
		} else {
			// Otherwise the page is stored, and onAttachFragment writes it into the next attaching
			// switcher's arguments.
			m_needToSwitchToPortfolioPage = name;
			if (changePage) {
				// When changePage is true, the portfolio fragment class from AppServices is loaded
				// with an empty Bundle, which onAttachFragment then fills with the page name. This
				// branch always returns false.
				changeFragment(AppServices.getInstance().getPortfolioFragmentClass(), new Bundle());
			}
		}
		return false;
	}

    @Override
    public boolean canProvideQuotes() {
        // Callers can check this before using the three quotes getters below, which return null
        // for fragments that are not quotes hosts.
        return fragment() instanceof QuotesHost;
    }

    @Override
    public QuotesAdapter getIQuotesAdapter() {
        // Delegates when the fragment hosts quotes. Otherwise it logs an error and returns null.
        if (fragment() instanceof QuotesHost) {
            return ((QuotesHost) fragment()).getIQuotesAdapter();
        }
        MessageUtils.logError("IQuotesSubscription cannot be returned, because fragment is not IQuotesProvider");
        return null;
    }

    @Override
    public QuotesDataHost quotesSubscription() {
        if (fragment() instanceof QuotesHost) {
            return ((QuotesHost) fragment()).quotesSubscription();
        }
        MessageUtils.logError("IQuotesSubscription cannot be returned, because fragment is not IQuotesProvider");
        return null;
    }

    @Override
    public QuotesPageTracker pageTracker() {
        if (fragment() instanceof QuotesHost) {
            return ((QuotesHost) fragment()).pageTracker();
        }
        MessageUtils.logError("IQuotesSubscription cannot be returned, because fragment is not IQuotesProvider");
        return null;
    }

    @Override
    public void onNavDrawableChanged(final TwsToolbar.NavDefaultDrawable navigationDrawable) {
        // Any navigation drawable other than ACCOUNT or HAMBURGER_ACC dismisses a showing
        // account-menu tooltip.
        if (navigationDrawable != TwsToolbar.NavDefaultDrawable.ACCOUNT && navigationDrawable != TwsToolbar.NavDefaultDrawable.HAMBURGER_ACC) {
            dismissAccMenuIntroToolTipIfShowing();
        }
    }

    @Override
    public void onNavMenuClick(final View view) {
        final Boolean fragmentHandledClick = fragment().onNavMenuClick(view);
        // Only an explicit FALSE from the fragment lets the default drawer behaviour run.
        if (fragmentHandledClick == null || fragmentHandledClick) {
            return;
        }
        super.onNavMenuClick(view);
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        // Every instance uses the same shared subscription key from SubscriptionManager.
        return SubscriptionManager.rootContainerKey;
    }

    @Override
    public void onNoPaperAccountDisclaimerDialogNeeded(BaseActivityController currentLogic) {
        MessageUtils.logInfo("onNoPaperAccountDisclaimerDialogNeeded()");
        // The disclaimer is suppressed while the fragment shows its import dialog.
        if(!fragment().displayImportDialog()) {
            super.onNoPaperAccountDisclaimerDialogNeeded(currentLogic);
        }
    }

    @Override
    public boolean isNavigationRoot() {
        // True when there is no fragment. Otherwise the fragment decides, and it defaults to true.
        return fragment() == null || fragment().isNavigationRoot();
    }

    private final BroadcastReceiver m_commonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("sab.gt.shared.action.switch_homepage".equals(intent.getAction())) {
                // Unlike switchFragmentToHomePage, this does not check isHomePageAllowed. It loads
                // the AppServices homepage class with the launch intent's extras through
                // changeFragment.
                changeFragment(AppServices.getInstance().getHomepageFragmentClass(), getIntent().getExtras());
            }
        }
    };

    public NavMenuController getBottomNavigationMenu() {
        return m_bottomNavigationAdapter;
    }

    @Override
    public void clearToolbarToolViews() {
        super.clearToolbarToolViews();
        // Resetting to the root navigation type also re-evaluates the bottom navigation through
        // setNavigationType.
        setNavigationType(TwsToolbar.rootNavigationType());
    }

    private void refreshBottomNavigationItems() {
        final Refreshable bottomNavigationMenu = getBottomNavigationMenu();
        // An existing controller is refreshed. Without one, refreshBottomNavMenu may create it if
        // the feature is on.
        if (bottomNavigationMenu != null) {
            bottomNavigationMenu.refresh();
        } else {
            refreshBottomNavMenu();
        }
    }

    @Override
    public void orderSubmitSnackbarAction() {
        // The fragment handles the snackbar action first. The base action runs only when it
        // returns false.
        if (!fragment().orderSubmitSnackbarAction()) {
            super.orderSubmitSnackbarAction();
        }
    }

    @Override
    public void registerFragment(Fragment fragment) {
        super.registerFragment(fragment);
        // Bottom navigation items are refreshed only after a root fragment exists.
        if (fragment() != null) {
            refreshBottomNavigationItems();
        }
    }

    @Override
    public String screenNameForFeedback() {
        final RootFragment fragment = fragment();
        if (fragment != null) {
            return fragment.screenNameForFeedback();
        }
        // Returns null and logs an error when no fragment exists.
        MessageUtils.logError("Feedback name cannot be retrieved because fragment is null.");
        return null;
    }

    @Override
    public void setupPrivacyMode() {
        if (fragment() != null) {
            // Unlike onFragmentResumed, this passes the fragment's toggle flag without checking
            // whether privacy is enforced, and does nothing without a fragment.
            super.setupPrivacyMode(fragment().isPrivacyModeToggleEnabled());
        }
    }


}
