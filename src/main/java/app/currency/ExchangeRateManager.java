/*
 * Caches exchange rates per contract id for five minutes and makes sure each rate command is sent
 * only once. requestRate answers through onRateCached when the pair's rate, and its inverse pair's
 * if given, is fresh. Otherwise it joins or creates one ExchangeRateRequest per pair symbol, which
 * sends the command through Control and reports back through onResponse or onError. onResponse
 * stores the rate, and its reciprocal for the inverse pair, before notifying listeners.
 * CurrencyPair.convert reads the cache through getRate.
 */
package app.currency;

import control.Control;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import text.CoreUtils;
import utils.MarginPair;
import utils.MessageUtils;
import utils.StringCallback;

public class ExchangeRateManager {
    public static final long CACHE_TTL_MS;
    public static final ExchangeRateManager INSTANCE;
    /**
     * In-flight requests keyed by pair symbol; reset clears this map but keeps the cached rates.
     */
    public final Map requests = new ConcurrentHashMap();
    /**
     * CachedRate entries keyed by conid, holding the rounded rate and the time it was stored.
     */
    public final Map rates = new ConcurrentHashMap();

    /**
     * A null rate leaves any earlier cached value in place.
     */
    public final void cacheRate(String key, Double rate) {
        if (rate != null) {
            this.rates.put(key, new ExchangeRateManager.CachedRate(this.roundRate(rate), System.currentTimeMillis()));
        }

    }

    public void reset() {
        this.requests.clear();
    }

    /**
     * The cached rate r is used as is, unless the balance is in the pair's quote, which gets 1/r.
     * With EUR.USD cached at 1.25, a USD balance gets 0.8. A missing rate or balance gives 0.0.
     */
    public double getRate(CurrencyPair pair, CashBalance currency) {
        ExchangeRateManager.CachedRate rate = (ExchangeRateManager.CachedRate) this.rates.get(pair.getConid());
        if (currency != null && rate != null) {
            Double rateValue = rate.getRate();
            return CoreUtils.stringsEqual(pair.getQuote(), currency.getSymbol()) ? 1.0 / rateValue : rateValue;
        } else {
            return 0.0;
        }
    }

    public boolean hasRequest(String pairSymbol) {
        return this.requests.containsKey(pairSymbol);
    }

    /**
     * Missing entries count as expired; a rate stored at time t stays fresh through t plus 300000
     * ms.
     */
    public final boolean isExpired(String key) {
        ExchangeRateManager.CachedRate cachedRate = (ExchangeRateManager.CachedRate) this.rates.get(key);
        return cachedRate == null ? true : cachedRate.getTimestamp() + CACHE_TTL_MS < System.currentTimeMillis();
    }

    public void onError(ExchangeRateRequest request, String error) {
        Iterator it = request.getListeners().iterator();

        while (it.hasNext()) {
            ExchangeRateManager.ExchangeRateListener listener = (ExchangeRateManager.ExchangeRateListener) it.next();
            listener.onFailure(error);
        }

        this.requests.remove(request.getPair().getSymbol());
        MessageUtils.logError("Exchange Rates error response received, error: " + error);
    }

    public void onResponse(ExchangeRateRequest request) {
        Double rate = request.getRate();
        this.cacheRate(request.getPair().getConid(), rate);
        if (request.getInversePair() != null) {
            Double inverseRate = request.getInverseRate();
            this.cacheRate(request.getInversePair().getConid(), inverseRate);
        }

        Iterator it = request.getListeners().iterator();

        while (it.hasNext()) {
            ExchangeRateManager.ExchangeRateListener listener = (ExchangeRateManager.ExchangeRateListener) it.next();
            listener.onResult(request.getRate());
        }

        this.requests.remove(request.getPair().getSymbol());
    }

    /**
     * The pair counts as stale when either its own rate or the inverse pair's is missing or old,
     * so one command for the pair refreshes both.
     */
    public void requestRate(CurrencyPair pair, CurrencyPair inversePair, ExchangeRateListener listener) {
        boolean isExpired = isExpired(pair.getConid());
        if (inversePair != null && isExpired(inversePair.getConid())) {
            isExpired = true;
        }

        if (!isExpired) {
            // Cached rates are still fresh, no request is sent
            listener.onRateCached();
        } else {
            ExchangeRateRequest request;
            synchronized (this.requests) {
                request = (ExchangeRateRequest) this.requests.get(pair.getSymbol());

                if (request == null) {
                    request = this.createRequest(pair, inversePair);
                }
            }

            // A running request keeps the listener; a finished one still in the map answers at
            // once with its rate.
            synchronized (request.getDone()) {
                if (!request.getDone().get()) {
                    if (listener != null) {
                        request.addListener(listener);
                    }
                    return;
                }
            }

            if (listener != null) {
                listener.onResult(request.getRate());
            }

        }
    }

    /**
     * Rounds to four decimals: 1.23456 becomes 1.2346.
     */
    public final double roundRate(double rate) {
        return Math.round(rate * 10000.0) / 10000.0;
    }

    /**
     * Registers the request before sending; the command asks for the pair's base against its
     * quote.
     */
    public final ExchangeRateRequest createRequest(CurrencyPair pair, CurrencyPair inversePair) {
        ExchangeRateRequest request = new ExchangeRateRequest(this, pair, inversePair);
        this.requests.put(pair.getSymbol(), request);
        Control.getInstance().sendMessage(ExchangeRateCommand.create(pair.getBase(), pair.getQuote()), request);
        return request;
    }

    static {
        // Five minutes, that is 300000 ms.
        CACHE_TTL_MS = TimeUnit.MINUTES.toMillis(5L);
        INSTANCE = new ExchangeRateManager();
    }

    public abstract static class ExchangeRateListener implements StringCallback {
        public abstract void onRateCached();
    }

    /**
     * Pairs a rate with the time it was stored; each getter throws NullPointerException if its
     * part is null.
     */
    public static class CachedRate extends MarginPair {
        public CachedRate(Double aDouble, Long aLong) {
            super(aDouble, aLong);
        }

        public Double getRate() {
            return (Double) Objects.requireNonNull(this.a);
        }

        public Long getTimestamp() {
            return (Long) Objects.requireNonNull(this.b);
        }
    }
}
