/*
 * An abstract subscription that owns the FYI list table model and loads it through the client's
 * FYI manager. Binding a TableListFragment binds its table and sets the no-notifications empty
 * status. Subscribing sets the loading status, refreshes and fetches all entries. On success it
 * closes the model only if still subscribed and no other logout happened; on error it goes back to
 * the empty status. It registers with SubscriptionManager both in the constructor and on each
 * subscribe.
 */
package sab.gt.activity.fyi;

import app.client.SubscriptionManager;
import app.fyi.FYIManager;

import request.FyiRequestListener;

import java.util.List;

import app.activity.base.ActivityHost;
import app.shared.activity.base.BaseSubscription;
import shared.app.AutoLogoutMgr;
import shared.app.BaseClient;
import app.shared.fyi.BaseFyiSubscription;
import app.shared.fyi.FyiListTableModel;
import sab.gt.ui.table.TableListFragment;

/**
 * Subscription holding the table model of the FYI notification list.
 */
public abstract class FyiSubscription extends BaseFyiSubscription {

    /** Provides access to the FYI list table model */
    public static FyiListTableModel getModel(FyiSubscription subscription) { return subscription.model; }
    
    /** Table model of the FYI list */
    private final FyiListTableModel model;
    @Override public FyiListTableModel getTableModel() { return model; }

    public FyiSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
        // The model is created before registration, so getTableModel never returns null once the
        // subscription is built.
        model = new FyiListTableModel();
        SubscriptionManager.addSubscription(this);
    }

    @Override public boolean isSubscriptionAllowed() { return super.isSubscriptionAllowed() && BaseClient.getInstance().isReady(); }

    /**
     * Only TableListFragment hosts have a table to bind or unbind; other hosts are ignored, but
     * the empty status is still applied when binding.
     */
    @Override public void onFragmentUnbound(ActivityHost frag) { if (frag instanceof TableListFragment) ((TableListFragment)frag).unbindTable(); }

    @Override public void onFragmentBinding(ActivityHost frag) {
        if (frag instanceof TableListFragment) ((TableListFragment)frag).bindTable();
        model.applyEmptyStatus(FyiListTableModel.EmptyStatus.NO_NOTIFICATIONS);
    }

    @Override public void onSubscribe() {
        SubscriptionManager.addSubscription(this);
        // The model shows loading and refreshes before the fetch; if there is no FYI manager it
        // stays in the loading status.
        model.applyEmptyStatus(FyiListTableModel.EmptyStatus.LOADING);
        model.refreshAll();
        final FYIManager fyiManager = BaseClient.getInstance().getFyiManager();
        if (null != fyiManager) fyiManager.fetchAll(new FyiRequestListener() {
            @Override public void onSuccess(int totalSize, List data) {
                // The result is dropped if the subscription ended or another logout happened while
                // the fetch was running; only the log says so.
                if (isSubscribed() && !AutoLogoutMgr.isOtherLogout()) {
                    getModel(FyiSubscription.this).onClose();
                    logger().log("FyiSubscription subscribed", true);
                } else {
                    logger().log("FyiSubscription subscribe cancelled", true);
                }
            }
            @Override public void onError(String errMsg) {
                logger().err(errMsg);
                // After an error the list shows no notifications instead of loading.
                model.applyEmptyStatus(FyiListTableModel.EmptyStatus.NO_NOTIFICATIONS);
                model.refreshAll();
            }
            @Override public void onProgress(int progress) {
            }
        });
    }

    @Override public void onUnsubscribe() {
        model.onRefresh();
        logger().log("FyiSubscription unsubscribed", true);
    }
}
