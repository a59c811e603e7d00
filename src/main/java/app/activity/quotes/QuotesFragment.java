/*
 * Provides the watchlist screen: it builds the page's overflow menu, creates the row adapter and
 * subscription for each page, and edits page contents when rows are reordered or copied between
 * pages. Menu entries depend on the current page from the page tracker (watchlist or scanner,
 * read-only or editable) and on cache-manager permissions. Each page gets a QuotesAdapter whose
 * placeholder row (FakeRowViewHolder) shows the add, empty, loading or copy views from the page
 * and subscription state. A sort is requested on resume when no page swiper exists yet, and runs
 * on first layout through doPageSortOnFirstLayout.
 */
package app.activity.quotes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.contract.clarification.ContractClarificationUILogic;

import app.client.Client;
import app.client.SubscriptionManager;

import app.compat.AndroidResources;

import app.config.AppServices;

import control.AllowedFeatures;
import control.Control;

import crypto.ContractClarificationOrigin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.quotes.QuotePage;
import app.quotes.QuotesPageTracker;
import app.quotes.QuotesTableRow;

import app.root.UiHelper;

import app.activity.base.BaseActivity;
import sab.gt.activity.fenlemex.WatchlistLibraryWebAppActivity;
import sab.gt.activity.fenlemex.WatchlistLibraryWebAppSubscription;
import sab.gt.activity.main.RootContainerActivity;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.fenlemex.WatchlistToCcpStorageMgr;
import app.shared.persistent.AppConfig;
import app.shared.scanner.TwsScannerType;
import app.shared.ui.PageSwiper;
import app.shared.ui.table.BaseFixedColumnTableRowAdapter;
import app.shared.ui.table.ItemFilter;
import app.shared.ui.table.OneWayScrollPaceableRecyclerView;
import app.shared.util.BaseUIUtil;
import app.shared.util.RequestCodes;

import app.scanner2.EditScannerLogic;
import app.scanner2.ScannerHelper;

import app.tablemodel.ListItem;

import text.CoreUtils;

import utils.DirtyTrackingList;
import utils.MessageUtils;

import app.watchlist.QuotePersistentItem;

public class QuotesFragment extends BaseRegularQuotesFragment<QuotesSubscription> implements RootContainerActivity.RootFragment {

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; restoreState uses it to delay its scroll check until the current
     * message finishes.
     */
    private final Handler m_handler = new Handler();

    @Override
    public void addOrRemoveFabPlaceHolder() {
        // Rebinding every row makes the placeholder row's onBind run again, which recomputes
        // whether the FAB placeholder is shown; with no current adapter nothing happens.
        RecyclerView.Adapter adapter = getCurrentAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // Entries are added in display order: page-specific actions first, then a separator, then
        // global actions, then the column sync switch framed by separators.
        final List<PageConfigContext> result = new ArrayList<>();

        // An empty list is returned while an animation runs, when the fragment has no
        // BaseActivity, or when there is no page tracker.
        if (isAnimationRunning()) {
            MessageUtils.logDebug("animation is running - no Page Configurable");
            return result;
        }

        final BaseActivity activity = getBaseActivity();
        if (activity == null) {
            return result;
        }

        final QuotesPageTracker tracker = pageTracker();
        if (tracker == null) {
            return result;
        }

        final QuotePage page = tracker.getCurrentPage();
        if (page.isWatchlist()) {
            if (!page.isReadOnly()) {
                // Adding stays possible only below the row limit; a page already at
                // QuotePage.maxRows gets no add entry.
                if (page.getQuotes().size() < QuotePage.maxRows) {
                    result.add(new PageConfigContext(R.string.ADD_INSTRUMENT, PageConfigContext.PageConfigType.ACTION, this::onAddQuote,
                            null, "AddInstrument", R.drawable.ic_tws_overflow_add));
                }
                if (!page.getQuotes().isEmpty()) {
                    result.add(new PageConfigContext(R.string.EDIT_INSTRUMENTS, PageConfigContext.PageConfigType.ACTION, () -> openEditPage(activity),
                            null, "EditSymbols",
                            R.drawable.watchlist_edit));
                }
                result.add(new PageConfigContext(R.string.RENAME_WATCHLIST, PageConfigContext.PageConfigType.ACTION, () -> showDialog(5),
                        null, "EditWatchlistName",
                        R.drawable.ic_rename));
            } else {
                // A read-only watchlist can only be saved as a new watchlist, and only when the
                // cache manager allows watchlist copies.
                if (Control.getInstance().getCacheManager().allowsWatchlistCopy()) {
                    result.add(new PageConfigContext(R.string.SAVE_AS_WATCHLIST, PageConfigContext.PageConfigType.ACTION, this::copyCurrentPage, null,
                            "SaveAsWatchlist", R.drawable.ic_duplicate));
                }
            }
        } else {
            // A page that is not a watchlist gets actions only when it is a scanner and scanner
            // copies are allowed; edit and rename also need an editable page whose alias names an
            // existing scanner.
            if (Control.getInstance().getCacheManager().allowsScannerCopy() && page.isScanner()) {
                result.add(new PageConfigContext(R.string.SAVE_AS_WATCHLIST, PageConfigContext.PageConfigType.ACTION, this::copyCurrentPage, null,
                        "SaveAsWatchlist", R.drawable.ic_duplicate));

                if (!page.isReadOnly() && EditScannerLogic.isExistingScanner(page.getAlias())) {
                    result.add(new PageConfigContext(R.string.EDIT_SCANNER, PageConfigContext.PageConfigType.ACTION,
                            () -> {
                                final Intent intent = ScannerHelper.createScannerIntent(activity, page.getName(), page.getAlias());
                                // The result comes back through onActivityResultGuarded with
                                // RequestCodes.EDIT_SCANNER.
                                startActivityForResult(intent, RequestCodes.EDIT_SCANNER);
                            }, null, "EditScanner", R.drawable.watchlist_edit));
                    result.add(new PageConfigContext(R.string.RENAME_SCANNER, PageConfigContext.PageConfigType.ACTION,
                            () -> {
                                Bundle args = new Bundle();
                                // The rename dialog gets the scanner title as an argument, unlike
                                // the watchlist rename entry, which calls showDialog(5) without
                                // arguments.
                                args.putInt("BaseQuotesFragment.Dialog.Rename.PageTitle", R.string.RENAME_SCANNER);
                                showDialog(5, args);
                            }, null, "EditScannerName", R.drawable.ic_rename));
                }
            }
        }

        PageConfigContext separator = new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR);
        separator.setTopSeparator(true);
        separator.setBottomSeparator(true);
        result.add(separator);

        result.add(new PageConfigContext(R.string.NEW_WATCHLIST, PageConfigContext.PageConfigType.ACTION,
                () -> {
                    // The page limit is checked when the entry is tapped, not when the menu is
                    // built; with a limit of 10 and 10 pages the user sees the limit message
                    // formatted with "10" instead of the dialog.
                    if (tracker.getPageCount() < QuotesFragment.this.pageNumberLimit()) {
                        showDialog(103);
                    } else {
                        BaseUIUtil.showMessage(activity, QuotesFragment.this.requireView(),
                                AndroidResources.getFormattedString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED, Integer.toString(QuotesFragment.this.pageNumberLimit())),
                                false);
                    }
                }, null, "CreateNewWatchlist", R.drawable.ic_watchlist_new));

        final TwsScannerType scannerType = TwsScannerType.allowedType();
        // The create-scanner entry is added for every allowed scanner type except plain SCANNER,
        // and its title comes from that type.
        if (scannerType != TwsScannerType.SCANNER) {
            result.add(new PageConfigContext(scannerType.titleNew(), PageConfigContext.PageConfigType.ACTION,
                    () -> {
                        final Context context = getContext();
                        if (context != null) {
                            startActivity(new Intent(context, AppServices.instance().scannerActivityClass()));
                        }
                    }, null, "CreateScanner", R.drawable.ic_scanner));
        }

        // Managing watchlists opens the library web app on the user tab and needs both
        // watchlist-copy permission and a logged-in client.
        if (Control.getInstance().getCacheManager().allowsWatchlistCopy() && Client.getInstance().isLoggedIn()) {
            result.add(new PageConfigContext(R.string.MANAGE_WATCHLISTS, PageConfigContext.PageConfigType.ACTION,
                    () -> startActivity(WatchlistLibraryWebAppActivity.createIntent(activity,
                            WatchlistLibraryWebAppSubscription.ScreenOpenMode.FROM_MONITOR,
                            WatchlistToCcpStorageMgr.LibraryTab.USER)),
                    null, "BrowseLists", R.drawable.ic_watchlist_manage));
        }

        result.add(new PageConfigContext(R.string.MANAGE_COLUMNS, PageConfigContext.PageConfigType.ACTION, () -> onColumnsConfigure(activity), null,
                "EditColumns", R.drawable.ic_manage_columns));
        result.add(new PageConfigContext(R.string.MANAGE_TABS, PageConfigContext.PageConfigType.ACTION, this::openTabEditPage, null, "ManageTabs", R.drawable.ic_manage_tabs));

        UiHelper.addPrivacyModeConfig(activity, result);

        PageConfigContext columnsSeparator = new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR);
        columnsSeparator.setTopSeparator(true);
        columnsSeparator.setBottomSeparator(true);
        result.add(columnsSeparator);

        // The switch shows the current sync setting, and the dialog it opens depends on that
        // setting: 202 when sync is on, 80 when it is off.
        result.add(new PageConfigContext(AndroidResources.getString(R.string.SYNC_COLUMNS),  PageConfigContext.PageConfigType.SWITCH_DISMISS,
                () -> showDialog(AppConfig.instance.getSyncColumnsLayout() ? 202 : 80),
                AppConfig.instance.getSyncColumnsLayout(), "SyncWatchlistColumns"));

        PageConfigContext endSeparator = new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR);
        endSeparator.setTopSeparator(true);
        endSeparator.setBottomSeparator(true);
        result.add(endSeparator);

        return result;
    }

    @Override
    public boolean configItemsPresent() {
        return true;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        final FragmentActivity activity = getActivity();
        // The parent key is taken only from a BaseActivity host; any other host, or none, gives a
        // null parent.
        final BaseSubscription.SubscriptionKey parentKey = (activity instanceof BaseActivity) ? ((BaseActivity) activity).createSubscriptionKey() : null;
        return SubscriptionManager.quotesKey().withParent(parentKey);
    }

    @Override
    public boolean displayImportDialog() {
        return displayImportDialogIfNeeded();
    }

    @Override
    public void doPageSortOnFirstLayout() {
        // No current page view means the pages are not built yet, so no sort happens. The current
        // page's adapter sorts as SimpleQuotesFragment's sortCurrentPage does (a delayed sort runs
        // 600 ms later on the recycler).
        PageSwiper.PageViewHolder holder = getCurrPageControlHolder();
        if (holder != null) {
            final app.activity.quotes.QuotesAdapter adapter = (app.activity.quotes.QuotesAdapter) holder.getData();
            if (adapter.isSortDelayed()) {
                holder.getRecycler().postDelayed(adapter::applyDelayedSort, 600L);
            } else {
                adapter.applySort();
            }
        }
    }

    @Override
    public QuotesAdapter createQuotesAdapter(QuotePage page, boolean willScroll) {
        return new QuotesAdapter(page, willScroll);
    }

    @Override
    public QuotesSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return new QuotesSubscription(key, layoutType());
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(R.string.WATCHLISTS);
    }

    @Override
    public void moveQuoteRows(String[] targetPageNames, Object[] tempIds) {
        // Each targetPageNames[i] pairs with tempIds[i], which must be a String[] of temp ids of
        // rows on the current page; a different element type throws ClassCastException at the cast
        // below.
        DirtyTrackingList<QuotePersistentItem> quotes = getCurrentAdapter().getPage().getQuotes();
        for (int i = 0; i < targetPageNames.length; i++) {
            String targetPageName = targetPageNames[i];
            String[] strings = (String[]) tempIds[i];
            final List<String> ids = Arrays.asList(strings);
            List<QuotePersistentItem> items = BaseUIUtil.filterTableList(quotes, new ItemFilter<>() {
                @Override
                public boolean accept(QuotePersistentItem quotePersistentItem) {
                    return ids.contains(quotePersistentItem.getTempId());
                }
            });

            QuotesPageTracker tracker = pageTracker();
            // A target page is matched by its id when the id is not blank, otherwise by its name;
            // only the first match is used.
            List<QuotePage> targetPage = BaseUIUtil.filterTableList(tracker.getPages(), new ItemFilter<QuotePage>() {
                @Override
                public boolean accept(QuotePage page) {
                    final String id = page.getId();
                    if (CoreUtils.isNotBlank(id)) {
                        return CoreUtils.stringsEqual(id, targetPageName);
                    } else {
                        return CoreUtils.stringsEqual(page.getName(), targetPageName);
                    }
                }
            });

            if (!CoreUtils.isEmptyCollection(targetPage)) {
                QuotePage page = targetPage.get(0);
                final List<QuotePersistentItem> existing = page.getQuotes();
                // Rows are appended to the target page; this method leaves the current page's list
                // unchanged.
                List<QuotePersistentItem> newItems = BaseUIUtil.filterTableList(items, new ItemFilter<>() {
                    @Override
                    public boolean accept(QuotePersistentItem quotePersistentItem) {

                        // skip items whose contract is already in the target page
                        for (QuotePersistentItem target : existing) {
                            // Example: if the target already holds a row with the same conIdEx as
                            // a selected row, that row is skipped, so copying a page onto itself
                            // adds nothing.
                            if (CoreUtils.objectsEqual(target.getConIdEx(), quotePersistentItem.getConIdEx())) {
                                return false;
                            }
                        }

                        return true;
                    }
                });
                page.getQuotes().addAll(newItems);
                MessageUtils.logInfo(String.format("QuotesFragment.moveQuoteRows '%s' to '%s'", items, page));
            } else {
                // A missing target page is only logged; the other target names are still
                // processed.
                MessageUtils.logError(String.format("QuotesFragment.moveQuoteRows failed: didn't find '%s' watchlist", targetPageName));
            }
        }
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        setActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPageContentChanged(String[] tempIds) {
        // Rows are edited in place on the live page list, and the copy keeps iteration stable
        // while the list changes.
        DirtyTrackingList<QuotePersistentItem> list = getCurrentAdapter().getPage().getQuotes();

        List<QuotePersistentItem> listCopy = new ArrayList<>(list);
        List<String> ids = Arrays.asList(tempIds);

        // move rows with a temp id to the position given by tempIds
        for (QuotePersistentItem item : listCopy) {
            String tempId = item.getTempId();
            if (CoreUtils.isNotBlank(tempId)) {
                // Each row with a temp id is removed and reinserted at that id's index in tempIds,
                // counted against the live list at that moment. Example: list [A(t1), B, C(t2)]
                // with tempIds [t2, t1]: A goes out and back at 1 giving [B, A, C], then C goes
                // out and back at 0 giving [C, B, A].
                list.remove(item);
            }

            final int idx = CoreUtils.isNotBlank(tempId) ? ids.indexOf(tempId) : -1;
            if(idx >= 0) {
                list.add(idx, item);
            }
        }

        QuotesPageTracker tracker = pageTracker();
        // The reordered pages are saved before the view is refreshed.
        tracker.savePages();

        getCurrentAdapter().refreshView();
    }

    @Override
    public void onPostResumeGuarded() {
        super.onPostResumeGuarded();
        displayImportDialogIfNeeded();
    }

    @Override
    public void onResumeGuarded() {
        // The check runs before super.onResumeGuarded() so it reflects the state on entry; a
        // missing swiper means pages are still to be built, so the sort waits for first layout.
        boolean requestPageSortOnFirstLayout = pageSwiper() == null;
        super.onResumeGuarded();
        if (requestPageSortOnFirstLayout) {
            requestPageSortOnFirstLayout();
        }
    }

    @Override
    public void onSymbolsEdited(Intent data) {
        super.onSymbolsEdited(data);

        QuotesAdapter adapter = (QuotesAdapter) getCurrentAdapter();
        if (adapter != null) {
            // Clearing the flag lets the next restoreState scroll to the placeholder row again.
            adapter.setScrollAdjusted(false);
            restoreCurrentPage();
        }
    }

    @Override
    public void tabClick() {
        final Context context = getContext();
        if (context != null) {
            // When watchlist copies are allowed and a desktop session is active, tapping the tab
            // opens the watchlist library instead of the default tab behavior.
            if (Control.getInstance().getCacheManager().allowsWatchlistCopy() && AllowedFeatures.isDesktopSessionActive()) {
                startActivity(WatchlistLibraryWebAppActivity.createIntent(context,
                        WatchlistLibraryWebAppSubscription.ScreenOpenMode.FROM_MONITOR,
                        WatchlistToCcpStorageMgr.LibraryTab.USER));
            } else {
                super.tabClick();
            }
        }
    }

    /**
     * Row adapter for one quote page, tagged "WATCHLIST"; it keeps the page in watchlist and a
     * one-shot flag that limits the landscape scroll adjustment in restoreState to once until it
     * is reset.
     */
    public class QuotesAdapter extends BaseRegularQuotesFragment.QuotesRowAdapter  {
        public final QuotePage watchlist;
        public boolean scrollAdjusted = false;

        public QuotesAdapter(QuotePage page, boolean allowClicks) {
            super(QuotesFragment.this, page, allowClicks, QuotesFragment.this.m_tableRowListener, QuotesFragment.this.getSubscription(), "WATCHLIST");
            watchlist = page;
        }

        @Override
        public int computeExtraWidth() {
            // Subtracts two density-independent pixels converted to pixels, truncated; with a base
            // width of 100 and density 2.625 the result is (int) 94.75 = 94.
            return (int)(super.computeExtraWidth() - 2 * BaseUIUtil.getDensity());
        }

        @Override
        public BaseFixedColumnTableRowAdapter.PlaceholderHolder createPlaceholderHolder(View view) {
            return new FakeRowViewHolder(view);
        }

        public final boolean hasContracts() {
            // True when at least one row of the page passes ROW_FILTER, regardless of the total
            // row count.
            return !BaseUIUtil.filterTableList(this.watchlist.getQuotes(), ROW_FILTER).isEmpty();
        }

        @Override
        public void restoreState(RecyclerView recycler) {
            super.restoreState(recycler);

            final RecyclerView recyclerView = recycler;
            // Posted rather than run inline so the recycler has children by the time the check
            // runs; the fragment may no longer be resumed then, which is only logged.
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    if (QuotesFragment.this.isResumed()) {
                        if (QuotesAdapter.this.getPage().getQuotes().isEmpty()) {
                            // On an empty page child 1 is taken as the placeholder add row; with
                            // one child or fewer nothing happens.
                            if (recyclerView.getChildCount() > 1) {
                                View fakeRow = recyclerView.getChildAt(1);
                                if (fakeRow != null) {
                                    // Only in landscape and only once per adapter: the current
                                    // page's recycler scrolls down by half its height, for example
                                    // 400 px for an 800 px tall list.
                                    if (!QuotesAdapter.this.scrollAdjusted && !BaseUIUtil.isPortrait(QuotesFragment.this.getContext())) {
                                        QuotesAdapter.this.scrollAdjusted = true;
                                        PageSwiper.PageViewHolder pageViewHolder = QuotesFragment.this.pageSwiper().getCurrentPageViewHolder();
                                        if (pageViewHolder != null) {
                                            OneWayScrollPaceableRecyclerView recycler = pageViewHolder.getRecycler();
                                            recycler.smoothScrollBy(0, recycler.getHeight() / 2);
                                        }
                                    }
                                } else {
                                    MessageUtils.logError("no ADD contract row found to adjust for page " + QuotesAdapter.this.getPage());
                                }
                            }

                        }
                    } else {
                        MessageUtils.logWarning("QuotesAdapter restore ignored since fragment already detached from activity");
                    }
                }
            });
        }

        @Override
        public void onRowSelected(QuotesTableRow row) {
            super.onRowSelected(row);

            // After the base selection handling, the subscription is asked to refresh security
            // types if it is ready.
            QuotesFragment.this.getSubscription().refreshSecTypesIfReady();
        }

        public void onListItemSelected(ListItem row) {
            onRowSelected((QuotesTableRow) row);
        }

        public void setScrollAdjusted(boolean scrollAdjusted) {
            this.scrollAdjusted = scrollAdjusted;
        }

        /**
         * Holder for the placeholder row; its add, empty, copy, loading and FAB-placeholder views
         * are looked up by id and may be absent depending on the inflated layout.
         */
        public class FakeRowViewHolder extends BaseFixedColumnTableRowAdapter.PlaceholderHolder implements View.OnClickListener {
            public final View addView;
            public final View emptyView;
            public final View copyView;
            public final TextView loadingView;
            public final ContractClarificationUILogic listBinder;
            public final View fabPlaceholder;

            public FakeRowViewHolder(View view) {
                super(view);
                // The add button, add view and copy view all share this listener, so a tap on any
                // of them becomes a row click at this holder's position.
                Button button = (Button) view.findViewById(R.id.add_contract_button);
                if (button != null) {
                    button.setOnClickListener(this);
                }
                loadingView = (TextView) view.findViewById(R.id.FAKE_ROW_LOADING);
                addView = view.findViewById(R.id.FAKE_ROW_ADD);
                emptyView = view.findViewById(R.id.FAKE_ROW_EMPTY);
                copyView = view.findViewById(R.id.FAKE_ROW_COPY);
                listBinder = new ContractClarificationUILogic(view, -1);
                fabPlaceholder = view.findViewById(R.id.fab_placeholder);
                if (addView != null) {
                    addView.setOnClickListener(this);
                }

                if (copyView != null) {
                    copyView.setOnClickListener(this);
                }
            }

            @Override
            public void onClick(View v) {
                QuotesAdapter.this.onRowClick(position);
            }

            @Override
            public void onBind() {
                if (Control.isGlobalPaused()) {
                    MessageUtils.logInfo("Quotes row inflate fake views add:" + addView + " empty:" + emptyView);
                }

                QuotesSubscription subscription = QuotesFragment.this.getSubscription();

                // The visibility logic below runs only when the layout has all four of these
                // views; fabPlaceholder is not part of this check.
                if (loadingView != null && addView != null && emptyView != null && copyView != null) {
                    List keys = subscription.getKeys();

                    if (!watchlist.isReadOnly()) {
                        // Editable page with rows: add and FAB placeholder are shown and, when the
                        // subscription has keys, contract clarifications are bound.
                        if (hasContracts()) {
                            fabPlaceholder.setVisibility(View.VISIBLE);
                            addView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            loadingView.setVisibility(View.GONE);
                            if (!keys.isEmpty()) {
                                bindContracts(keys);
                            }
                        } else {
                            // Editable page without rows: add and FAB placeholder are hidden and
                            // one of the empty or loading views is shown, chosen by whether the
                            // subscription still needs subscribing.
                            boolean loaded = !subscription.isSubscribeNeeded();

                            fabPlaceholder.setVisibility(View.GONE);
                            addView.setVisibility(View.GONE);
                            emptyView.setVisibility(loaded ? View.GONE : View.VISIBLE);
                            loadingView.setVisibility(loaded ? View.VISIBLE : View.GONE);
                        }
                        copyView.setVisibility(View.GONE);
                    } else {
                        // Read-only page: add and empty views stay hidden, and the copy view
                        // follows the watchlist-copy permission.
                        fabPlaceholder.setVisibility(View.GONE);
                        addView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                        if (!keys.isEmpty() ) {
                            bindContracts(keys);
                        }
                        copyView.setVisibility(Control.getInstance().getCacheManager().allowsWatchlistCopy() ? View.VISIBLE : View.GONE);

                        boolean loading = !subscription.isSubscribeNeeded() && watchlist.getQuotes().isEmpty();
                        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
                    }

                    if (Control.isGlobalPaused()) {
                        MessageUtils.logInfo("Quotes row inflated fake views container:" + itemView + " add:" + addView + " empty:" + emptyView);
                    }

                    // Applied last so that the row limit overrides the visible add view set above.
                    if (watchlist.getQuotes().size() >= QuotePage.maxRows) {
                        addView.setVisibility(View.GONE);
                    }
                }

                // A scanner layout without an empty view uses a single text view instead; the
                // spacer is shown only when the scanner has rows.
                if (emptyView == null && watchlist.isScanner()) {

                    boolean empty = watchlist.getQuotes().size() == 0;

                    TextView noData = itemView.findViewById(R.id.empty_list_view_text);
                    if (noData != null) {
                        BaseUIUtil.setVisibleOrGone(noData, empty);
                        noData.setText( subscription.isSubscribeNeeded() ? R.string.NO_DATA : R.string.LOADING );

                        BaseUIUtil.setVisibleOrGone(itemView.findViewById(R.id.scanner_fakerow_spacer), !empty);
                    }
                }
            }

            public void bindContracts(List keys) {
                listBinder.showClarifications(keys, ContractClarificationOrigin.CONTRACT_LIST);
            }
        }
    }
}
