/*
 * Keeps the close-currencies list for the current account and hands it to whichever fragment is
 * bound, through a DataCallback. onStart registers the account listener and clears the list if the
 * account id changed (loadCurrencies). It then asks the shared CashPositionsManager for positions;
 * their arrival replaces currencies and sets ready before the callback refreshes. Binding a
 * fragment takes its callback and refreshes at once if positions already arrived, while
 * detachActivity drops the callback so later results reach no view. onStop unregisters the
 * listener and refreshes the manager.
 */
package sab.gt.activity.converter;

import account.Account;
import account.AccountListener;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import control.Control;

import app.currency.CashPositionsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.activity.base.ActivityHost;
import app.shared.activity.base.BaseSubscription;

import text.CoreUtils;
import utils.MessageUtils;

public class CloseCurrenciesSubscription
        extends BaseSubscription {

    /**
     * Set from the bound fragment in onFragmentBound and cleared in detachActivity; every use
     * checks for null because position results can arrive while no fragment is bound.
     */
    public DataCallback callback;
    /**
     * Holds the values of the last positions map loaded; replaced by a fresh empty list when
     * loadCurrencies sees a different account.
     */
    public List currencies = new ArrayList<>();
    /**
     * Cleared on account change and on fragment unbind, so a selection never outlives a switch of
     * account or view.
     */
    public List selectedCurrencies;
    public boolean ready;
    // Account the currency list was loaded for.
    public String currenciesAccountId;

    /**
     * Added in onStart and removed in onStop, so account switches are only seen while started;
     * each switch drops the selection before the fragment is told and refreshed.
     */
    public final AccountListener accountListener = new AccountListener() {
        @Override
        public void accountSelected(Account account) {
            selectedCurrencies = null;
            if (callback != null) {
                callback.onAccountSelected(account);
            }
            notifyUpdated();
        }
    };

    public CloseCurrenciesSubscription(SubscriptionKey key) {
        super(key, true);
    }

    @Override
    public void attachActivity(Activity activity) {
        BaseCloseCurrenciesActivity currencyConverterBaseActivity = (BaseCloseCurrenciesActivity) activity;
        onActivityReady(currencyConverterBaseActivity);
    }

    @Override
    public void detachActivity(ActivityHost host) {
        callback = null;
    }

    @Override
    public void onActivityBinding(Activity activity) {
        BaseCloseCurrenciesActivity currencyConverterBaseActivity = (BaseCloseCurrenciesActivity) activity;
        onActivityBound(currencyConverterBaseActivity);
    }

    public void onActivityBound(BaseCloseCurrenciesActivity activity) {
    }

    @Override
    public void onFragmentBound(ActivityHost host) {
        // The cast expects every fragment bound here to be a BaseCloseCurrenciesFragment; any
        // other type throws ClassCastException.
        callback = ((BaseCloseCurrenciesFragment) host.getFragment()).dataCallback();
        // If positions arrived before this binding, onPositionsLoaded found no callback, so this
        // refresh is the only one the new fragment gets.
        if (isReady()) {
            callback.refresh();
        }
    }

    @Override
    public void onFragmentUnbound(ActivityHost host) {
        selectedCurrencies = null;
        super.onFragmentUnbound(host);
    }

    @Override
    public void onStart() {
        Control.getInstance().addAccountListener(accountListener);

        Account account = Control.getInstance().getCurrentAccount();

        ActivityHost host = getHost();
        if (host != null) {
            Fragment fragment = host.getFragment();
            if (fragment instanceof BaseCloseCurrenciesFragment) {
                ((BaseCloseCurrenciesFragment) fragment).refreshViewsVisibility();
            }
        }
        // A missing or inactive account gets no request, so currencies and ready keep whatever
        // values they had.
        if (account != null && account.isActive()) {
            loadCurrencies(account);

            if (callback != null) {
                callback.setLoading(true);
            }

            CashPositionsManager manager = CashPositionsManager.INSTANCE;
            manager.requestPositions(new CashPositionsManager.CashPositionsListener() {

                @Override
                public void onResult(Object result) {
                    onPositionsLoaded((Map) result);
                }

                public void onPositionsLoaded(Map positionsMap) {
                    // Only the map's values are kept, copied into a new list so later changes to
                    // the map don't reach it.
                    currencies = new ArrayList(positionsMap.values());
                    ready = true;
                    if (callback != null) {
                        callback.refresh();
                        callback.setLoading(false);
                    }
                }

                @Override
                public void onFailure(String reason) {
                    // On failure ready and currencies keep their previous values; only the loading
                    // indicator is turned off.
                    MessageUtils.logError("currency data failed to retrieve");
                    if (callback != null) {
                        callback.setLoading(false);
                    }
                }
            });
        }
    }

    @Override
    public void onStop() {
        Control.getInstance().removeAccountListener(accountListener);
        CashPositionsManager manager2 = CashPositionsManager.INSTANCE;
        manager2.refresh();
    }

    /** True once the positions of the current account have arrived. */
    public boolean isReady() {
        return ready;
    }

    /**
     * Prepares loading the account's currencies: a list loaded for another account, and the
     * cached positions behind it, are dropped first.
     */
    public void loadCurrencies(Account account) {
        String accountId = account.getId();
        // Example: going from account A to B clears the list and ready; calling again for B
        // changes nothing, so repeated onStart calls for one account keep loaded data.
        if (!CoreUtils.stringsEqual(accountId, currenciesAccountId)) {
            currencies = new ArrayList<>();
            ready = false;
            // On the first load currenciesAccountId is still null, so the manager is not reset.
            if (currenciesAccountId != null) {
                CashPositionsManager.INSTANCE.reset();
            }
            currenciesAccountId = accountId;
        }
    }

    /** The bound fragment shows the current list and selection again. */
    public void notifyUpdated() {
        if (callback != null) {
            callback.refresh();
        }
    }

    public void updateSelectedCurrencies(List selectedCurrencies){
        this.selectedCurrencies = selectedCurrencies;
    }

    public void onActivityReady(BaseCloseCurrenciesActivity activity){
    }

    public List getSelectedCurrencies() {
        return selectedCurrencies;
    }

    public List getCurrencies() {
        return currencies;
    }

    public interface DataCallback {
        void setLoading(boolean loading);

        void refresh();

        void onAccountSelected(Account account);
    }
}
