/*
 * Shows the portfolio as tabbed pages: a ViewPager2 holds one child fragment per page, and a
 * TabLayout is linked to it through a TabLayoutMediator. The ordered page list lives in a
 * ContainerSubscription, and every position-to-page lookup reads it. onCreateGuarded loads the
 * pages, onViewCreatedGuarded builds the adapter and tabs through initTabs, and onResumeGuarded
 * picks the starting page. Local search results, activity results and dialog requests are routed
 * to the POSITIONS page or to the child fragments. onDestroyViewGuarded releases the view-bound
 * objects and nulls them, so code that runs without a view must tolerate null pager fields.
 */
package app.activity.portfolio;

import static app.activity.portfolio.PortfolioPages.POSITIONS;
import static app.trade.activity.selectcontract.LightweightSearcher.SearchMode.PORTFOLIO;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.client.SubscriptionManager;

import app.activity.base.ActivityHost;
import app.activity.base.BaseFragment;

import app.compat.AndroidResources;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import control.Control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;

import cymerex.ui.CymeRexTableModel;

import sab.gt.activity.main.RootContainerActivity;
import sab.gt.activity.partitions.CymeRexFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import app.shared.persistent.AppConfig;
import app.shared.ui.InteractiveAdvisorsDialog;
import app.shared.util.BaseUIUtil;
import app.shared.util.RequestCodes;
import app.shared.util.SelectContractIntents;
import text.CoreUtils;

/**
 * Subclasses supply the layout, the page-change callback and the tab configuration; this base
 * class handles the wiring, page selection and teardown.
 */
public abstract class BasePortfolioContainerFragment<SubscT extends BasePortfolioContainerFragment.ContainerSubscription>
    extends BaseFragment<SubscT>
    implements RootContainerActivity.RootFragment, PortfolioPageSwitcher {

  // Shared state used in every implementation ------------------------
  protected ViewPager2 m_pager;

  /**
   * Callback currently registered on m_pager; kept so it can be unregistered when tabs are rebuilt
   * or the view is destroyed.
   */
  private ViewPager2.OnPageChangeCallback m_pageChangeListener;

  /**
   * Null before initTabs and after onDestroyViewGuarded.
   */
  private @Nullable TabLayout m_tabs;

  /**
   * Mediator linking m_tabs to m_pager; it must be detached before a new one is attached to the
   * same pager.
   */
  private @Nullable TabLayoutMediator m_tabsMediator;

  /**
   * Adapter currently set on m_pager; fragmentForPosition returns null while this is null.
   */
  private @Nullable PagerAdapter2 m_pagerAdapter;
  // End shared state section -----------------------------------------

  /**
   *  Creates the subscription holding the container's pages.
   */
  @Override
  public SubscT createSubscription(BaseSubscription.SubscriptionKey subscrKey, Object... args) {
    // Always builds a plain ContainerSubscription and casts it to SubscT.
    return (SubscT)new ContainerSubscription(subscrKey);
  }

  /**
   * Resolves the start page in priority order: a page symbol passed in the arguments, then the tab
   * name saved in AppConfig, then the POSITIONS page, then 0. For example, with no argument and a
   * saved name that is no longer in the list, indexOfSymbol gives -1 twice, and the POSITIONS
   * index is used.
   */
  private int getCurrentPageIndex() {
    int page = -1;
    Bundle extras = getArguments();
    SubscT subscr = getSubscription();
    if(extras != null && subscr != null) {
      String symbol = extras.getString("sab.gt.activity.tabbed.page.name");
      if(symbol != null) {
        page = subscr.indexOfSymbol(symbol);
        // The argument is consumed here, so a later resume falls back to the saved tab instead of
        // jumping back to this page.
        extras.remove("sab.gt.activity.tabbed.page.name");
      }
    }
    if (page == -1) {
      String symbol = AppConfig.instance.getPortfolioSelectedTabName();
      if (CoreUtils.isNotBlank(symbol) && subscr != null) {
        page = subscr.indexOfSymbol(symbol);
      }
    }
    if (page == -1 && subscr != null) {
      page = subscr.indexOfSymbol(POSITIONS.symbol());
    }
    // Also covers a null subscription, where every lookup above was skipped.
    if (page < 0) {
      logger().warning(".setCurrentPage default value (0) was set for current page");
      page = 0;
    }
    return page;
  }

  /**
   * Acts only when the POSITIONS page is enabled and currently showing, so a reset request never
   * touches a hidden page.
   */
  private void resetPortfolioHorizontalScroll() {
    BasePortfolioFragment bpf = portfolioFragment();
    if (bpf != null && POSITIONS.userEnabled() && m_pager != null &&
        m_pager.getCurrentItem() == positionForPage(POSITIONS)) {
      bpf.resetHorizontalScroll();
    }
  }

  /**
   * Applies a local search result: it switches to POSITIONS if needed, then hands the symbol to
   * whichever table model the portfolio fragment uses.
   */
  private void searchSymbolInPortfolio(String symbol) {
    if (!POSITIONS.userEnabled() || m_pager == null) {
      logger().err(".searchSymbolInPortfolio can't show search results for symbol " + symbol +
          " due POSITIONS tab disabled");
      return;
    }
    // The pager jump happens first, so portfolioFragment() looks up the POSITIONS fragment after
    // the switch.
    if (pageForPosition(m_pager.getCurrentItem()) != POSITIONS) {
      setCurrentPage(positionForPage(POSITIONS));
    }
    BasePortfolioFragment bpf = portfolioFragment();
    // Each fragment type exposes search differently: the classic table sorts by the symbol, and
    // the CymeRex table filters by search text.
    if (bpf instanceof PortfolioFragment) {
      PortfolioTableModel model = PortfolioFragment.adapterOf((PortfolioFragment) bpf).getPortfolioModel();
      model.setSortOrder(symbol);
    } else if (bpf instanceof CymeRexFragment) {
      CymeRexTableModel model = ((CymeRexFragment) bpf).adapter().getPortfolioController();
      model.setSearchText(symbol);
    }
  }

  /**
   * Switches without smooth scrolling; returns false only when there is no pager view.
   */
  private boolean setCurrentPage(int position) {
    if (m_pager != null) {
      m_pager.setCurrentItem(position, false);
      return true;
    } else {
      logger().err(".setCurrentPage can't set page with index '" + position +
          "' due m_pager is null");
      return false;
    }
  }

  private void tabsVisibility() {
    BaseUIUtil.setVisibleAll(tabsShouldBeVisible(), m_tabs);
  }

  @Override
  public boolean containsPartitions() {
    // Asks the global Control cache manager rather than anything held by this fragment.
    return Control.instance().cacheManager().hasPartitions();
  }

  /**
   * Must run on the main thread after the view exists; it can be called again to rebuild the tabs,
   * for example with reloadTabsSubscription true after the enabled pages change.
   */
  @MainThread
  @SuppressLint("NotifyDataSetChanged")
  public void initTabs(View fragmentRoot, boolean reloadTabsSubscription) {
    TabLayout tabs = fragmentRoot.requireViewById(R.id.tabs);
    ViewPager2 pager = fragmentRoot.requireViewById(R.id.view_pager);
    // The previous listener and mediator are captured before the fields are replaced, so they can
    // be released from the pager.
    ViewPager2.OnPageChangeCallback oldListener = m_pageChangeListener;
    TabLayoutMediator oldMediator = m_tabsMediator;

    // Since we have tabs control we not allow user to switch between pages
    // using gestures. Pages should be switched using tabs only.
    pager.setUserInputEnabled(false);
    // Without this, a rebuilt pager would fire both the old and the new page-change callbacks.
    if (oldListener != null) {
      pager.unregisterOnPageChangeCallback(oldListener);
    }
    if (oldMediator != null) {
      oldMediator.detach();
    }

    // Reloading must happen before the adapter is built, because the adapter's item count and ids
    // read the subscription's page list.
    if (reloadTabsSubscription) {
      SubscT portfolioTabsSubscr = getOrCreateSubscription();
      portfolioTabsSubscr.loadSystemPages();
    }
    PagerAdapter2 adapter = new PagerAdapter2(this);
    // Sets the offscreen limit to the page count, which keeps every page's fragment alive, so
    // fragmentForPosition and portfolioFragment can find pages that are not visible.
    pager.setOffscreenPageLimit(adapter.getItemCount());

    pager.setAdapter(adapter);
    ViewPager2.OnPageChangeCallback pageChangeListener = createPageChangeListener();
    pager.registerOnPageChangeCallback(pageChangeListener);

    TabLayoutMediator.TabConfigurationStrategy tabConfiguration = createTabsConfigurationStrategy();
    TabLayoutMediator tabLayoutMediator =
        new TabLayoutMediator(tabs, pager, tabConfiguration);
    tabLayoutMediator.attach();
    // Fields are updated only after the mediator is attached, so they always describe one matching
    // adapter, mediator, listener and pager set.
    m_pagerAdapter = adapter;
    m_tabsMediator = tabLayoutMediator;
    m_pageChangeListener = pageChangeListener;
    m_tabs = tabs;
    m_pager = pager;
    // Forces the adapter to rebind in case the subscription's pages changed while the same pager
    // was reused.
    adapter.notifyDataSetChanged();
    // Tabs are hidden when there is only one page.
    tabsVisibility();

  }

  public abstract @LayoutRes int layoutResId();

  public abstract ViewPager2.OnPageChangeCallback createPageChangeListener();

  public abstract TabLayoutMediator.TabConfigurationStrategy createTabsConfigurationStrategy();

  /**
   * With a pager, it reports the visible page; before the view exists, it falls back to the saved
   * tab name; otherwise it returns null.
   */
  public PortfolioPages currentSelectedPage() {
    SubscT subscr = getSubscription();
    if (subscr != null && m_pager != null) {
      return pageForPosition(m_pager.getCurrentItem());
    }
    if (subscr != null) {
      String symbol = AppConfig.instance.getPortfolioSelectedTabName();
      int index;
      if ((index = subscr.indexOfSymbol(symbol))>-1) {
        return pageForPosition(index);
      }
    }
    return null;
  }

  @Override
  public String extraDataForPersistent() {
    // Persists the selected page's symbol, which getCurrentPageIndex later reads back through
    // AppConfig.
    PortfolioPages pp = currentSelectedPage();
    if (pp != null) {
      return pp.symbol();
    }
    logger().err(".extraDataForPersistent can't determine selected page");
    return null;
  }

  /**
   * Getting fragment by position in the tabs menu
   * @param position Is the position of the fragment in the ViewPager2
   * @return Fragment, or null if there is no pager adapter
   */

  public @Nullable Fragment fragmentForPosition(int position) {
    if (position < 0) {
      throw new IllegalArgumentException("Position can not be less zero");
    }
    if (m_pagerAdapter == null) {
      return null;
    }
    if (position > m_pagerAdapter.getItemCount()) {
      throw new IllegalArgumentException("Position is bigger than fragments quantity");
    }
    // FragmentStateAdapter tags its fragments "f" plus the item id, so the tag built here finds
    // the fragment the adapter created for that page.
    final long itemId = m_pagerAdapter.getItemId(position);
    final String fragmentTag = "f" + itemId;

    return getChildFragmentManager().findFragmentByTag(fragmentTag);
  }

  public View.OnClickListener getSearchClickListener(View.OnClickListener trdPortfolioSearchClickListener) {
    // The adapter and current item are read when the click happens, not when the listener is
    // created, so the listener always follows the page showing at that moment.
    return view -> {
      View.OnClickListener listener = m_pagerAdapter.getPageSearchClickListener(getActivity(),
          m_pager.getCurrentItem());
      if(listener != null) {
        listener.onClick(view);
      } else {
        // Pages without their own search action fall back to the listener the caller passed in.
        trdPortfolioSearchClickListener.onClick(view);
      }
    };
  }

  @Override
  public String getTitle() {
    return AndroidResources.getString(R.string.PORTFOLIO);
  }

  @Override
  public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    // A successful local search carries the chosen text back in the result extras.
    if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.LOCAL_SEARCH && data != null) {
      String searchText = data.getStringExtra("sab.gt.selectcontract.local_search_text");
      if (searchText != null) {
        searchSymbolInPortfolio(searchText);
      }
    } else if (requestCode == RequestCodes.RESET_SCROLL) {
      resetPortfolioHorizontalScroll();
    }

    // Every result, including the ones handled above, is also passed to each child fragment that
    // is an ActivityHost.
    for (Fragment d : getChildFragmentManager().getFragments()) {
      if (d instanceof ActivityHost) {
        ((ActivityHost)d).onActivityResultGuarded(requestCode, resultCode, data);
      }
    }
  }

  @Override
  public Dialog onCreateDialog(int dialogId, Bundle args, Activity activity) {
    // The visible page gets the first chance to build the dialog; this container only handles id
    // 107 and then defers to the base class.
    if (m_pager != null) {
      Fragment f = fragmentForPosition(m_pager.getCurrentItem());
      if (f instanceof ActivityHost) {
        Dialog d = ((ActivityHost) f).onCreateDialog(dialogId, args, activity);
        if (d != null) {
          return d;
        }
      }
    }
    if (dialogId == 107) {
      return InteractiveAdvisorsDialog.create(getActivity(), args);
    }
    return super.onCreateDialog(dialogId, args, activity);
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
    // Pages are loaded here, before the view exists, so pageForPosition works once initTabs builds
    // the adapter.
    SubscT portfolioTabsSubscr = getOrCreateSubscription();
    portfolioTabsSubscr.loadSystemPages();
  }

  @Override
  public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(layoutResId(), container, false);
  }

  @Override
  public void onDestroyViewGuarded() {
    // Releases everything bound to the view in reverse of initTabs; the adapter is cleared from
    // the pager before the callback is removed, and all fields are nulled so stale views are not
    // kept.
    if (m_tabsMediator != null) {
      m_tabsMediator.detach();
      m_tabsMediator = null;
    }
    if (m_pager != null) {
      m_pager.setAdapter(null);
      if (m_pageChangeListener != null) {
        m_pager.unregisterOnPageChangeCallback(m_pageChangeListener);
        m_pageChangeListener = null;
      } else {
        logger().err(".onDestroyViewGuarded can't de-initialize page change listener.");
      }
    } else {
      logger().err(".onDestroyViewGuarded can't de-initialize pager.");
    }
    m_pagerAdapter = null;
    m_pager = null;
    m_tabs = null;
    super.onDestroyViewGuarded();
  }

  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    // Re-selects the page each time the fragment resumes, using the same priority as
    // getCurrentPageIndex.
    setCurrentPage(getCurrentPageIndex());
  }

  @Override
  public void onViewCreatedGuarded(View view, Bundle bundle) throws JSONException {
    super.onViewCreatedGuarded(view, bundle);
    // Reuses the page list loaded in onCreateGuarded instead of reloading it.
    initTabs(view, false);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    BasePortfolioFragment bpf = portfolioFragment();
    if (bpf != null) {
      bpf.onWindowFocusChanged(hasFocus);
    }
  }

  public BasePortfolioContainerFragment<SubscT>.PagerAdapter2 pageAdapter() {
    return m_pagerAdapter;
  }

  /**
   * Throws instead of returning null for a negative position, a missing subscription, an
   * out-of-range position or a null entry, so callers never have to check the result.
   */
  public PortfolioPages pageForPosition(int position) {
    if (position < 0) {
      throw new IllegalStateException("Index less than zero");
    }
    SubscT subsc = getSubscription();
    if (subsc == null) {
      throw new IllegalStateException("Can't find page for position: " + position +
          ". Subscription was not found");

    }
    List<PortfolioPages> portfolioPages = subsc.pages();
    if (portfolioPages.size() <= position) {
      throw new IllegalStateException("Can't find page for position: " + position +
          ". Position to large");
    }
    PortfolioPages page = portfolioPages.get(position);
    if (page == null) {
      throw new IllegalStateException("Found page for position: " + position + " is null");
    }
    return page;
  }

  public ViewPager2 pager() {
    return m_pager;
  }

  public BasePortfolioFragment portfolioFragment() {
    // Throws through positionForPage when POSITIONS is not in the page list; returns null if its
    // fragment is not created yet.
    return (BasePortfolioFragment)fragmentForPosition(positionForPage(POSITIONS));
  }

  public int positionForPage(PortfolioPages page) {
    SubscT subsc = getSubscription();
    if (subsc == null) {
      throw new IllegalStateException("Can't find position for Page: " + page +
          ". Subscription was not found");

    }
    // Matches the page object itself, so a page missing from the user-enabled list raises an
    // IllegalStateException.
    int position = subsc.pages().indexOf(page);
    if (position < 0) {
      throw new IllegalStateException("Page position was not found. Page: " + page);
    }
    return position;
  }

  @Override
  public boolean reconfigureIfNeeded(FragmentActivity af, Bundle extras) {
    // Stores the new extras so getCurrentPageIndex can read and consume the requested page name.
    setArguments(extras);
    setCurrentPage(getCurrentPageIndex());
    return true;
  }

  @Override
  public boolean startSearch(Activity activity) {
    Intent intent = SelectContractIntents.localSearchIntent(activity,
        AndroidResources.getString(R.string.GO_TO_SYMBOL_ON_PORTFOLIO), PORTFOLIO);
    // The result comes back through onActivityResultGuarded under the LOCAL_SEARCH request code.
    activity.startActivityForResult(intent, RequestCodes.LOCAL_SEARCH);
    return true;
  }

  @Override
  public boolean switchToPortfolioPage(PortfolioPageNames page, boolean toTop) {
    // With a single page and no tabs, switching is refused and false is returned.
    if (tabsShouldBeVisible()) {
      PortfolioPages f = PortfolioPages.byPageName(page);
      if (f != null) {
        return setCurrentPage(positionForPage(f));
      }
      logger().err(".switchToPage can't switch to page '" + page + "'. Page is unknown");
    }
    return false;
  }

  public TabLayout tabs() {
    return m_tabs;
  }

  public boolean tabsShouldBeVisible() {
    SubscT subscr = getSubscription();
    if (subscr != null) {
      // For example, with only POSITIONS enabled the size is 1 and the tabs stay hidden.
      return subscr.pages().size() > 1;
    }
    return false;
  }

  // Tabs support ------------------------------------------
  public class PagerAdapter2 extends FragmentStateAdapter {
    /**
     * Binding the adapter to this fragment puts the page fragments in its child fragment manager,
     * where fragmentForPosition looks them up.
     */
    public PagerAdapter2(Fragment fragment) {
      super(fragment);
    }

    @Override
    public boolean containsItem(long itemId) {
      // Uses getOrCreateSubscription, so a restored adapter can check ids even before
      // getSubscription would return a value.
      SubscT subscr = getOrCreateSubscription();
      return subscr.pages()
          .stream()
          .anyMatch(p -> matchesItemId(itemId, p));
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
      PortfolioPages p = pageForPosition(position);
      Fragment fragment = p.createFragmentInstance();
      // Looks the page up a second time; both lookups return the same list element.
      Bundle args =  pageForPosition(position).fragmentArguments();
      if (args != null) {
        fragment.setArguments(args);
      }
      return fragment;
    }

    @Override
    public int getItemCount() {
      SubscT subscr = getSubscription();
      // Reports one item when there is no subscription, which keeps the item count from being
      // zero.
      return (subscr != null) ? subscr.pages().size() : 1;
    }

    @Override
    public long getItemId(int position) {
      // Stable ids come from the page itself, so pages keep their fragments when the order
      // changes.
      return pageForPosition(position).itemId();
    }

    public String getPageCount(int position) {
      return pageForPosition(position).count();
    }

    public CharSequence getPageDescription(int position) {
      return pageForPosition(position).contentDescription();
    }

    public CharSequence getPageTitle(int position) {
      return pageForPosition(position).title();
    }

    /**
     * Returns an empty list when the fragment is not created yet or provides no config menu.
     */
    public List getConfigItems(int position) {
      List configItems = new ArrayList<>();

      Fragment t = BasePortfolioContainerFragment.this.fragmentForPosition(position);

      if (t instanceof ConfigMenuProvider) {
        configItems = ((ConfigMenuProvider) t).configItemsList();
      }

      return configItems;
    }

    public View.OnClickListener getPageSearchClickListener(FragmentActivity activity, int position) {
      // Only the POSITIONS page has its own search action; other pages return null, so the
      // caller's fallback is used.
      return (pageForPosition(position) == POSITIONS) ? view -> onSearchClick(activity, view) : null;
    }

    public boolean hasConfigItems(int position) {
      boolean hasConfig = false;

      Fragment t = BasePortfolioContainerFragment.this.fragmentForPosition(position);

      // When the page fragment does not exist yet, a temporary instance is created only to ask
      // whether it has config items; it is never added to the fragment manager.
      if (t == null) {
        t = pageForPosition(position).createFragmentInstance();
      }

      if (t instanceof ConfigMenuProvider) {
        hasConfig = ((ConfigMenuProvider)t).configItemsPresent();
      }

      return hasConfig;
    }

    public boolean hasNewBadgeAt(int position) {
      return pageForPosition(position).hasNewBadge();
    }

    public void markNewBadgeShown(int position) {
      pageForPosition(position).markNewBadgeAsShown();
    }

    public boolean supportsBottomSheetMenu(int position) {
      Fragment t = BasePortfolioContainerFragment.this.fragmentForPosition(position);
      boolean useBottomSheet = false;
      if (t instanceof ConfigMenuProvider) {
        useBottomSheet = ((ConfigMenuProvider)t).supportsBottomSheetConfigMenu();
      }
      return useBottomSheet;
    }

    public final void onSearchClick(FragmentActivity activity, View view) {
      startSearch(activity);
    }

    /**
     * Used by containsItem to match ids against the current page list.
     */
    public static boolean matchesItemId(long itemId, PortfolioPages page) {
      return page.itemId() == itemId;
    }

  }
  // ------------------------------------------

  /***
   *  Subscription holds portfolio tabs pages
   */
  public static class ContainerSubscription extends BaseSubscription {

    /**
     * Order here is the tab order, and every position lookup in the container reads this list.
     */
    public List<PortfolioPages> pages = new ArrayList<>();

    public ContainerSubscription(BaseSubscription.SubscriptionKey key) {
      super(key);
      // Registers itself with SubscriptionManager as soon as it is constructed.
      SubscriptionManager.addSubscription(this);
    }

    @Override
    public void unbindImpl(Activity activity) {
      // not needed
    }

    public void loadSystemPages() {
      // Replaces the whole list, so any position computed earlier may no longer point to the same
      // page.
      pages = PortfolioPages.userOrderedSystemEnabledPages().collect(Collectors.toList());
    }

    /**
     * Returns the first page whose symbol matches, or -1; a null or unknown symbol gives -1 unless
     * CoreUtils.stringsEqual treats it as equal to a page symbol.
     */
    public int indexOfSymbol(String symbol) {
      List<PortfolioPages> portfolioPages = pages();
      for (int i = 0; i < portfolioPages.size(); i++) {
        final PortfolioPages page = portfolioPages.get(i);
        if (CoreUtils.stringsEqual(page.symbol(), symbol)) {
          return i;
        }
      }
      return -1;
    }

    public List<PortfolioPages> pages() {
      // Callers get a read-only view; only loadSystemPages or a direct write to the field changes
      // the pages.
      return Collections.unmodifiableList(pages);
    }

    @Override
    public void bindImpl(Activity activity) {
      // not needed
    }

    @NonNull
    @Override
    public String loggerName() {
      // Fixed name under which this subscription logs.
      return "BasePortfolioContainerSubscription";
    }

    @Override
    public void subscribe() {
      // not needed
    }

    @Override
    public void unsubscribe() {
      // not needed
    }

  }
}
