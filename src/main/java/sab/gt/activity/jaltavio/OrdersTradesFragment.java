/*
 * Shows orders, trades, transactions, recurring investments, direct debits and check history as
 * tabs in a ViewPager2, with the tab list taken from OrdersTradesPageType.getPages. That list
 * depends on whether the arguments carry local search text or a contract (conid/exchange)
 * selection. Child fragments live in fields; the accessors create them lazily, and
 * onAttachFragment captures them again when the framework restores them. The inner adapter hands
 * these same instances to the pager, giving each page an item id of its code name hash plus a
 * per-type modifier. Bumping a modifier makes the pager drop that page and build it anew, and the
 * modifiers are kept across saved state. Filters go to the orders, trades and recurring children,
 * while the toolbar title, navigation icon, search visibility and the orders badge follow the
 * current filter.
 */
package sab.gt.activity.jaltavio;

import account.RecurringInvestmentAccountListener;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import control.AllowedFeatures;
import control.Control;

import orders.list.CaseInsensitiveKey;


import app.jaltavio.CounterViewModel;
import app.jaltavio.OrdersTradesSubscription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;

import app.activity.base.BaseFragment;
import app.activity.base.SharedBaseFragment;
import app.activity.base.ToolbarHost;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;
import activity.lorvavia.directdebit.LorvaViaDdHostFragment;
import activity.lorvavia.directdebit.DirectDebitController;
import sab.gt.activity.main.RootContainerActivity;
import app.activity.portfolio.PortfolioOrdersFragment;
import sab.gt.activity.recurringinvesttment.TwsRecurringInvestmentFragment;
import app.activity.trades.BaseTradesFragment;
import app.activity.trades.TradesFragment;
import app.activity.trades.FilterSetter;
import app.activity.trades.unlimited.UnlimitedTradesFragment;
import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewFragmentContainer;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import shared.app.BaseTwsPlatform;
import sab.gt.shared.orderstrades.OrdersTradesPageType;
import sab.gt.shared.orderstrades.OrdersTradesUtils;
import sab.gt.shared.orderstrades.OrdersTradesIntentBuilder;
import app.shared.persistent.AppConfig;
import app.shared.ui.CounterBadgeTextView;
import app.shared.ui.TwsToolbar;
import app.shared.ui.component.AccountChoicerHolder;
import app.shared.util.BaseUIUtil;
import app.shared.util.RequestCodes;
import app.shared.recurringinvestment.RecurringInvestmentManager;
import sab.gt.ui.manageitems.ManageItemsActivity;

import app.trades2.FilterPillListener;

import utils.FeaturesHelper;
import utils.TwsLocalBroadcastObserver;
import utils.PrivacyModeSnackbar;
import utils.MessageUtils;

import app.contract2.ContractDescription2;
import app.contract2.SecType;
import app.contract.state.ContractSelectedParcelable;
import text.CoreUtils;
import app.compat.AndroidResources;

public class OrdersTradesFragment extends BaseFragment<OrdersTradesSubscription> implements FilterSetter,
		RootContainerActivity.RootFragment, ConfigMenuProvider
{
	/**
	 * Returned by extraDataForPersistent.
	 */
	public static final String NO_FILTER_MODE = "noFilter";

	/**
	 * Bundle key for the adapter's page modifiers. onSaveInstanceGuarded writes it and
	 * onCreateViewGuarded reads it back, so recreated pages keep the item ids they had.
	 */
	private static final String ADAPTER_STATE_KEY = "sab.gt.activity.jaltavio.ADAPTER_STATE_KEY";
	/**
	 * Argument key set to 1 on the direct debits bundle and 2 on the check history bundle.
	 * onAttachFragment uses it to tell the two apart when the framework reattaches them.
	 */
	private static final String IB_KEY_TRANSACTION_TYPES = "sab.gt.activity.jaltavio.OrdersTradesFragmentT.IB_KEY_TRANSACTION_TYPESS";

	/**
	 * Created in onCreateViewGuarded and driven by onResumeGuarded and onPauseGuarded.
	 */
	@Nullable private AccountChoicerHolder m_accountChooser;
	@Nullable private OrdersTradesPagerAdapter m_adapter;
	@Nullable private LorvaViaHostFragment m_checkHistoryFragment;
	/**
	 * Kept so a direct debits fragment created later still receives the button.
	 */
	@Nullable private View m_configBtn;
	@Nullable private CoordinatorLayout m_coordinator;
	@Nullable private LorvaViaDdHostFragment m_directDebitsFragment;
	@Nullable private OrdersFragment m_ordersFragment;
	@Nullable private ViewPager2 m_pager;
	@Nullable private TwsRecurringInvestmentFragment m_recurringFragment;
	@Nullable private TabLayout m_tabs;
	/**
	 * Set by setTwsToolbarTitle. While it is null, getTitle falls back to the Orders and Trades
	 * string.
	 */
	@Nullable private CharSequence m_titleText;
	@Nullable private BaseTradesFragment m_tradesFragment;
	@Nullable private TransactionsContainerFragment m_transactionsFragment;

	/**
	 * Scoped to this fragment in onCreateGuarded. It supplies the order count text shown on the
	 * orders tab badge.
	 */
	@Nullable private CounterViewModel m_viewModel;
	/**
	 * Rebuilds the page list on the UI thread whenever the recurring investment manager notifies.
	 * It is registered in onResumeGuarded and removed in onPauseGuarded, so it only fires while
	 * this fragment is resumed.
	 */
	private final RecurringInvestmentAccountListener m_recInvListener = () -> BaseTwsPlatform.postToUiThread(
			() -> {
				if (m_adapter != null)
					m_adapter.updatePages();
			});



	/**
	 * A page type in the arguments wins. Otherwise the tab name last stored in AppConfig by
	 * onPageSelected is used, which reopens the tab the user left.
	 */
	private void setCurrentPage()
	{
		@Nullable OrdersTradesPageType typeFromExtra = OrdersTradesUtils.readPageType(getArguments());

		logger().log(".setCurrentPage: destinationTab=" + typeFromExtra, true);

		setCurrentPage(typeFromExtra == null
				? OrdersTradesPageType.byCodeName(AppConfig.instance.getOrdersTradesTabName())
				: typeFromExtra);
	}

	@Override
	public OrdersTradesSubscription createSubscription(@Nullable BaseSubscription.SubscriptionKey subscriptionKey, Object... objArr)
	{
		return new OrdersTradesSubscription (subscriptionKey);
	}

	/**
	 * Maps the type to its position in the current filtered page list. Nothing happens if that
	 * type is not shown or if the adapter or pager does not exist yet. Passing false jumps
	 * straight to the page with no scroll animation.
	 */
	private void setCurrentPage(@Nullable OrdersTradesPageType pageType)
	{
		OrdersTradesPagerAdapter adapter = m_adapter;

		if (pageType != null && adapter != null)
		{
			int position = adapter.pagesForFilter().indexOf(pageType);

			ViewPager2 pager = m_pager;

			if (position != -1 && pager != null)
			{
				logger().log(".setCurrentPage: pageType=" + pageType + "; setCurrentItem(" + position + ")", true);

				pager.setCurrentItem(position, false);
			}
		}
	}

	/**
	 * Asking for either banking fragment creates both, because initLorvaViaBankingFragments always
	 * builds the pair.
	 */
	@Nullable private LorvaViaHostFragment checkHistoryFragment()
	{
		if (m_checkHistoryFragment == null)
			initLorvaViaBankingFragments();

		return m_checkHistoryFragment;
	}

	@Nullable private LorvaViaHostFragment directDebitsFragment()
	{
		if (m_directDebitsFragment == null)
			initLorvaViaBankingFragments();

		return m_directDebitsFragment;
	}

	/**
	 * Returns true only when local search text is present. Back and nav menu presses therefore
	 * clear the search first, before anything else handles them.
	 */
	private boolean exitFromSearchIfPossible()
	{
		if (OrdersTradesUtils.hasLocalSearchText(getArguments()))
		{
			exitFromSearch();

			return true;
		}
		else
			return false;
	}

	/**
	 * True when the arguments carry local search text or a conid/exchange selection. This decides
	 * the page set, the trades fragment class and whether the orders badge shows "0".
	 */
	private boolean filterApplied()
	{
		@Nullable Bundle arguments = getArguments();

		return OrdersTradesUtils.hasLocalSearchText(arguments) || OrdersTradesUtils.hasConidExchange(arguments);
	}

	/**
	 * With refreshTabBadge true, only the toolbar is updated and the children are not told to
	 * refilter; onAttachFragment and onResumeGuarded call it this way. A conid selection titles
	 * the toolbar with the contract's short description, falling back to the bundle symbol text if
	 * no parcelable is present. Otherwise the title is the filter key or null, and
	 * setTwsToolbarTitle turns null into the Transactions string.
	 */
	private void filterChanged(boolean refreshTabBadge)
	{
		CaseInsensitiveKey filter = getCurrentFilter();

		boolean filterApplied = CaseInsensitiveKey.isNonEmpty(filter);

		@Nullable Bundle arguments = getArguments();

		if (OrdersTradesUtils.hasConidExchange(arguments))
		{
			@Nullable ContractSelectedParcelable contractSelected = ContractSelectedParcelable.fromBundle(arguments);

			CharSequence title = BaseUIUtil.getBundleSymbolText(arguments);

			if (contractSelected != null)
			{
				ContractDescription2 quote = contractSelected.getQuote();

				// The category and sector are the default subtitle parts; the CFD branch replaces
				// them.
				String secType   = quote.getCategory();
				String subtitle2 = quote.getSector();

				// CFDs show the symbol and security type instead
				if (SecType.fromCode(contractSelected.conIdValue()) == SecType.CFD)
				{
					secType   = quote.getSymbol();
					subtitle2 = quote.getSecType();
				}

				title = ContractDescription2.buildShortDescription(contractSelected.getSymbol(), contractSelected.conIdValue(),
						quote.getSymbol(), secType, subtitle2, quote.getDetails(),
						quote.isEventTrader());
			}

			setTwsToolbarTitle(title);
		}
		else
			setTwsToolbarTitle(filterApplied ? filter.getKey() : null);

		ToolbarHost accessor = accessor();

		if (accessor != null)
		{
			// While a filter is active, the toolbar shows back navigation and hides global search;
			// otherwise it shows root navigation with search visible.
			accessor.setNavigationType(filterApplied ? TwsToolbar.NavDefaultDrawable.BACK : TwsToolbar.rootNavigationType());

			accessor.setSearchVisibility(!filterApplied ? View.VISIBLE : View.GONE);
		}

		if (!refreshTabBadge)
		{
			tradesFragment().filterChanged();
			ordersFragment().onFilter();
		}
	}

	/**
	 * The legacy trades screen is forced when the unlimited trades feature is off or no desktop
	 * session is active.
	 */
	public static boolean forceOldTrades()
	{
		return !FeaturesHelper.instance().unlimitedTradesEnabled() || !AllowedFeatures.isDesktopSessionActive();
	}

	/**
	 * DirectDebitController builds two argument bundles. Index 0 goes to direct debits with tag 1,
	 * and index 1 goes to check history with tag 2. Only the direct debits fragment gets the
	 * config button.
	 */
	private void initLorvaViaBankingFragments()
	{
		Bundle[] bundleArr = DirectDebitController.createArgumentsForAccounts(true, true, 1, 2);

		m_directDebitsFragment = new LorvaViaDdHostFragment();

		bundleArr[0].putInt(IB_KEY_TRANSACTION_TYPES, 1);

		m_directDebitsFragment.setArguments(bundleArr[0]);

		@Nullable View btn = m_configBtn;

		if (btn != null)
			m_directDebitsFragment.setConfigBtn(btn);

		m_checkHistoryFragment = new LorvaViaDdHostFragment();

		bundleArr[1].putInt(IB_KEY_TRANSACTION_TYPES, 2);

		m_checkHistoryFragment.setArguments(bundleArr[1]);
	}

	/**
	 * Drops both banking fragments and bumps their modifiers, so their item ids change. The
	 * adapter's containsItem no longer matches the old ids, which makes the pager discard those
	 * pages and call createFragment, and the accessors then build fresh instances. Only positions
	 * present in the current list are notified. It returns early when neither fragment exists,
	 * because there is nothing to replace.
	 */
	private void invalidateLorvaViaPages()
	{
		@Nullable LorvaViaDdHostFragment ddHost = m_directDebitsFragment;

		@Nullable LorvaViaHostFragment checkHost = m_checkHistoryFragment;

		@Nullable OrdersTradesPagerAdapter adapter = m_adapter;

		if (adapter == null)
		{
			logger().err(".invalidateLorvaViaPages can't invalidate pages. Adapter is null");

			return;
		}

		if (ddHost == null && checkHost == null)
			return;

		adapter.bumpLorvaViaModifiers();

		m_directDebitsFragment = null;

		m_checkHistoryFragment = null;

		List<OrdersTradesPageType> currentPages = adapter.pagesForFilter();

		int index = currentPages.indexOf(OrdersTradesPageType.CHECK_HISTORY);

		if (index > -1)
			adapter.notifyItemChanged(index);

		index = currentPages.indexOf(OrdersTradesPageType.DIRECT_DEBITS);

		if (index > -1)
			adapter.notifyItemChanged(index);
	}

	private void invalidateLorvaViaPagesIfNeeded()
	{
		// getAndSet(false) consumes the subscription's flag, so each invalidation is acted on
		// once. The layout change listener in onViewCreatedGuarded calls this.
		if (getOrCreateSubscription().getInvalidated().getAndSet(false))
			invalidateLorvaViaPages();
	}

	/**
	 * Global search is offered only while no local search text is active.
	 */
	@Override
	public boolean allowGlobalSearch()
	{
		@Nullable Bundle arguments = getArguments();

		return !OrdersTradesUtils.hasLocalSearchText(arguments);
	}

	/**
	 * The Manage tabs action always comes first. The visible page then adds its own items for
	 * orders, trades, transactions or recurring; the banking pages add none.
	 */
	@Override
	public List<PageConfigContext> configItemsList()
	{
		List<PageConfigContext> pageConfigContexts = new ArrayList<>();

		pageConfigContexts.add(new PageConfigContext(AndroidResources.getString(R.string.MANAGE_TABS),
				PageConfigContext.PageConfigType.ACTION, () -> {
					ManageItemsActivity.Companion.start(getActivity(), "ORDERS_TRADES_PAGES", false);
				}, null, "ManageTabs", Integer.valueOf(R.drawable.ic_manage_tabs)));

		int currentItem = m_pager.getCurrentItem();

		if (m_adapter.isOrdersAt(currentItem))
			pageConfigContexts.addAll(ordersFragment().configItemsList());
		else if (m_adapter.isTradesAt(currentItem))
			pageConfigContexts.addAll(tradesFragment().configItemsList());
		else if (m_adapter.isTransactionsAt(currentItem))
			pageConfigContexts.addAll(transactionsFragment().configItemsList());
		else if (m_adapter.isRecurringAt(currentItem))
			pageConfigContexts.addAll(recurringFragment().configItemsList());

		return pageConfigContexts;
	}

	/**
	 * Creates all four main children and their subscriptions before any view exists, so data can
	 * start loading early.
	 */
	public void earlySubscriptionInit()
	{
		ordersFragment().getOrCreateSubscription();
		tradesFragment().getOrCreateSubscription();
		transactionsFragment().getOrCreateSubscription();
		recurringFragment().getOrCreateSubscription();
	}

	/**
	 * Resets the child filters only when the current filter is null or non-empty. It always strips
	 * the search and conid keys from this fragment's arguments and clears the filter arguments of
	 * this, the trades and the orders fragments. updatePages then swaps in the unfiltered page
	 * list.
	 */
	public void exitFromSearch()
	{
		CaseInsensitiveKey currentFilter = getCurrentFilter();

		if (currentFilter == null || CaseInsensitiveKey.isNonEmpty(currentFilter))
		{
			resetFilter();

			// Orders are refiltered only when the remembered tab is the orders tab.
			if (OrdersTradesPageType.byCodeName(AppConfig.instance.getOrdersTradesTabName()) == OrdersTradesPageType.ORDERS)
				filterOrders();

			filterChanged(false);
		}

		getArguments().remove("sab.gt.activity.conidExchange");
		getArguments().remove("sab.gt.selectcontract.local_search_text");
		OrdersTradesUtils.clearFilterArguments(getArguments());
		OrdersTradesUtils.clearFilterArguments(tradesFragment().getArguments());
		OrdersTradesUtils.clearFilterArguments(ordersFragment().getArguments());

		if (ordersFragment() instanceof PortfolioOrdersFragment)
			((PortfolioOrdersFragment) ordersFragment()).onExitFromSearch();

		tradesFragment().onExitFromParameterizedQueryContractSearch();

		m_adapter.updatePages();
	}

	@Override
	public String extraDataForPersistent()
	{
		return NO_FILTER_MODE;
	}

	public void filterOrders()
	{
		ordersFragment().onFilter();
	}

	/**
	 * Returns the filter of the visible page when it is orders, trades or recurring. It returns
	 * null for the other pages or before the pager exists.
	 */
	@Nullable public CaseInsensitiveKey getCurrentFilter()
	{
		ViewPager2 pager = m_pager;

		if (pager != null)
		{
			int currentItem = pager.getCurrentItem();

			if (m_adapter.isOrdersAt(currentItem))
				return ordersFragment().filter();
			else if (m_adapter.isTradesAt(currentItem))
				return tradesFragment().filter();
			else if (m_adapter.isRecurringAt(currentItem))
				return recurringFragment().filter();
		}

		return null;
	}

	/**
	 * Prefers the parent fragment when there is one, and returns null if that parent is not a
	 * FilterSetter, without falling back to the activity. Only without a parent is the activity
	 * checked.
	 */
	public FilterSetter getParent()
	{
		@Nullable Fragment parentFragment = getParentFragment();

		if (parentFragment != null)
			return (FilterSetter) ((parentFragment instanceof FilterSetter) ? parentFragment : null);

		FragmentActivity activity = getActivity();

		return (FilterSetter) ((activity != null && (activity instanceof FilterSetter)) ? activity : null);
	}

	@Override
	public String getTitle()
	{
		@Nullable CharSequence charSequence = m_titleText;

		if (charSequence != null)
			return charSequence.toString();

		return AndroidResources.getString(R.string.ORDERS_AND_TRADES);
	}

	/**
	 * This is the navigation root whenever the current page has no non-empty filter.
	 */
	@Override
	public boolean isNavigationRoot()
	{
		@Nullable CaseInsensitiveKey filter = getCurrentFilter();

		return filter == null || !CaseInsensitiveKey.isNonEmpty(filter);
	}

	public boolean isPagePresent(OrdersTradesPageType pageType)
	{
		@Nullable OrdersTradesPagerAdapter adapter = m_adapter;

		return adapter != null && adapter.pagesForFilter().contains(pageType);
	}

	/**
	 * Handles three separate results. A columns config result refreshes the order columns. A local
	 * search result replaces any contract selection with the text filter: it stores the text,
	 * switches trades to a parameterized query, filters all children with the dialog allowed and
	 * refilters orders. Blank text is ignored. Transactions web app results are forwarded to the
	 * transactions container.
	 */
	@Override
	public void onActivityResultGuarded(int requestCode, int resultCode, Intent intent)
	{
		if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.COLUMNS_CONFIG)
			ordersFragment().columnsChanged(true);

		if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.LOCAL_SEARCH && intent != null)
		{
			String localSearchText = intent.getStringExtra("sab.gt.selectcontract.local_search_text");

			@Nullable Bundle arguments = getArguments();

			if (arguments != null && CoreUtils.isNotBlank(localSearchText))
			{
				arguments.remove("sab.gt.activity.conidExchange");
				arguments.putString("sab.gt.selectcontract.local_search_text", localSearchText);
				tradesFragment().onEnterParameterizedQueryContractSearch();
				setFilter(new CaseInsensitiveKey(localSearchText), true);
				filterOrders();
			}
		}

		Gen2WebViewFragmentContainer webViewContainer = m_transactionsFragment;

		if (webViewContainer != null && requestCode == RequestCodes.TRANSACTIONS_WEB_APP)
			webViewContainer.onActivityResultGuarded(requestCode, resultCode, intent);
	}

	/**
	 * Child fragments attached by the framework, such as those restored after recreation, are
	 * stored so the accessors return them instead of creating duplicates. Other fragments are
	 * matched by their transaction type tag; a missing tag or any value other than 1 or 2 leaves
	 * them unrecorded.
	 */
	@Override
	public void onAttachFragment(Fragment fragment)
	{
		super.onAttachFragment(fragment);

		if (fragment instanceof OrdersFragment)
			m_ordersFragment = (OrdersFragment) fragment;
		else if (fragment instanceof BaseTradesFragment)
			m_tradesFragment = (BaseTradesFragment) fragment;
		else if (fragment instanceof TransactionsContainerFragment)
			m_transactionsFragment = (TransactionsContainerFragment) fragment;
		else if (fragment instanceof TwsRecurringInvestmentFragment)
			m_recurringFragment = (TwsRecurringInvestmentFragment) fragment;
		else
		{
			Bundle arguments = fragment.getArguments();

			if (arguments != null)
			{
				switch (arguments.getInt(IB_KEY_TRANSACTION_TYPES))
				{
					case 1:
						m_directDebitsFragment = (LorvaViaDdHostFragment) fragment;
						break;
					case 2:
						m_checkHistoryFragment = (LorvaViaHostFragment) fragment;
						break;
				}
			}
		}

		// Once a trades fragment exists, the toolbar is brought in line with the current filter
		// without refiltering the children.
		if (m_tradesFragment != null)
			filterChanged(true);
	}

	/**
	 * A back press is consumed when it leaves a search, or when the visible banking page handles
	 * it itself.
	 */
	@Override
	public boolean onBackPressed()
	{
		int position = m_pager.getCurrentItem();

		return exitFromSearchIfPossible()
				|| (m_adapter.isDirectDebitsAt(position) && directDebitsFragment().onBackPressed())
				|| (m_adapter.isCheckHistoryAt(position) && checkHistoryFragment().onBackPressed());
	}

	/**
	 * Orders get the first chance to build the dialog, then trades, then the base class.
	 */
	@Override
	public Dialog onCreateDialog(int dialogId, Bundle bundleArguments, Activity activity)
	{
		Dialog dialog = ordersFragment().onCreateDialog(dialogId, bundleArguments, activity);

		if (dialog == null)
			dialog = tradesFragment().onCreateDialog(dialogId, bundleArguments, activity);

		return dialog == null ? super.onCreateDialog(dialogId, bundleArguments, activity) : dialog;
	}

	@Override
	public void onCreateGuarded(@Nullable Bundle savedInstanceState)
	{
		m_viewModel = new ViewModelProvider(this).get(CounterViewModel.class);
	}

	/**
	 * Builds the account selector, the pager, the tabs and the adapter. The selector is hidden
	 * when the primary chooser is disabled and no server host resolves. The four main children are
	 * made before the adapter so createFragment hands back those instances.
	 */
	@Override
	public View onCreateViewGuarded(LayoutInflater layoutInflater, ViewGroup container, Bundle saved)
	{
		View view = layoutInflater.inflate(R.layout.orders_and_trades, container, false);

		m_accountChooser = AccountChoicerHolder.createDefaultHolder(getActivity());

		ViewGroup target = (ViewGroup) view.findViewById(R.id.account_selector_container);

		m_accountChooser.addTo(target);

		if (!Control.getInstance().isPrimaryChooserEnabled() && CoreUtils.isEmpty(Control.getInstance().resolveServerHost()))
			target.setVisibility(View.GONE);

		m_pager = (ViewPager2) view.findViewById(R.id.viewpager);

		m_tabs = (TabLayout) view.findViewById(R.id.tabs);

		m_coordinator = (CoordinatorLayout) view.findViewById(R.id.coordinator);

		ordersFragment();
		tradesFragment();
		transactionsFragment();
		recurringFragment();

		@Nullable Bundle adapterState = null;

		if (saved != null)
			adapterState = saved.getBundle(ADAPTER_STATE_KEY);

		// A saved adapter state restores the page modifiers, so recreated pages get the same item
		// ids as before.
		OrdersTradesPagerAdapter adapter = m_adapter = new OrdersTradesPagerAdapter(this, adapterState);

		// The offscreen limit is set once, from the page count at creation, so every page stays
		// alive. Disabling user input means only tab taps change the page.
		m_pager.setOffscreenPageLimit(adapter.getItemCount());
		m_pager.setUserInputEnabled(false);
		m_pager.setAdapter(m_adapter);

		// The page is selected before the mediator attaches, so the tabs start on the right item.
		setCurrentPage();

		// Each tab gets the custom layout that holds the counter. Only the orders tab's counter is
		// filled, from the last count in the view model.
		new TabLayoutMediator(m_tabs, m_pager, (tab, i) -> {
			tab.setCustomView(R.layout.tws_tab_item);

			tab.setText(m_adapter.getPageTitle(i));

			boolean filterApplied = filterApplied();

			if (m_adapter.indexOfPage(OrdersTradesPageType.ORDERS) == i)
				updateTabBadge(tab, filterApplied, m_viewModel.getCurrentValue());

		}).attach();

		return view;
	}

	@Override
	public Boolean onNavMenuClick(View view)
	{
		return exitFromSearchIfPossible();
	}

	@Override
	public void onPauseGuarded()
	{
		@Nullable AccountChoicerHolder holder = m_accountChooser;

		if (holder != null)
			holder.onPause();

		RecurringInvestmentManager.getInstance().removeAccountListener(m_recInvListener);

		super.onPauseGuarded();
	}

	@Override
	public boolean onPrepareDialog(int dialogId, Dialog dialog, Bundle arguments)
	{
		boolean prepared = ordersFragment().onPrepareDialog(dialogId, dialog, arguments);

		if (prepared || tradesFragment().onPrepareDialog(dialogId, dialog, arguments))
			return true;

		return super.onPrepareDialog(dialogId, dialog, arguments);
	}

	/**
	 * Pages and the toolbar are refreshed only after both orders and trades fragments exist, since
	 * the filter may have changed while paused.
	 */
	@Override
	public void onResumeGuarded()
	{
		@Nullable AccountChoicerHolder holder = m_accountChooser;

		if (holder != null)
			holder.onResume();

		if (m_tradesFragment != null && m_ordersFragment != null)
		{
			m_adapter.updatePages();

			filterChanged(true);
		}

		RecurringInvestmentManager.getInstance().addAccountListener(m_recInvListener);
	}

	@Override
	public void onSaveInstanceGuarded(Bundle bundle)
	{
		super.onSaveInstanceGuarded(bundle);

		// Saves the modifiers, so bumped pages keep their ids after recreation.
		bundle.putBundle(ADAPTER_STATE_KEY, m_adapter.saveModifiers());
	}

	@Override
	public void onViewCreatedGuarded(View view, @Nullable Bundle savedInstanceState) throws JSONException
	{
		super.onViewCreatedGuarded(view, savedInstanceState);

		// The badge observer is tied to the view lifecycle, so it stops when the view is
		// destroyed.
		m_viewModel.observeValue(getViewLifecycleOwner(), (Observer<String>) this::updateOrderCountBadge);

		m_pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
		{
			@Override
			public void onPageScrollStateChanged(int state)
			{
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				OrdersTradesPageType selectedTab = m_adapter.pageTypeAt(position);

				// Storing the tab name lets setCurrentPage() reopen this tab when the arguments
				// give none.
				AppConfig.instance.setOrdersTradesTabName(selectedTab.codeName());

				super.onPageSelected(position);
			}
		});

		getViewLifecycleOwner().getLifecycle().addObserver((new TwsLocalBroadcastObserver(Collections.singletonList("sab.gt.MANAGE_ITEMS_SAVED"),
				(action, extras) -> {
					// The observer hands over the broadcast's action and extras.
					Objects.requireNonNull(extras);

					String storageKey = extras.getString("sab.gt.MANAGE_ITEMS_SAVED_STORAGE_KEY");

					// Reacts only to saves of this screen's tab list, which uses the same storage
					// key the Manage tabs action passes.
					if ("ORDERS_TRADES_PAGES".equals(storageKey))
					{
						m_adapter.updatePages();

						// Reapplies the last known count to the orders tab after the page list
						// changes.
						updateOrderCountBadge(m_viewModel.getCurrentValue());
					}

					return null;
				})));

		getViewLifecycleOwner().getLifecycle().addObserver((new TwsLocalBroadcastObserver(Collections.singletonList("sab.gt.PRIVACY_MODE_EXCEPTION"),
				(context, intent) -> {
					OrdersTradesPageType selectedTab = selectedTab();
					PrivacyModeSnackbar snackbar = PrivacyModeSnackbar.factory.create(selectedTab.title());

					OrdersTradesPagerAdapter adapter = m_adapter;
					// createFragment returns the fragment the page already holds, so the snackbar
					// attaches to the visible page.
					Fragment fragment = adapter.createFragment(adapter.indexOfPage(selectedTab));

					snackbar.showForFragment(fragment, m_coordinator);

					return null;
				})));

		// Each layout pass checks whether the subscription has flagged the banking pages for
		// rebuilding.
		view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
				invalidateLorvaViaPagesIfNeeded());
	}

	/**
	 * Clears every filter, resubscribes trades, leaves search mode and resets the title;
	 * setTwsToolbarTitle turns null into the Transactions string. It always reports the action as
	 * handled.
	 */
	@Override
	public boolean orderSubmitSnackbarAction()
	{
		resetFilter();

		if (OrdersTradesPageType.byCodeName(AppConfig.instance.getOrdersTradesTabName()) == OrdersTradesPageType.ORDERS)
			filterOrders();

		filterChanged(false);

		tradesFragment().resubscribe();

		getArguments().remove("sab.gt.activity.conidExchange");
		getArguments().remove("sab.gt.selectcontract.local_search_text");

		exitFromSearch();

		setTwsToolbarTitle(null);

		return true;
	}

	/**
	 * Creates a PortfolioOrdersFragment lazily, using this fragment's arguments and creator
	 * activity, and starts its subscription at once.
	 */
	public OrdersFragment ordersFragment()
	{
		if (m_ordersFragment == null)
		{
			m_ordersFragment = new PortfolioOrdersFragment();

			m_ordersFragment.setArguments(getArguments());
			m_ordersFragment.creatorActivity(creatorActivity());
			m_ordersFragment.getOrCreateSubscription();
		}

		return m_ordersFragment;
	}

	/**
	 * A type that is not in the page list is ignored, yet the click is still reported as handled.
	 */
	@Override
	public boolean processTradeLaunchpadClick(OrdersTradesPageType pageType)
	{
		int index = m_adapter.pages.indexOf(pageType);

		if (index != -1)
			m_pager.setCurrentItem(index, false);

		return true;
	}

	/**
	 * With a search active, it exits the search, adopts the new arguments, selects the page from
	 * them and returns true. A direct debits request either rebuilds the banking pages and selects
	 * that tab, or starts a separate screen when the tab is not shown, and returns true. Any other
	 * type just selects its page; trades also reset their filter pills and resubscribe. Those
	 * cases, and a null type, return false.
	 */
	@Override
	public boolean reconfigureIfNeeded(@Nullable FragmentActivity fragmentActivity, @Nullable Bundle newArguments)
	{
		Bundle currentArguments = getArguments();

		@Nullable OrdersTradesPageType pageType = OrdersTradesUtils.readPageType(newArguments);

		if (OrdersTradesUtils.hasLocalSearchText(currentArguments))
		{
			exitFromSearch();

			setArguments(newArguments);

			setCurrentPage();

			return true;
		}

		OrdersTradesPageType ddType = OrdersTradesPageType.DIRECT_DEBITS;


		if (pageType == ddType)
		{
			if (isPagePresent(ddType))
			{
				invalidateLorvaViaPages();
				setCurrentPage(ddType);
			}
			else
				fragmentActivity.startActivity(new OrdersTradesIntentBuilder(ddType).setOpenInRoot(false).setTransparent(false).buildIntent(fragmentActivity));

			return true;
		}

		if (pageType != null)
		{
			setCurrentPage(pageType);

			if (pageType == OrdersTradesPageType.TRADES)
			{
				SharedBaseFragment fragmentForType = tradesFragment();

				if (fragmentForType instanceof FilterPillListener)
					((FilterPillListener)fragmentForType).resetFilters();

				fragmentForType.getOrCreateSubscription().resubscribe();
			}
		}

		return false;
	}

	public TwsRecurringInvestmentFragment recurringFragment()
	{
		if (m_recurringFragment == null)
		{
			m_recurringFragment = new TwsRecurringInvestmentFragment();

			m_recurringFragment.setArguments(getArguments());
			m_recurringFragment.creatorActivity(creatorActivity());
			m_recurringFragment.getOrCreateSubscription();
		}

		return m_recurringFragment;
	}

	/**
	 * Runs posted to the pager, so it happens after current UI work. A new trades fragment, whose
	 * class may differ, replaces the old one. The bumped modifier gives the trades page a new id,
	 * so the pager swaps it in. It does nothing until the adapter exists.
	 */
	public void reloadTradesFragment()
	{
		@Nullable OrdersTradesPagerAdapter adapter = m_adapter;

		if (adapter != null)
		{
			m_pager.post(() -> {
				setupTradesFragment();

				adapter.bumpTradesModifier();
			} );
		}
	}


	/**
	 * Clears the filters held by the children but leaves the arguments alone; exitFromSearch
	 * clears those.
	 */
	public void resetFilter()
	{
		ordersFragment().filter(null, true);
		ordersFragment().changeConidEx(null);
		tradesFragment().resetFilter();
		recurringFragment().filter(null, true);
	}

	public OrdersTradesPageType selectedTab()
	{
		return m_adapter.pageTypeAt(m_pager.getCurrentItem());
	}

	/**
	 * Stored for a direct debits fragment created later, and passed on now if one exists.
	 */
	public void setConfigBtn(@Nullable View configBtn)
	{
		m_configBtn = configBtn;

		if (m_directDebitsFragment != null)
			m_directDebitsFragment.setConfigBtn(m_configBtn);
	}

	/**
	 * The non-short-circuit | makes sure all three children receive the filter even if an earlier
	 * one accepted it. The result is true if any of them did.
	 */
	@Override
	public boolean setFilter(@Nullable CaseInsensitiveKey filter, boolean openDialog)
	{
		boolean success = ordersFragment().filter(filter, openDialog);

		success = tradesFragment().filter(filter, openDialog) | success;

		success = recurringFragment().filter(filter, openDialog) | success;

		return success;
	}

	public BaseTradesFragment tradesFragment()
	{
		if (m_tradesFragment == null)
			setupTradesFragment();

		return m_tradesFragment;
	}

	public TransactionsContainerFragment transactionsFragment()
	{
		if (m_transactionsFragment == null)
		{
			m_transactionsFragment = new TransactionsContainerFragment();
			m_transactionsFragment.setArguments(getArguments());
			m_transactionsFragment.creatorActivity(creatorActivity());
			m_transactionsFragment.getOrCreateSubscription();
		}

		return m_transactionsFragment;
	}

	/**
	 * Non-blank titles are bidi-wrapped, while null or blank ones become the Transactions string.
	 * After the first call m_titleText is never null, so getTitle's fallback applies only before
	 * then.
	 */
	private void setTwsToolbarTitle(@Nullable CharSequence title)
	{
		m_titleText = CoreUtils.isNotBlank(title) ? BaseUIUtil.bidiWrapDefault(title) : AndroidResources.getString(R.string.TRANSACTIONS);

		@Nullable ToolbarHost accessor = accessor();

		if (accessor != null)
			accessor.setTitle(getTitle(), getTitleView());
	}

	/**
	 * Any applied filter forces the legacy TradesFragment. For example, with local search text
	 * present, UnlimitedTradesFragment is never chosen, even when the feature is on.
	 */
	private void setupTradesFragment()
	{
		if ( forceOldTrades() || AppConfig.instance.shouldShowLegacyTradesScreen() || filterApplied())
			m_tradesFragment = new TradesFragment();
		else
			m_tradesFragment = new UnlimitedTradesFragment();

		m_tradesFragment.setArguments(getArguments());
		m_tradesFragment.creatorActivity(creatorActivity());
		m_tradesFragment.getOrCreateSubscription();
	}

	private void updateOrderCountBadge(String countText)
	{
		boolean filterApplied = filterApplied();

		// This is -1 when the orders tab is not in the current page list, and then no badge is
		// set.
		int index = m_adapter.indexOfPage(OrdersTradesPageType.ORDERS);

		@Nullable TabLayout tabLayout = m_tabs;

		if (index != -1 && tabLayout != null)
			updateTabBadge(tabLayout.getTabAt(index), filterApplied, countText);
	}

	private void updateTabBadge(@Nullable TabLayout.Tab tab, boolean hasFilter, String countText)
	{
		if (tab != null)
		{
			View customView = tab.getCustomView();

			if (customView != null)
			{
				@Nullable CounterBadgeTextView badge = (CounterBadgeTextView) customView.findViewById(R.id.counter);

				if (badge != null)
				{
					String counter = BaseUIUtil.formatCountCapped(countText);

					// Shows "0" while a filter is applied, whatever the count; otherwise the count
					// is capped by formatCountCapped.
					badge.setText(hasFilter ? "0" : counter);
				}
			}
		}
	}

	/**
	 * Serves the filtered page list to the pager. It returns the outer fragment's children rather
	 * than new instances, and uses per-type modifiers in the item ids to force pages to be
	 * recreated.
	 */
	public class OrdersTradesPagerAdapter extends FragmentStateAdapter
	{

		public final String keysKey = "PAGEMODIFIERS_KEYS";

		/**
		 * Filled from the arguments at construction and replaced by updatePages. The other lookups
		 * read this snapshot, not a freshly computed list.
		 */
		@Nullable public List<OrdersTradesPageType> pages = pagesForFilter();
		/**
		 * Keyed by page type ordinal. Only direct debits, check history and trades are seeded, so
		 * only those ids can change.
		 */
		public final SparseIntArray pageModifiers;
		public final String valuesKey = "PAGEMODIFIERS_VALUES";



		/**
		 * With no saved state, all three modifiers start at 0.
		 */
		public OrdersTradesPagerAdapter(final Fragment fragment, @Nullable Bundle savedInstanceState)
		{
			super(fragment);

			if (savedInstanceState == null)
			{
				SparseIntArray sparseIntArray = new SparseIntArray(3);

				pageModifiers = sparseIntArray;

				sparseIntArray.put(OrdersTradesPageType.DIRECT_DEBITS.ordinal(), 0);

				sparseIntArray.put(OrdersTradesPageType.CHECK_HISTORY.ordinal(), 0);

				sparseIntArray.put(OrdersTradesPageType.TRADES.ordinal(), 0);
			}
			else
				pageModifiers = readModifiers(savedInstanceState);
		}



		// the modifier changes the id so that the pager recreates the page
		public final int itemIdFor(@Nullable OrdersTradesPageType pageType)
		{
			// For example, with modifier 0 the id equals the code name's hash; after one bump it
			// is that hash plus 1. Types without an entry keep a modifier of 0.
			return pageType.codeName().hashCode() + pageModifiers.get(pageType.ordinal(), 0);
		}

		/**
		 * Recomputed from the outer fragment's arguments on every call.
		 */
		public final List<OrdersTradesPageType> pagesForFilter()
		{
			return OrdersTradesPageType.getPages(filterApplied());
		}

		/**
		 * Keys that are absent are ignored, so a type that was never seeded never has its modifier
		 * changed.
		 */
		public final void incrementModifier(SparseIntArray sparseIntArray, int typeOrdinal)
		{
			int keyIndex = sparseIntArray.indexOfKey(typeOrdinal);

			if (keyIndex >= 0)
				sparseIntArray.put(typeOrdinal, sparseIntArray.valueAt(keyIndex) + 1);
		}

		public void bumpLorvaViaModifiers()
		{
			incrementModifier(pageModifiers, OrdersTradesPageType.DIRECT_DEBITS.ordinal());

			incrementModifier(pageModifiers, OrdersTradesPageType.CHECK_HISTORY.ordinal());
		}

		/**
		 * Bumps and notifies only when trades is among the current pages.
		 */
		public void bumpTradesModifier()
		{
			List<OrdersTradesPageType> pages = pagesForFilter();

			int position = pages.indexOf(OrdersTradesPageType.TRADES);

			if (position > -1)
			{
				incrementModifier(pageModifiers, OrdersTradesPageType.TRADES.ordinal());

				notifyItemChanged(position);
			}
		}

		public boolean isCheckHistoryAt(int position)
		{
			return pageTypeAt(position) == OrdersTradesPageType.CHECK_HISTORY;
		}

		public boolean isDirectDebitsAt(int position)
		{
			return pageTypeAt(position) == OrdersTradesPageType.DIRECT_DEBITS;
		}

		public boolean isOrdersAt(int position)
		{
			OrdersTradesPageType ordersTradesPageType = pageTypeAt(position);

			return ordersTradesPageType == OrdersTradesPageType.ORDERS;
		}

		public boolean isRecurringAt(int position)
		{
			return pageTypeAt(position) == OrdersTradesPageType.RECURRING;
		}

		public boolean isTradesAt(int position)
		{
			return pageTypeAt(position) == OrdersTradesPageType.TRADES;
		}

		public boolean isTransactionsAt(int position)
		{
			return pageTypeAt(position) == OrdersTradesPageType.TRANSACTIONS;
		}

		public final boolean matchesItemId(long itemId, OrdersTradesPageType pageType)
		{
			return itemIdFor(pageType) == itemId;
		}

		/**
		 * Runs on the UI thread after pages has been replaced. If the type at the old index
		 * changed, the pager jumps to the old type's new position; if that type is gone, it stays
		 * put. For example, on TRANSACTIONS at index 2 of [ORDERS, TRADES, TRANSACTIONS] and new
		 * pages [ORDERS, TRANSACTIONS], the index is out of range, so the pager selects 1.
		 */
		public final void applyPagesUpdate(int prevIndex, int newSize, @Nullable OrdersTradesPageType oldType, int prevSize)
		{
			notifyDataSetChanged();

			OrdersTradesPageType currentType = null;

			if (prevIndex >= 0 && prevIndex < newSize)
				currentType = pages.get(prevIndex);

			if (!CoreUtils.objectsEqual(oldType, currentType))
			{
				int index = pages.indexOf(oldType);

				MessageUtils.logError(" sizeBefore=" + prevSize + " => sizeAfter=" + newSize + "; newPageType=" + currentType + "; positionOfTabToRestore=" + index);

				if (index != -1)
					m_pager.setCurrentItem(index, false);
			}
		}

		/**
		 * Returns -1 when the type is not in the current pages.
		 */
		public int indexOfPage(@Nullable OrdersTradesPageType pageType)
		{
			return pages.indexOf(pageType);
		}

		/**
		 * A position outside the page list throws IndexOutOfBoundsException.
		 */
		public OrdersTradesPageType pageTypeAt(int position)
		{
			return pages.get(position);
		}

		/**
		 * Rebuilds the array from the parallel key and value arrays. append keeps order because
		 * saveModifiers writes keys in ascending order.
		 */
		public final SparseIntArray readModifiers(Bundle bundle)
		{
			int[] fromBundle = bundle.getIntArray(keysKey);

			int[] fromBundle2 = bundle.getIntArray(valuesKey);

			SparseIntArray sparseIntArray = new SparseIntArray(fromBundle.length);

			int length = fromBundle.length;

			for (int i = 0; i < length; i++)
			{
				sparseIntArray.append(fromBundle[i], fromBundle2[i]);
			}

			return sparseIntArray;
		}

		/**
		 * Writes keys and values as two parallel int arrays of equal length, which readModifiers
		 * reads back.
		 */
		public final Bundle saveModifiers()
		{
			SparseIntArray sparseIntArray = pageModifiers;

			Bundle bundle = new Bundle(sparseIntArray.size());

			int size = sparseIntArray.size();

			int[] iArr = new int[size];

			int[] iArr2 = new int[size];

			int size2 = sparseIntArray.size();

			for (int i = 0; i < size2; i++)
			{
				iArr[i] = sparseIntArray.keyAt(i);

				iArr2[i] = sparseIntArray.valueAt(i);
			}

			bundle.putIntArray(keysKey, iArr);

			bundle.putIntArray(valuesKey, iArr2);

			return bundle;
		}

		/**
		 * Records the current position and its type before swapping in the new list. The notify
		 * and any position correction happen later on the UI thread, while getItemCount already
		 * reflects the new list.
		 */
		public void updatePages()
		{
			int currentItem = m_pager.getCurrentItem();

			int size = pages.size();

			@Nullable OrdersTradesPageType oldType = currentItem >= 0 && currentItem < size ? pages.get(currentItem) : null;

			OrdersTradesFragment.this.logger().log("OrdersTradesPagerAdapter.updatePages currentItem=" + currentItem + "; currentPageType=" + oldType, true);

			List<OrdersTradesPageType> pages = pagesForFilter();

			this.pages = pages;

			int newSize = pages.size();

			OrdersTradesFragment.this.runOnUiThread(() -> {
				applyPagesUpdate(currentItem, newSize, oldType, size);
			});
		}

		/**
		 * An id that no longer matches, such as one from before a modifier bump, returns false,
		 * which makes the pager drop that page's fragment.
		 */
		@Override
		public boolean containsItem(long itemId)
		{
			return pages.stream().anyMatch(pageType -> {
				return matchesItemId(itemId, pageType);
			});
		}

		/**
		 * Returns the held children. Fresh instances appear only where a field was cleared or
		 * replaced, as with the banking pages after invalidation or trades after a reload. A page
		 * type with no mapping throws.
		 */
		@Override
		public Fragment createFragment(int position)
		{
			if (isOrdersAt(position))
				return ordersFragment();
			else if (isTradesAt(position))
				return tradesFragment();
			else if (isTransactionsAt(position))
				return transactionsFragment();
			else if (isRecurringAt(position))
				return recurringFragment();
			else if (isDirectDebitsAt(position))
				return directDebitsFragment();
			else if (isCheckHistoryAt(position))
				return checkHistoryFragment();

			throw new IllegalStateException("Can't create fragment for position: " + position);
		}

		@Override
		public int getItemCount()
		{
			return pages.size();
		}

		@Override
		public long getItemId(int position)
		{
			// The id comes from itemIdFor, so it changes after a modifier bump.
			return itemIdFor(pages.get(position));
		}

		public CharSequence getPageTitle(int position)
		{
			return pageTypeAt(position).title();
		}
	}

}
