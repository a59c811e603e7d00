/*
 * Hosts the portfolio's tabbed pager and adds an account selector, per-page configuration menu
 * items, tab badges and a deferred rebuild of the tabs. A Subscription object outlives view
 * recreation. It sets refreshPending when the pages editor reports it has closed. The next layout
 * change of this fragment's view consumes that flag in refreshTabsIfNeeded, rebuilding the tabs
 * and the navigation menu, and until then onPageSelected does nothing. While bound, the
 * subscription also receives order counters from TradeLaunchpadManager and writes them onto the
 * Orders tab's badge on the UI thread.
 */
package app.activity.portfolio;

import app.config.AppServices;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import text.CoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

import portfolio.PortfolioListener;
import portfolio.RecentQuotesCounters;
import portfolio.TradeLaunchpadManager;

import app.activity.base.ActivityHost;
import app.activity.base.BaseActivity;
import app.activity.base.IAccountChooserProvider;
import app.activity.navmenu.AbstractNavMenu;
import app.activity.navmenu.NavMenuMapProvider;
import sab.gt.activity.portfolio.edit.PortfolioPagesEditActivity;
import app.activity.webdriver.WebDrivenFragment;
import sab.gt.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import sab.gt.app.R;
import sab.gt.app.TwsApp;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import shared.app.BaseTwsPlatform;
import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.ui.CounterBadgeTextView;
import app.shared.ui.component.AccountChoicerHolder;
import app.shared.ui.component.AccountChoicerView;
import app.shared.util.BaseUIUtil;
import sab.gt.ui.manageitems.ManageItemsActivity;

import utils.TwsLocalBroadcastObserver;

public class PortfolioContainerFragment extends BasePortfolioContainerFragment<PortfolioContainerFragment.Subscription>
        implements IAccountChooserProvider {
    private AppBarLayout m_appBarLayout;
    private boolean m_skipTabSave;
    protected AccountChoicerView m_accountChoicerView;
    protected AccountChoicerHolder m_accountChooser;
    ViewGroup m_accContainer;

    public static class Subscription extends BasePortfolioContainerFragment.ContainerSubscription {
        /**
         * Shared between the broadcast receiver, which sets it, and the fragment, which reads it
         * in onPageSelected and clears it in refreshTabsIfNeeded; atomic because it is set and
         * read from separate callbacks.
         */
        public final AtomicBoolean refreshPending = new AtomicBoolean(false);
        @Override
        public String loggerName() {
            return "PortfolioContainerSubscription";
        }
        public Subscription(@NonNull BaseSubscription.SubscriptionKey key) {
            super(key);
            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(TwsApp.getInstance().getApplicationContext());
            // The receiver is registered in the constructor and unregistered only in onRelease, so
            // it stays live across bind and unbind cycles.
            broadcastManager.registerReceiver(pagesEditorClosedReceiver, new IntentFilter("PortfolioPagesEditorClosed"));
        }

        /**
         * Field initializers run after super(key) and before the constructor body, so this
         * receiver already exists when the constructor registers it.
         */
        public final BroadcastReceiver pagesEditorClosedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is checked again even though the filter admits only this action, so
                // any other intent delivered here is ignored.
                if (CoreUtils.stringsEqual(intent.getAction(), "PortfolioPagesEditorClosed")) {
                    refreshPending.set(true);
                }
            }
        };
        @Override
        public void onBind(ActivityHost host) {
            // The listener is attached before super.onBind, so counters pushed during binding can
            // already reach updateOrdersBadge; onUnbind removes it only after super.onUnbind.
            TradeLaunchpadManager.getInstance().addListener(portfolioListener);
            super.onBind(host);
        }
        /**
         * Both callbacks hop to the UI thread because they touch tab views; an error passes null,
         * which clears the stored Orders count but leaves the shown badge text unchanged.
         */
        public PortfolioListener portfolioListener = new PortfolioListener() {

            @Override
            public void onError(String reason) {
                BaseTwsPlatform.runOnUiThread(()-> updateOrdersBadge(null));
            }

            @Override
            public void onCountersChanged(RecentQuotesCounters.CountersData countersData) {
                BaseTwsPlatform.runOnUiThread(()-> updateOrdersBadge(countersData));
            }
        };
        @Override
        public void onRelease() {
            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(TwsApp.getInstance().getApplicationContext());
            broadcastManager.unregisterReceiver(pagesEditorClosedReceiver);
            super.onRelease();
        }

        @Override public void onUnbind(ActivityHost host) {
            super.onUnbind(host);
            TradeLaunchpadManager.getInstance().removeListener(portfolioListener);
        }

        public AtomicBoolean getRefreshPending() {
            return refreshPending;
        }

        public final void updateOrdersBadge(RecentQuotesCounters.CountersData countersData) {
            final ActivityHost host = activityHost();
            // Bails out unless the host is a live PortfolioContainerFragment with an attached
            // activity; the pattern binding gives the fragment used below.
            if (host == null || host.getActivityIfSafe() == null || !(host instanceof PortfolioContainerFragment fragment)) {
                return;
            }
            // The Orders page count is stored even when there is no adapter yet, so tabs
            // configured later read it through the adapter's page count.
            if (countersData != null) {
                PortfolioPages.ORDERS.count(countersData.ordersCount());
            } else {
                PortfolioPages.ORDERS.count(null);
            }
            final PagerAdapter2 adapter = fragment.pageAdapter();
            if (adapter != null) {
                final TabLayout tabs = fragment.tabs();
                final int index = indexOfSymbol(PortfolioPages.ORDERS.symbol());
                // The visible badge is rewritten only for real counters and when the Orders symbol
                // maps to an existing tab; an index of -1 means Orders is not among the current
                // pages.
                if (index != -1 && tabs != null && countersData != null) {
                    final TabLayout.Tab orderTab = tabs.getTabAt(index);
                    if (orderTab != null) {
                        final View customView = orderTab.getCustomView();
                        if (customView != null) {
                            // The count goes through formatCountCapped before display; the custom
                            // view is assumed to contain a CounterBadgeTextView with the counter
                            // id, as inflated by the tab configuration strategy.
                            final String formattedCount = BaseUIUtil.formatCountCapped(countersData.ordersCount());
                            ((CounterBadgeTextView) customView.findViewById(R.id.counter)).setText(formattedCount);
                        }
                    }
                }
            }
        }
    }

    @Override
    public Subscription createSubscription(BaseSubscription.SubscriptionKey TAG, Object... initialParams) {
        return new Subscription(TAG);
    }

    /**
     * Static accessors let the inner PageChangeListener read and clear the flag for the outer
     * fragment it belongs to.
     */
    private static boolean isSkipTabSave(PortfolioContainerFragment fragment) {
        return fragment.m_skipTabSave;
    }
    private static void setSkipTabSave(PortfolioContainerFragment fragment, boolean skipTabSave) {
        fragment.m_skipTabSave = skipTabSave;
    }

    /**
     * Does nothing when no activity is safely available, for example after the fragment has
     * detached.
     */
    private void openTabsEditPage() {
        Activity activity = getActivityIfSafe();
        if (activity != null) {
            activity.startActivity(PortfolioPagesEditActivity.createStartIntent(activity));
        }
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        final ViewPager2 pager = pager();
        final PagerAdapter2 pagerAdapter = pageAdapter();
        if (pagerAdapter == null || pager == null) {
            logger().err(".configItemsList can't build list of items. pager: " + pager + " pagerAdapter: " + pagerAdapter);
            // An empty list is returned instead of null when the pager is not ready, so callers
            // can iterate it directly.
            return new ArrayList<PageConfigContext>();
        }
        int position = pager.getCurrentItem();
        List<PageConfigContext> list = new ArrayList<>();
        BasePortfolioFragment fragment = portfolioFragment();
        if(fragment != null) {
            // The header is present only when a portfolio page fragment is available; its actions
            // are bound to that fragment.
            PageConfigContext header = new PageConfigContext(
                    R.layout.portfolio_config_header_item,
                    new PortfolioConfigActions(fragment),
                    "PortfolioConfigHeader"
            );
            list.add(header);
        }
        // Captured before the page items are added, so this is 1 with a header and 0 without.
        int insertEditColPosition = list.size();
        list.addAll(pagerAdapter.getConfigItems(position));
        if(PortfolioPages.systemEnabledPages().count() > 1) {
            {
                Optional<PageConfigContext> editColumnsItem = list.stream().filter(pgContext -> "EditColumns".equals(pgContext.id())).findFirst();
                if(editColumnsItem.isPresent()) {
                    int idx =  list.indexOf(editColumnsItem.get());
                    if(idx < list.size() - 1) {
                        insertEditColPosition = idx + 1;
                    } else {
                        insertEditColPosition = -1;
                    }
                }
            }


            // add manage metrics action given total's fragment is visible
            final PageConfigContext manageMetrics = list.stream().filter(pgContext -> "ManageMetrics".equals(pgContext.id())).findFirst()
                    .orElse(new PageConfigContext(
                            R.string.RIBBON_MANAGE_METRICS,
                            PageConfigContext.PageConfigType.ACTION,
                            () -> {
                                final Activity activity = AppServices.currentActivity();
                                if (activity != null) {
                                    ManageItemsActivity.start(activity, "PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY", true);
                                    dismissPageConfigurationDialog();
                                }
                            },
                            null,
                            "ManageMetrics",
                            R.drawable.ic_settings
                    ));
            // Metrics is added only when the totals ribbon reports visible and no ManageMetrics
            // item already exists; a null visibility counts as not visible. So an existing item
            // found above is never inserted a second time.
            boolean addManageMetrics = Boolean.TRUE.equals(PortfolioTotalsManager.INSTANCE.isVisible()) && !list.stream().filter(pgContext -> "ManageMetrics".equals(pgContext.id())).findFirst().isPresent();
            // avoid adding a duplicate manage tabs action
            final Optional<PageConfigContext> manageTabs = list.stream().filter(pgContext -> "ManageTabs".equals(pgContext.id())).findFirst();
            if(!manageTabs.isPresent()) {
                PageConfigContext manageTabsContext = new PageConfigContext(
                                R.string.MANAGE_TABS,
                                PageConfigContext.PageConfigType.ACTION,
                                () -> openTabsEditPage(),
                                null,
                                "ManageTabs",
                                R.drawable.ic_manage_tabs
                        );
                if(insertEditColPosition > -1) {
                    // Metrics goes at the insertion point and tabs one slot after it; without
                    // metrics, tabs sits at the point.
                    if(addManageMetrics) {
                        list.add(insertEditColPosition, manageMetrics);
                    }
                    // Example with point 3 and metrics added: metrics lands at 3 and tabs at 4;
                    // without metrics, tabs lands at 3.
                    list.add(addManageMetrics ? insertEditColPosition + 1 : insertEditColPosition, manageTabsContext);
                } else {
                    if(addManageMetrics) {
                        list.add(manageMetrics);
                    }
                    list.add(manageTabsContext);
                }
            } else {
                if (addManageMetrics) {
                    // When the page already supplies ManageTabs, metrics goes one index before it,
                    // clamped at 0. With ManageTabs at 3, metrics is inserted at 2, pushing the
                    // old index-2 item to 3 and ManageTabs to 4.
                    list.add(Math.max(0, list.indexOf(manageTabs.get()) - 1), manageMetrics);
                }
            }
        }
        return list;
    }

    @Override
    public boolean configItemsPresent() {
        final ViewPager2 pager = pager();
        final PagerAdapter2 pagerAdapter = pageAdapter();
        if (pagerAdapter == null || pager == null) {
            // With no pager or adapter yet, the answer comes from the stored app configuration
            // instead of the current page.
            return AppConfig.instance.portfolioConfigItemsPresent();
        }
        int position = pager.getCurrentItem();
        return pagerAdapter.hasConfigItems(position);
    }

    /**
     * One instance is created per fragment, and createPageChangeListener hands out this same
     * object on every call.
     */
    private final ViewPager2.OnPageChangeCallback m_pageChangeListener = new PageChangeListener();
    public class PageChangeListener extends ViewPager2.OnPageChangeCallback {
        @Override
        public void onPageSelected(int position) {
            // While a tab rebuild is pending, selections are ignored entirely, so the new badge,
            // the persisted extra data and the saved tab are all left alone until
            // refreshTabsIfNeeded has run.
            if(getOrCreateSubscription().getRefreshPending().get()) {
                return;
            }
            PagerAdapter2 pagerAdapter = pageAdapter();
            if(pagerAdapter != null) {
                boolean hasBadge = pagerAdapter.hasNewBadgeAt(position);
                if (hasBadge) {
                    // The new badge shows only until its page is first selected; notifyItemChanged
                    // makes the adapter redraw that item without it.
                    pagerAdapter.markNewBadgeShown(position);
                    pagerAdapter.notifyItemChanged(position);
                }
            } else {
                logger().err(".PageChangeListener.onPageSelected Error: pager adapter is absent");
            }
            PersistentSettingsApi settings = UserPersistentStorage.getInstance();
            if(settings != null) {
                settings.setPortfolioExtraData(extraDataForPersistent());
            } else {
                logger().err(".PageChangeListener.onPageSelected can't persist fragment extra data. Storage is unavailable");
            }
            // The skip flag is one-shot: it suppresses saving a single selection and is then
            // cleared, so the next selection is saved normally.
            if(isSkipTabSave(PortfolioContainerFragment.this)) {
                setSkipTabSave(PortfolioContainerFragment.this, false);
            } else {
                try {
                    PortfolioPages page = pageForPosition(position);
                    String tabTitle = page.symbol();
                    AppConfig.instance.setPortfolioSelectedTabName(tabTitle);
                    sendUnsubscribeRequest(page);
                } catch (ArrayIndexOutOfBoundsException e) {
                    logger().err(".PageChangeListener.onPageSelected can't persist select page. Page not found for index: " + position);
                }
            }
        }

        /**
         * Only the Positions and Options pages trigger the broadcast; its extra carries the
         * selected page's symbol as the requester.
         */
        public final void sendUnsubscribeRequest(PortfolioPages page) {
            if(page == PortfolioPages.POSITIONS || page == PortfolioPages.OPTIONS) {
                Intent intent = new Intent("UNSUBSCRIBE_REQUESTED");
                intent.putExtra("UNSUBSCRIBE_REQUESTER", page.symbol());
                LocalBroadcastManager.getInstance(TwsApp.getInstance()).sendBroadcast(intent);
            }
        }
    }
    @Override
    public ViewPager2.OnPageChangeCallback createPageChangeListener() {
        return m_pageChangeListener;
    }

    @Override
    public TabLayoutMediator.TabConfigurationStrategy createTabsConfigurationStrategy() {
        // Each tab gets the custom tws_tab_item layout first; if the adapter is missing, that
        // layout is the only thing set on the tab.
        return new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NotNull TabLayout.Tab tab, int i) {
                tab.setCustomView(R.layout.tws_tab_item);
                PagerAdapter2 adapter = pageAdapter();
                if(adapter != null) {
                    tab.setText(adapter.getPageTitle(i));
                    tab.setContentDescription(adapter.getPageDescription(i));
                    View tabView = tab.getCustomView();
                    if(tabView != null) {
                        // The new badge and counter are drawn from the adapter at configuration
                        // time; updateOrdersBadge later rewrites the Orders counter in place.
                        BaseUIUtil.setVisibleOrGone(tabView.findViewById(R.id.new_badge), adapter.hasNewBadgeAt(i));
                        TextView counter = (TextView) tabView.findViewById(R.id.counter);
                        if(counter != null) {
                            counter.setText(adapter.getPageCount(i));
                        }
                    }
                }
            }
        };
    }

    @Override
    public AccountChoicerView getAccountChoicerView() {
        return m_accountChoicerView;
    }

    @Override
    public int layoutResId() {
        return R.layout.portfolio_container;
    }

    @Override
    public String loggerName() {
        return "PortfolioContainerFragment";
    }

    @Override
    public void onPauseGuarded() {
        if (m_accountChooser != null) {
            m_accountChooser.onPause();
        }
        super.onPauseGuarded();
    }

    @Override
    public void onResumeGuarded()
    {
        if ( m_accountChooser != null )
            m_accountChooser.onResume();
        super.onResumeGuarded();

    }

    @Override
    public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_appBarLayout = view.findViewById(R.id.appBarLayout);
        // Only when restoring from saved state: if the cache manager reports the app bar as
        // collapsed, it is expanded again.
        if (null != savedInstanceState) {
            boolean expandedAppBar = control.Control.getInstance().getCacheManager().isAppBarExpanded();
            if (!expandedAppBar) {
                m_appBarLayout.setExpanded(true);
            }
        }
        // Tied to the view lifecycle, so the broadcast observer goes away with the view rather
        // than with the fragment. The handler returns kotlin.Unit because the observer takes a
        // Kotlin function.
        getViewLifecycleOwner().getLifecycle().addObserver(
                new TwsLocalBroadcastObserver(Arrays.asList("sab.gt.SCROLL_UP_ACTION", "sab.gt.PORTFOLIO_RIBBON_DROP_DOWN_TOGGLED"),
                        (action, extras) -> {
                            if (action.equals("sab.gt.SCROLL_UP_ACTION")) {
                                ViewPager2 pager = pager();
                                if (pager == null) return kotlin.Unit.INSTANCE;
                                Fragment e = fragmentForPosition(pager.getCurrentItem());
                                // Web-based pages get an instant, unanimated expand; other pages
                                // animate it. A ribbon toggle always expands without animation.
                                if (((e instanceof BaseContainerForWebAppWithAccountSelector) || e instanceof WebDrivenFragment)) {
                                    m_appBarLayout.setExpanded(true, false);
                                } else {
                                    m_appBarLayout.setExpanded(true);
                                }
                            } else if (action.equals("sab.gt.PORTFOLIO_RIBBON_DROP_DOWN_TOGGLED")) {
                                m_appBarLayout.setExpanded(true, false);
                            }

                            return kotlin.Unit.INSTANCE;
                        })
        );
        m_accountChoicerView = setAccountChooser();
        // Each layout pass calls refreshTabsIfNeeded, which is the point where a pending refresh
        // set by the pages-editor broadcast is finally applied.
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            refreshTabsIfNeeded();
        });
    }

    public void refreshTabsIfNeeded() {
        // getAndSet(false) clears the flag as it reads it, so repeated layout passes rebuild the
        // tabs only once per broadcast.
        if(getOrCreateSubscription().getRefreshPending().getAndSet(false)) {
            initTabs(requireView(), true);
            FragmentActivity activity = getActivity();
            if(activity instanceof BaseActivity ba) {
                AbstractNavMenu navMenu = ba.navigationDrawer();
                if (navMenu != null) {
                    navMenu.refresh();
                } else {
                    // Without a navigation drawer, the menu items provider is refreshed instead so
                    // that later menus pick up the changed pages.
                    NavMenuMapProvider.INSTANCE.getMenuItems(activity, true);
                    logger().warning(".refreshTabs navigation menu items were not updated. Navigation drawer was not found. Menu items provider refreshed");
                }
            } else {
                logger().err(".refreshTabs.onReceive can't update navigation menu. Activity missed");
            }
        }
    }

    /**
     * The holder is created once and reused when the view is recreated. Before it is added to the
     * new container, it is removed from its old parent, because an Android view can have only one
     * parent.
     */
    public AccountChoicerView setAccountChooser(){
        m_accContainer = (ViewGroup) requireViewById(R.id.account_selector_container);
        if (m_accountChooser == null) {
            Context context = getContext();
            Objects.requireNonNull(context);
            m_accountChooser = AccountChoicerHolder.createDefaultHolder(context);
            m_accountChooser.requestUpdate(false);
        } else if (m_accountChooser.getRootView().getParent() instanceof ViewGroup oldContainer) {
            oldContainer.removeView(m_accountChooser.getRootView());
        }
        m_accountChooser.addTo(m_accContainer);
        View accountChooserView = findViewById(R.id.acc_spinner);
        // Returns null when the acc_spinner view is missing or is not an AccountChoicerView.
        return accountChooserView instanceof AccountChoicerView? (AccountChoicerView) accountChooserView : null;
    }
    @Override
    public void showAccountChooserInGUI(boolean show) {
        // Hides or shows the whole container found in setAccountChooser; before that call
        // m_accContainer is still null.
        BaseUIUtil.setVisibleOrGone(m_accContainer, show);
    }
    @Override
    public boolean supportsBottomSheetConfigMenu() {
        final ViewPager2 pager = pager();
        final PagerAdapter2 pagerAdapter = pageAdapter();
        // Falls back to the base class answer when the pager or adapter does not exist yet.
        if (pagerAdapter == null || pager == null) {
            logger().err(".supportsBottomSheetConfigMenu can't determine visibility of bottom sheet. Default value used");
            return super.supportsBottomSheetConfigMenu();
        }
        int position = pager.getCurrentItem();
        return pagerAdapter.supportsBottomSheetMenu(position);
    }
}
