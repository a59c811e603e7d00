/*
 * Represents one in-flight increment lookup. It collects listeners, reads the increment from the
 * response payload and hands itself to CurrencyIncrementManager, which notifies the listeners. The
 * done flag marks that the result or failure is in, so late callers stop registering.
 */
package app.currency;

import app.command.ApiRequest;
import fix.message.ActionContext;
import fix.tag.FieldTags;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import utils.MessageUtils;

public class CurrencyIncrementRequest extends ApiRequest {
    public final AtomicBoolean done = new AtomicBoolean(false);
    public final List listeners = new CopyOnWriteArrayList();
    public CurrencyIncrementManager manager;
    public String key;
    public Integer increment;

    public CurrencyIncrementRequest(CurrencyIncrementManager manager, String key) {
        this.manager = manager;
        this.key = key;
    }

    @Override
    public void failWithMessage(String error) {
        // done is set first so a caller checking concurrently does not register after onError has
        // gone through the listeners.
        this.done.set(true);
        this.manager.onError(this, error);
        this.listeners.clear();
    }

    @Override
    public void dispatch(ActionContext context) {
        // Responses for keys that are no longer pending, for example after reset, are only logged.
        if (!this.manager.hasPendingRequest(this.key)) {
            MessageUtils.logWarning("Ignoring CurrencyIncrement message as the command has been removed from CurrencyIncrementDataManager.");
        } else {
            this.increment = FieldTags.INCREMENT.parse(context.getPayload());
            this.done.set(true);
            this.manager.onResponse(this);
            this.listeners.clear();
        }
    }

    public void addListener(CurrencyIncrementManager.CurrencyIncrementListener listener) {
        this.listeners.add(listener);
    }

    public String getKey() {
        return this.key;
    }

    public Integer getIncrement() {
        return this.increment;
    }

    public List getListeners() {
        return this.listeners;
    }

    public AtomicBoolean getDone() {
        return this.done;
    }
}
