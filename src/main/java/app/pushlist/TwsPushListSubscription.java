/*
 * Subscription state holder for the push list screen: it owns one PushTableModel and registers
 * itself with SubscriptionManager as soon as it is built. Fragment binding and unbinding are
 * forwarded to the fragment's table, and the subscribe callbacks each call into the model and
 * write a log line.
 */
package app.pushlist;

import app.client.SubscriptionManager;
import app.push2.PushTableModel;
import app.activity.base.ActivityHost;
import sab.gt.activity.raltara.TwsPushFragment;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;

import utils.MessageUtils;

public class TwsPushListSubscription extends ActivityStateHost {

    public final PushTableModel pushListModel;

    public TwsPushListSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
        pushListModel = new PushTableModel();
        SubscriptionManager.addSubscription(this);
    }

    public PushTableModel getPushListModel() {
        return pushListModel;
    }

    @Override
    public void onFragmentUnbound(ActivityHost fragment) {
        super.onFragmentUnbound(fragment);
        ((TwsPushFragment) fragment).unbindTable();
    }

    @Override
    public void onFragmentBinding(ActivityHost fragment) {
        // The bound host must be a TwsPushFragment; its table is attached only after the base
        // binding has run.
        super.onFragmentBinding(fragment);
        ((TwsPushFragment) fragment).bindTable();
    }

    @Override
    public void onSubscribed() {
        pushListModel.onClose();
        MessageUtils.logWithFlag("TwsPushListSubscription subscribed", true);
    }

    @Override
    public void onUnsubscribed() {
        pushListModel.onRefresh();
        MessageUtils.logWithFlag("TwsPushListSubscription un-subscribed", true);
    }
}
