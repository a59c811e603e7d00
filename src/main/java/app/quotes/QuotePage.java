/*
 * Model of one quote page, a watchlist or a scanner: an ordered dirty-tracking list of quote items
 * plus its column layout, id, label, alias and flags. A page is either built fresh, with a layout
 * newly created or fetched from BaseLayoutManager, or rebuilt from a stored
 * QuotePagePersistentItem. Adding, inserting, removing and clearing quotes reset the changed flag.
 * isBusy combines the loading flag with the quote list's dirty flag; setPersisted and markLoading
 * raise loading and clearQuotes drops both, which is what the tracker reads to decide whether to
 * save.
 */
package app.quotes;

import android.os.Parcelable;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import sab.gt.shared.activity.quotes.QuotePageType;
import app.shared.persistent.QuotePagePersistentItem;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.ColumnLayout;
import app.shared.ui.table.ItemFilter;
import app.shared.ui.table.LayoutType;
import text.CoreUtils;
import text.StatusMessage;
import app.user.WatchlistUtils;
import utils.DirtyTrackingList;
import utils.MessageUtils;
import app.watchlist.QuotePersistentItem;

public class QuotePage {
    /**
     * Read only by isHidden, which is true only when this is non-null and false; null counts as
     * not hidden.
     */
    public Boolean published;
    public String name;
    public final QuotePageType pageType;
    public final DirtyTrackingList quotes;
    public ColumnLayout layout;
    public String symbolListId;
    public String alias;
    public final boolean readOnly;
    public Parcelable scrollState;
    public boolean persisted;
    public boolean changed;
    public String extra;
    public StatusMessage filter;
    /**
     * Backs isLoading and isBusy; raised by setPersisted and markLoading, lowered only by
     * clearQuotes.
     */
    public final AtomicBoolean loading;

    /**
     * Row cap used by canAddQuote; static, so shared by all pages.
     */
    public static int maxRows = 250;

    /**
     * Chains with createSerial true, so a new layout is made from LayoutType, and with no symbol
     * ids, no label and not read-only, as a watchlist.
     */
    public QuotePage(String name, boolean t, String subscriptionId) {
        this(name, t, true, subscriptionId);
    }

    public QuotePage(String name, boolean persisted, boolean createSerial, String subscriptionId) {
        this(name, persisted, createSerial, null, null, false, subscriptionId);
    }

    public QuotePage(String name, boolean persisted, boolean createSerial, String symbolIds, String symIdsLabel, boolean isReadOnly, String subscriptionId) {
        this(QuotePageType.WATCHLIST, name, persisted, createSerial, symbolIds, symIdsLabel, isReadOnly, subscriptionId);
    }

    public QuotePage(QuotePageType pageType, String name, boolean persisted, boolean createSerial, String symbolIds, String symIdsLabel, boolean isReadOnly, String subscriptionId) {
        scrollState = null;
        loading = new AtomicBoolean();
        this.pageType = pageType;
        this.name = name;
        quotes = new DirtyTrackingList(true);
        this.persisted = persisted;
        // createSerial true builds a new layout from the subscription's LayoutType; false takes
        // the layout BaseLayoutManager keeps for this subscription and page name, creating it if
        // absent.
        if (createSerial) {
            this.layout = LayoutType.fromKey(subscriptionId).createLayout(name);
        } else {
            final BaseLayoutManager mgr = BaseLayoutManager.getInstance();
            final ColumnLayout cl = mgr.getOrCreateLayout(subscriptionId, name);
            this.layout = cl;
        }
        this.symbolListId = symbolIds;
        this.extra = symIdsLabel;
        readOnly = isReadOnly;
    }

    public QuotePage(QuotePagePersistentItem item, String subscriptionId) {
        scrollState = null;
        loading = new AtomicBoolean();
        QuotePageType type = item.getPageType();
        this.pageType = (type == null? QuotePageType.WATCHLIST : type);
        this.name = item.getName();
        // The list returned by the item's getFilters becomes this page's quote list.
        quotes = item.getFilters();
        this.changed = item.isFavorite();
        this.symbolListId = item.getId();
        this.extra = item.getLabel();
        readOnly = item.isReadOnly();
        this.alias = item.getCode();
        // setPersisted also raises the loading flag, so a rebuilt page reports busy until
        // clearQuotes runs.
        setPersisted(item.isLocked());
        String layoutTitle = item.getSubtitle();
        // The layout key falls back to the page name when the stored subtitle is empty, e.g. an
        // empty subtitle on page "Tech" uses layout "Tech".
        if (CoreUtils.isEmpty(layoutTitle)) {
            layoutTitle = this.name;
        }
        this.layout = BaseLayoutManager.getInstance().getOrCreateLayout(subscriptionId, layoutTitle);
        published = item.isHidden();
    }

    /**
     * This factory always creates an unpersisted page with a newly built layout (createSerial
     * true).
     */
    public static QuotePage createScannerPage(String symbolIds, String name, boolean isReadOnly, String symIdsLabel, String alias, String subscriptionId) {
        QuotePage page = new QuotePage(QuotePageType.SCANNER, name, false, true, symbolIds, symIdsLabel, isReadOnly, subscriptionId);
        page.setAlias(alias);
        return page;
    }

    public boolean isLoading() {
        return loading.get();
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public StatusMessage getFilter() {
        return filter;
    }

    public void setFilter(StatusMessage filter) {
        this.filter = filter;
    }

    public boolean isScanner() {
        return getPageType() == QuotePageType.SCANNER;
    }

    public boolean isWatchlist() {
        return getPageType() == QuotePageType.WATCHLIST;
    }

    /**
     * The array is sized from the list before iterating; each entry is what getOrAssignTempId
     * returns for the item, in list order.
     */
    public String[] getSymbols() {
        final CopyOnWriteArrayList<QuotePersistentItem> quotes = getQuotes();
        final String[] out = new String[quotes.size()];
        int i = 0;
        for (final QuotePersistentItem item: quotes) {
            out[i++] = item.getOrAssignTempId();
        }
        return out;
    }

    public ColumnLayout getLayout() {
        return layout;
    }

    public void setLayout(ColumnLayout layout) {
        this.layout = layout;
    }

    public void addQuote(QuotePersistentItem symbol) {
        quotes.add(symbol);
        markUnchanged();
    }

    public int indexOfQuote(final ItemFilter filter) {
        for (int i = 0; i < quotes.size(); ++i) {
            QuotePersistentItem item = (QuotePersistentItem) quotes.get(i);
            if (filter.accept(item)) return i;
        }
        return -1;
    }

    /**
     * True while below maxRows, or when WatchlistUtils.containsMatch finds the item among existing
     * quotes, e.g. a full 250-row page still accepts a quote matching one already on it.
     */
    public boolean canAddQuote(QuotePersistentItem qpi) {
        return quotes.size() < maxRows || WatchlistUtils.containsMatch(qpi, quotes);
    }

    public void insertQuote(QuotePersistentItem todayQuote, int index) {
        // An index equal to size is a normal append; an out-of-range index also appends but is
        // logged, e.g. size 3 and index 5 adds at position 3.
        if (index > quotes.size() || index < 0) {
            quotes.add(todayQuote);
            MessageUtils.logError(String.format("QuotePage: error during added row's index=%s calculation, list size=%s", index, quotes.size()));
        }
        else {
            quotes.add(index, todayQuote);
        }
        markUnchanged();
    }

    public void clearAll() {
        quotes.clear();
        markUnchanged();
    }

    public void updateSymbolIds(QuotePagePersistentItem dirtyItem) {
        this.symbolListId = dirtyItem.getId();
        this.extra = dirtyItem.getLabel();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPersisted(boolean isPersisted) {
        // Only true clears changed; either way loading is raised below.
        this.persisted = isPersisted;
        if (isPersisted) {
            markUnchanged();
        }
        loading.set(true);
    }

    public boolean isPersisted() {
        return persisted;
    }

    @Override
    public String toString() {
        Object pt = getPageType();
        return String.format("QuotePage [ %s name=%s, id=%s]", pt == null? "" : pt, name, CoreUtils.isNotBlank(symbolListId)? symbolListId : "NONE");
    }

    /**
     * Returns the label held in extra; the value set from symbolIds is what getId returns.
     */
    public String getSymbolListId() {
        return extra;
    }

    public String getId() {
        return symbolListId;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public QuotePageType getPageType() {
        return pageType;
    }

    public Parcelable getScrollState() {
        return scrollState;
    }

    public void setScrollState(Parcelable scrollState) {
        this.scrollState = scrollState;
    }

    public DirtyTrackingList getQuotes() {
        return quotes;
    }

    /**
     * Matches on getConIdEx equality and removes only the first match; changed is reset only when
     * something was removed.
     */
    public boolean removeQuote(final QuotePersistentItem finalItem) {
        int i = indexOfQuote(new ItemFilter() {
            @Override
            public boolean accept(Object item) {
                return CoreUtils.objectsEqual(((QuotePersistentItem) item).getConIdEx(), finalItem.getConIdEx());
            }
        });
        if (i != -1) {
            quotes.remove(i);
            markUnchanged();
            return true;
        }
        return false;
    }

    public final void markUnchanged() {
        changed = false;
    }

    public boolean isHidden() {
        return published != null && !published;
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean isBusy() {
        return loading.get() || quotes.isDirty();
    }

    public void markLoading() {
        loading.set(true);
    }

    public void clearQuotes() {
        // Removes no quotes: it clears only the list's dirty flag and the loading flag, after
        // which isBusy is false.
        quotes.clearDirty();
        loading.set(false);
    }
}
