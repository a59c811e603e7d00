package app.jaltavio;

import account.Account;
import account.AccountListener;

import app.activity.base.ActivityHost;
import app.activity.trades.BaseTradesFragment;
import app.activity.trades.FilterSetter;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;

import control.Control;

import orders.list.CaseInsensitiveKey;

/**
 * Base for trade subscriptions that refresh on every account update while the page is resumed.
 */
public abstract class TradesSubscriptionBase extends ActivityStateHost implements FilterSetter {

    public CaseInsensitiveKey tradesFilter;

    /**
     * One stored listener instance, so the same object is added in onResume and removed in
     * onPause.
     */
    public final AccountListener accountListener = account -> TradesSubscriptionBase.this.onAccountUpdate(account);

    public TradesSubscriptionBase(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    private void onAccountUpdate(Account account) {
        refresh();
    }

    public CaseInsensitiveKey getTradesFilter() {
        return tradesFilter;
    }

    public void setTradesFilter(CaseInsensitiveKey tradesFilter) {
        this.tradesFilter = tradesFilter;
    }

    /** The filter the page is shown with (the trades filter). */
    public CaseInsensitiveKey getFilter() {
        return tradesFilter;
    }

    private boolean dataLoaded;

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    /** Loads the page's items; subclasses fetch their data and call super. */
    public void loadData() {
        dataLoaded = true;
    }

    /** Loads when nothing is loaded yet, or always when forced. */
    public void requestData(boolean force) {
        if (force || !dataLoaded) {
            loadData();
        }
    }

    /** Drops what was loaded, so the next requestData loads again. */
    public void clearCache() {
        dataLoaded = false;
    }

    /** Drops the loaded items and loads them again. */
    public void resetItems() {
        clearCache();
        loadData();
    }

    @Override
    public void onResume() {
        // Must be paired with the removal in onPause, or account updates keep refreshing a paused
        // page.
        Control.getInstance().addAccountListener(accountListener);
        requestData(false);

        final ActivityHost host = getHost();
        // Push ads refresh only when the host is a trades fragment.
        if (host instanceof BaseTradesFragment) {
            ((BaseTradesFragment) host).refreshTradePushAds();
        }
    }

    @Override
    public void onPause() {
        Control.getInstance().removeAccountListener(accountListener);
    }
}
