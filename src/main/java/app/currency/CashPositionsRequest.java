/*
 * Receives cash-position messages for CashPositionsManager. Each message is split into rows, the
 * rows become CashBalance objects keyed by symbol, and the result goes to onUpdate together with
 * whether it is a full snapshot. The listeners registered here are the ones that manager notifies.
 */
package app.currency;

import app.command.ApiRequest;
import app.command.CommandFlags;
import fix.message.ActionContext;
import fix.message.MessageUtil;
import fix.tag.FieldTags;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import text.CoreUtils;
import utils.MessageUtils;
import utils.ObjectVector;

public class CashPositionsRequest extends ApiRequest implements CommandFlags {
    public CashPositionsManager manager;
    public List listeners = new CopyOnWriteArrayList();

    public CashPositionsRequest(CashPositionsManager manager) {
        this.manager = manager;
    }

    @Override
    public void failWithMessage(String error) {
        // Listeners are cleared after failing, so later updates to this request do not call them
        // again.
        this.manager.onError(error, this.listeners);
        this.listeners.clear();
    }

    @Override
    public void dispatch(ActionContext context) {
        if (!this.manager.isSubscribed()) {
            MessageUtils.logWarning("Ignoring Cash Positions message as the command has been removed from AvailableCurrenciesDataManager.");
        } else {
            // A message carrying a non-blank subscription id is treated as a full snapshot; any
            // other message is an incremental update.
            boolean isFull = CoreUtils.isNotBlank(FieldTags.SUBSCRIPTION_ID.parse(context.getPayload()));
            Map map = new HashMap();
            Iterator it = MessageUtil.parseRows(AvailableCurrenciesManager.CURRENCY_TAGS, context.getMessage(), false).iterator();

            while (it.hasNext()) {
                ObjectVector vector = (ObjectVector) it.next();
                // Rows that CashBalance.parse rejects are dropped; if two rows share a symbol, the
                // later one wins.
                CashBalance balance = CashBalance.parse(vector);
                if (balance != null) {
                    map.put(balance.getSymbol(), balance);
                }
            }

            this.manager.onUpdate(map, isFull, this);
        }
    }

    public void addListener(CashPositionsManager.CashPositionsListener listener) {
        this.listeners.add(listener);
    }

    public List getListeners() {
        return this.listeners;
    }
}
