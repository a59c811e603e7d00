/*
 * Tabbed screen showing orders, trades, transactions, recurring investments and carbon
 * transactions in a ViewPager2 with linked TabLayout tabs. The page count, titles and the
 * position-to-page mapping all come from OrdersTradesPageType. When the view is created it
 * restores the saved page name, builds the pager, then the tabs, then picks the start page. Each
 * selection stores the page code name in a field that is written to instance state and also
 * persisted in AppConfig. Account sheet controllers are made per toolbar on resume and
 * unregistered on pause and destroy, and dialog requests are passed on to child fragments.
 */
package sab.gt.impact.transactionhistory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import text.CoreUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import app.activity.base.ActivityHost;
import app.activity.base.BaseActivity;
import app.activity.base.BaseFragment;
import sab.gt.activity.cynefen.ImpactCarbonTransactionHistoryFragment;
import sab.gt.activity.jaltavio.OrdersFragment;
import sab.gt.activity.jaltavio.TransactionsContainerFragment;
import sab.gt.activity.recurringinvesttment.BaseRecurringInvestmentFragment;
import sab.gt.activity.recurringinvesttment.ImpactRecurringInvestmentFragment;
import app.activity.trades.TradesFragment;
import sab.gt.app.R;
import sab.gt.impact.trades.ImpactTradesFragment;
import app.shared.account.chooser.AccountSheetController;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.orderstrades.OrdersTradesPageType;
import app.shared.persistent.AppConfig;
import app.shared.ui.PlaceHolderFragment;

import utils.MessageUtils;

@SuppressLint("NonConstantResourceId")
public class ImpactTransactionHistoryFragment extends BaseFragment {
    /**
     * One controller per toolbar view; filled in onResumeGuarded and emptied on pause and destroy,
     * so a pause/resume cycle never leaves two controllers for the same toolbar.
     */
    private final List<AccountSheetController> m_accountSpinnerHolder = new ArrayList<>();
    /**
     * Read from OrdersTradesPageType.pagesQty() in onViewCreatedGuarded; it is the adapter item
     * count, so it must be set before initPager.
     */
    private int                                m_pageQty;
    private ViewPager2                         m_pager;
    /**
     * Code name of the selected page; restored from saved state, then updated by
     * PageChangeListener on every selection.
     */
    private String                             m_currentSelectedPage;
    private PagerAdapter2                      m_pagerAdapter;
    private TabLayout                          m_tabs;
    /**
     * Child page fragments are created on first request by the getOrCreate methods and the same
     * instance is returned for later requests of that page.
     */
    private OrdersFragment                     m_ordersFragment;
    private TradesFragment                     m_tradesFragment;
    private TransactionsContainerFragment      m_transactionsFragment;
    private BaseRecurringInvestmentFragment    m_recurringInvestmentFragment;
    private ImpactCarbonTransactionHistoryFragment m_carbonTransactionsFragment;

    @CallSuper
    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        destroyAccSpinnerHolder();
    }

    @CallSuper
    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        // Listeners are dropped on pause because onResumeGuarded adds a fresh controller per
        // toolbar each time.
        destroyAccSpinnerHolder();
    }

    @CallSuper
    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        final FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            // Assumes the host activity is a BaseActivity; any other host fails with a
            // ClassCastException.
            for (final View view : ((BaseActivity<?>)fragmentActivity).getTwsToolbars()) {
                m_accountSpinnerHolder.add(new AccountSheetController(fragmentActivity, view));
            }
        }
    }

    private void destroyAccSpinnerHolder() {
        for (final AccountSheetController accountSheetController : m_accountSpinnerHolder) {
            accountSheetController.unregisterListener();
        }
        m_accountSpinnerHolder.clear();
    }

    private ImpactCarbonTransactionHistoryFragment getOrCreateCarbonTransactionsFragment() {
        if (m_carbonTransactionsFragment == null) {
            m_carbonTransactionsFragment = new ImpactCarbonTransactionHistoryFragment();
            // Each child receives this fragment's own arguments, so values such as the destination
            // tab argument reach every page.
            m_carbonTransactionsFragment.setArguments(getArguments());
        }
        return m_carbonTransactionsFragment;
    }

    private OrdersFragment getOrCreateOrdersFragment() {
        if (m_ordersFragment == null) {
            m_ordersFragment = new ImpactOrdersFragment();
            m_ordersFragment.setArguments(getArguments());
        }
        return m_ordersFragment;
    }

    private BaseRecurringInvestmentFragment getOrCreateRecurringInvestmentFragment() {
        if (m_recurringInvestmentFragment == null) {
            m_recurringInvestmentFragment = new ImpactRecurringInvestmentFragment();
            m_recurringInvestmentFragment.setArguments(getArguments());
        }
        return m_recurringInvestmentFragment;
    }

    private TradesFragment getOrCreateTradesFragment() {
        if (m_tradesFragment == null) {
            m_tradesFragment = new ImpactTradesFragment();
            m_tradesFragment.setArguments(getArguments());
        }
        return m_tradesFragment;
    }

    private TransactionsContainerFragment getOrCreateTransactionsFragment() {
        if (m_transactionsFragment == null) {
            m_transactionsFragment = new TransactionsContainerFragment();
            m_transactionsFragment.setArguments(getArguments());
            // The transactions page also has its subscription created right away, unlike the other
            // pages.
            m_transactionsFragment.getOrCreateSubscription();
        }
        return m_transactionsFragment;
    }

    private void initPager(@NonNull final View rootView) {
        m_pager = rootView.findViewById(R.id.view_pager);
        m_pager.registerOnPageChangeCallback(new PageChangeListener());
        m_pagerAdapter = new PagerAdapter2(this);
        // A limit equal to the item count keeps every page built alongside the current one;
        // ViewPager2 rejects a limit of 0, so at least one page type is required.
        m_pager.setOffscreenPageLimit(m_pagerAdapter.getItemCount());
        m_pager.setAdapter(m_pagerAdapter);
    }

    private void initTabs(@NonNull final View rootView) {
        m_tabs = rootView.findViewById(R.id.tabs);
        // The mediator makes one tab per adapter item, titled via getPageTitle; it needs m_pager
        // and m_pagerAdapter set, which is why initPager runs first.
        new TabLayoutMediator(m_tabs, m_pager, (tab, position) -> tab.setText(m_pagerAdapter.getPageTitle(position))).attach();
    }

    // Selection priority: restored page, then destination tab argument, then persisted page, else first page
    private void setCurrentPage() {
        // Example: with no saved page and a destination tab argument resolving to 2, page 2 opens;
        // if nothing resolves and the persisted name is unknown, -1 is logged and page 0 opens.
        int selectedPosition = CoreUtils.isNotBlank(m_currentSelectedPage) ? OrdersTradesPageType.resolvePageNameToIndex(m_currentSelectedPage) : -1;
        final Bundle arguments = getArguments();
        if (arguments != null && selectedPosition < 0) {
            final String destinationTab = arguments.getString("sab.gt.activity.orderstrades.destination.tab");
            if (CoreUtils.isNotBlank(destinationTab)) {
                selectedPosition = OrdersTradesPageType.resolvePageNameToIndex(destinationTab);
            }
        }
        if (selectedPosition < 0) {
            final String ordersTradesTabName = AppConfig.instance.getOrdersTradesTabName();
            if (CoreUtils.isNotBlank(ordersTradesTabName)) {
                selectedPosition = OrdersTradesPageType.resolvePageNameToIndex(ordersTradesTabName);
                if (selectedPosition == -1) MessageUtils.logError("ImpactTransHistoryFragment.setCurrentPage can't restore selected page from persistent. Page not found for code name: " + ordersTradesTabName + " or disabled");
            }
        }
        // A negative position means no source resolved, so the first page is used.
        m_pager.setCurrentItem(selectedPosition >= 0 ? selectedPosition : 0);
    }

    @NonNull
    @Override
    public BaseSubscription createSubscription(@Nullable final BaseSubscription.SubscriptionKey subscriptionKey, final Object... args) {
        // This container keeps no data subscription of its own; the child pages load their data.
        return BaseSubscription.NO_SUBSCRIPTION;
    }

    @Override
    public Dialog onCreateDialog(final int id, final Bundle args,@NonNull final Activity activity) {
        // When the fragment is not added, the child fragment manager is not queried and the
        // request goes straight to the superclass.
        final List<Fragment> fragments = isAdded() ? getChildFragmentManager().getFragments() : new ArrayList<>();
        for (Fragment fragment : fragments) {
            // The first non-null dialog from an added child implementing ActivityHost is returned,
            // in the child manager's list order.
            if (fragment instanceof ActivityHost && fragment.isAdded()) {
                Dialog dialog = ((ActivityHost) fragment).onCreateDialog(id, args, activity);
                if (dialog != null) return dialog;
            }
        }
        return super.onCreateDialog(id, args, activity);
    }

    @Override
    public void onCreateGuarded(final Bundle savedInstanceState) {
        // noop
    }

    @NonNull
    @Override
    public View onCreateViewGuarded(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.impact_transaction_history, container, false);
    }

    @CallSuper
    @Override
    public void onSaveInstanceGuarded(final Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Only a non-blank name is saved, so a new instance without one falls back to the argument
        // or persisted choice.
        if (CoreUtils.isNotBlank(m_currentSelectedPage)) {
            outState.putString("sab.gt.activity.tabbed.page.name", m_currentSelectedPage);
        }
    }

    @CallSuper
    @Override
    public void onViewCreatedGuarded(@NonNull final View view, final Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        if (savedInstanceState != null) {
            // Restored before setCurrentPage so the restored page takes priority over the
            // arguments and AppConfig.
            m_currentSelectedPage = savedInstanceState.getString("sab.gt.activity.tabbed.page.name");
        }
        // Must precede initPager, because the adapter count and the offscreen limit both read this
        // value.
        m_pageQty = OrdersTradesPageType.pagesQty();

        initPager(view);
        initTabs(view);
        setCurrentPage();
    }

    private class PageChangeListener extends ViewPager2.OnPageChangeCallback {
        @Override
        public void onPageSelected(int position) {
            // An index with no page type is logged, and the previous selection stays in the field
            // and in AppConfig.
            final OrdersTradesPageType ordersTradesPageType = OrdersTradesPageType.byPosition(position);
             if (ordersTradesPageType != null) {
                m_currentSelectedPage = ordersTradesPageType.codeName();
                // Persisted globally, so a later instance without saved state or a destination tab
                // reopens this tab.
                AppConfig.instance.setOrdersTradesTabName(m_currentSelectedPage);
            } else {
                MessageUtils.logError("ImpactTransactionHistoryFragment.PageChangeListener.onPageSelected can't persist select page. Page not found for index: " + position);
            }
        }
    }

    private class PagerAdapter2 extends FragmentStateAdapter {
        public PagerAdapter2(final Fragment fragment) {
            super(fragment);
        }

        public String getPageTitle(int position) {
            final OrdersTradesPageType ordersTradesPageType = OrdersTradesPageType.byPosition(position);
            if (ordersTradesPageType == null) {
                // An unknown index throws instead of showing an untitled tab.
                throw new IllegalStateException("Can't find page for index: " + position);
            }
            return ordersTradesPageType.title();
        }

        @Override
        public Fragment createFragment(final int position) {
            final OrdersTradesPageType ordersTradesPageType = OrdersTradesPageType.byPosition(position);
            if (ordersTradesPageType == null) {
                throw new IllegalStateException("Can't find page for index: " + position);
            }
            switch (ordersTradesPageType) {
                case ORDERS:
                    return getOrCreateOrdersFragment();
                case TRADES:
                    return getOrCreateTradesFragment();
                case TRANSACTIONS:
                    return getOrCreateTransactionsFragment();
                case RECURRING:
                    return getOrCreateRecurringInvestmentFragment();
                case CARBON_TRANSACTIONS:
                    return getOrCreateCarbonTransactionsFragment();
                default:
                    // Page types not handled above get a placeholder numbered from one, so
                    // position 5 gives placeholder 6.
                    return PlaceHolderFragment.newInstance(position + 1);
            }
        }

        @Override
        public int getItemCount() {
            // Fixed when the view is created; the pager never sees the count change afterwards.
            return m_pageQty;
        }
    }
}
