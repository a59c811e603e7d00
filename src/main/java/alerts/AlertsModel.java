/*
 * Keeps one account's alert records up to date. subscribe stores the order listener, sends a
 * lookup request for the account through the shared Control and keeps the returned subscription
 * id. Each reply arrives at onSuccess and goes to the base processor's onUpdate; createRecord and
 * getRecordId are the alert-specific hooks it overrides. unsubscribe clears the account and sends
 * an empty-account lookup with a throwaway listener that clears the subscription on either
 * outcome.
 */
package alerts;

import account.Account;
import control.Control;
import fix.message.ApiMessage;
import orders.OrdersListener2;
import fix.tag.FieldTags;
import text.Logger;
import utils.OrderProcessor;

/**
 * The alerts of one account as an order model (what Control.newPendingState gives the alert lists
 * and the chart trader): the lookup subscription and the alert records keyed by ALERT_ID.
 */
public class AlertsModel extends OrderProcessor implements AlertsListener
{
    /**
     * Null until subscribe has sent its lookup, and reset to null by unsubscribe and by onFailure.
     */
    public Account account;
    /**
     * Id returned by the last sendMessage; resubscribe hands the previous one to
     * forwardToDispatcher before replacing it, and unsubscribe's cleanup sets it to null.
     */
    public String subscriptionId;

    public Account getAccount()
    {
        return account;
    }

    public void subscribe(Account a, OrdersListener2 l)
    {
        setListener(l);
        resubscribe(a.getAccountId(), this);
        this.account = a;
    }

    public void subscribeAccount(Account a, OrdersListener2 l)
    {
        subscribe(a, l);
    }

    public void unsubscribeAccount()
    {
        unsubscribe();
    }

    /** The alert record of the given alert id, or null. */
    public Alert getAlert(Object alertId)
    {
        return (Alert) findState(alertId);
    }

    public final void resubscribe(String acctId, AlertsListener listener)
    {
        // On the first subscription this passes null, as no lookup has been sent yet.
        getSharedControl().forwardToDispatcher(subscriptionId);
        AlertRequest2 ar = AlertRequest2.newLookupRequest(acctId);
        AlertListenerWrapper ctx = new AlertListenerWrapper(listener);
        subscriptionId = getSharedControl().sendMessage(ar, ctx);
    }


    public void unsubscribe()
    {
        account = null;
        // Both outcomes run cleanup, so the subscription id is cleared whether the empty-account
        // lookup succeeds or fails.
        AlertsListener dummy = new AlertsListener()
        {
            @Override
            public void onFailure(String msg)
            {
                cleanup();
                getErrorLogger(AlertsModel.this).err("IAlertsProcessor.fail requestAlerts " +
                        "fail: " + msg);
            }

            @Override
            public void onSuccess(AlertResponse alertResponse)
            {
                cleanup();

                if (getExtLogger(AlertsModel.this).extLogEnabled())
                {
                    getInfoLogger(AlertsModel.this).log("IAlertsProcessor.onAlerts unsubscribeAlerts "
                            + "OK");
                }
            }

            public void cleanup()
            {
                getControl().forwardToDispatcher(getSubscriptionId(AlertsModel.this));
                setSubscriptionId(AlertsModel.this, null);
                // A wrapper with a null listener is built only to be passed to unsetCommand.
                getControl().unsetCommand(new AlertListenerWrapper(null));
            }
        };

        resubscribe("", dummy);
        setListener(null);
    }


    @Override
    public void onData(Object data)
    {
    }


    @Override
    public String getStorageName()
    {
        return "AlertsStorage";
    }


    @Override
    public void onFailure(String msg)
    {
        getLogger().err(".fail requestAlerts fail: " + msg);
        OrdersListener2 l = getListener();
        // The listener may be null, as unsubscribe sets it to null.
        if (l != null)
        {
            l.onError(msg);
        }
        account = null;
    }


    @Override
    public void onSuccess(AlertResponse ar)
    {

        if (getLogger().extLogEnabled())
        {
            getLogger().log(".onAlerts requestAlerts OK: " + ar);
            getLogger().log(".onAlerts " + ar.getOrders().size() + " alert records.");
        }
        onUpdate(ar);
    }


    @Override
    public Long getRecordId(ApiMessage msgID)
    {
        // Alert records are keyed by their ALERT_ID tag value.
        return FieldTags.ALERT_ID.get(msgID);
    }


    @Override
    public Alert createRecord(ApiMessage msg)
    {
        return new Alert(msg);
    }

    public static Control getControl() {
        return getSharedControl();
    }

    /**
     * These three logger helpers all return the same getLogger() of the given model, and
     * getControl is just getSharedControl, that is Control.getInstance().
     */
    public static Logger getErrorLogger(AlertsModel alertsSubscriber) {
        return alertsSubscriber.getLogger();
    }

    public static Logger getExtLogger(AlertsModel alertsSubscriber) {
        return alertsSubscriber.getLogger();
    }

    public static Logger getInfoLogger(AlertsModel alertsSubscriber) {
        return alertsSubscriber.getLogger();
    }

    public static String getSubscriptionId(AlertsModel alertsSubscriber) {
        return alertsSubscriber.subscriptionId;
    }

    public static void setSubscriptionId(AlertsModel alertsSubscriber, String subscriptionId) {
        alertsSubscriber.subscriptionId = subscriptionId;
    }

    public static Control getSharedControl() {
        return Control.getInstance();
    }
}
