/*
 * Runs a tabbed, swipeable watchlist screen. A TabLayout of page titles sits above a
 * QuotePageSwiper, and each page holds a fixed-column RecyclerView fed by a QuotesAdapter. The
 * page tracker taken from the quotes subscription holds the page list and the current index. Tab
 * taps, swipes and gotoPage calls all go through QuotePageSwiper.selectPageWithCallback, and
 * onSwitchComplete writes the new index back to the tracker, rebinds that page's adapter and
 * reselects the matching tab. Most methods expect onResumeGuarded to have created the swiper
 * first. Page and import dialogs are built by id in onCreateDialog, and activity results for
 * edits, columns, tabs, search and scanners reload or redraw the pages.
 */
package app.activity.quotes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import app.activity.base.BaseActivityController;
import app.contract.clarification.ContractClarificationUILogic;

import app.client.SubscriptionManager;

import com.google.android.material.tabs.TabLayout;

import app.compat.AndroidResources;

import app.config.AppServices;
import app.config.DialogFactory;

import app.contract2.ContractDescriptor;

import app.contract.state.ContractSelectedParcelable;

import control.Control;
import control.Record;

import crypto.ContractClarificationOrigin;

import app.dialogs.MessageDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import app.layouts.ColumnFactory;

import app.quotes.QuotePage;
import app.quotes.QuotesListener;
import app.quotes.QuotesPageTracker;
import app.quotes.QuotesTableRow;

import app.root.UiHelper;

import app.activity.base.ActivityHost;
import app.activity.base.BaseActivity;
import sab.gt.activity.fenlemex.TitleLengthFilter;
import sab.gt.activity.fenlemex.WatchlistLibraryWebAppActivity;
import sab.gt.activity.fenlemex.WatchlistLibraryWebAppSubscription;
import sab.gt.activity.columnchooser.WebAppColumnsChooserActivity;
import sab.gt.activity.quotes.edit.QuoteTabEditActivity;
import app.trade.activity.selectcontract.LightweightSearcher;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.fenlemex.WatchlistToCcpStorageMgr;
import app.shared.persistent.AppConfig;
import app.shared.ui.PageHost;
import app.shared.ui.PageSwiper;
import app.shared.ui.PageSwiper.PageIndex;
import app.shared.ui.component.PerfStatsLogger;
import app.shared.ui.component.VerticalEllipsisForConfig;
import app.shared.ui.table.BaseFixedColumnTableRowAdapter;
import app.shared.ui.table.DividerItemDecoration2;
import app.shared.ui.table.FixedColumnTableLayoutManager;
import app.shared.ui.table.OneWayScrollPaceableRecyclerView;
import app.shared.ui.table.TableCell;
import sab.gt.shared.ui.tooltip.Tooltip;
import sab.gt.shared.ui.tooltip.TooltipFactory;
import sab.gt.shared.ui.tooltip.TooltipType;
import app.shared.util.BaseUIUtil;
import app.shared.util.InputValidator;
import app.shared.util.RequestCodes;
import app.shared.util.TradeUtils;

import app.rules.ScannerContent;

import app.scanner2.ScannerFragmentBase;

import text.CoreUtils;

import utils.DebugSettings;
import utils.MessageUtils;
import utils.StringCallback;
import utils.TwsLocalBroadcastObserver;

import app.watchlist.QuotePersistentItem;

public abstract class BaseRegularQuotesFragment<T extends QuotesSubscription>
        extends BaseQuotesFragment<T> {

    /**
     * Threshold on the total quote count across all pages. Above it, onResumeGuarded asks the
     * swiper to populate only the current page even when transitions are enabled. For example,
     * 1500 quotes means current page only, while 800 quotes means all pages.
     */
    private static final int ALL_PAGES_ITEMS_COUNT_THRESHOLD = 1000;
    /**
     * Delay in milliseconds before the first loading-dots frame and between later frames.
     */
    private static final int ANIMATION_DELAY = 300;

    /**
     * Created on the first onResumeGuarded, so it is null before then; the null checks in
     * getCurrPageControlHolder, getCurrentAdapter and isAnimationRunning rely on that.
     */
    private BaseRegularQuotesFragment<T>.QuotePageSwiper m_pageSwiper;
    /**
     * Holds one tab per tracker page, added in tracker order, so a tab's position equals its page
     * index.
     */
    private TabLayout m_tabView;

    /**
     * Kept so the add-page validator can read the typed name and clear it after use; it is
     * replaced each time the dialog is built.
     */
    private EditText m_pageNameEditor; //page name editor in dialog
    /**
     * onPrepareDialog fills this with the current page label before the rename dialog shows.
     */
    private EditText m_pageRenameEditor; //page rename editor in dialog
    /**
     * Null until displayImportDialogIfNeeded runs. After that, false means no import dialog was
     * shown, and onAttachGuarded then shows the library tooltip.
     */
    private Boolean m_needsFenleMexImport;

    /**
     * Shown by showProgressBar and hidden by hideProgressBar, always in the opposite state to
     * m_quotesLayout.
     */
    private View m_loadingLayout;
    /**
     * Text that m_loadingRunnable cycles through zero to three dots.
     */
    private TextView m_loadingSign;
    private View m_quotesLayout;
    /**
     * A search requested before the swiper existed; searchForTickerIfNeeded replays it once
     * onResumeGuarded has built the swiper.
     */
    private CharSequence m_toSearchFor = null;

    /**
     * Bundle key whose int value, a string resource id, replaces the default rename dialog title.
     */
    public static final String RENAME_PAGE_TITLE = "BaseQuotesFragment.Dialog.Rename.PageTitle";

    public BaseRegularQuotesFragment() {
        // Logs only while the global pause flag is set.
        if (Control.isGlobalPaused()) {
            MessageUtils.logDebug("BaseQuotesFragment()");
        }
    }

    @Override
    public PageSwiper.PageViewHolder createPageViewHolder(app.quotes.AbstractQuoteTable adapter) {
        // The view is inflated with no parent and is not attached, so the swiper decides where the
        // page view goes.
        final View view = getLayoutInflater().inflate(R.layout.quote_page, null, false);
        final OneWayScrollPaceableRecyclerView recycler = view.findViewById(R.id.quotes_list);
        // The pages of this fragment are built by createQuotesAdapter, so their tables are QuotesAdapters.
        return new QuotePageViewHolder((QuotesAdapter) adapter, view, recycler);
    }

    @Override
    public QuotesAdapter createQuotesAdapter(QuotePage page, boolean shared) {
        // The adapter gets m_tableRowListener as its listener. onResumeGuarded sets that listener
        // before it builds the swiper, so adapters built for swiper pages receive it.
        return new QuotesRowAdapter(this, page, shared, m_tableRowListener, quotesSubscription(), layoutType());
    }

    /**
     * Runs after the column chooser returns. The adapter is captured before posting, so the update
     * applies to the page that was current when the result arrived. Shared state is released at
     * once, while the column update, the layout manager reset and the notify run later from the
     * handler.
     */
    private void onColumnsEdited() {
        final QuotesAdapter adapter = getCurrentAdapter();
        adapter.releaseSharedIfActive(false);
        // A Handler built without a Looper binds to the calling thread's looper, so this runnable
        // runs on a later pass of that thread's message loop.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                adapter.updateColumns();

                final PageSwiper.PageViewHolder pageHolder = getCurrPageControlHolder();
                final RecyclerView control = pageHolder != null ? pageHolder.getRecycler() : null;
                if (control != null) {
                    final FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) control.getLayoutManager();
                    lm.resetLayoutState(true);
                }

                adapter.notifyChange();
            }
        });
    }

    private Dialog onCreateAddPageDialog(int dialogId) {

        // Returns true on every path, including the empty-name and name-taken cases. The rename
        // validator, by contrast, returns false when the name is taken.
        final InputValidator validator = (toast) -> {

            final String name = m_pageNameEditor.getText().toString().trim();
            final Activity activity = getActivity();
            if (!CoreUtils.isEmpty(name)) {
                final QuotesPageTracker tracker = pageTracker();
                // isNameAvailable decides whether the trimmed name can be used. When it can, the
                // tracker adds and selects the page, registerPage rebuilds the tabs and swiper
                // pages, and the swiper is moved to index 0.
                if (tracker.isNameAvailable(name)) {
                    tracker.addPageAndSelect(name);
                    registerPage();
                    // If the tracker's current index is already 0, selectPageWithCallback takes
                    // the no-animation path.
                    m_pageSwiper.selectPage(0);
                } else {
                    BaseUIUtil.showSnackbarText(activity, getView(), AndroidResources.getString(R.string.PAGE_NAME_ALREADY_USED), false);
                }
            } else {
                final String msg = AndroidResources.getString(R.string.FAILED_YOUR_WATCHLIST_NAME_IS_EMPTY);
                BaseUIUtil.showSnackbarText(activity, getView(), msg, false);
                return true;
            }

            // Reached only after a non-empty name, whether it was accepted or already in use. An
            // empty or all-blank entry returns early and leaves its whitespace in the editor.
            m_pageNameEditor.getText().clear();
            return true;
        };

        final InputValidator.DialogInput input = UiHelper.createEditTextDialog(R.layout.page_add_dialog, activity(), dialogId,
                AndroidResources.getString(R.string.NAME_YOUR_WATCHLIST),
                AndroidResources.getString(R.string.WATCHLIST_NAME),
                AndroidResources.getString(R.string.SAVE),
                AndroidResources.getString(R.string.SAVE), validator);

        // On save or cancel, the tab for the tracker's current page is selected again. The count
        // check keeps getTabAt inside the tab range.
        input.getDialog().setOnDismissListener((v)->{
            // on save and on cancel revert back to the current tab
            if(m_tabView.getTabCount() > currentPageIndex())
                m_tabView.getTabAt(currentPageIndex()).select();
        });

        m_pageNameEditor = input.getEditText();
        // setFilters replaces any input filters set by the layout, so TitleLengthFilter is the
        // editor's only filter.
        m_pageNameEditor.setFilters(new InputFilter[] {
                new TitleLengthFilter(getActivity())
        });

        return input.getDialog();
    }

    private Dialog onCreateRenamePageDialog(int dialogId, Bundle bundle) {

        // Reads the trimmed text. If isNameAvailableExcept accepts it, renamePage runs and true is
        // returned, even for an empty name, which renamePage ignores. Otherwise a long toast shows
        // and false is returned.
        final InputValidator validator = (toast) -> {
            final String name = m_pageRenameEditor.getText().toString().trim();
            final QuotesPageTracker tracker = pageTracker();
            if (tracker.isNameAvailableExcept(name)) {
                renamePage(name);
                return true;
            }

            Toast.makeText(getContext(), R.string.PAGE_NAME_ALREADY_USED, Toast.LENGTH_LONG).show();
            return false;
        };

        // Uses the default title unless the bundle carries a RENAME_PAGE_TITLE resource id.
        int title = R.string.RENAME_WATCHLIST;
        if(bundle != null && bundle.containsKey(RENAME_PAGE_TITLE))
            title = bundle.getInt(RENAME_PAGE_TITLE);

        final InputValidator.DialogInput input = UiHelper.createEditTextDialog(R.layout.page_add_dialog, activity(), dialogId,
                AndroidResources.getString(title),
                AndroidResources.getString(R.string.WATCHLIST_NAME),
                AndroidResources.getString(R.string.SAVE),
                AndroidResources.getString(R.string.SAVE), validator);

        m_pageRenameEditor = input.getEditText();
        m_pageRenameEditor.setFilters(new InputFilter[] {
                new TitleLengthFilter(getActivity())
        });

        return input.getDialog();
    }

    private void onTabsEdited() {
        // Posted to the UI thread because the copy-page callback may call it from elsewhere. The
        // tracker reloads first, then the reload flag is set so refreshIfNeeded rebuilds instead
        // of returning early, and sorting is turned off. Passing true makes initTabs ignore any
        // id_or_name argument.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QuotesPageTracker pageTracker = pageTracker();
                pageTracker.reload(false);
                quotesSubscription().setReloadNeeded(true);
                quotesSubscription().setSortRowsEnabled(false);
                refreshIfNeeded(true);
            }
        });
    }

    public void expandRow(String contractText, boolean scroll) {
        // An empty key does nothing. Otherwise every row on the current page is collapsed, then
        // the row matching the key is expanded, so at most the one row found by the key stays
        // open.
        if (CoreUtils.isNotEmpty(contractText)) {
            final QuotesAdapter a = getCurrentAdapter();
            a.getExpandLogic().collapseAll(a.getRows());
            // This local always passes -1 to expandByKey.
            int conIdEx = -1;
            a.getExpandLogic().expandByKey(a.getRows(), contractText, conIdEx);

            // scroll if required
            if (scroll && getActivity() != null) {
                // The scroll is worked out on the UI thread from the key the expand logic now
                // holds. It is posted to the recycler so it runs after work already queued there,
                // including layout caused by the expansion.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final List<QuotesTableRow> rows = (List<QuotesTableRow>) a.getRows();
                        final QuotesTableRow expandedRow = (QuotesTableRow) a.getExpandLogic().findRowForKey(a.getExpandLogic().getExpandedKey(), rows);
                        if (rows != null && expandedRow != null) {
                            // indexOf returns -1 when the expanded row is not in the list, and the
                            // check below skips scrolling in that case.
                            final int idx = rows.indexOf(expandedRow);
                            final PageSwiper.PageViewHolder pageHolder = getCurrPageControlHolder();
                            if (idx >= 0 && pageHolder != null) {
                                final OneWayScrollPaceableRecyclerView control = pageHolder.getRecycler();
                                control.post(()-> scrollToRowIndex(control, idx));
                            }
                        }
                    }
                    private void scrollToRowIndex(OneWayScrollPaceableRecyclerView control, int rowIndex) {
                        control.scrollToRow(rowIndex);
                    }
                });
            }
        }
    }

    /**
     * Each tab is added with setSelected false, so adding tabs does not fire selection events. The
     * real selection is posted to run after the tabs are attached.
     */
    private void initTabs() {
        final List<QuotePage> pages = pageTracker().getPages();
        for (QuotePage page : pages) {
            final String pageTitle = pageTracker().getPageLabel(page);
            m_tabView.addTab(m_tabView.newTab().setText(pageTitle), false);
        }
        m_tabView.post( () -> {
            int currentTab = currentPageIndex();
            Bundle bundle = getArguments();
            // A non-negative "id_or_name" int in the fragment arguments overrides the tracker's
            // current index once, unless ignoreInitialTabIndex is set. The key is removed, so
            // later rebuilds fall back to the tracker index. For example, an argument of 2 with
            // four pages selects tab 2.
            int idOrName = bundle != null ? bundle.getInt("sab.gt.form.quotes.id_or_name", -1) : -1;
            if (idOrName > -1 && !ignoreInitialTabIndex()) {
                currentTab = idOrName;
                bundle.remove("sab.gt.form.quotes.id_or_name");
                MessageUtils.logInfo( String.format("intent instruction to select %s Tab",idOrName));
            }
            // Selecting a different tab fires onTabSelected, which moves the swiper only when the
            // index differs from the tracker's.
            if(m_tabView.getTabCount() > currentTab)
                m_tabView.getTabAt(currentTab).select();
        });
    }

    private void initTabsAndUpdateIndicators() {
        // Rebuilds the tab list, then selects the tab for the current page.
        initTabs();
        updatePageIndicator();
    }

    public void tabClick() {
        Context context = getContext();
        if (context != null) {
            final QuotesPageTracker tracker = pageTracker();
            // Opens the add-page dialog only while the tracker has fewer pages than
            // pageNumberLimit. At the limit, or with no tracker, it shows a snackbar naming the
            // limit and reselects the current page so the selection goes back to it.
            if (tracker != null && tracker.getPageCount() < pageNumberLimit()) {
                showDialog(103);
            } else {
                String txt = AndroidResources.getFormattedString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED, Integer.toString(pageNumberLimit()));
                BaseUIUtil.showSnackbarText(context, getView(), txt, false);
                int currentPageIndex = currentPageIndex();
                m_pageSwiper.selectPage(currentPageIndex);
            }
        }
    }

    public void addOrRemoveFabPlaceHolder() {
    }

    private void registerPage() {
        // initTabs only appends tabs, so the old tabs must be removed first or every page would
        // appear twice.
        m_tabView.removeAllTabs();
        m_pageSwiper.fillPages();
        initTabsAndUpdateIndicators();
    }

    private void renamePage(String newName) {
        if (!CoreUtils.isEmpty(newName)) {
            // The tracker renames its current page, and only the current tab's text changes; the
            // other tabs are left alone.
            pageTracker().renamePage(newName);
            if(m_tabView != null && m_tabView.getTabCount() > currentPageIndex())
                m_tabView.getTabAt(currentPageIndex()).setText(newName);
        }
    }

    @Override
    public Activity activity() {
        return getActivity();
    }



    @Override
    public void addContractToNewPage(final QuotesPageTracker tracker, final ContractSelectedParcelable[] contracts, int newPageIndex, final int index) {

        // An index of -1 means the tracker's current page is moved to the front, the tabs and
        // swiper pages are rebuilt, and index 0 is targeted.
        if (newPageIndex == -1) {
            tracker.moveCurrentToFront();
            registerPage();
            newPageIndex = 0;
        }

        // Contracts are added only after the swiper reaches the target page, so they land on that
        // page's adapter. The page configuration icon's visibility is then recomputed for the
        // activity.
        pageSwiper().selectPageWithCallback(newPageIndex, new Runnable() {
            @Override
            public void run() {
                addContracts(contracts, index);
                VerticalEllipsisForConfig.showHidePageConfigurationIcon(
                        getActivity().getWindow().getDecorView(),
                        DialogFactory.shouldShowConfigIcon(getActivity()));
            }
        });
    }

    @Override
    public void addRowClicked() {
        // Only watchlist pages react. A writable page with quotes or pending quotes opens the
        // add-quote flow, and a read-only page is copied instead. A writable page with no quotes
        // and nothing pending does nothing.
        final QuotePage currentPage = pageTracker().getCurrentPage();
        if(currentPage.isWatchlist()) {
            if(!currentPage.isReadOnly() &&
                    (!currentPage.getQuotes().isEmpty() || ((QuotesSubscription) getSubscription()).hasPendingQuotes())) {
                onAddQuote();
            } else if (currentPage.isReadOnly()) {
                copyCurrentPage();
            }
        }
    }

    public List<PageConfigContext> configItemsList() {
        // Returns a new, empty, mutable list on each call.
        return new ArrayList<>();
    }

    @Override
    public void onExpandedRowDataUpdate(TableCell cell) {
        // Does nothing when no page is current.
        BaseFixedColumnTableRowAdapter adapter = getCurrentAdapter();
        if (adapter != null) {
            adapter.applyFilter(cell);
        }
    }

    @Override
    public void contractRowClicked(QuotesTableRow row, QuotesAdapter adapter, int position) {
        // expand the row
        if (row.hasExpander()) {
            if (!row.isExpanded()) {
                adapter.getExpandLogic().expandAt(position, adapter.getRows());
            }
            return;
        }

        // A row without a record is logged and ignored, because the details dialog needs the
        // record.
        Record record = row.getRecord();
        if (record == null) {
            MessageUtils.logError("BaseRegularQuotesFragment.contractRowClicked. Attempt to open Contract Details: record is not set into the Row.");
            return;
        }

        QuotesSubscription subscription = (QuotesSubscription) getSubscription();
        // The subscription decides whether to open its record dialog. The lambda it receives opens
        // contract details for this row and adapter.
        subscription.openRecordDialog(getActivity(), record,
                () -> openContractDetails(adapter, row, includeAllContractsInQd())
        );

    }

    /**
     * Asks the tracker to copy the current page. On success, the global quotes controller reloads
     * its pages and onTabsEdited rebuilds the tabs and swiper. On failure, the error text shows in
     * a snackbar.
     */
    public void copyCurrentPage() {

        final QuotePage currentPage = pageTracker().getCurrentPage();
        final StringCallback callback = new StringCallback() {

            @Override
            public void onSuccess(Object result) {
                onSaved((String) result);
            }

            // Not part of StringCallback; onSuccess casts the result to String and calls it.
            public void onSaved(String result) {
                QuotesSubscription subscription = SubscriptionManager.getQuotesController();
                if (subscription != null)
                   subscription.reloadPages(false);
                onTabsEdited();
            }

            @Override
            public void onFailure(String errorMessage) {
                final Activity activity = getActivity();
                BaseUIUtil.showSnackbarText(activity, getView(), errorMessage, false);
            }
        };
        QuotesPageTracker.copyWatchlistPages(currentPage, callback);
    }


    public void createPageIndicator() {
        // The listener is set after initTabs, but initTabs posts its tab selection, so that
        // selection still reaches the listener.
        m_tabView = (TabLayout) findViewById(R.id.tabs);
        initTabs();

        m_tabView.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int newPageIndex = tab.getPosition();
                // Only a real index change moves the swiper. After a swipe, onSwitchComplete has
                // already updated the tracker, so the tab reselection from updatePageIndicator
                // does not start a second switch.
                if (newPageIndex != currentPageIndex()) {
                    m_pageSwiper.selectPage(newPageIndex);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        updatePageIndicator();
    }

    @Override
    public int currentPageIndex() {
        return pageTracker().getCurrentIndex();
    }

    public void displaySearchResultsActivity(String searchStr, List<QuotePersistentItem> searchResults, int number) {
        final Intent i = new Intent(getContext(), QuotesSearchActivity.class);
        // Copies the first number results into parcelables, so number must not exceed the list
        // size. The search string is passed as the page name extra.
        final ContractSelectedParcelable[] rows = new ContractSelectedParcelable[number];
        for (int k = 0; k < number; k++) {
            final QuotePersistentItem r = searchResults.get(k);
            rows[k] = new ContractSelectedParcelable(r);
        }

        i.putExtra("sab.gt.quotes.contracts", rows);
        i.putExtra("sab.gt.quotes.pageName", searchStr);
        behaviour().openSearchResults(i);
    }

    @Override
    public PageSwiper.PageViewHolder getCurrPageControlHolder() {
        // Null before onResumeGuarded creates the swiper.
        return m_pageSwiper != null ? m_pageSwiper.getCurrentPageViewHolder() : null;
    }

    @Override
    public QuotesAdapter getCurrentAdapter() {
        if (m_pageSwiper != null) {
            final PageSwiper.PageViewHolder content = getCurrPageControlHolder();
            // Each page holder's data is the adapter made by createQuotesAdapter, so the cast
            // holds for pages built here.
            return content != null ? (QuotesAdapter) content.getData() : null;
        }
        return null;
    }

    @Override
    public QuotesAdapter getIQuotesAdapter() {
        return getCurrentAdapter();
    }

    public void goToPage(String pageName) {
        // An unknown name, for which the tracker returns -1, is ignored.
        int index = pageTracker().indexOfPageNamed(pageName);
        if (index != -1) {
            gotoPage(index);
        }
    }

    public void gotoPage(int pageIndex, Runnable callback) {
        // The callback runs once the swiper has switched to the page.
        m_pageSwiper.selectPageWithCallback(pageIndex, callback);
    }

    public void gotoPage(int pageIndex) {
        m_pageSwiper.selectPage(pageIndex);
    }


    /**
     * Cycles the loading text through "", ".", "..", "..." and back to "", one step every
     * ANIMATION_DELAY ms. For example, ".." has length 2, below 3, so it becomes "...", and "..."
     * resets to "". It stops re-posting itself once the subscription can subscribe or the fragment
     * loses its activity.
     */
    private final Runnable m_loadingRunnable = new Runnable() {
        @Override
        public void run() {
            final QuotesSubscription subscription = getSubscription();
            if (!subscription.canSubscribeNow() && getActivity() != null) {
                CharSequence chars = m_loadingSign.getText();
                int length = chars.length();
                if (length < 3) {
                    chars = chars + ".";
                } else {
                    chars = "";
                }
                m_loadingSign.setText(chars);
                m_loadingSign.postDelayed(m_loadingRunnable, ANIMATION_DELAY);
            }
        }
    };

    public void hideTabs() {
        // Looks the tab view up again rather than using m_tabView.
        final TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setVisibility(View.GONE);
    }

    public boolean isAnimationRunning() {
        // Reports false while the swiper does not exist yet.
        return m_pageSwiper != null ? m_pageSwiper.isAnimating() : false;
    }

    @Override
    public String layoutType() {
        return "WATCHLIST";
    }

    /**
     * The arrays are parallel: entry i gives a target page name and a String[] of conids. Rows are
     * looked up among the current adapter's rows and added to the target page. Nothing here
     * removes them from the current page.
     */
    public void moveQuoteRows(final String[] quotesOtherPageList, final Object[] quotesOtherPageListValues) {
        final BaseFixedColumnTableRowAdapter adapter = getCurrentAdapter();
        for (int i = 0; i < quotesOtherPageList.length; i++) {
            String pageName = quotesOtherPageList[i];
            String[] conids = (String[]) quotesOtherPageListValues[i];
            int pageNumber = pageTracker().indexOfPageNamed(pageName);
            // Skips entries with no conids or a page name the tracker does not know.
            if (conids.length > 0 && pageNumber >= 0) {
                QuotePage page = pageTracker().getPage(pageNumber);
                for (String conid : conids) {
                    QuotePersistentItem row = getRowByConidFromRows(adapter.getRows(), conid);
                    // Outside debug mode, a conid missing from the current rows is logged and
                    // skipped. A row already on the target page is logged and skipped in every
                    // mode.
                    if ((row == null && !DebugSettings.instance().isDebugMode()) || QuotesPageTracker.hasQuote(page, row)) {
                        MessageUtils.logError("onSymbolsEdited: Failed to add symbol to page " + conid);
                    } else {
                        QuotesPageTracker.addQuoteTo(page, row);
                    }
                }
            }
        }
    }

    @Override
    public boolean needMarketDataAvailabilityUpdates() {
        return false;
    }

    @Override
    public void onActivityResultDelayed(int requestCode, int resultCode, Intent data) {
        // Handles only a successful local search that carries its search text. Other results are
        // ignored here.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.REQUEST_SEARCH && data != null) {
            final String searchText = data.getStringExtra("sab.gt.selectcontract.local_search_text");
            if (searchText != null) {
                searchForTicker(searchText);
            }
        }
    }

    @Override
    public void onActivityResultInt(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK are dropped entirely, including for super. Of the OK
        // results, page edits without data and unknown request codes go to super.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.PAGE_EDIT_REQUEST && data != null) {
                onSymbolsEdited(data);
            } else if (requestCode == RequestCodes.REQUEST_COLUMNS) {
                onColumnsEdited();
            } else if (requestCode == RequestCodes.REQUEST_TABS) {
                onTabsEdited();
            } else {
                super.onActivityResultInt(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onAttachGuarded(Context activity) {
        super.onAttachGuarded(activity);
        // Shows the library tooltip only after displayImportDialogIfNeeded has run and found
        // nothing to import; while the flag is still null, nothing is shown. The activity is cast
        // to BaseActivity.
        if ((m_needsFenleMexImport != null) && (!m_needsFenleMexImport)) {
            Tooltip tooltip = TooltipFactory.getInstance().createTooltip(activity,
                    TooltipType.WATCHLIST_LIBRARY, Gravity.TOP | Gravity.END);
            View anchorView = getActivity().findViewById(R.id.vertical_ellipsis_icon_id);
            ((BaseActivity) getActivity()).showTooltip(tooltip, anchorView);
        }
    }

    public void onColumnsConfigure(BaseActivity activity) {
        // Opens the column chooser on the shared layout for the current page and this fragment's
        // layout type, so a current adapter must exist.
        WebAppColumnsChooserActivity.startActivityForResult(activity, ColumnFactory.findSharedLayout(getCurrentAdapter().getPage(), layoutType()));
    }

    @Override
    public Dialog onCreateDialog(final int id, final Bundle args, final Activity host) {
        switch (id) {
            case 141: { // watchlist import dialog
                WatchlistToCcpStorageMgr.LibraryTab libraryTab = null;
                // The library tab comes from the dialog arguments and stays null when none was
                // passed. A SYSTEM tab selects the predefined-lists message; anything else selects
                // the generic message.
                if ((args != null) && args.containsKey("sab.gt.activity.ccp_cloud.watchlist.tab")) {
                    libraryTab = (WatchlistToCcpStorageMgr.LibraryTab) args.getSerializable("sab.gt.activity.ccp_cloud.watchlist.tab");
                }
                MessageUtils.logWithFlag("BaseQuotesFragment: show WATCH_LIST_CCP_S3_IMPORT_DIALOG, libraryTab=" + libraryTab, true);
                String message = libraryTab == WatchlistToCcpStorageMgr.LibraryTab.SYSTEM
                        ? AndroidResources.getStringWithArgs(R.string.APP_PROVIDES_PREDEFINED_LISTS_WOULD_YOU_LIKE_TO_IMPORT_WATCHLISTS, "${mobileTws}")
                        : AndroidResources.getString(R.string.WOULD_YOU_LIKE_TO_IMPORT_WATCHLISTS);
                final WatchlistToCcpStorageMgr.LibraryTab selectedTab = libraryTab;
                final Dialog d = BaseUIUtil.createDialogBuilder(host)
                        .setMessage(message)
                        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MessageUtils.logInfo("BaseQuotesFragment: user confirmed WATCH_LIST_CCP_S3_IMPORT_DIALOG");
                                // With no tab, YES reports a positive import decision to the
                                // subscription; with a tab, it opens the library on that tab.
                                // Migration flags are cleared either way.
                                if(selectedTab == null) {
                                    quotesSubscription().onImportDecision(true);
                                }
                                else {
                                    openWatchlistLibrary(selectedTab);
                                }
                                WatchlistToCcpStorageMgr.clearMigrationFlags();
                            }
                        })
                        .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MessageUtils.logInfo("BaseQuotesFragment: user rejected WATCH_LIST_CCP_S3_IMPORT_DIALOG");
                                // NO clears the flags and, with no tab, reports a negative
                                // decision. It then lets a BaseActivity host continue its flow
                                // after the dialog. The dialog cannot be cancelled, so one of the
                                // two buttons must be pressed.
                                WatchlistToCcpStorageMgr.clearMigrationFlags();
                                if(selectedTab == null) {
                                    quotesSubscription().onImportDecision(false);
                                }
                                if (host instanceof BaseActivity) {
                                    ((BaseActivity) host).baseLogic().proceedAfterDialog((BaseActivity)host);
                                }
                            }
                        })
                        .setCancelable(false)
                        .create();
                return  d;
            }
            case 103: { // add page dialog
                return onCreateAddPageDialog(id);
            }
            case 5: { // rename page dialog
                return onCreateRenamePageDialog(id, args);
            }
            case 80: { // sync columns dialog
                // The message is left empty here, and onPrepareDialog fills in the description.
                // Confirming turns on column sync, re-enables sorting and calls onResumeGuarded
                // again. Because the swiper already exists, that call only restores the page,
                // updates the columns and focuses the page.
                return BaseUIUtil.createConfirmationDialog(getContext(), "",
                        R.string.SYNC_COLUMNS, R.string.CANCEL, () -> {
                            AppConfig.instance.setSyncColumnsLayout(true);
                            quotesSubscription().setSortRowsEnabled(true);
                            onResumeGuarded();
                        }, null, AndroidResources.getString(R.string.SYNC_COLUMNS) + "?");
            }
            case 202: { // unsync columns dialog
                // Confirming turns off column sync, re-enables sorting and re-runs onResumeGuarded
                // to apply the change to the current page.
                return BaseUIUtil.createConfirmationDialog(getContext(), AndroidResources.getString(R.string.UNSYNC_COLUMNS_DESCRIPTION),
                        R.string.UNSYNC_COLUMNS, R.string.CANCEL, () -> {
                            AppConfig.instance.setSyncColumnsLayout(false);
                            quotesSubscription().setSortRowsEnabled(true);
                            onResumeGuarded();
                        }, null, AndroidResources.getString(R.string.UNSYNC_COLUMNS) + "?");
            }
        }

        // Any other dialog id is left to the superclass.
        return super.onCreateDialog(id, args, host);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater,
                                    ViewGroup container, Bundle savedInstanceState) {
        // The add-tab text opens the add-page flow through tabClick. requireViewById throws if the
        // layout lacks that view.
        final View container2 = inflater.inflate(R.layout.quotes_new, container, false);
        m_quotesLayout = container2.findViewById(R.id.quotes_layout);
        m_loadingLayout = container2.findViewById(R.id.loading_layout);
        m_loadingSign = container2.findViewById(R.id.loading_sign);
        container2.requireViewById(R.id.add_tab_text).setOnClickListener((v)-> tabClick());
        return container2;
    }

    @Override
    public void onListItemClick(final int position, RecyclerView.Adapter m_list) {
        // Clicks during a page switch are dropped, so the click handler never acts on a page that
        // is still animating.
        if (isAnimationRunning()) {
            MessageUtils.logDebug("animation is running - do nothing on list item click");
            return;
        }
        super.onListItemClick(position, m_list);
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case 5: { // rename page dialog
                final QuotesPageTracker tracker = pageTracker();
                if (tracker != null) {
                    final QuotePage page = tracker.getCurrentPage();
                    // A missing page gives an empty name. A label longer than 32 characters is cut
                    // to its first 32; for example, a 40-character label keeps characters 0 to 31.
                    String pageName = page != null ? tracker.getPageLabel(page) : "";

                    // crop the name if needed
                    if ( pageName.length() > 32)
                        pageName = pageName.substring(0, 32);

                    m_pageRenameEditor.setText(pageName);
                    // The whole text is selected so that typing replaces the old name.
                    if (CoreUtils.isNotEmpty(pageName)){
                        m_pageRenameEditor.setSelection( 0, m_pageRenameEditor.getText().length());
                    }
                }
                return true;
            }
            case 202:
                break;
            // The sync dialog is built with an empty message, so the description is set here each
            // time it is prepared.
            case 80: // sync columns dialog
                ((MessageDialog) dialog).updateMessage(AndroidResources.getString(R.string.SYNC_COLUMNS_DESCRIPTION_));
                return true;
            case 141:
            default:
                break;
        }
        // Returns true only for the rename and sync dialogs. Every other id returns false.
        return false;
    }


    /**
     * Resumes activity. If need re-register quote listeners
     */
    @Override
    public void onResumeGuarded() {
        // The swiper is built on the first resume only. The row listener is stored on the
        // subscription; an existing one is reattached to this fragment, otherwise a new one is
        // created and stored. It must be set before the swiper is built, because the swiper's
        // adapters take it.
        if(m_pageSwiper == null) {
            if(quotesSubscription().getFragmentHolder() == null)
            {
                m_tableRowListener = new QuotesDataListener(this);
                quotesSubscription().setFragmentHolder(m_tableRowListener);
            }
            else {
                m_tableRowListener = quotesSubscription().getFragmentHolder();
                m_tableRowListener.setFragment(this);
            }

            boolean populateCurrentPageOnly = true;
            // With transitions enabled, all pages are populated unless the total quote count
            // exceeds the threshold; with transitions disabled, only the current page is
            // populated. For example, 1200 quotes with transitions enabled gives the current page
            // only.
            if (PageSwiper.isTransitionEnabled()) {
                int totaItemsCountAllPages = pageTracker().getQuoteCount();
                if (totaItemsCountAllPages > ALL_PAGES_ITEMS_COUNT_THRESHOLD) {
                    String message = String.format("QuotesActivity populating only one current page since all pages items %s > %s",
                            totaItemsCountAllPages, ALL_PAGES_ITEMS_COUNT_THRESHOLD);
                    MessageUtils.logWithFlag(message, true);
                } else {
                    populateCurrentPageOnly = false;
                }
            } else {
                MessageUtils.logWithFlag("QuotesActivity populating only one current page based on PageSwiper.preload value.", true);
            }

            // Needs the fragment view, which onCreateViewGuarded has made by the time of the first
            // resume.
            m_pageSwiper = new QuotePageSwiper(this, getView().findViewById(R.id.swiper), populateCurrentPageOnly);

            // Runs a search that was requested before the swiper existed.
            searchForTickerIfNeeded();
        }
        super.onResumeGuarded();

        // Runs on every resume: it restores the current page's saved scroll state, refreshes the
        // shared column layout and focuses the page. The current adapter is expected to exist
        // here.
        restoreCurrentPage();
        // update shared columns data layout
        getCurrentAdapter().updateColumns();
        m_pageSwiper.focusPage();
    }

    public void onSymbolsEdited(Intent data) {
        Bundle bundle = data != null ? data.getExtras() : null;
        if (bundle != null) {
            // Moves rows to other pages first, then applies per-page content changes, then checks
            // data availability. Nothing happens when the intent has no extras.
            if (bundle.containsKey("sab.gt.form.quotes.quotesOtherPageList")) {
                final String[] quotesOtherPageList = bundle.getStringArray("sab.gt.form.quotes.quotesOtherPageList");
                final Object[] quotesOtherPageListValues = (Object[]) bundle.getSerializable("sab.gt.form.quotes.quotesOtherPageListValues");
                if (quotesOtherPageListValues != null && quotesOtherPageListValues.length > 0) {
                    moveQuoteRows(quotesOtherPageList, quotesOtherPageListValues);
                }
            }
            final String[] pageContentModified = bundle.getStringArray("sab.gt.form.quotes.quotesPageContentModified");
            if (pageContentModified != null) {
                onPageContentChanged(pageContentModified);
            }

            checkDataAvailability();
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);
        createPageIndicator();
        // On first creation the swiper does not exist yet, so there is no current page and the
        // tabs are disabled. onSwitchComplete turns them back on.
        if (getCurrPageControlHolder() == null) // disable tab view for empty pageSwiper
            m_tabView.setEnabled(false);

        Lifecycle mLifecycle = getViewLifecycleOwner().getLifecycle();
        // The scroll-up broadcast observer is tied to the view's lifecycle rather than the
        // fragment's. The swiper field is read once into a local before its holder is used.
        mLifecycle.addObserver(new TwsLocalBroadcastObserver(Collections.singletonList("sab.gt.SCROLL_UP_ACTION"), (context, intent)-> {
            PageSwiper pageSwiper = m_pageSwiper;
            if((pageSwiper != null) && (pageSwiper.getCurrentPageViewHolder() != null)) {
                OneWayScrollPaceableRecyclerView recyclerView = pageSwiper.getCurrentPageViewHolder().getRecycler();
                if (recyclerView != null)
                    recyclerView.smoothScrollToPosition(-10);
            }
            return Unit.INSTANCE;
        }));
    }

    public void openTabEditPage() {
        FragmentActivity activity = getActivity();
        // Does nothing when the fragment is not attached.
        if (activity != null)
            QuoteTabEditActivity.openTabEditPage(activity);
    }

    @Override
    public void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab selectedTab) {
        MessageUtils.logInfo(" openWatchlistLibrary:" + selectedTab);
        // Hides the loading view and runs a refresh, passing false to refreshIfNeeded, before
        // opening the library. If the fragment has no usable activity, the top activity is used;
        // with neither, the failure is only logged.
        hideProgressBar();
        refreshIfNeeded(false);
        Activity activity = getActivityIfSafe();
        if (activity == null) {
            activity = AppServices.getTopActivity();
        }
        if (activity != null) {
            activity.startActivity(WatchlistLibraryWebAppActivity.createIntent(activity,
                    WatchlistLibraryWebAppSubscription.ScreenOpenMode.FROM_CONFIGURATION,
                    selectedTab));
        }
        else {
            MessageUtils.logInfo("BaseRegularQuotesFragment.openWatchlistLibrary failed, no activity found");
        }
    }

    public boolean displayImportDialogIfNeeded() {
        QuotesSubscription subscription = getOrCreateSubscription();
        Bundle bundle = null;
        boolean needImport = false;
        // Reserved ids, imported as a USER tab, take precedence over region default watchlists,
        // imported as a SYSTEM tab. The result is stored in m_needsFenleMexImport for
        // onAttachGuarded as well as returned.
        if(subscription.hasReservedIds()) {  // user
            MessageUtils.logInfo("displayImportDialogIfNeeded.reservedIdsFound");
            bundle = new Bundle();
            bundle.putSerializable("sab.gt.activity.ccp_cloud.watchlist.tab", WatchlistToCcpStorageMgr.LibraryTab.USER);
            needImport = true;
        }
        else if(subscription.regionDefaultWatchlistsImported()) {  // system
           MessageUtils.logInfo("displayImportDialogIfNeeded.regionDefaultWatchlistsImported");
            bundle = new Bundle();
            bundle.putSerializable("sab.gt.activity.ccp_cloud.watchlist.tab", WatchlistToCcpStorageMgr.LibraryTab.SYSTEM);
            needImport = true;
        }
        MessageUtils.logWithFlag("displayImportDialogIfNeeded:needImport=" + needImport, true);
        if (needImport) {
            showDialog(141, bundle);
        }
        m_needsFenleMexImport = needImport;
        return needImport;
    }

    public int pageNumberLimit() {
        return QuotesPageTracker.MAX_PAGES;
    }

    @Override
    public QuotesPageTracker pageTracker() {
        // Returns null when there is no quotes subscription.
        return quotesSubscription() == null ? null : quotesSubscription().pageTracker();
    }

    @Override
    public QuotePageSwiper pageSwiper() {
        return m_pageSwiper;
    }

    @Override
    public void refreshIfNeeded(boolean ignoreInitialTabIndex) {
        final T subscription = (T) quotesSubscription();
        // Acts only when the subscription's reload flag is set, and clears the flag first. The
        // subscription is stopped, and its page holder cleared, while the swiper rebuilds; it is
        // then started again. Tabs are removed up front because initTabs only appends. The ignore
        // flag is stored before the rebuild so the posted tab selection in initTabs can read it.
        if (subscription.getReloadNeeded()) {
            m_tabView.removeAllTabs();

            subscription.setReloadNeeded(false);
            subscription.stopState();
            subscription.setPageHolder(null);
            m_pageSwiper.refresh();
            subscription.startState();

            checkDataAvailability();

            restoreCurrentPage();

            ignoreInitialTabIndex( ignoreInitialTabIndex);
            initTabsAndUpdateIndicators();
        }
    }

    @Override
    public int resolveIndex(PageIndex pageIndex) {
        // PREVIOUS maps to the next tracker index and NEXT to the one before it, which matches
        // canShowPrevious using hasNext. For example, from page 2, PREVIOUS gives 3, NEXT gives 1,
        // null gives 2, and an explicit PageIndex gives its own index.
        if (pageIndex == PageIndex.PREVIOUS) {
            return currentPageIndex() + 1;
        } else if (pageIndex == PageIndex.NEXT) {
            return currentPageIndex() - 1;
        } else if (pageIndex == null) {
            return currentPageIndex();
        } else {
            return pageIndex.getIndex();
        }
    }

    @Override
    public void restoreCurrentPage() {
        PageSwiper.PageViewHolder controlHolder = getCurrPageControlHolder();
        // Does nothing before the swiper has a current page.
        if (controlHolder != null) {
            QuotesAdapter adapter = getCurrentAdapter();
            OneWayScrollPaceableRecyclerView control = controlHolder.getRecycler();
            adapter.restoreState(control);
        }
    }

    @Override
    public void scrollToRowInt(QuotesAdapter adapter, int rowIndex, QuotePersistentItem row) {
        QuotesTableRow tableRow = (QuotesTableRow) adapter.getRow(rowIndex);
        // Only rows with an expander react: the row for the source's contract key is expanded
        // without scrolling. Other rows are left unchanged here.
        if (tableRow.hasExpander()) {
            QuotePersistentItem source = tableRow.getSource();
            String expandedContract = source.getConIdExText();
            expandRow(expandedContract, false);
        }
    }

    public void searchForTicker(CharSequence searchName) {
        // Before the swiper exists, the text is stored and replayed by searchForTickerIfNeeded. A
        // blank or whitespace-only term is ignored.
        final boolean pageSwiperCreated = m_pageSwiper != null;
        if (pageSwiperCreated) {
            final String patternStr = searchName.toString().trim();
            if (patternStr.length() == 0) {
                return;
            }

            // Matching is a case-insensitive prefix test against the first description, then the
            // underlying, then the listing name. For example, "ab" becomes "AB" and matches a
            // description of "ABC Corp". sanitize is applied to the last two before uppercasing.
            final String pattern = patternStr.toUpperCase();
            final List<QuotePersistentItem> searchResults = new ArrayList<QuotePersistentItem>();
            final List<ContractDescriptor> searchResultsDetails = new ArrayList<ContractDescriptor>();
            final List<QuotePage> pages = pageTracker().getPages();
            final int pageSize = pages.size();
            int pageNumberTo = -1;
            String conid = null;
            for (int pageNumber = 0; pageNumber < pageSize; pageNumber++) {
                final QuotePage page = pages.get(pageNumber);
                final List<QuotePersistentItem> quotes = page.getQuotes();
                final int quotesSize = quotes.size();
                for (int quoteNumber = 0; quoteNumber < quotesSize; quoteNumber++) {
                    final QuotePersistentItem row = quotes.get(quoteNumber);
                    // search for search term
                    boolean contains = false;
                    final String rowDescription = row.getDescription1();
                    if (CoreUtils.isNotEmpty(rowDescription) && rowDescription.toUpperCase().startsWith(pattern)) {
                        contains = true;
                    }
                    if (!contains) {
                        contains = CoreUtils.sanitize(row.getUnderlying()).toUpperCase().startsWith(pattern);
                    }
                    if (!contains) {
                        contains = CoreUtils.sanitize(row.getListingNameValue()).toUpperCase().startsWith(pattern);
                    }

                    // add to search result if search criteria is met
                    if (contains) {
                        final ContractDescriptor contractDescriptor = row.getConIdEx();
                        // Results are deduplicated by contract descriptor across all pages,
                        // keeping the first occurrence. pageNumberTo and conid always track the
                        // most recently added result.
                        if (!searchResultsDetails.contains(contractDescriptor)) {
                            searchResults.add(row);
                            searchResultsDetails.add(contractDescriptor);
                            pageNumberTo = pageNumber;
                            final ContractDescriptor conIdEx = row.getConIdEx();
                            conid = conIdEx != null ? conIdEx.getDescriptor() : null;
                        }
                    }
                }
            }

            // display managed search results set
            final int number = searchResults.size();
            // No match shows a short toast. Exactly one match switches to its page and then
            // expands and scrolls to its row. Two or more matches open the results screen with the
            // uppercased pattern.
            if (number == 0) {
                final String txt = AndroidResources.getString(R.string.NO_TICKERS_FOUND);
                Toast.makeText(getContext(), txt, Toast.LENGTH_SHORT).show();
            } else if (number == 1) {
                String finalConid = conid;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        final boolean scroll = true;
                        expandRow(finalConid, scroll);
                    }
                };
                gotoPage(pageNumberTo, runnable);
            } else {  // displaying the search result activity
                displaySearchResultsActivity(pattern, searchResults, number);
            }
            // The pending search is cleared only after a search has run with the swiper in place.
            m_toSearchFor = null;
        } else {  // need to show search, when rows are loaded
            m_toSearchFor = searchName;
        }
    }

    public void searchForTickerIfNeeded() {
        if (m_toSearchFor != null) {
            searchForTicker(m_toSearchFor);
        }
    }

    @Override
    public void setActivityResult(int requestCode, int resultCode, Intent data) {
        if (Control.isGlobalPaused()) MessageUtils.logDebug(" QuotesFragment.onActivityResult() requestCode=" + requestCode + "; resultCode=" + resultCode + "; data=" + data);

        // Any result from the column chooser marks the subscription for reload, whatever the
        // result code. A scanner OK result with data saves the parsed scanner, and a cancelled
        // result with data shows its error text. super always runs afterwards.
        if (requestCode == RequestCodes.REQUEST_COLUMNS) {
            quotesSubscription().setReloadNeeded(true);
        } else if (requestCode == RequestCodes.REQUEST_SCANNER) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                final ScannerContent scanner = ScannerFragmentBase.parseScannerFromIntent(data);
                quotesSubscription().saveScannerDelayed(scanner);
            } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
                final String message = data.getStringExtra("SCANNER_ERROR");
                BaseUIUtil.showSnackbarText(getActivity(), ((BaseActivity)getActivity()).contentView(), message, false);
            }
        }

        super.setActivityResult(requestCode, resultCode, data);
    }

    public void showNextPage() {
        // The swiper's previous direction maps to the next tracker index in resolveIndex, so this
        // moves to the next page.
        m_pageSwiper.showPrevious();
    }

    public void showPrevPage() {
        // The swiper's next direction maps to the previous tracker index.
        m_pageSwiper.showNext();
    }

    @Override
    public void showProgressBar() {
        m_loadingLayout.setVisibility(View.VISIBLE);
        m_quotesLayout.setVisibility(View.GONE);
        // Starts the dots loop after one delay. hideProgressBar does not cancel it; the loop stops
        // on its own once the subscription can subscribe.
        m_loadingSign.postDelayed(m_loadingRunnable, ANIMATION_DELAY);
    }

    @Override
    public void hideProgressBar() {
        m_loadingLayout.setVisibility(View.GONE);
        m_quotesLayout.setVisibility(View.VISIBLE);
    }

    public boolean startSearch(Activity sparent) {
        String searchHint = AndroidResources.getString(R.string.GO_TO_SYMBOL_ON_WATCHLIST);

        // The chosen symbol comes back under REQUEST_SEARCH and is handled by
        // onActivityResultDelayed. This method always returns true.
        Intent i = app.shared.util.SelectContractIntents.localSearchIntent(sparent, searchHint, LightweightSearcher.SearchMode.WATCHLIST);

        startActivityForResult(i, RequestCodes.REQUEST_SEARCH);
        return true;
    }

    public void updatePageIndicator() {
        int currentPageIndex = currentPageIndex();
        // The count check keeps getTabAt in range while the tabs are out of step with the tracker.
        if (m_tabView != null && m_tabView.getTabCount() > currentPageIndex) {
            m_tabView.getTabAt(currentPageIndex).select();
        }
    }

    /**
     * A watchlist adapter whose placeholder row is a FakeRowViewHolder.
     */
    public class QuotesRowAdapter extends WatchlistQuotesAdapter {

        public QuotesRowAdapter(ActivityHost activityHost, QuotePage page,
                                boolean shared, QuotesListener listener, QuotesSubscription subscription, String layoutType) {
            super(activityHost, page, shared, listener, subscription, layoutType);
        }

        @Override
        public BaseFixedColumnTableRowAdapter.PlaceholderHolder createPlaceholderHolder(View v) {
            return new FakeRowViewHolder(v);
        }
    }

    public class FakeRowViewHolder extends BaseFixedColumnTableRowAdapter.PlaceholderHolder {

        /**
         * Clarification logic bound to the placeholder row's view.
         */
        public final ContractClarificationUILogic contractList = new ContractClarificationUILogic(itemView, -1);

        public FakeRowViewHolder(View v) {
            super(v);
            // When the cache manager reports no support, the two placeholder views are hidden; a
            // missing view is logged instead.
            if ( !Control.getInstance().getCacheManager().isGfisSupported() ) {
                // hide the GFIS and FAB placeholder views
                final View gfis = v.findViewById(R.id.gfis);
                final View fabPlaceholder = v.findViewById(R.id.fab_placeholder);
                if (gfis != null) {
                    gfis.setVisibility(View.GONE);
                }
                else {
                    MessageUtils.logError("Missing GFIS view from fake row - unexpected");
                }
                if (fabPlaceholder != null) {
                    fabPlaceholder.setVisibility(View.GONE);
                }
                else {
                    MessageUtils.logError("Missing FAB placeholder view from fake row - unexpected");
                }
            }
        }

        @Override
        public void onBind() {
            // Shows clarifications only when the subscription has keys.
            final QuotesSubscription subscription = (QuotesSubscription) getSubscription();
            List keys = subscription.getKeys();
            if (!keys.isEmpty()) {
                contractList.showClarifications(keys, ContractClarificationOrigin.CONTRACT_LIST);
            }
        }
    }

    /**
     * Sets up a page's recycler: a divider, no item animator, horizontal swipes routed to the
     * swiper, row clicks and a vertical scroll listener. onRecycle detaches the callbacks so a
     * recycled holder no longer calls back into this fragment.
     */
    public class QuotePageViewHolder extends PageSwiper.PageViewHolder {

        public final OneWayScrollPaceableRecyclerView recyclerView;
        public final VerticalScrollListener scrollListener;

        public QuotePageViewHolder(QuotesAdapter adapter, View view, OneWayScrollPaceableRecyclerView control) {
            super(adapter, view, control);
            this.recyclerView = control;

            recyclerView.addItemDecoration(new DividerItemDecoration2(getContext()));
            recyclerView.setItemAnimator(null);

            control.setHScrollListener((m_direction) -> onHorizontalScroll(m_direction));
            recyclerView.setOnRowClickListener(m_listItemClick);

            scrollListener = new VerticalScrollListener();
            recyclerView.addOnScrollListener(scrollListener);

            // The recycler is stored as the view's tag.
            view.setTag(control);
        }

        @Override
        public void onRelease() {
            super.onRelease();
            // Updates the visible rows with true after the base release.
            scrollListener.updateVisibleRows(recyclerView, true);
        }

        @Override
        public void onRecycle() {
            super.onRecycle();
            final OneWayScrollPaceableRecyclerView control = getRecycler();
            control.setHScrollListener(null);
            control.setOnRowClickListener(null);
            control.removeOnScrollListener(scrollListener);
        }

        public final void onHorizontalScroll(boolean right) {
            // Passes the scroll direction to the swiper's navigate.
            BaseRegularQuotesFragment.this.pageSwiper().navigate(right);
        }
    }

    public class QuotePageSwiper extends PageSwiper {

        /**
         * Nanosecond timestamp taken in onSwitchPrepare, only while perf logging is enabled.
         */
        public long lastAnimationStart;


        public QuotePageSwiper(PageHost pageHost, ViewFlipper pages, boolean noPreload) {
            super(pageHost, pages, noPreload);
        }

        @Override
        public void onSwitchPrepare(PageIndex pageIndex) {
            if (PerfStatsLogger.enabled) {
                PerfStatsLogger.logAndReset("onBeforeChange");
                lastAnimationStart = System.nanoTime();
            }

            // Before leaving a page, its scroll state is saved, shared state released and position
            // reset. Recycling on layout is then turned off; onSwitchComplete restores both the
            // state and recycling on the new page.
            if (pageTracker() != null) {
                final PageSwiper.PageViewHolder content = getCurrentPageViewHolder();
                if (content != null) {
                    final QuotesAdapter adapter = (QuotesAdapter) content.getData();
                    adapter.saveState(content.getRecycler());
                    adapter.releaseShared();
                    adapter.resetPosition();

                    // recycling is disabled while the page changes and enabled again afterwards
                    final FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) content.getRecycler().getLayoutManager();
                    lm.setRecycleOnLayout(false);
                }
            } else {
                MessageUtils.logWarning("onBeforeChange with no current page");
            }
        }

        /**
         * Only logs perf stats.
         */
        public void onAfterChange(View view) {
            if (PerfStatsLogger.enabled) {
                PerfStatsLogger.logAndReset("onAfterChange+");
            }
        }

        @Override
        public void onSwitchStart() {
            if (PerfStatsLogger.enabled) {
                long duration = System.nanoTime() - lastAnimationStart;
                // Converts nanoseconds to milliseconds; for example, 250,000,000 ns logs as 250.0
                // ms.
                MessageUtils.logError("animationStarted in " + (duration / 1e6) + " ms");
                PerfStatsLogger.logStats("animationStarted");
            }
        }

        @Override
        public void onSwitchComplete(PageIndex toIndex) {
            // tabs were deactivated while animating, now need to reactivate
            m_tabView.setEnabled(true);

            // The resolved index becomes the tracker's current page. If the swiper has no holder
            // for it, the pages are filled again before the adapter is read.
            int pageNumber = resolveIndex(toIndex);
            pageTracker().selectPage(pageNumber);

            PageSwiper.PageViewHolder content = getCurrentPageViewHolder();

            if (content == null) {
                fillPages();
                content = getCurrentPageViewHolder();
            }

            final QuotesAdapter adapter = (QuotesAdapter) content.getData();
            // Rebinds the column layout, the shared row listener and the columns before any layout
            // of the new page.
            adapter.setColumnLayout(adapter.getTableModel());
            adapter.applyListener(m_tableRowListener);
            adapter.updateColumns();

            updatePageIndicator();
            checkDataAvailability();

            final RecyclerView control = content.getRecycler();
            final FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) control.getLayoutManager();
            // Recycling is re-enabled and the saved scroll restored before the layout state is
            // reset, so the reset works from the restored position.
            lm.setRecycleOnLayout(true);
            adapter.restoreState(control);
            lm.resetLayoutState(false);

            // The refresh is scheduled before the rows are subscribed.
            scheduleAdapterRefresh(adapter);

            quotesSubscription().subscribeRows();

            if (PerfStatsLogger.enabled) {
                long duration = System.nanoTime() - lastAnimationStart;
                MessageUtils.logError("animationFinished in " + (duration / 1e6) + " ms");
            }

            // The page configuration dialog is dismissed after each completed page change.
            getActivity().removeDialog(BaseActivityController.DIALOG_PAGE_CONFIG);
        }

        public void selectPage(int pageIndex) {
            selectPageWithCallback(pageIndex, null);
        }

        public void selectPageWithCallback(int pageIndex, final Runnable callback) {
            PageIndex index = new PageIndex(pageIndex);
            // Compares the target with the tracker's current index: a higher index animates
            // forward, a lower one backward, and an equal one shows without animation. For
            // example, going from 1 to 3 animates forward.
            int currentIndex = currentPageIndex();
            if (pageIndex > currentIndex) {
                showPageForward(index, callback);
            } else if (pageIndex < currentIndex) {
                showPageBackward(index, callback);
            } else {
                MessageUtils.logInfo("QuotePageSwiper.gotoPage() no page change animation required");
                showPageWithoutAnimation(index, callback);
            }
        }

        public void refreshCurrentPage() {
            final PageSwiper.PageViewHolder content = getCurrentPageViewHolder();
            if (content != null) {
                final QuotesAdapter adapter = (QuotesAdapter) content.getData();
                scheduleAdapterRefresh(adapter);
            }
        }

        public final void scheduleAdapterRefresh(final QuotesAdapter adapter) {
            // With an active sort, the sort is reapplied 600 ms later on the current page's
            // recycler, and nothing happens if there is no current page. Without a sort, the
            // adapter is notified at once.
            if (adapter.hasActiveSort())
            {
                final QuotePageSwiper pageSwiper = m_pageSwiper;
                final PageSwiper.PageViewHolder content = pageSwiper.getCurrentPageViewHolder();
                if (content != null) {
                    content.getRecycler().postDelayed(() -> resetAdapter(adapter), 600);
                }
            }
            else {
                adapter.notifyChange();
            }
        }

        @Override
        public boolean canShowPrevious() {
            // Maps to the tracker's hasNext, matching resolveIndex's PREVIOUS mapping.
            return pageTracker() != null ? pageTracker().hasNext() : false;
        }

        @Override
        public boolean canShowNext() {
            // Maps to the tracker's hasPrevious.
            return pageTracker() != null ? pageTracker().hasPrevious() : false;
        }

        @Override
        public void refresh() {
            // After the base refresh, the tracker's current index is selected again. Since it
            // equals the current index, selectPage takes the no-animation path.
            super.refresh();
            int pageIndex = pageTracker().getCurrentIndex();
            MessageUtils.logInfo("QuotePageSwiper.refreshView() pageIndex=" + pageIndex);
            selectPage(pageIndex);
        }

        public static void resetAdapter(final QuotesAdapter adapter) {
            // Reapplies the adapter's active sort.
            adapter.reapplySort();
        }
    }
}
