/*
 * Loads and holds the expiration list of one symbol's option chain. load sends through Control
 * either a refresh request for the symbol or an expirations request. The reply stores the exchange
 * list, the current exchange and the current expiration. It then rebuilds chains with one
 * ChainExpiration per expiration, each of which fetches its own strikes later through its own
 * load. Until a load succeeds, exchanges and currentExpiration are null and expirations is empty.
 */
package chart2;

import java.util.ArrayList;
import java.util.List;

import control.Control;
import text.CoreUtils;

public class OptionChain {
    public final String symbol;
    public final String tradingClass;
    public final String exchange;
    /**
     * Starts as the constructor value and is sent with the expirations request. After each
     * successful load it is replaced by the server's current_exchange.
     */
    public String currentExchange;
    public List<String> exchanges;
    public ExpirationData currentExpiration;
    public boolean loaded;
    public final List<ChainExpiration> chains = new ArrayList<>();
    public List<ExpirationData> expirations = new ArrayList<>();

    public OptionChain(String symbol, String tradingClass, String exchange, String currentExchange) {
        this.symbol = symbol;
        this.tradingClass = tradingClass;
        this.exchange = exchange;
        this.currentExchange = currentExchange;
    }

    public String getCurrentExchange() {
        return currentExchange;
    }

    public ExpirationData getCurrentExpiration() {
        return currentExpiration;
    }

    public List<String> getExchanges() {
        return exchanges;
    }

    public List<ExpirationData> getExpirations() {
        return expirations;
    }

    public List<ChainExpiration> getChains() {
        return chains;
    }

    public void load(boolean refresh, ChainLoadListener listener) {
        // Once loaded is true, every call, whether refresh is true or false, reports success at
        // once and sends nothing.
        if (loaded) {
            if (listener != null) {
                listener.onSuccess();
            }
            return;
        }

        // The expirations request carries the trading class when it is not blank and the symbol
        // otherwise.
        OptionRequest request = refresh ? OptionRequest.createRefreshRequest(symbol) :
                OptionRequest.createExpirationsRequest(CoreUtils.isNotBlank(tradingClass) ? tradingClass : symbol, exchange, currentExchange);

        Control.getInstance().sendOrderCancelRequest(request, new ExpirationsListener() {
            @Override
            public void onError(String errorMessage) {
                if (listener != null) {
                    listener.onError(errorMessage);
                }
            }

            @Override
            public void onExpirations(List<String> exchanges, String currentExchange, List<ExpirationData> expirationData, ExpirationData currentExpiration) {
                setExchanges(exchanges);
                setCurrentExchange(currentExchange);
                setExpirations(expirationData);
                setCurrentExpiration(currentExpiration);

                // Cleared first, so chains matches only the latest expiration list; earlier
                // ChainExpiration objects and their loaded strikes are dropped.
                chains.clear();
                for (ExpirationData expiration : expirationData) {
                    ChainExpiration chain = new ChainExpiration(OptionChain.this, expiration);
                    chains.add(chain);
                }

                // An error leaves loaded false, so the next load sends a new request.
                setLoaded(true);

                if (listener != null) {
                    listener.onSuccess();
                }
            }
        });
    }

    private void setCurrentExchange(String currentExchange) {
        this.currentExchange = currentExchange;
    }

    private void setCurrentExpiration(ExpirationData currentExpiration) {
        this.currentExpiration = currentExpiration;
    }

    private void setExchanges(List<String> exchanges) {
        this.exchanges = exchanges;
    }

    private void setExpirations(List<ExpirationData> expirationData) {
        this.expirations = expirationData;
    }

    private void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
