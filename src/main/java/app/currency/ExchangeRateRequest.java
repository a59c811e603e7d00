/*
 * Represents one in-flight rate lookup for a pair and its optional inverse pair. It collects
 * listeners, reads the rate from the response payload and hands itself to ExchangeRateManager,
 * which caches the rate and notifies the listeners. The done flag tells late callers to read the
 * rate directly instead of waiting.
 */
package app.currency;

import app.command.ApiRequest;
import fix.message.ActionContext;
import fix.tag.FieldTags;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import utils.MessageUtils;

public class ExchangeRateRequest extends ApiRequest {
    public final AtomicBoolean done = new AtomicBoolean(false);
    public final List listeners = new CopyOnWriteArrayList();
    public ExchangeRateManager manager;
    public CurrencyPair pair;
    public CurrencyPair inversePair;
    public Double rate;

    public ExchangeRateRequest(ExchangeRateManager manager, CurrencyPair pair, CurrencyPair inversePair) {
        this.manager = manager;
        this.pair = pair;
        this.inversePair = inversePair;
    }

    @Override
    public void failWithMessage(String error) {
        this.done.set(true);
        this.manager.onError(this, error);
        this.listeners.clear();
    }

    @Override
    public void dispatch(ActionContext context) {
        // Checked by pair symbol, so a response that arrives after the manager's reset only logs a
        // warning.
        if (!this.manager.hasRequest(this.pair.getSymbol())) {
            MessageUtils.logWarning("Ignoring Exchange Rates message as the command has been removed from AvailableCurrenciesDataManager.");
        } else {
            // done is set before onResponse so callers that find the request afterwards read the
            // rate directly; listeners are cleared once they have been notified.
            this.rate = FieldTags.RATE.parse(context.getPayload());
            this.done.set(true);
            this.manager.onResponse(this);
            this.listeners.clear();
        }
    }

    public void addListener(ExchangeRateManager.ExchangeRateListener listener) {
        this.listeners.add(listener);
    }

    public Double getRate() {
        return this.rate;
    }

    public List getListeners() {
        return this.listeners;
    }

    /**
     * Reciprocal of the received rate, cached for the inverse pair: 1.25 gives 0.8.
     */
    public Double getInverseRate() {
        return 1.0 / this.rate;
    }

    public CurrencyPair getInversePair() {
        return this.inversePair;
    }

    public CurrencyPair getPair() {
        return this.pair;
    }

    public AtomicBoolean getDone() {
        return this.done;
    }
}
