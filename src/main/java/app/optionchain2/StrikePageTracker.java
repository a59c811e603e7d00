package app.optionchain2;

import java.util.ArrayList;
import java.util.List;

import text.CoreUtils;
import utils.StringVector;

/**
 * The option chain's pages, one per expiry, and the page currently shown.
 */
public class StrikePageTracker {
    public final List<StrikePage> pages = new ArrayList<>();
    public int currentIndex;

    /** One page per expiry; an expiry's underlying is taken from the same position when given. */
    public void loadPages(StringVector expiries, StringVector underlyings) {
        pages.clear();
        currentIndex = 0;
        if (expiries == null) {
            return;
        }
        for (int i = 0; i < expiries.size(); i++) {
            String underlying = underlyings != null && i < underlyings.size() ? underlyings.getItem(i) : null;
            pages.add(new StrikePage(expiries.getItem(i), underlying));
        }
    }

    public void reset() {
        pages.clear();
        currentIndex = 0;
    }

    public boolean hasPages() {
        return !pages.isEmpty();
    }

    public int indexOf(String expiry) {
        for (int i = 0; i < pages.size(); i++) {
            if (CoreUtils.stringsEqual(pages.get(i).getExpiry(), expiry)) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasPage(String expiry) {
        return indexOf(expiry) != -1;
    }

    /** Makes the expiry's page current when there is one; returns the current index. */
    public int selectPage(String expiry) {
        int index = indexOf(expiry);
        if (index != -1) {
            currentIndex = index;
        }
        return currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public StrikePage getCurrentPage() {
        return currentIndex < pages.size() ? pages.get(currentIndex) : null;
    }

    /** Redraws every page that has a view. */
    public void refreshAll() {
        for (StrikePage page : pages) {
            page.refreshView();
        }
    }

    /** Pending row requests are dropped (the subscription went away), so rows are asked again. */
    public void refreshAllRows() {
        for (StrikePage page : pages) {
            page.resetRequests();
        }
    }

    /** Same as refreshAllRows: a new load or the end of live updates requests the rows again. */
    public void resumeAll() {
        refreshAllRows();
    }

    /** The views go with the paused screen. */
    public void clearAllViews() {
        for (StrikePage page : pages) {
            page.setView(null);
        }
    }

    /** Tells every page's view whether the chain is active (shown) or not. */
    public void setAllActive(boolean active) {
        for (StrikePage page : pages) {
            OptionChainView view = page.getView();
            if (view != null) {
                view.onVisibilityChanged(active);
            }
        }
    }
}
