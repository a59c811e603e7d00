/*
 * Reaches the app's live subscriptions. It registers and looks them up by key, unsubscribes from
 * all of them, checks for a portfolio controller, and hands out the controllers for alerts,
 * quotes, the option chain, the contract selector and the scanners. The defaults at the end are
 * aliases of two getters.
 */
package app.config;

import app.subscription.AlertsSubscription;
import app.contract.state.ContractSelectorCallbacks;
import app.quotes.QuotesDataHost;
import app.scanner2.ScannerQuoteHost;
import app.scanner2.SubscriptionView;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.combo.OptionChainView;

/**
 * Access to the app's live subscriptions (the SubscriptionManager); PlatformBridge2 holds the
 * implementation.
 */
public interface SubscriptionProvider {
    void registerKey(BaseSubscription.SubscriptionKey key);

    /**
     * AppFacade.registerHost passes an ActivityStateHost here, so screen hosts register through
     * this method.
     */
    void registerSubscription(BaseSubscription subscription);

    void unsubscribeEverything();

    void addSubscription(BaseSubscription subscription);

    BaseSubscription getSubscription(BaseSubscription.SubscriptionKey key);

    boolean hasPortfolioController();

    AlertsSubscription getAlertsController();

    QuotesDataHost quotesSubscription();

    void refreshRecordState();

    OptionChainView getOptionChainController();

    BaseSubscription.SubscriptionKey getAboutKey();

    /**
     * AppFacade.getCallback forwards its int code here to find the contract selector callbacks
     * registered under it.
     */
    ContractSelectorCallbacks getContractSelector(int code);

    ScannerQuoteHost getScannerController();

    SubscriptionView getScannersListController();

    // ---- the names callers use

    default ScannerQuoteHost scannerQuotes() {
        return getScannerController();
    }

    default SubscriptionView scannersList() {
        return getScannersListController();
    }

    /**
     * find and findSubscription both return getSubscription(key) unchanged.
     */
    default BaseSubscription find(BaseSubscription.SubscriptionKey key) {
        return getSubscription(key);
    }

    default BaseSubscription findSubscription(BaseSubscription.SubscriptionKey key) {
        return getSubscription(key);
    }
}
