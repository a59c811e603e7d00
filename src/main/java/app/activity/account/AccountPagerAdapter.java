package app.activity.account;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import account.FooterHost.FooterItem;

import app.dialogs.NoticeRegistry;

import app.rules.KeyValue;

import compliance.AccountData;
import compliance.AccountTable;
import compliance.AccountTableModel;

import accountdata.AccountPage;

import java.util.List;

import sab.gt.app.R;

import text.CoreUtils;

import utils.MessageUtils;

/**
 * A pager adapter used to support account data.
 */
public class AccountPagerAdapter
  extends
    RecyclerView.Adapter<RecyclerView.ViewHolder> {

 /**
  * The account pager page.
  */
  private class AccountPageHolder
    extends
      RecyclerView.ViewHolder {

    /**
     * The ListView contained within the page
     */
    private final ListView listView;

    /**
     * The TextView holding the title of the page.
     */
    private final TextView titleView;

    /**
     * The layout holding the subtotals columns.
     */
    private final LinearLayout multipleColumns;

    /**
     * Another layout holding a single total column.
     */
    private final View singleColumn;

    /**
     * The view switcher managing the two subtotal column layouts.
     */
    private final ViewSwitcher viewSwitcher;

    /**
     * Perform initialization.
     * @param view the root view of the page holder
     */
    AccountPageHolder(final View view) {
      super(view);

      // Get contained view items
      listView = view.findViewById(R.id.account_list);
      // Column 0 of the page layout doubles as the page title; updateTableView later rewrites it
      // with the suffix.
      titleView = view.findViewById(R.id.column_0);
      multipleColumns = view.findViewById(R.id.column_1_multiple);
      singleColumn = view.findViewById(R.id.column_1);
      viewSwitcher = view.findViewById(R.id.viewSwitcher);
    }

    /**
     * The account data table for the page.
     */
    private AccountTable table;

    /**
     * Bind the views in the pager page window.
     * @param position the index of the page to bind
     */
    void bind(final int position) {

      // Unregister any listener bound from previous binding
      if (table != null) {
        // The table may come from an earlier bind of this recycled holder; a table that no longer
        // has this observer registered throws IllegalStateException, which is ignored here.
        try {
          table.unregisterDataSetObserver(dataObserver);
        } catch (IllegalStateException ignored) {
          // No action taken
        }
      }

      // Get the table for the page
      table = pageTables[position];

      // Set page title
      titleView.setText(AccountPage.PAGES[position]
                        .getTitle().toUpperCase());

      // Use the table to bind the list view and page items
      listView.setAdapter(table);
      // Registering and then firing onInvalidated at once draws the footer and title for the new
      // table without waiting for a data change.
      table.registerDataSetObserver(dataObserver);
      dataObserver.onInvalidated();

      // Bind up column 1 touch action to toggle between tables
      multipleColumns.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
          // The page table is looked up by the bound position at click time, so a click acts on
          // the table for this page even if the holder's table field is later rebound.
          pageTables[position].switchColumns();
          fragment.notifyColumnChange();
        }
      });

      // Cause the table to bind its child views to the layouts
      table.bindViews(viewSwitcher, multipleColumns, singleColumn);
    }

    /**
     * The data change observer.
     */
    private DataSetObserver dataObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        // Reads the holder's current table field, so after a rebind the observer updates the new
        // table's views.
        updateTableView(table, listView, titleView);
      }
      @Override
      public void onInvalidated() {
        updateTableView(table, listView, titleView);
      }
    };

  }

  /**
   * The page change callback for the pager.
   */
  private class PageChangeListener
    extends
      ViewPager2.OnPageChangeCallback {

    /**
     * Deselects the page at currentPage before any other step, so currentPage must already be a
     * valid index when the first swipe arrives; attachPager sets it to 0.
     */
    @Override
    public void onPageSelected(final int position) {

        // Perform notifications on page swipe
        pageTables[currentPage].onDeselected();
        final AccountTable table = pageTables[position];
        final AccountPage page = AccountPage.PAGES[position];

        // Get or create account subscription
        final AccountSubscription subscription
                            = fragment.getOrCreateSubscription();

        // Set the sub-allocation index
        table.setSelectedIndex(subscription.findSubAllocationIndex(
                                            page));

        // Update selected page
        subscription.setSelectedPage(page);

        // Notify the table that it has been selected
        table.onSelected();
        // Updated last so the next swipe deselects this page.
        currentPage = position;
    }

  }

  /**
   * The account instance used to construct the page adapter.
   */
  private AccountData account;

  /**
   * The account chart view to be bound to.
   */
  private final AccountFragment fragment;

  /**
   * The holder for the account display page table.
   */
  private final AccountTable [] pageTables;

  /**
   * The current page index.
   */
  private int currentPage;

  /**
   * @param fragm the account chart fragment
   * @param frmView the account fragment viw
   * @param accountInstance the account instance to use for the adapter
   */
  public AccountPagerAdapter(final AccountFragment fragm,
                              final View frmView,
                              final AccountData accountInstance) {

    // Each page gets its own table, built over the same account instance.
    super();
    fragment = fragm;
    account = accountInstance;

    // Create the account tables and ensure non-null account
    pageTables =
      new AccountTable [AccountPage.PAGES.length];
    for (int i = 0; i < pageTables.length; ++i) {
      pageTables[i] =  new AccountTable(fragm,
                              frmView,
                              account,
                              new AccountTableModel(),
                              R.layout.account_row_new);
      // When no account is passed in, the first table's account data is adopted and then passed to
      // every later table, so all pages share one account.
      if (account == null) {
        account = pageTables[i].getAccountData();
      }
    }
  }

  /**
   * @param position the page position
   * @return the title of the page
   */
  public CharSequence getPageTitle(final int position) {
    return getPage(position).getTitle();
  }

  /**
   * @param position the index of the page (< PAGES.length)
   * @return the account page at the specified index
   */
  public AccountPage getPage(final int position) {
    return AccountPage.PAGES[position];
  }

  /**
   * Refresh all the tables.
   */
  public void refreshAllTables() {
    for (int i = 0; i < pageTables.length; ++i) {
      pageTables[i].refresh();
    }
  }


  /**
   * @param position the page position
   * @return the account data table
   */
  public AccountTable getTable(final int position) {
    return pageTables[position];
  }

  /**
   * @param pageId an account page ID
   * @return the index of the page within the pager display
   */
  public int indexOfPage(final String pageId) {
    for (int i = 0; i < AccountPage.PAGES.length; ++i) {
      if (CoreUtils.stringsEqual(AccountPage.PAGES[i].getId(), pageId)) {
        return i;
      }
    }
    // Returns -1 when no page ID matches, including a null pageId that matches no page.
    return -1;
  }

  /**
   * @return the account data
   */
  public AccountData getAccount() {
    return account;
  }

  /**
   * Binds the account data to the view items within the list view and
   * its header.
   * @param table the table containing the account data
   * @param listView the list view to bind with table data
   * @param titleView the view to bind title information.
   */
  private void updateTableView(final AccountTable table,
                               final ListView listView,
                               final TextView titleView) {

    // Both updates and observer callbacks can arrive after the fragment is detached; those are
    // logged and skipped instead of touching views.
    if (table == null || !fragment.isAdded()) {
      MessageUtils.logError("Account adapter is changed while "
                          + "fragment is not added.");
    }  else {
      final AccountData accountData = table.getAccountData();

      // Get footer data
      final List <FooterItem> footerItems
                          = accountData.getFooterItems();

      // The footer container is found by ID inside the list view, so a footer added once is reused
      // on later updates rather than added again.
      final ViewGroup footerContainer
          = listView.findViewById(
                R.id.account_data_footer_container);

      // Update footer, creating or hiding footer as required
      if (MessageUtils.isEmptyCollection(footerItems)) {
        // With no footer items an existing footer is hidden, not removed, so it can be shown again
        // without re-adding it to the list view.
        if (footerContainer != null) {
          footerContainer.setVisibility(View.GONE);
        }
      } else {
        final ViewGroup container;
        if (footerContainer == null) {

          // Invoke the layout inflator to populate the footer view
          container = (ViewGroup) fragment.getLayoutInflater().
              inflate(R.layout.account_data_footer, null);
          // The footer is added only the first time items appear; afterwards it is found by ID and
          // shown.
          listView.addFooterView(container);
        } else {
          container = footerContainer;
          container.setVisibility(View.VISIBLE);
        }

        // Remove current footer items
        container.removeAllViews();

        // Add the footer data items
        for (final FooterItem item : footerItems) {

          // Create the text view for the footer
          final TextView footerItem = (TextView) fragment.getLayoutInflater()
                                      .inflate(
                                             R.layout.account_data_footer_item,
                                                       null);
          // Set some footer data
          final String key = item.getKey();

          // Use the registered notice text for the key, if any
          final String value;
          // A registered notice for the key replaces the item's own value; a blank key or a key
          // with no notice falls back to the item value.
          if (CoreUtils.isNotBlank(key)) {
            final KeyValue notice = NoticeRegistry.find(key);
            value = notice != null ? notice.getValue()
                                     : item.getValue();
          } else {
            value = item.getValue();
          }
          footerItem.setText(value);

          // Add footer view to container
          container.addView(footerItem);
        }

      }

      // Set title information containing page/suffix details
      final AccountPage page = accountData.getDataType();
      // The title is left as bind set it when the account data has no current page.
      if (page != null) {
        final String title = page.getTitle().toUpperCase();
        final String suffix  = accountData.getSuffix();

        titleView.setText(
          (CoreUtils.isNotBlank(suffix)) ? (title + " " + suffix)
                                         : title);
      }
    }
  }

  /**
   * Installs this adapter on the pager and registers the page-change callback; currentPage starts
   * at page 0.
   */
  public void attachPager(final ViewPager2 pager) {

    pager.setAdapter(this);
    pager.registerOnPageChangeCallback(new PageChangeListener());

    // Set the current page
    currentPage = 0;
  }

  @Override
  public int getItemCount() {
    return pageTables.length;
  }

  /**
   * The table's data is bound before the holder binds the views that read it.
   */
  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                                   final int position) {

    // Bind the data to the account display table for the page
    pageTables[position].reload();

    // Bind the window views with the account data
    ((AccountPageHolder) holder).bind(position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(
                                             final ViewGroup parent,
                                             final int viewType) {

    final View fragmentView = LayoutInflater.from(parent.getContext())
                                   .inflate(
                                       R.layout.account_page,
                                       parent,
                                       false);
    return new AccountPageHolder(fragmentView);
  }

}
