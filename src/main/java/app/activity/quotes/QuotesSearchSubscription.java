/*
 * A QuotesSubscription for search results held only in memory: its page tracker never persists and
 * loads no pages. restoreFromBundle rebuilds the default page and refills it from a saved state
 * bundle. removeRow tells the hosting fragment once no regular rows remain.
 */
package app.activity.quotes;

import android.os.Bundle;
import android.os.Parcelable;

import app.contract.state.ContractSelectedParcelable;

import app.quotes.QuotePage;
import app.quotes.QuotesPageTracker;
import app.quotes.QuotesTableRow;

import app.activity.base.ActivityHost;
import sab.gt.impact.quotes.ImpactQuotesPredefinedFragment;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.logos.CompanyLogoLoader;

import utils.CollectionUtil;

import app.watchlist.QuotePersistentItem;

public class QuotesSearchSubscription extends QuotesSubscription {

    public QuotesSearchSubscription(BaseSubscription.SubscriptionKey subKey, String key) {
        super(subKey, key);
    }

    public void restoreFromBundle(Bundle savedInstanceState) {
        // The pages are reset before the null check, so a missing bundle still leaves the default
        // page current.
        reloadPagesWithDefaultPage();
        QuotePage quotePage = pageTracker().getCurrentPage();
        if (savedInstanceState == null) return;
        quotePage.setName(savedInstanceState.getString("sab.gt.quotes.pageName"));

        boolean showLogos = savedInstanceState.getBoolean("sab.gt.show_logos");

        Parcelable[] tResults = savedInstanceState.getParcelableArray("sab.gt.quotes.contracts");
        // Each saved entry must be a ContractSelectedParcelable; its quote item is added to the
        // current page in array order, and its small logo is requested first when logos were
        // shown.
        for (Parcelable parcelable : tResults) {
            ContractSelectedParcelable tParcelable = (ContractSelectedParcelable) parcelable;
            QuotePersistentItem quoteItem = tParcelable.getQuoteItem();
            if (showLogos) {
                CompanyLogoLoader.instance().loadLogo(quoteItem, CompanyLogoLoader.CompanyLogoType.MARK_SMALL);
            }
            quotePage.addQuote(quoteItem);
        }
    }

    @Override
    public QuotesPageTracker createPageTracker(String name) {
        return new QuotesPageTracker(name) {

            @Override
            public boolean shouldPersist() {
                return false;
            }

            @Override
            public void loadPages() {}

        };
    }

    @Override
    public String loggerName() {
        return "QuotesSearchSubscription";
    }

    public static boolean isNotAuxRow(QuotesTableRow row) {
        // Aux rows are the selected ones; any row that is not selected counts as a regular quote.
        return !row.isSelected();
    }

    @Override
    public void removeRow(QuotesTableRow row) {
        super.removeRow(row);
        ActivityHost host = getHost();
        // After the base removal, if only aux rows are left (or none at all), the host is told,
        // but only when it is one of the two predefined-quotes fragment types.
        if (CollectionUtil.filterList(getQuoteRows(), item -> isNotAuxRow((QuotesTableRow) item)).isEmpty()) {
            if (host instanceof ImpactQuotesPredefinedFragment) {
                ((ImpactQuotesPredefinedFragment) host).onAllQuotesInvalidated();
            } else if (host instanceof QuotesPredefinedFragment) {
                ((QuotesPredefinedFragment) host).onAllQuotesInvalidated();
            }
        }
    }
}
