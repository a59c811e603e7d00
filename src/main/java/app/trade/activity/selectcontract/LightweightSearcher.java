/*
 * Answers whether a search text would find something in a given source, with exactly one callback
 * call per search. Only WATCHLIST mode looks at data: it prefix-matches the trimmed, upper-cased
 * text against the quotes of the watchlist pages. The portfolio and calendar modes answer true
 * without looking.
 */
package app.trade.activity.selectcontract;

import text.CoreUtils;

import app.watchlist.QuotePersistentItem;
import app.quotes.QuotePage;
import app.quotes.QuotesPageTracker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Checks whether a search text matches an instrument of the given source
 * and reports the result to the callback.
 */
public class LightweightSearcher {

    public interface ResultCallback {
        void onResult(boolean isInstrumentFound);
    }

    public enum SearchMode
    {
        WATCHLIST,
        PORTFOLIO,
        PARTITIONED_PORTFOLIO,
        CALENDAR
    }

    public final ResultCallback callback;

    public LightweightSearcher(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * The callback runs synchronously on the calling thread before this method returns.
     */
    public void search(SearchMode searchMode, String search) {
        switch (searchMode) {
            case WATCHLIST:
                String trimmed = search.trim();
                // Blank text reports false, since an empty prefix would match every quote.
                if (trimmed.length() == 0) {
                    callback.onResult(false);
                    return;
                }

                String upperSearch = trimmed.toUpperCase();
                // A new tracker for the WATCHLIST pages is created on each search.
                List<QuotePage> pages = new QuotesPageTracker("WATCHLIST").getPages();
                for (int i = 0, pagesSize = pages.size(); i < pagesSize; i++) {
                    QuotePage page = pages.get(i);

                    CopyOnWriteArrayList<QuotePersistentItem> quotes = page.getQuotes();
                    for (int j = 0; j < quotes.size(); j++) {
                        QuotePersistentItem quote = quotes.get(j);

                        // Fields are tried in order, description, underlying, then listing name,
                        // each upper-cased and prefix-matched, the last two after sanitize; " abc
                        // " matches a description "Abc Corp".
                        boolean matches = false;
                        String description1 = quote.getDescription1();
                        if (CoreUtils.isNotBlank(description1)) {
                            if (description1.toUpperCase().startsWith(upperSearch)) {
                                matches = true;
                            }
                        }
                        if (!matches) {
                            matches = CoreUtils.sanitize(quote.getUnderlying()).toUpperCase().startsWith(upperSearch);
                        }
                        if (!matches) {
                            matches = CoreUtils.sanitize(quote.getListingNameValue()).toUpperCase().startsWith(upperSearch);
                        }

                        // The first matching quote ends the search with true; false comes only
                        // after every page is scanned.
                        if (matches) {
                            callback.onResult(true);
                            return;
                        }
                    }
                }
                callback.onResult(false);
                break;
            case PORTFOLIO:
            case CALENDAR:
            case PARTITIONED_PORTFOLIO:
                // These modes report true without checking any data.
                callback.onResult(true);
                break;
            default:
                callback.onResult(false);
                break;
        }
    }
}
