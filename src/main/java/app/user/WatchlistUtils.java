package app.user;

import app.config.AppServices;

import control.AllowedFeatures;
import control.Control;

import app.watchlist.QuotePersistentItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import app.contract2.ContractDescriptor;
import app.contract2.SecType;
import app.quotes.QuotePage;

import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentStoreBase;
import app.shared.persistent.QuotePagePersistentItem;
import app.shared.persistent.UserPersistentStorage;

import text.CoreUtils;
import utils.CollectionUtil;
import utils.MessageUtils;
import utils.StringHelper;

public abstract class WatchlistUtils {
    public static final String DEFAULT_WATCHLIST_NAME = AllowedFeatures.isInternalBuild() ? "IMPACT_WATCHLIST" : "WATCHLIST";

    /**
     * Toggles an item to a Watchlist. If item is in a Watchlist, then remove it, else add to the
     * Watchlist. NOTE: this method does not persist result.
     *
     * @param item      An item.
     * @param watchlist A Watchlist to which item should be added of removed.
     * @return True - if item was added, false - if item was removed and null in case of fail.
     */
    static public Boolean addOrRemoveItem(final QuotePersistentItem item, final QuotePagePersistentItem watchlist) {
        // Add is tried first. A present item is removed, but a full watchlist with no match
        // returns null.
        if (addItem(item, watchlist)) return true;

        if (removeItem(item, watchlist)) return false;

        // Failed
        return null;
    }

    /**
     * Adds the item to the watchlist unless the watchlist is full or already contains a matching item.
     *
     * @return True if the item was added.
     */
    static public boolean addItem(final QuotePersistentItem item, final QuotePagePersistentItem watchlist) {
        final List<QuotePersistentItem> watchlistItems = watchlist.getItems();
        // Limit is QuotePage.maxRows; the item is appended in place without persisting.
        if (watchlistItems.size() < maxWatchlistSize() && !containsItem(item, watchlist)) {
            watchlistItems.add(item);
            return true;
        }
        return false;
    }

    static public boolean containsItem(final QuotePersistentItem item, final QuotePagePersistentItem watchlist) {
        return containsMatch(item, watchlist.getItems());
    }

    static public boolean containsMatch(final QuotePersistentItem item, final List<QuotePersistentItem> items) {
        return items.stream().anyMatch(matcherFor(item));
    }

    static public Predicate<QuotePersistentItem> matcherFor(final QuotePersistentItem item) {
        return new WatchlistItemMatcher(item);
    }

    /**
     * Returns the watchlist's index in the user config when at least one item was removed,
     * otherwise -1.
     */
    static public int removeItems(final QuotePagePersistentItem watchlist, final List<QuotePersistentItem> itemsToRemove) {
        int removeCounter = 0;
        for (QuotePersistentItem item : itemsToRemove) {
            if (removeItem(item, watchlist))
                removeCounter++;
        }

        final int index;
        if (removeCounter > 0) {
            index = indexOfWatchlist(watchlist);
            if (index >= 0) return index;

            // The "$page" text is logged literally; Java does no interpolation.
            MessageUtils.logError("Page index is wrong. page=$page");
        }
        return -1;
    }

    /**
     * Removes the item matching the specified one from the specified watchlist.
     *
     * @return True if an item was removed.
     */
    static public boolean removeItem(final QuotePersistentItem item, final QuotePagePersistentItem watchlist) {
        final List<QuotePersistentItem> watchlistItems = watchlist.getItems();
        if (containsItem(item, watchlist)) {
            // Same matcher as containsItem, so the first matching entry is removed, not
            // necessarily an equal object.
            int matchIndex = CollectionUtil.indexOfMatch(watchlistItems, new WatchlistItemMatcher(item));
            watchlistItems.remove(matchIndex);

            return true;
        }
        return false;
    }

    /**
     * Adds several items to the specified watchlist
     *
     * @return Index of watchlist if modifications were successful
     */
    static public int addItemsToWatchlist(final QuotePagePersistentItem watchlist, final List<QuotePersistentItem> itemsToAdd) {
        int counter = 0;
        for (QuotePersistentItem item : itemsToAdd) {
            if (addItem(item, watchlist)) counter++;
        }
        if (counter > 0) {
            final int index = indexOfWatchlist(watchlist);
            if (index >= 0) {
                return index;
            }

            MessageUtils.logError("Page index is wrong. page=$page");
        }
        return -1;
    }

    /**
     * Helper method to check if two lists of quotes are equal
     */
    static public boolean areWatchlistsEqual(final QuotePagePersistentItem quotePage1, final QuotePagePersistentItem quotePage2, Integer itemsToCheck) {
        // Compares only symbol list ids in order. With itemsToCheck set, only that prefix counts:
        // limit 3 with sizes 5 and 4 compares the first 3.
        if (quotePage1 == null && quotePage2 == null) return true;
        if (quotePage1 == null || quotePage2 == null) return false;

        final List<QuotePersistentItem> quotes1 = quotePage1.getItems();
        final List<QuotePersistentItem> quotes2 = quotePage2.getItems();

        int size1 = quotes1.size();
        int size2 = quotes2.size();
        if (itemsToCheck != null) {
            size1 = Math.min(itemsToCheck, size1);
            size2 = Math.min(itemsToCheck, size2);
        }

        if (size1 != size2) return false;

        for (int n = 0; n < size1; n++) {
            QuotePersistentItem item1 = quotes1.get(n);
            QuotePersistentItem item2 = quotes2.get(n);
            if (!CoreUtils.stringsEqual(item1.getSymbolListId(), item2.getSymbolListId()))
                return false;
        }

        return true;
    }

    static public PersistentStoreBase getUserConfig() {
        // Falls back to the shared default store before a user storage is initialized.
        PersistentStoreBase userConfig = UserPersistentStorage.getInstance();
        if (userConfig == null) {
            userConfig = AppServices.getSharedStorage();
        }

        return userConfig;
    }

    /**
     * Merges user watchlists with the provided app watchlists. If there are no user watchlists, the app
     * watchlists are returned. Otherwise user watchlists with duplicate names get a postfixed name and are
     * locked; the others are marked as favorite when equal to the app watchlist of the same name.
     * <p>
     * Returns Mutable list of watchlists
     */
    static public List<QuotePagePersistentItem> mergeWatchlists(List<QuotePagePersistentItem> userFavorites, List<QuotePagePersistentItem> appFavorites) {

        // The app list itself is returned, not a copy.
        if (userFavorites == null || userFavorites.isEmpty()) {
            return appFavorites;
        }

        // Only user watchlist names are tracked, so clashes are detected among user lists alone.
        // App lists serve only as a favorite lookup.
        final Set<String> existingNames = new HashSet<String>(userFavorites.size());

        Map<String, QuotePagePersistentItem> userWatchlistNamesMap = new HashMap<>();
        for (QuotePagePersistentItem page : appFavorites) {
            userWatchlistNamesMap.put(page.getName(), page);
        }


        for (QuotePagePersistentItem userWatchlist : userFavorites) {
            // Building uniqe name
            String uniqueName = userWatchlist.getName();
            int prefix = 1;
            // Duplicate "A" becomes "A (1)", then "A (2)"; the counter starts at 1 for each
            // watchlist.
            while (existingNames.contains(uniqueName)) {
                uniqueName = userWatchlist.getName() + " (" + prefix++ + ")";
            }

            // Handling name change
            if (!CoreUtils.stringsEqual(userWatchlist.getName(), uniqueName)) {
                userWatchlist.setName(uniqueName);
                // Renamed duplicates are locked and never marked favorite.
                userWatchlist.setLocked(true);
            } else {
                QuotePagePersistentItem userWatchlistFromFile = userWatchlistNamesMap.get(userWatchlist.getName());
                // Updating favorites for user
                if (userWatchlistFromFile != null && areWatchlistsEqual(userWatchlist, userWatchlistFromFile, null)) {
                    userWatchlist.setFavorite(true);
                }
            }
            existingNames.add(uniqueName);
        }

        // The user list is mutated and returned; app lists are not included in the result.
        return userFavorites;
    }

    static public int indexOfWatchlist(final QuotePagePersistentItem page) {
        final PersistentStoreBase storage = getUserConfig();
        final List<QuotePagePersistentItem> watchlists = storage.getQuotePages();

        if (watchlists != null) {
            for (int i = 0; i < watchlists.size(); i++) {
                // Match uses equals, not identity.
                if (watchlists.get(i).equals(page)) return i;
            }
        }
        return -1;
    }

    static public int maxWatchlistSize() {
        return QuotePage.maxRows;
    }

    static public Control getAppSettings() {
        return Control.getInstance();
    }

    /**
     * Extract QLs from watchlist
     *
     * @param watchListString - string with watchlists
     * @return - list of watchlist with default name
     * e.g:
     * "[4470112,5730134,5730156];[4470112,5730134,5730156];"
     * <p>
     * "[4470112,DJX,SPY,MSFT]"
     */
    static public List<QuotePagePersistentItem> parseWatchlists(String watchListString) {
        // Each ';' part is "[id,item,item...]". The first token minus its leading '[' becomes the
        // page id, and the rest become items. The trailing ']' is stripped before splitting.
        final List<QuotePagePersistentItem> result = new ArrayList<>();

        if (watchListString == null) return result;
        final List<String> quotesList = StringHelper.splitToList(watchListString, ";");

        for (String quotesString : quotesList) {
            final String quotesBody = quotesString.endsWith("]") ? quotesString.substring(0, quotesString.length() - 1) : quotesString;
            final List<String> quotesStringList = StringHelper.splitToList(quotesBody, ",");

            // Assumes splitToList yields at least one token per part.
            String defaultName = quotesStringList.get(0);
            final QuotePage quotePage = new QuotePage(defaultName.substring(1), false, false, DEFAULT_WATCHLIST_NAME);

            for (int n = 1; n < quotesStringList.size(); n++) {
                String conId = quotesStringList.get(n);
                final QuotePersistentItem item = new QuotePersistentItem(new ContractDescriptor(conId));
                quotePage.addQuote(item);
            }

            final QuotePagePersistentItem savedQuotePage = new QuotePagePersistentItem(quotePage);
            savedQuotePage.setFavorite(true);
            result.add(savedQuotePage);
        }

        return result;
    }

    public static QuotePagePersistentItem findWatchlist(final QuotePagePersistentItem page) {
        final PersistentStoreBase storage = getUserConfig();
        final List<QuotePagePersistentItem> watchlists = storage.getQuotePages();

        if (watchlists != null) {
            for (QuotePagePersistentItem watchlist : watchlists) {
                if (watchlist.equals(page)) return watchlist;
            }
        }
        return null;
    }

    /**
     * If user has specific file to store watchlists it will migrate its watchlist there. Then it writes that its watchlists
     * where successfully migrated.
     * It iniitalize watchlists storages for any other user as well by sharing same configuration.
     */
    static public void migrateWatchlists() {
        final PersistentStoreBase config = getUserConfig();
        // Runs only while the cache is not loaded and this config is uninitialized.
        // markInitialized runs after saving, which stops later runs.
        if (!Control.getInstance().getCacheManager().isLoaded() && !config.isInitialized()) {
            final PersistentStoreBase sharedStorage = AppServices.getSharedStorage();
            final List<QuotePagePersistentItem> sharedWatchlist = sharedStorage.getQuotePages();

            // Copies watchlists to storage file
            final List<QuotePagePersistentItem> userWatchlist = config.isSupported() ? QuotePagePersistentItem.deserializeList(QuotePagePersistentItem.serializeList(sharedWatchlist)) : null;
            // Parsed from the account code string and merged as app watchlists.
            final List<QuotePagePersistentItem> tempList = parseWatchlists(getAppSettings().getAccountCode());

            final Runnable watchlistSaved = new Runnable() {
                @Override
                public void run() {
                    // After watchlist are saved need to mark configuration as initialized so no migration done here.
                    config.markInitialized();
                }
            };

            final List<QuotePagePersistentItem> watchlist = mergeWatchlists(userWatchlist, tempList);

            config.saveQuotePages(watchlist, watchlistSaved);

            if (config.isSupported()) {
                AppConfig.instance.enableUserSpecificWatchlists();
                MessageUtils.logWithFlag("User watchlists config migrated to specific file", true);
            } else {
                MessageUtils.logWithFlag("Watchlists SHARED config initialized", true);
            }
        }
    }

    static public class WatchlistItemMatcher implements Predicate<QuotePersistentItem> {

        public final QuotePersistentItem target;
        public final boolean matchByPrimaryKey;
        public final boolean matchBySecondaryKey;

        public WatchlistItemMatcher(final QuotePersistentItem targetItem) {
            target = targetItem;

            SecType securityType = SecType.fromCode(target.getSecType());
            // Live records are consulted only when both the sec type and the con id are unknown.
            if (SecType.isNullOrUnknown(securityType) && !targetItem.getConIdEx().isValid()) {
                // Trying to resolve if no data
                securityType = SecType.fromCode(Control.getInstance().ensureLiveRecords().resolve(targetItem.getConIdExText(), null, null).getSecType());
            }

            // True for Crypto
            matchByPrimaryKey = SecType.isCrypto(securityType);

            matchBySecondaryKey =
                    SecType.isBagType(securityType) ||
                            SecType.isOptions(securityType) ||
                            targetItem.getConIdEx().isValid();

        }

        /**
         * Order matters. Crypto compares only sort position; options, bags and valid con ids
         * compare only con id. Otherwise an equal con id matches; an item with a source label
         * never matches by sort position and trade class.
         */
        public boolean matches(QuotePersistentItem item) {
            if (matchByPrimaryKey) { // Crypto
                return CoreUtils.objectsEqual(item.getSortPosition(), target.getSortPosition());
            }
            if (matchBySecondaryKey) { // Options or bags and previously added
                return CoreUtils.objectsEqual(item.getConIdEx(), target.getConIdEx());
            }
            if (CoreUtils.objectsEqual(item.getConIdEx(), target.getConIdEx())) {

                return true; // Normal QL - we can replace one with another
            }

            if (!CoreUtils.isEmpty(item.getSourceLabel())) {
                return false;
            }

            return CoreUtils.objectsEqual(item.getSortPosition(), target.getSortPosition()) &&
                    CoreUtils.stringsEqual(item.getTradeClass(), target.getTradeClass());
        }

        @Override
        public boolean test(QuotePersistentItem quotePersistentItem) {
            return matches(quotePersistentItem);
        }
    }
}
