/*
 * Represents one in-flight currency lookup for a single key. It holds the listeners that wait for
 * it, parses the response into currency symbols and CurrencyPair objects, and hands itself back to
 * AvailableCurrenciesManager. The done flag, checked by the manager under the flag's own monitor,
 * tells callers whether to wait or to read the result directly.
 */
package app.currency;

import app.command.ApiRequest;
import fix.message.ActionContext;
import fix.message.MessageUtil;
import fix.message.TagValue;
import fix.tag.FieldTags;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import utils.MessageUtils;
import utils.ObjectVector;

public class AvailableCurrenciesRequest extends ApiRequest {
    public final AtomicBoolean done = new AtomicBoolean(false);
    /**
     * Pairs already cached by requestPairsForKeys, appended to the parsed pairs; null for
     * single-key lookups.
     */
    public final List extraPairs;
    public List listeners = new CopyOnWriteArrayList();
    public AvailableCurrenciesManager manager;
    public String key;
    public List pairs;
    public List currencies;

    public AvailableCurrenciesRequest(AvailableCurrenciesManager manager, String key, List pairs) {
        this.manager = manager;
        this.key = key;
        this.extraPairs = pairs;
    }

    @Override
    public void failWithMessage(String error) {
        // Marked done first so callers arriving during failure handling do not register listeners
        // that onError has already passed.
        this.done.set(true);
        this.manager.onError(this, error);
    }

    @Override
    public void dispatch(ActionContext context) {
        // A response for a key that is no longer pending, for example after
        // AvailableCurrenciesManager.reset, is only logged.
        if (!this.manager.hasPendingRequest(this)) {
            MessageUtils.logWarning("Ignoring Available Currencies message as the command has been removed from AvailableCurrenciesDataManager.");
        } else {
            this.currencies = new ArrayList();
            Iterator it = MessageUtil.parseRows(new int[]{FieldTags.CURRENCY.getId()}, context.getMessage(), false).iterator();

            while(it.hasNext()) {
                ObjectVector vector = (ObjectVector)it.next();
                TagValue tv = (TagValue)vector.get(0);
                this.currencies.add(tv.getValue());
            }

            // Rows that CurrencyPair.parse rejects are skipped, so the list holds only complete
            // pairs.
            this.pairs = new ArrayList();
            it = MessageUtil.parseRows(AvailableCurrenciesManager.CURRENCY_TAGS, context.getMessage(), false).iterator();

            while(it.hasNext()) {
                ObjectVector vector = (ObjectVector)it.next();
                CurrencyPair pair = CurrencyPair.parse(vector);
                if (pair != null) {
                    this.pairs.add(pair);
                }
            }

            if (this.extraPairs != null) {
                this.pairs.addAll(this.extraPairs);
            }

            // Set before onResponse so callers that find the request afterwards read pairs
            // directly, instead of adding a listener that the notification loop would miss. The
            // list is cleared only after all listeners have run.
            this.done.set(true);
            this.manager.onResponse(this);
            this.listeners.clear();
        }
    }

    public void addListener(AvailableCurrenciesManager.AvailableCurrenciesListener listener) {
        this.listeners.add(listener);
    }

    public List getPairs() {
        return this.pairs;
    }

    public List getListeners() {
        return this.listeners;
    }

    public List getCurrencies() {
        return this.currencies;
    }

    public String getKey() {
        return this.key;
    }

    public AtomicBoolean getDone() {
        return this.done;
    }
}
