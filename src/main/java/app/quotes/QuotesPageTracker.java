/*
 * Keeps a subscription's ordered list of quote pages in step with the user's stored configuration.
 * Construction loads stored pages, adds one if none exist, and restores the stored current index
 * clamped to the list. Adding or renaming pages calls savePages, which writes only when the list
 * or a page is dirty or busy and then clears those flags; selecting a page writes just the index.
 * pagesChanged compares memory with storage and reloads when they differ.
 */
package app.quotes;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.compat.AndroidResources;
import res.StringIds2;
import sab.gt.shared.activity.quotes.QuotePageType;
import app.shared.fenlemex.WatchlistToCcpStorageMgr;
import app.shared.persistent.PersistentStoreBase;
import app.shared.persistent.QuotePagePersistentItem;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.ColumnLayout;
import app.shared.ui.table.ItemFilter;
import text.CoreUtils;
import app.user.WatchlistUtils;
import utils.DirtyTrackingList;
import utils.MessageUtils;
import utils.StringCallback;
import app.watchlist.QuotePersistentItem;

/** This class 
 *   1. Provides stored pages ("Quote Pages") aggregation.
 *   2. Contains basic functionality for 
 *   2.1. adding a QuotePage as well as for
 *   2.2. selection of current page(s) 
 *   3. Also deals with persistence of the pages:
 *   3.1. fetches the pages from Storage
 *   3.2. saves the pages if there are changes.
 *  QuotePage class is distinct from QuotePagePersistentItem: 
 *  latter used for persistence; most of useful logic lays in QuotePage.
 */
public class QuotesPageTracker {
    public final String subscriptionId;

    public final PersistentStoreBase store;

    public final DirtyTrackingList pages = new DirtyTrackingList();

    /**
     * Position in pages of the selected page; written by savePageIndex and read back through
     * clampIndex.
     */
    public int currentIndex = 0;

    /**
     * Page cap shared by all trackers; addPage, selectPage and indexOfPageAccepting check against
     * it.
     */
    public static int MAX_PAGES = 50;

    public static String pageNamePrefix() {
        return AndroidResources.getString(StringIds2.watchlist_name) + " - ";
    }

    public static String nextPageName(int pagesCount) {
        final PersistentStoreBase userConfig = WatchlistUtils.getUserConfig();
        final List<QuotePagePersistentItem> allPages = userConfig.getQuotePages();
        // Count 0 gives the plain watchlist name and n ≥ 1 the prefix plus n; if a stored
        // watchlist page already has that name the next count is tried, e.g. 2 taken and 3 free
        // gives "... - 3". Only stored watchlist pages are compared, not the in-memory list.
        String nextName = pagesCount >= 1 ? pageNamePrefix() + pagesCount : AndroidResources.getString(StringIds2.watchlist_name);
        for (QuotePagePersistentItem p: allPages) {
            if (p.getPageType() == QuotePageType.WATCHLIST) {
                if (CoreUtils.stringsEqual(p.getName(), nextName)) {
                    nextName = nextPageName(pagesCount + 1);
                    break;
                }
            }
        }
        return nextName;
    }

    public static DirtyTrackingList copyPages(DirtyTrackingList pages) {
        final DirtyTrackingList out = new DirtyTrackingList();
        for (Object pageAsObject: pages) {
            QuotePage p = (QuotePage) pageAsObject;
            out.add(new QuotePagePersistentItem(p));
        }
        out.setDirty(pages.isDirty());
        return out;
    }

    public static void copyWatchlistPages(QuotePage copy, StringCallback cb) {
        WatchlistToCcpStorageMgr.addWatchlistCopy(copy, cb);
    }

    /**
     * Position of the first quote on the page whose getConIdEx equals the item's, or -1.
     */
    public static int indexOfQuote(QuotePage p, final QuotePersistentItem item) {
        return p.indexOfQuote(new ItemFilter() {
            @Override
            public boolean accept(Object matchedTdoId) {
                return CoreUtils.objectsEqual(((QuotePersistentItem) matchedTdoId).getConIdEx(), item.getConIdEx());
            }
        });
    }

    public static boolean anyPageChanged(DirtyTrackingList ps) {
        // A page also counts as changed when busy, that is loading or holding a dirty quote list.
        if (ps.isDirty()) return true;
        for (Object o: ps) {
            QuotePage p = ((QuotePage)o);
            if (p.isBusy()) return true;
        }
        return false;
    }

    public static boolean hasQuote(QuotePage p, QuotePersistentItem item) {
        return indexOfQuote(p, item) != -1;
    }

    public static boolean containsQuote(QuotePage p, QuotePersistentItem item) {
        // Read-only check; true means the quote is on the page.
        return hasQuote(p, item);
    }

    public static void addQuoteTo(QuotePage p, QuotePersistentItem item) {
        p.addQuote(item);
    }

    public QuotesPageTracker(String subscriptionId) {
        this.subscriptionId = subscriptionId;        
        store = WatchlistUtils.getUserConfig();
        loadPages();
        // addPage selects index 0 and saves, but clampIndex below then replaces the index with the
        // stored one, limited to the list.
        if (pages.isEmpty()) {
            addPage(null); // Create 1st page..
        }
        clampIndex();
    }

    /** Adds a new page at the front of the list and selects it. */
    public boolean addPage(String name) {
        // At MAX_PAGES nothing changes and false is returned; an empty or null name gets the next
        // generated name.
        if (pages.size() < MAX_PAGES) {
            QuotePage p = new QuotePage(CoreUtils.isEmpty(name)? nextPageName(getPageCount()) : name, false, subscriptionId);
            // The new page goes first, so every existing page shifts one place and the selection
            // moves to it before saving.
            this.pages.add(0, p);
            currentIndex = 0;
            savePages();
            return true;
        }
        return false;
    }

    /** Add to the front of the list. */
    public boolean moveCurrentToFront() {
        final int oldCurrentIndex = currentIndex;
        // addPage selects and saves index 0; the old index number is restored afterwards and not
        // saved again.
        if (addPage(nextPageName(getPageCount())) == false) return false;
        QuotePage p = (QuotePage)pages.get(0);
        BaseLayoutManager mgr = BaseLayoutManager.getInstance();
        // Replaces the layout built at construction with the one BaseLayoutManager keeps under
        // this subscription and the page name.
        ColumnLayout cl = mgr.getOrCreateLayout(subscriptionId, p.getName());
        p.setLayout(cl);
        this.currentIndex = oldCurrentIndex;
        return true;
    }

    public boolean pagesChanged() {
        List<QuotePagePersistentItem> storedPages = getStorage().getQuotePages();
        // A size difference alone means changed; the AtomicBoolean also serves as an out-parameter
        // that updateFromFenleMexIfNeeded can set.
        final AtomicBoolean changed = new AtomicBoolean(storedPages.size() != this.pages.size());
        if (!changed.get()) {
            for (final Object pageAsObject: this.pages) {
                QuotePage p = ((QuotePage)pageAsObject);
                QuotePagePersistentItem in_memory = new QuotePagePersistentItem(p);
                // The lookup relies on QuotePagePersistentItem equality between the in-memory
                // snapshot and stored items; no match means changed.
                int index = storedPages.indexOf(in_memory);
                QuotePagePersistentItem fromCache = index >= 0? storedPages.get(index) : null;
                if (fromCache == null) {
                    changed.set(true);
                    break;
                }
                // When it reports an update without flagging a change, only the stored id and
                // label are copied onto the page.
                if (in_memory.updateFromFenleMexIfNeeded(fromCache, true, changed)) {
                    if (changed.get()) break;
                    p.updateSymbolIds(fromCache);
                }
            }
        }
        if (changed.get()) {
            // Reloading with false keeps a clamped current index instead of moving to the first
            // page.
            reload(false);
        }
        return changed.get();
    }

    public PersistentStoreBase getStorage() {
        return store;
    }

    public QuotePage getLastPage() {
        // Assumes at least one page; the constructor and reload add one when loading gives none.
        return (QuotePage)pages.get(getPageCount() - 1);
    }

    public void loadPages() {
        final List<QuotePagePersistentItem> storedPages = getStorage().getQuotePages();
        for (final QuotePagePersistentItem spi: storedPages) {
            final QuotePage quotePage = new QuotePage(spi, subscriptionId);
            pages.add(quotePage);
        }
        // Needed because the persisted-item constructor raises each page's loading flag; without
        // clearing it every loaded page would look busy and be written on the next savePages.
        clearPages();
    }

    public final void clearPages() {
        pages.clearDirty();
        for (Object pageAsObject: pages) {
            QuotePage p = ((QuotePage)pageAsObject);
            p.clearQuotes();
        }
    }

    /** Stores the pages if any of them changed, then stores the current page index.
     */    
    public final void savePages() {
        // shouldPersist is true here; a subclass returning false turns off both the page write and
        // the index write.
        if (shouldPersist()) {
            final PersistentStoreBase userConfig = getStorage();
            if (anyPageChanged(pages)) {
                // Pages are written as persistent copies, then every dirty and loading flag is
                // reset so the next call finds no change.
                userConfig.saveQuotePages(copyPages(new DirtyTrackingList(pages)), null);
                clearPages();
            }
            else {
                if (MessageUtils.hasExtLog()) {
                    MessageUtils.logInfo("QuotesPageTracker.store: skipped since NO change found");
                }
            }
            savePageIndex();
        }
    }

    public boolean shouldPersist() {
        return true;
    }

    public void savePageIndex() {
        if (shouldPersist()) {
            final PersistentStoreBase us = getStorage();
            us.setQuotePageIndex(currentIndex);
        }
    }

    public QuotePage selectPage(final int index) {
        // Allowed range is 0..size inclusive and below MAX_PAGES; anything else throws, e.g. with
        // 3 pages index 4 throws while index 3 is accepted.
        if (index >= MAX_PAGES || index < 0 || index > pages.size()) {
            throw new IllegalArgumentException("QuotesPageTracker: attempt to set illegal pageIndex=" + index + "; pageCount=" + pages.size());
        }
        if (index == pages.size()) {
            // An index equal to size appends an unnamed, unpersisted page whose layout comes from
            // BaseLayoutManager and selects it; only the index is saved here.
            pages.add(new QuotePage("", false, false, subscriptionId));
        }
        currentIndex = index;
        savePageIndex();
        return (QuotePage)pages.get(currentIndex);
    }

    /** Overwrites name of current quote page.
     * @param newName - new name of quote page
     */
    public void renamePage(String newName) {
        final QuotePage currPage = getCurrentPage();
        MessageUtils.logInfo("QuotesPageTracker.renameCurrentPage newName=" + newName + "; currPage=" + currPage);
        currPage.setName(newName);
        // Marking persisted clears the page's changed flag and raises its loading flag, so
        // savePages finds a busy page and writes.
        currPage.setPersisted(true);
        savePages();
    }

    public QuotePage getCurrentPage() {
        return (QuotePage)pages.get(currentIndex);
    }

    /** @return index of the first page from the current one that can take the quote;
     *  -1 if none can, -2 if none can and the page limit is reached
     */
    public int indexOfPageAccepting(QuotePersistentItem item) {
        int index;
        // The scan starts at the current page, so earlier pages are never offered, e.g. current 2
        // of 4 pages checks only 2 and 3.
        for (index = currentIndex; index < pages.size(); index++) {
            if (((QuotePage)pages.get(index)).canAddQuote(item)) {
                return index;
            }
        }
        // -2 only when the scan reached MAX_PAGES, that is, when the page list is full.
        return index < MAX_PAGES ? -1 : -2;
    }

    public int getQuoteCount() {
        int count = 0;
        for (Object pageAsObject: pages) {
            count += ((QuotePage)pageAsObject).getQuotes().size();
        }
        return count;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public QuotePage getPage(int page) {
        return page < getPageCount()? (QuotePage)pages.get(page) : null;
    }

    public List getPages() {
        return pages;
    }

    public boolean hasNext() {
        return getCurrentIndex() < getPageCount() -1;
    }

    public boolean hasPrevious() {
        return getCurrentIndex() > 0;
    }

    public int getPageCount() {
        return pages.size();
    }

    // Check whether another namedPage with this name already exists
    public boolean isNameAvailableExcept(String name) {
        // The current page is skipped by identity, so its own name counts as available, as when
        // renaming it unchanged.
        final QuotePage currentPage = getCurrentPage();
        for (Object oPage: pages) {
            final QuotePage p = (QuotePage)oPage;
            if (currentPage != p && CoreUtils.stringsEqual(name, p.getName())) {
                return false;
            }
        }
        return true;
    }

    // Check whether namedPage with this name already exists
    public boolean isNameAvailable(String name) {
        for (Object oPage: pages) {
            final QuotePage p = (QuotePage)oPage;
            if (CoreUtils.stringsEqual(name, p.getName())) {
                return false;
            }
        }
        return true;
    }

    public String getPageLabel(QuotePage page) {
        int index = pages.indexOf(page);
        final String name = page.getName();
        // A blank name falls back to a label by position: the plain watchlist name at index 0,
        // otherwise the prefix plus the index, e.g. "... - 2" at index 2.
        return CoreUtils.isNotBlank(name) ? name : index == 0? AndroidResources.getString(StringIds2.watchlist_name) : pageNamePrefix() + index;
    }
    /** @param name name of the namedPage
     * @return index in list of namedPage with this name
     */
    public int indexOfPageNamed(String name) {
        for(int i = 0; i < pages.size(); i++) {
            if (((QuotePage)pages.get(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Add new namedPage to the front of the list, keeping the current page selected.
     * @param name - name of new namedPage
     */
    public boolean addPageAndSelect(String name) {
        // Taken before insertion, because addPage shifts positions and selects the new page.
        QuotePage curPage = (QuotePage)pages.get(currentIndex);
        if(addPage(name)) {
            // The new page's layout is keyed by the given name even when addPage generated a
            // different one for an empty name.
            final BaseLayoutManager mgr = BaseLayoutManager.getInstance();
            ((QuotePage)pages.get(0)).setLayout(mgr.getOrCreateLayout(subscriptionId, name));
            for (int i = 0; i < pages.size(); i++) {
                QuotePage p = (QuotePage)pages.get(i);
                // Finds the formerly current page at its shifted position and selects it again;
                // this index is not saved.
                if (p.equals(curPage)) {
                    currentIndex = i;
                }
            }
            return true;
        }
        return false;
    }

    public final void clampIndex() {
        // Stored index limited to 0..size-1, e.g. stored 7 with 3 pages gives 2; with no pages the
        // result is 0.
        currentIndex = Math.max(0, Math.min(pages.size() - 1, getStorage().getQuotePageIndex()));
    }

    public void reload(boolean positionAtFirst) {
        pages.clear();
        loadPages();
        if (pages.isEmpty()) {
            // An empty store still gets one page, added by moveCurrentToFront with a generated
            // name.
            moveCurrentToFront();
        }
        if (positionAtFirst) {
            currentIndex = 0;        
            // With positionAtFirst, a new front page is added only if the last page holds quotes;
            // the index stays 0 either way.
            if ( getLastPage().getQuotes().size() > 0) {
                moveCurrentToFront();
            }
        }
        else {
            clampIndex();
        }
    }
}
