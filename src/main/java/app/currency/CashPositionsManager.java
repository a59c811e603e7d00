/*
 * Keeps the account's cash balances per currency symbol from a cash-positions subscription.
 * requestPositions subscribes once through Control and stores the CashPositionsRequest that marks
 * the subscription live. Each update that request parses comes back through onUpdate, which merges
 * it into positions and passes the whole map to every registered listener. A balance flagged in an
 * update sets the base currency in AvailableCurrenciesManager. unsubscribe ends the subscription,
 * and reset also drops the balances.
 */
package app.currency;

import control.Control;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import utils.MessageUtils;
import utils.StringCallback;

public class CashPositionsManager {
    public static final CashPositionsManager INSTANCE = new CashPositionsManager();

    /**
     * Non-null exactly while subscribed; CashPositionsRequest.dispatch ignores updates once it is
     * null.
     */
    public CashPositionsRequest request;
    public final Map positions = new ConcurrentHashMap();
    /**
     * Id returned by Control.sendMessage for the subscription, handed back to the dispatcher when
     * unsubscribing.
     */
    public String subscriptionId;

    public void reset() {
        this.unsubscribe();
        this.positions.clear();
    }

    /**
     * Uses subscriptionId before clearing it, and does nothing when no request is held.
     */
    public final void unsubscribe() {
        if (this.request != null) {
            Control.getInstance().forwardToDispatcher(this.subscriptionId);
            this.subscriptionId = null;
            Control.getInstance().unsetCommand(this.request);
            this.request = null;
        }

    }

    public boolean isSubscribed() {
        return this.request != null;
    }

    /**
     * A full update replaces the map's contents. Otherwise known balances are updated in place and
     * their keys are removed from newPositions, so only new symbols are added. With positions
     * {USD:100} and update {USD:80, EUR:5}, the existing USD object becomes 80 and EUR is
     * inserted. The caller's newPositions map is modified.
     */
    public final void updatePositions(Map newPositions, boolean fullUpdate) {
        if (fullUpdate) {
            this.positions.clear();
            Iterator it = newPositions.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                CashBalance currency = (CashBalance) entry.getValue();
                this.registerCurrencyFlag(currency);
                this.positions.put((String) entry.getKey(), currency);
            }
        } else {
            // Update known balances in place, then add the currencies not seen before
            for (Iterator it = this.positions.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                String currencyKey = (String) entry.getKey();
                CashBalance newCurrency = (CashBalance) newPositions.get(currencyKey);
                if (newCurrency != null) {
                    this.registerCurrencyFlag(newCurrency);
                    CashBalance currency = (CashBalance) entry.getValue();
                    if (currency != null) {
                        currency.updateAmount(newCurrency);
                        newPositions.remove(currencyKey);
                    }
                }
            }

            if (!newPositions.isEmpty()) {
                for (Iterator it = newPositions.values().iterator(); it.hasNext(); ) {
                    this.registerCurrencyFlag((CashBalance) it.next());
                }
                this.positions.putAll(newPositions);
            }
        }

    }

    public void onError(String error, List listeners) {
        Iterator it = listeners.iterator();

        while (it.hasNext()) {
            CashPositionsListener listener = (CashPositionsListener) it.next();
            listener.onFailure(error);
        }

        MessageUtils.logError("CashPositionsCommand error response received, error: " + error);
    }

    /**
     * Listeners get the live positions map, not a copy, so they also see later updates.
     */
    public void onUpdate(Map newPositions, boolean fullUpdate, CashPositionsRequest request) {
        this.updatePositions(newPositions, fullUpdate);
        Iterator it = request.getListeners().iterator();

        while (it.hasNext()) {
            CashPositionsListener listener = (CashPositionsListener) it.next();
            listener.onResult(this.positions);
        }

    }

    /**
     * With flag false no request object is made and null is returned; a non-null id still replaces
     * subscriptionId.
     */
    public final CashPositionsRequest subscribe(boolean flag) {
        CashPositionsRequest postRequest = null;
        if (flag) {
            postRequest = new CashPositionsRequest(this);
        }

        String id = Control.getInstance().sendMessage(CashPositionsCommand.create(flag), postRequest);
        if (id != null) {
            this.subscriptionId = id;
        }

        return postRequest;
    }

    public final void registerCurrencyFlag(CashBalance currency) {
        if (currency.isFlagged()) {
            AvailableCurrenciesManager.INSTANCE.setBaseCurrency(currency.getSymbol());
        }

    }

    /**
     * The first call subscribes, and later calls reuse that subscription. A listener is registered
     * for future updates and, when balances are already known, is also answered at once with the
     * current map.
     */
    public void requestPositions(CashPositionsListener listener) {
        CashPositionsRequest request = this.request;
        if (request == null) {
            request = this.subscribe(true);
            this.request = request;
        }

        if (listener != null) {
            if (request != null) {
                request.addListener(listener);
            }

            if (!this.positions.isEmpty()) {
                listener.onResult(this.positions);
            }
        }
    }

    /**
     * Clears the balances, sends a "CP" message without init and without a request object, then
     * ends the current subscription if one exists.
     */
    public void refresh() {
        this.positions.clear();
        this.subscribe(false);
        this.unsubscribe();
    }

    public abstract static class CashPositionsListener implements StringCallback {
    }
}
