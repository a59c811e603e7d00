package app.config;

import app.alerts.SubscriptionCallbacks;

import app.shared.activity.base.BaseSubscription;

import app.scanner2.ScannerQuoteHost;
import app.scanner2.SubscriptionView;

import app.contract.state.ContractSelectorCallbacks;

import sab.gt.shared.activity.combo.OptionChainView;

import app.quotes.QuotesDataHost;

/**
 * Manages subscription keys and lifetimes and exposes the shared data hosts.
 */
public interface SubscriptionProvider {

    /**
     * Gives the key to pass to createSubscription.
     */
    BaseSubscription.SubscriptionKey nextKey();

    BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key);

    void unsubscribe(BaseSubscription subscription);

    void refreshAll();

    void cancelAll();

    void detach(BaseSubscription subscription);

    /**
     * Releases by key, whereas unsubscribe and detach take the subscription object.
     */
    void release(BaseSubscription.SubscriptionKey key);

    boolean hasSubscriptions();

    SubscriptionCallbacks getCallbacks();

    QuotesDataHost quotesSubscription();

    ScannerQuoteHost getScannerQuoteHost();

    ContractSelectorCallbacks getContractSelector(int index);

    SubscriptionView getSubscriptionView();

    OptionChainView getOptionChainView();
}
