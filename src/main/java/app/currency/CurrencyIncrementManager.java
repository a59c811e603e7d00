/*
 * Makes sure order-size increment lookups are sent only once per currency symbol. requestIncrement
 * finds or creates one CurrencyIncrementRequest per key, which sends a "CI" command through
 * Control. Callers that arrive while it runs are added as listeners, and those that find it
 * finished are answered from it. The request reports back through onResponse or onError, which
 * notify listeners and drop the key, so the next call sends a new lookup; no result is cached
 * here.
 */
package app.currency;

import control.Control;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import utils.MessageUtils;
import utils.StringCallback;

public class CurrencyIncrementManager {
    public static final CurrencyIncrementManager INSTANCE = new CurrencyIncrementManager();

    public Map pendingRequests = new ConcurrentHashMap();

    /**
     * Requests dropped here have their responses ignored in CurrencyIncrementRequest.dispatch.
     */
    public void reset() {
        this.pendingRequests.clear();
    }

    public boolean hasPendingRequest(String key) {
        return this.pendingRequests.containsKey(key);
    }

    public void onError(CurrencyIncrementRequest request, String error) {
        Iterator it = request.getListeners().iterator();

        while (it.hasNext()) {
            CurrencyIncrementManager.CurrencyIncrementListener listener = (CurrencyIncrementManager.CurrencyIncrementListener) it.next();
            listener.onFailure(error);
        }

        this.pendingRequests.remove(request.getKey());
        MessageUtils.logError("Currency Increment error response received, error: " + error);
    }

    public void onResponse(CurrencyIncrementRequest request) {
        Iterator it = request.getListeners().iterator();

        while (it.hasNext()) {
            CurrencyIncrementManager.CurrencyIncrementListener listener = (CurrencyIncrementManager.CurrencyIncrementListener) it.next();
            listener.onResult(request.getIncrement());
        }

        this.pendingRequests.remove(request.getKey());
    }

    public void requestIncrement(String key, CurrencyIncrementManager.CurrencyIncrementListener listener) {
        // Lookup and creation are atomic, so racing callers share one command.
        CurrencyIncrementRequest pendingRequest;
        synchronized (this) {
            pendingRequest = (CurrencyIncrementRequest) this.pendingRequests.get(key);
            if (pendingRequest == null) {
                pendingRequest = this.createRequest(key);
            }
        }

        // An unfinished request keeps the listener, and a finished one answers at once with its
        // increment; a null listener is skipped in both cases.
        synchronized (pendingRequest.getDone()) {
            if (!pendingRequest.getDone().get()) {
                if (listener != null) {
                    pendingRequest.addListener(listener);
                }

                return;
            }
        }

        if (listener != null) {
            listener.onResult(pendingRequest.getIncrement());
        }

    }

    /**
     * Registers the request before sending, so an immediate response finds it pending.
     */
    public final CurrencyIncrementRequest createRequest(String key) {
        CurrencyIncrementRequest request = new CurrencyIncrementRequest(this, key);
        this.pendingRequests.put(key, request);
        Control.getInstance().sendMessage(CurrencyIncrementCommand.create(key),
                request);
        return request;
    }

    public abstract static class CurrencyIncrementListener implements StringCallback {
    }
}
