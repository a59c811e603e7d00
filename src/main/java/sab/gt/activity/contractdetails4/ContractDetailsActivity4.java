/*
 * Hosts contract detail pages in a ViewPager2 whose own swiping is turned off. Horizontal drags
 * that start above the bottom of the resumed page's toolbar are taken from a gesture overlay and
 * replayed as fake drags. A nested state holder records, per page index, the subscription keys
 * that pages register. Whenever the current page changes, it unsubscribes the keys of pages more
 * than one away, and on destroy it releases every recorded key. Back presses, dialogs and the
 * config menu go to the resumed page, while bulletins, activity results and privacy mode reach
 * every page. On resume, a persistent setting can send the user to the legacy screen instead.
 */
package sab.gt.activity.contractdetails4;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.client.SubscriptionManager;
import app.activity.base.ActivityHost;
import app.activity.base.BaseActivity;
import app.activity.base.SharedBaseFragment;
import app.activity.contractdetails.ContractDetailsHost;
import app.activity.contractdetails.SubscriptionRegistry;
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import app.compat.AndroidResources;
import app.config.AppServices;
import app.contract.state.ContractSelectedParcelable;
import app.root.UiHelper;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.BaseSubscription.SubscriptionKey;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.activity.orders.BaseOrderEditFragment;
import app.shared.persistent.AppConfig;
import sab.gt.shared.ui.tooltip.Tooltip;
import app.shared.util.ContractUiUtils;
import control.AllowedFeatures;
import orders.OrderRecord2;
import sab.gt.app.R;
import sab.gt.app.TwsApp;
import sab.gt.shared.bulletin.BulletinsMessageHandler;
import utils.BaseLogger;
import text.Logger;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ContractDetailsActivity4 extends BaseActivity<ContractDetailsActivity4.ContractDetailsSubscription>
        implements  ConfigMenuProvider,
                    ContractDetailsHost,
                    SubscriptionRegistry
{
    /**
     * Widest index distance a page may be from the current one and keep its subscriptions: with
     * current page 3, pages 2, 3 and 4 stay and all others are unsubscribed.
     */
    private static final int OFFSCREEN_PAGES_LIMIT = 1;

    /**
     * State that outlives page switches: the current page index and the keys each page registered.
     * The constructor also adds it to SubscriptionManager.
     */
    public static class ContractDetailsSubscription extends ActivityStateHost
    {
        public int currentIndex = 0;
        /**
         * Equal priorities compare as 0. Otherwise the key with SUBCRIBE_FIRST_UNSUBSCRIBE_LAST is
         * placed after the other, so in sorted streams those subscriptions are unsubscribed or
         * released last.
         */
        public final Comparator<SubscriptionKey> subscriptionComparator = (key1, key2) -> compareByPriority(key1, key2);
        public static int compareByPriority(SubscriptionKey key1, SubscriptionKey key2)
        {
            if (key1.processPriority() == key2.processPriority())
            {
                return 0;
            }
            return key1.processPriority() == BaseSubscription.ProcessPriority.SUBCRIBE_FIRST_UNSUBSCRIBE_LAST ? 1 : -1;
        }

        /**
         * Page index to the set of child subscription keys registered for that page. Entries are
         * added by addChildSubscription and only removed all at once by destroyWith.
         */
        public final Map<Integer, Set<SubscriptionKey>> childKeysByIndex = new HashMap<>();

        public ContractDetailsSubscription(SubscriptionKey key)
        {
            super(key);
            SubscriptionManager.addSubscription(this);
        }

        @Override
        public String loggerName()
        {
            return "ContractDetailsActivitySubscription4";
        }

        @Override
        public void onSubscribe() {}

        @Override
        public void onUnsubscribe() {}

        public int getCurrentIndex()
        {
            return currentIndex;
        }

        /**
         * Ignored entirely when paging is not allowed, so the index stays at its previous value.
         * Otherwise the new index immediately drives unsubscribeOutOfWindow.
         */
        public void setCurrentIndex(int currentIndex)
        {
            if (!AllowedFeatures.isContractPagingEnabled())
            {
                logger().log(".currentScreenIndex Contract details paging is not allowed");
                return;
            }
            this.currentIndex = currentIndex;
            unsubscribeOutOfWindow();
        }

        public void registerChildSubscription(BaseSubscription subscription, int index)
        {
            if (!AllowedFeatures.isContractPagingEnabled())
            {
                logger().log(".registerChildSubscription Contract details paging is not allowed");
                return;
            }
            // The add runs on the main thread (executeRunnable), posted when called from another thread.
            executeRunnable(()->addChildSubscription(subscription, index));
        }

        /**
         * Because the keys are kept in a set, registering the same key twice for one index stores
         * it once. The set for an index is created on first use by getChildKeys.
         */
        public final void addChildSubscription(BaseSubscription subscription, int index)
        {
            logger().debug(".registerChildSubscription. CD index: " + currentIndex + " Subscription key: " + subscription.subscriptionKey());
            getChildKeys(index).add(subscription.subscriptionKey());
        }

        @Override
        public void destroy(Activity activity)
        {
            destroyWith((ContractDetailsActivity4) activity);
        }

        /**
         * Releases the children of every index, not just those out of window, ordered by priority.
         * Keys the manager no longer resolves are skipped. The map is cleared before the base
         * destroy runs.
         */
        public void destroyWith(ContractDetailsActivity4 activity)
        {
            logger().debug(".destroy");
            childKeysByIndex
                .values()
                .stream()
                .flatMap(Set::stream)
                .sorted(subscriptionComparator)
                .map(SubscriptionManager::getSubscription)
                .filter(Objects::nonNull)
                .forEach(ContractDetailsSubscription::unsubscribeChild);
            childKeysByIndex.clear();
            super.destroy(activity);
        }

        public static void unsubscribeChild(BaseSubscription subscription)
        {
            subscription.release(null);
        }

        /**
         * Example with current index 2 and recorded indexes {0,1,2,3,4}: only 0 and 4 pass
         * isOutsideWindow. Their keys are merged and sorted by priority, and because the sort is
         * stable, lower indexes come first within a priority. Each one is then unsubscribed with
         * false.
         */
        public final void unsubscribeOutOfWindow()
        {
            childKeysByIndex
                .keySet()
                .stream()
                .filter(this::isOutsideWindow)
                .sorted()
                .map(this::keysForIndex)
                .filter(Objects::nonNull)
                .flatMap(Set::stream)
                .sorted(subscriptionComparator)
                .forEach(this::unsubscribeKey);
        }

        public final Set<SubscriptionKey> keysForIndex(Integer idx)
        {
            logger().debug("ContractDetailsActivitySubscription4.unsubscribeChildren filtered idx: " + idx);
            return childKeysByIndex.get(idx);
        }

        /**
         * Distance check in either direction: with currentIndex 2, index 0 gives |2-0| = 2 > 1, so
         * it is outside, while index 1 gives 1 and stays.
         */
        public final boolean isOutsideWindow(Integer idx)
        {
            return Math.abs(currentIndex - idx) > OFFSCREEN_PAGES_LIMIT;
        }

        /**
         * A key the manager can no longer resolve is only logged as an error; processing of the
         * remaining keys continues.
         */
        public final void unsubscribeKey(SubscriptionKey key)
        {
            BaseSubscription subscription = SubscriptionManager.getSubscription(key);
            if (subscription != null)
            {
                subscription.unsubscribe(false);
                logger().debug("ContractDetailsActivitySubscription4.unsubscribeChildren unsubscribed subscription: " + subscription);
            }
            else
            {
                logger().err("ContractDetailsActivitySubscription4.unsubscribeChildren. Can't find subscription for the key: " + key);
            }
        }

        /**
         * The argument is unused; this only serves as the computeIfAbsent factory, so each new
         * index gets its own empty set.
         */
        public static Set<SubscriptionKey> createKeySet(Integer integer)
        {
            return new HashSet<>();
        }

        public final Set<SubscriptionKey> getChildKeys(int index)
        {
            return childKeysByIndex.computeIfAbsent(index, ContractDetailsSubscription::createKeySet);
        }
    }

    /**
     * Lookup order: the cached m_subscription, then whatever locateSubscription returns, and only
     * then a newly created one. A located subscription is returned without being cached in
     * m_subscription.
     */
    @Override
    public ContractDetailsSubscription getSubscription()
    {
        if (m_subscription != null)
        {
            return m_subscription;
        }

        ContractDetailsSubscription subscription = locateSubscription();
        if (subscription != null)
        {
            return subscription;
        }

        return createSubscription();
    }

    /**
     * The hash code in the name tells log lines of different activity instances apart.
     */
    private final Logger m_logger = new BaseLogger("ContractDetailsActivity4@" + hashCode());
    private ContractDetailsSubscription m_subscription;
    private ViewPager2 m_viewPager;
    private TabLayout m_indicator;
    private Tooltip m_toolTip;
    private GestureOverlayView m_gestureOverlayView;
    private ContractDetailsPagerAdapter m_pagerAdapter;
    /**
     * Registered in onResumeGuarded and unregistered in onPause, so page selections are only
     * tracked while resumed.
     */
    private final ViewPager2.OnPageChangeCallback m_pageChangeCallback = new PageChangeListener();
    /**
     * X position of the previous touch during a fake drag; each ACTION_MOVE drags by the
     * difference from it.
     */
    private float m_lastTouchValue = -1;

    public static void forwardGestureEvent(ContractDetailsActivity4 contractDetailsActivity4, MotionEvent event)
    {
        contractDetailsActivity4.handlePagingTouchEvent(event);
    }

    /**
     * Synchronized check-then-create, so concurrent callers of getSubscription get one
     * subscription per activity instance.
     */
    private synchronized ContractDetailsSubscription createSubscription()
    {
        if (m_subscription == null)
        {
            m_subscription = new ContractDetailsSubscription(createSubscriptionKey());
        }
        return m_subscription;
    }

    /**
     * The first resumed ContractDetailsFragment4 among the activity's fragments, or null when none
     * is resumed.
     */
    private ContractDetailsFragment4 findActiveFragment()
    {
        return findAllFragments()
                .filter(Fragment::isResumed)
                .findFirst()
                .orElse(null);
    }

    /**
     * Fallback for dialog callbacks when no fragment is resumed: the first fragment that is merely
     * added.
     */
    private ContractDetailsFragment4 findAddedFragment()
    {
        return findAllFragments()
                .filter(Fragment::isAdded)
                .findFirst()
                .orElse(null);
    }

    private Stream<ContractDetailsFragment4> findAllFragments()
    {
        return getSupportFragmentManager().getFragments()
                .stream()
                .filter(f->f instanceof ContractDetailsFragment4)
                .map(f->(ContractDetailsFragment4) f);
    }

    /**
     * ACTION_DOWN starts a fake drag only when the touch's screen y is above the bottom of the
     * toolbar. ACTION_MOVE drags by the x delta: a last x of 200 and a current x of 150 give
     * fakeDragBy(-50). ACTION_UP and ACTION_CANCEL end the drag and re-enable the toolbar.
     */
    private void handlePagingTouchEvent(MotionEvent event)
    {
        if (!AllowedFeatures.isContractPagingEnabled() || m_viewPager == null) return;

        switch (event.getAction())
        {
            case MotionEvent.ACTION_MOVE:
            {
                if (m_viewPager.isFakeDragging())
                {
                    // The toolbar stays disabled for the whole move phase and is only enabled
                    // again on up or cancel.
                    toolbarEnabled(false);
                    final float currentXPosition = event.getX();
                    float fakeDragBy = currentXPosition - m_lastTouchValue;
                    m_viewPager.fakeDragBy(fakeDragBy);
                    m_lastTouchValue = currentXPosition;
                }
                break;
            }
            case MotionEvent.ACTION_DOWN:
            {
                if (!m_viewPager.isFakeDragging() && event.getRawY() < pagingTouchMaxValue())
                {
                    m_viewPager.beginFakeDrag();
                    m_lastTouchValue = event.getX();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            {
                toolbarEnabled(true);
                m_viewPager.endFakeDrag();
                break;
            }
        }
    }

    /**
     * Returns the screen y of the toolbar's bottom edge: a top at 80 px with a height of 56 px
     * gives 136. It returns 0 when there is no active fragment or toolbar, so no touch passes the
     * ACTION_DOWN check.
     */
    private float pagingTouchMaxValue()
    {
        ContractDetailsFragment4 activeFrag = findActiveFragment();
        if (activeFrag == null)
        {
            m_logger.err(".pagingTouchMaxValue activeFrag is null");
            return 0;
        }

        View toolbar = activeFrag.toolbar();
        if (toolbar == null)
        {
            m_logger.err(".pagingTouchMaxValue toolbar is null");
            return 0;
        }

        int[] location = new int[2];
        toolbar.getLocationOnScreen(location);
        return location[1] + toolbar.getHeight();
    }

    private void toolbarEnabled(boolean enabled)
    {
        ContractDetailsFragment4 activeFrag  = findActiveFragment();
        if (activeFrag == null)
        {
            m_logger.err(".toolbarEnabled activeFrag is null");
            return;
        }
        View toolbar = activeFrag.toolbar();
        if (toolbar == null)
        {
            m_logger.err(".toolbarEnabled toolbar is null");
            return;
        }
        toolbar.setEnabled(enabled);
    }

    @Override
    public boolean allowOnLayoutChanged()
    {
        return true;
    }

    @Override
    public boolean canShowNavigationCes()
    {
        return false;
    }

    @Override
    public void childNavigation(boolean b)
    {

    }

    /**
     * Never returns null: a missing fragment or a null list from it both yield an empty list.
     */
    @Override
    public List<PageConfigContext> configItemsList()
    {
        ContractDetailsFragment4 activeFrag = findActiveFragment();
        List<PageConfigContext> configItemList = activeFrag != null ? activeFrag.configItemsList() : null;
        return configItemList == null ? new ArrayList<>() : configItemList;
    }

    @Override
    public List<View> feedbackViewsOutsideToolbar()
    {
        return findAllFragments()
                .map(ContractDetailsFragment4::feedbackView)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Finds, among the active page's section tabs, the one whose fragment tag matches the
     * descriptor's. It returns that section's subscription, or null when no page is resumed or no
     * tag matches.
     */
    @Override
    public BaseSubscription locateSubscription(ContractDetails4SectionDescriptor descriptor)
    {
        String tag = descriptor.fragmentTag();
        Fragment activeFrag = findActiveFragment();
        if (activeFrag == null)
        {
            return null;
        }

        List<Fragment> sections = ContractDetails4Fragment.collectAllTabs(activeFrag.getChildFragmentManager());
        ActivityHost sectionFrag = (ContractDetails4Fragment) sections
                                                                        .stream()
                                                                        .filter(f-> tag.equals(f.getTag()))
                                                                        .findFirst()
                                                                        .orElse(null);

        return  sectionFrag != null ? sectionFrag.getSubscription() : null;
    }

    @Override
    public List<View> notificationViewsOutsideToolbar()
    {
        return findAllFragments()
                .map(ContractDetailsFragment4::notificationsView)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResultGuarded(requestCode, resultCode, data);
        // Broadcast to every page, including off-screen ones, not just the resumed page.
        findAllFragments().forEach(f->f.onActivityResultGuarded(requestCode, resultCode, data));
    }

    /**
     * The resumed page gets first chance to consume back. The default handling runs when there is
     * no such page or it returns false.
     */
    @Override
    public void onBackPressed()
    {
        ContractDetailsFragment4 activeFrag = findActiveFragment();
        if (activeFrag == null || !activeFrag.onBackPressed())
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onBulletinsUpdated(BulletinsMessageHandler handler)
    {
        super.onBulletinsUpdated(handler);
        findAllFragments().forEach(f-> f.onBulletinsUpdated(handler));
    }

    @Override
    public void onConfigMenuDismissed()
    {
        super.onConfigMenuDismissed();
        ContractDetailsFragment4 activeFrag = findActiveFragment();
        if (activeFrag != null)
        {
            activeFrag.onConfigMenuDismissed();
        }
    }

    @Override
    public void onConfigurationChangeGuarded(Configuration newConfig)
    {
        super.onConfigurationChangeGuarded(newConfig);
        final ViewPager2 vp = m_viewPager;
        ContractDetailsPagerAdapter adapter = m_pagerAdapter;
        // A reset is only requested for a real landscape or portrait change when more than one
        // page exists and the pager is still alive.
        if (adapter != null && adapter.getItemCount() > 1 && vp != null &&
                (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT))
        {
            UiHelper.resetViewPagerPage(vp, Collections.singletonList(m_pageChangeCallback), m_logger);
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle bundle)
    {
        ContractDetailsFragment4 activeFrag = findActiveFragment();
        if (activeFrag == null)
        {
            activeFrag = findAddedFragment();
        }

        // A dialog returned by the page wins; a null from the page falls back to the activity's
        // own handling.
        Dialog dialog = activeFrag != null ? activeFrag.onCreateDialog(id, bundle, this) : null;
        return dialog == null ? super.onCreateDialog(id, bundle) : dialog;
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
        // cd4 Setup
        setFeatureFullscreen();
        setContentView(R.layout.contract_details_activity_4);
        m_viewPager = findViewById(R.id.viewpager);
        m_pagerAdapter = new ContractDetailsPagerAdapter(this, getIntent().getExtras());
        // Swiping by the user is off, so page changes come only from fake drags fed by the overlay
        // or from setCurrentItem.
        m_viewPager.setUserInputEnabled(false);
        m_viewPager.setOffscreenPageLimit(1);
        m_indicator = findViewById(R.id.indicator);
        m_viewPager.setAdapter(m_pagerAdapter);
        // Indicator tabs are made unclickable, so tapping a dot cannot change the page.
        new TabLayoutMediator(m_indicator, m_viewPager, (tab, position) -> {tab.view.setClickable(false);}).attach();
        int toolbarHeight = AndroidResources.getDimensionPixels(R.dimen.abc_action_bar_default_height_material);
        // The indicator's top margin is the toolbar height minus the indicator height, e.g. 168 px
        // minus 24 px gives 144 px.
        int indicatorHeight = AndroidResources.getDimensionPixels(R.dimen.cd4_carousel_indicator_height);
        ((ViewGroup.MarginLayoutParams)m_indicator.getLayoutParams()).topMargin = toolbarHeight - indicatorHeight;

        // With a single page the indicator is hidden and index 0 is recorded. Otherwise a fresh
        // start takes the adapter's selected index, while a recreation reuses the index the
        // subscription kept.
        if (m_pagerAdapter.getItemCount() < 2)
        {
            m_indicator.setVisibility(View.GONE);
            int index = 0;
            getSubscription().setCurrentIndex(index);
        }
        else
        {
            int selectedIndex = savedInstanceState == null ? m_pagerAdapter.findSelectedIndex() : getSubscription().getCurrentIndex();
            m_viewPager.setCurrentItem(selectedIndex, false);
            getSubscription().setCurrentIndex(selectedIndex);
            // The tab is selected 100 ms after layout through a posted runnable rather than
            // immediately.
            m_indicator.postDelayed(()-> m_indicator.getTabAt(selectedIndex).select(), 100);
        }
        m_gestureOverlayView = findViewById(R.id.touchOverlay);
        // All four gesture callbacks forward the raw event to one handler, which picks its
        // behaviour from the event action.
        m_gestureOverlayView.addOnGestureListener(new GestureOverlayView.OnGestureListener()
        {
            @Override
            public void onGesture(GestureOverlayView gestureOverlayView, MotionEvent event)
            {
                forwardGestureEvent(ContractDetailsActivity4.this, event);
            }

            @Override
            public void onGestureCancelled(GestureOverlayView gestureOverlayView, MotionEvent event)
            {
                forwardGestureEvent(ContractDetailsActivity4.this, event);
            }

            @Override
            public void onGestureEnded(GestureOverlayView gestureOverlayView, MotionEvent event)
            {
                forwardGestureEvent(ContractDetailsActivity4.this, event);
            }

            @Override
            public void onGestureStarted(GestureOverlayView gestureOverlayView, MotionEvent event)
            {
                forwardGestureEvent(ContractDetailsActivity4.this, event);
            }
        });
    }

    @Override
    public void onDestroyGuarded()
    {
        if (m_viewPager != null)
        {
            // Detaching the adapter before dropping the references releases the pager's pages with
            // the activity.
            m_viewPager.setAdapter(null);
            m_viewPager = null;
        }
        m_pagerAdapter = null;
        m_toolTip = null;
        super.onDestroyGuarded();
    }

    @Override
    public void onLayoutChanged(View c, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        SharedBaseFragment activeFrag = findActiveFragment();
        View configIcon = activeFrag != null ? activeFrag.findViewById(R.id.page_config_menu) : null;
        // The tooltip is only moved while it is showing and the active page has a config icon; the
        // changed view is assumed to be a FrameLayout.
        if (m_toolTip != null && configIcon != null && m_toolTip.getState() == Tooltip.State.SHOWING)
        {
            m_toolTip.reposition((FrameLayout) c, configIcon);
        }
    }

    @Override
    public void onPause()
    {
        ViewPager2 vp = m_viewPager;
        if (vp != null)
        {
            vp.unregisterOnPageChangeCallback(m_pageChangeCallback);
        }
        super.onPause();
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
        ContractDetailsFragment4 activeFrag = findActiveFragment();
        if (activeFrag == null) activeFrag = findAddedFragment();
        if (activeFrag != null)
        {
            activeFrag.onPrepareDialog(id, dialog, args);
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public void onResumeGuarded()
    {
        super.onResumeGuarded();
        applyConfigIconVisibility();
        // When the legacy setting is on, this screen is replaced and the page callback is never
        // registered.
        if (app.shared.persistent.AppConfig.instance.getShowLegacyContractDetails())
        {
            openLegacyContractDetails();
            return;
        }
        final ViewPager2 vp = m_viewPager;
        if (vp != null)
        {
            vp.registerOnPageChangeCallback(m_pageChangeCallback);
        }
    }

    @Override
    public void onStoragePermissionsChanged(boolean granted)
    {
        FragmentManager manager = getSupportFragmentManager();
        Collection<Fragment> fragments = manager.getFragments();
        // Only top-level fragments implementing ActivityHost are told; their child fragments are
        // not visited here.
        for (Fragment fragment : fragments)
        {
            if (fragment instanceof ActivityHost)
            {
                ((ActivityHost) fragment).storagePermissionsChanged(granted);
            }
        }
    }

    @Override
    public boolean supportsTheming()
    {
        return true;
    }

    @Override
    public boolean supportsTooltips()
    {
        return true;
    }

    /**
     * Starts the legacy screen with the arguments of the current page, then finishes this
     * activity. Stored contracts are looked up by the counter extra of this activity's intent,
     * which defaults to Integer.MIN_VALUE when absent.
     */
    public void openLegacyContractDetails()
    {
        Class intentClass = AppServices.instance().legacyContractDetailsActivity();
        Intent intent = new Intent(TwsApp.getInstance(), intentClass);
        int counter = getIntent().getIntExtra("sab.gt.intent.counter", Integer.MIN_VALUE);
        ContractSelectedParcelable[] selectedContractParcelable = ContractUiUtils.getStoredContracts(counter);
        intent.putExtras(m_pagerAdapter.buildFragmentArguments(getSubscription().currentIndex));
        if (selectedContractParcelable != null)
        {
            ContractUiUtils.setMarginState(intent.getIntExtra("sab.gt.intent.counter", Integer.MIN_VALUE), selectedContractParcelable);
        }
        startActivity(intent);
        finish();
    }

    public void openLegacyOptionsChainScreen()
    {
        // The flag is persisted first so the page's switch check can read it.
        AppConfig.instance.setShowLegacyOptionChains(true);
        ContractDetailsFragment4 activeFrag = findActiveFragment();
        if (activeFrag != null)
        {
            activeFrag.switchToLegacyOptionChainsIfNeeded();
        }
    }

    public void openOrderEditActivity(OrderRecord2 orderRecord, Double modifyLmtPrice)
    {
        Intent intent = BaseOrderEditFragment.getStartIntent(this, orderRecord, true, modifyLmtPrice);
        roRwSwitchLogic().launch(intent);
    }

    /**
     * Pages report their subscriptions here with their page index; the report is dropped when
     * paging is not allowed.
     */
    @Override
    public void registerSubscription(BaseSubscription subscription, int index)
    {
        getSubscription().registerChildSubscription(subscription, index);
    }

    /**
     * Every page selection updates the recorded index, which in turn unsubscribes pages that left
     * the one-page window.
     */
    public class PageChangeListener extends ViewPager2.OnPageChangeCallback
    {
        @Override
        public void onPageSelected(int position)
        {
            super.onPageSelected(position);
            getSubscription().setCurrentIndex(position);
        }
    }

    @Override
    public String screenNameForFeedback()
    {
        return "Contract Details";
    }

    @Override
    public void setupPrivacyMode(boolean isEnabled)
    {
        // Applied to every page, including off-screen ones.
        findAllFragments().forEach(ContractDetailsFragment4::setupPrivacyMode);
    }
}
