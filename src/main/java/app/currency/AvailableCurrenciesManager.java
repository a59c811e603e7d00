/*
 * Caches which currency pairs can be traded against each currency and makes sure each lookup is
 * sent only once. requestPairs and requestPairsForKeys answer from pairsByKey when they can.
 * Otherwise they find or create one AvailableCurrenciesRequest per key in pendingRequests; that
 * request sends a lookup command through Control and collects listeners until its response or
 * failure arrives. The request then calls onResponse or onError here, which notify those listeners
 * and drop the key from pendingRequests. The key "BASE_CURRENCY" stands for the current base
 * currency, which a flagged cash balance or a base-currency lookup returning one currency sets.
 */
package app.currency;

import control.Control;
import fix.tag.FieldTags;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import text.CoreUtils;
import utils.MessageUtils;
import utils.StringCallback;

public class AvailableCurrenciesManager {
    /**
     * Tag ids passed to MessageUtil.parseRows to split a response into rows; both currency-pair
     * rows and cash-balance rows are read with it.
     */
    public static final int[] CURRENCY_TAGS;
    public static final AvailableCurrenciesManager INSTANCE;
    /** Same object as INSTANCE (the name Kotlin and some Java callers use). */
    public static final AvailableCurrenciesManager instance;
    /**
     * Cache of pair lists keyed by single currency symbol; each list holds every pair whose base
     * or quote is that currency. Entries are only added or replaced, and reset leaves them in
     * place.
     */
    public final Map pairsByKey = new ConcurrentHashMap();
    /**
     * In-flight requests keyed by the exact key they were sent with: a symbol, "BASE_CURRENCY", or
     * a comma-joined list of symbols.
     */
    public final Map pendingRequests = new ConcurrentHashMap();
    public String baseCurrency;

    public Map getPairsByKey() {
        return this.pairsByKey;
    }

    public String getBaseCurrency() {
        return this.baseCurrency;
    }

    public void setBaseCurrency(String baseCurrency) {
        this.baseCurrency = baseCurrency;
    }

    /**
     * Drops in-flight requests, so AvailableCurrenciesRequest.dispatch ignores their late
     * responses, and forgets the base currency; the pair cache is kept.
     */
    public void reset() {
        this.pendingRequests.clear();
        this.baseCurrency = null;
    }

    public void requestPairs(String key, AvailableCurrenciesListener listener) {
        List pairs = null;
        // "BASE_CURRENCY" is resolved through baseCurrency; while that is blank the cache cannot
        // answer, and the request is sent under the literal key "BASE_CURRENCY".
        if (CoreUtils.stringsEqual("BASE_CURRENCY", key)) {
            String baseCurrency = this.baseCurrency;
            if (CoreUtils.isNotBlank(baseCurrency)) {
                pairs = (List) this.pairsByKey.get(baseCurrency);
            }
        } else {
            pairs = (List) this.pairsByKey.get(key);
        }

        if (pairs != null) {
            listener.onResult(pairs);
        } else {
            // Lookup and creation are atomic, so racing callers share one request.
            AvailableCurrenciesRequest pendingRequest;
            synchronized (this) {
                pendingRequest = (AvailableCurrenciesRequest) this.pendingRequests.get(key);
                if (pendingRequest == null) {
                    pendingRequest = this.createRequest(key, (List) null);
                }
            }

            // The done check and the listener registration share one lock. A request still running
            // takes the listener and notifies it later. A finished one, still in the map until
            // onResponse removes it, is answered at once below with its pairs.
            synchronized (pendingRequest.getDone()) {
                if (!pendingRequest.getDone().get()) {
                    pendingRequest.addListener(listener);
                    return;
                }
            }

            listener.onResult(pendingRequest.getPairs());
        }
    }

    public void requestBaseCurrencyPairs(AvailableCurrenciesListener listener) {
        this.requestPairs("BASE_CURRENCY", listener);
    }

    public boolean hasBaseCurrency() {
        return CoreUtils.isNotBlank(this.baseCurrency);
    }

    public boolean hasPendingRequest(AvailableCurrenciesRequest request) {
        return this.pendingRequests.containsKey(request.getKey());
    }

    /**
     * Fails every waiting listener with the error, then removes the request so the next call for
     * the key sends a new lookup.
     */
    public void onError(AvailableCurrenciesRequest request, String error) {
        Iterator it = request.getListeners().iterator();

        while (it.hasNext()) {
            AvailableCurrenciesListener listener = (AvailableCurrenciesListener) it.next();
            listener.onFailure(error);
        }

        request.getListeners().clear();
        this.pendingRequests.remove(request.getKey());
        MessageUtils.logError("Available Currencies error response received, error: " + error);
    }

    public void onResponse(AvailableCurrenciesRequest request) {
        List currencies = request.getCurrencies();
        // Example: a "BASE_CURRENCY" lookup that returns currencies [USD] sets baseCurrency to
        // USD, so later base-currency calls are answered from the cache.
        if (CoreUtils.stringsEqual(request.getKey(), "BASE_CURRENCY") && currencies.size() == 1) {
            this.baseCurrency = (String) currencies.get(0);
        }

        // Splits the response per returned currency: for currencies [USD, EUR] and pairs EUR.USD
        // and USD.JPY, USD gets both pairs and EUR only EUR.USD. Listeners, however, receive the
        // full pair list, including any extra cached pairs.
        Iterator it = request.getCurrencies().iterator();

        while (it.hasNext()) {
            String currency = (String) it.next();
            List pairs = new ArrayList();

            for (Iterator it2 = request.getPairs().iterator(); it2.hasNext(); ) {
                CurrencyPair curPair = (CurrencyPair) it2.next();
                if (curPair.involvesCurrency(currency)) {
                    pairs.add(curPair);
                }
            }

            this.getPairsByKey().put(currency, pairs);
        }

        it = request.getListeners().iterator();

        while (it.hasNext()) {
            AvailableCurrenciesListener listener = (AvailableCurrenciesListener) it.next();
            listener.onResult(request.getPairs());
        }

        // Removed only after the listeners have run, so a concurrent caller still finds this
        // finished request and is answered from it instead of sending another lookup.
        this.pendingRequests.remove(request.getKey());
    }

    /**
     * Mutates keys: cached entries are removed from the caller's list. Example: keys [USD, EUR,
     * JPY] with EUR cached leave [USD, JPY], sent as "USD,JPY", while EUR's pairs are carried
     * along as extra pairs and added to the response. If a request with the same joined key is
     * already pending, that request's extra pairs are used and this call's cached ones are
     * dropped.
     */
    public void requestPairsForKeys(ArrayList keys, AvailableCurrenciesListener listener) {
        List pairs = new ArrayList();

        // Take cached pairs and leave only the keys that still have to be requested
        AvailableCurrenciesRequest pendingRequest;
        // Walks backwards so removing index i does not shift the entries still to be visited.
        for (int i = keys.size() - 1; i >= 0; --i) {
            String key = (String) keys.get(i);
            if (this.pairsByKey.containsKey(key)) {
                pairs.addAll((List) this.pairsByKey.get(key));
                keys.remove(i);
            }
        }

        if (keys.isEmpty()) {
            listener.onResult(pairs);
        } else {
            String joinedKey = MessageUtils.joinList(keys, ",");
            synchronized (this) {
                pendingRequest = (AvailableCurrenciesRequest) this.pendingRequests.get(joinedKey);
                if (pendingRequest == null) {
                    pendingRequest = this.createRequest(joinedKey, pairs);
                }
            }

            synchronized (pendingRequest.getDone()) {
                if (!pendingRequest.getDone().get()) {
                    if (listener != null) {
                        pendingRequest.addListener(listener);
                    }
                    return;
                }
            }

            if (listener != null) {
                listener.onResult(pendingRequest.getPairs());
            }
        }
    }

    /**
     * Registers the request before sending, so a response dispatched right away finds it pending.
     */
    public final AvailableCurrenciesRequest createRequest(String key, List extraPairs) {
        AvailableCurrenciesRequest request = new AvailableCurrenciesRequest(this, key, extraPairs);
        this.pendingRequests.put(key, request);
        Control.getInstance().sendMessage(CurrencyLookupCommand.create(key), request);
        return request;
    }

    static {
        CURRENCY_TAGS = new int[]{FieldTags.SYMBOL.getId()};
        INSTANCE = new AvailableCurrenciesManager();
        instance = INSTANCE;
    }

    /**
     * Callback type for pair lookups: onResult is called with a List of CurrencyPair, onFailure
     * with the error text.
     */
    public abstract static class AvailableCurrenciesListener implements StringCallback {
    }
}
