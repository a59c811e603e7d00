/*
 * A progress-dialog state that loads a notification's disclaimer text and passes it to the target.
 * execute posts loadAndRefresh, which finds the row by key and calls requestDetailAction on the
 * FYI manager with the notification type. The reply is posted back through the target; the
 * disclaimer found for the item's type is stored as the item's extra. If it is non-empty, the
 * target's requestDisclaimer is called with the origin and key. Errors and cancellation both clear
 * the target's state.
 */
package app.shared.fyi;

import android.widget.Toast;

import app.config.AppServices;
import feature.fyi.lib.model.DisclaimerMessage;
import feature.fyi.lib.model.MessageListener;
import app.fyi.FYIManager;
import app.fyi.FyiNotificationItem;
import res.StringIds2;
import app.shared.activity.base.ActivityStateHost;
import shared.app.BaseClient;
import text.CoreUtils;
import utils.MessageUtils;

public class FyiRefreshTask extends ActivityStateHost.ProgressDialogState {

    // the host which owns the fyi table
    public FyiSubscription target;
    // the origin passed on with the disclaimer request
    public BaseFyiTableModelAdapter.Origin origin;
    // key of the fyi row
    public String key;

    public FyiRefreshTask(BaseFyiTableModelAdapter.Origin origin, String key, final FyiSubscription target) {
        // Qualified super call: the target is the enclosing instance of the inner
        // ProgressDialogState class.
        target.super(true);
        setCancelAction(new Runnable() {
            @Override
            public void run() {
                target.clearStateAndNotify(FyiRefreshTask.this);
            }
        });
        this.target = target;
        this.origin = origin;
        this.key = key;
    }


    @Override
    public void execute() {
        // The load runs as a task posted to the target, not inside execute.
        target.post(new Runnable() {
            @Override
            public void run() {
                loadAndRefresh();
            }
        });
    }

    public final void loadAndRefresh() {
        BaseFyiTableModelAdapter model = (BaseFyiTableModelAdapter) target.getTableModel().getListener();
        // No item is taken if no row matches the key.
        FyiTableRow row = model != null ? model.findRowByFyi(key) : null;
        FyiNotificationItem fyi = row != null ? row.getNotification() : null;

        // A missing adapter, row or notification all end here without a request.
        if (fyi == null) {
            return;
        }

        FYIManager fyiMgr = BaseClient.getInstance().getFyiManager();
        if (fyiMgr != null) {
            // The request is keyed by notification type, and deliverModel later searches the reply
            // with the same type.
            fyiMgr.requestDetailAction(fyi.getType(), new FyiRefreshCallback(this, fyi));
        }
    }

    public final void showError() {
        Toast.makeText(AppServices.getContextProvider().getContext(),
                StringIds2.fyi_disclaimer_error, Toast.LENGTH_LONG).show();
    }

    public class FyiRefreshCallback implements MessageListener {

        private final FyiRefreshTask task;
        private final FyiNotificationItem item;

        public FyiRefreshCallback(FyiRefreshTask task, FyiNotificationItem item) {
            this.task = task;
            this.item = item;
        }

        @Override
        public void onMessage(final DisclaimerMessage message) {

            // The reply is posted to the target instead of being handled inside the listener call.
            target.post(new FyiRefreshCallbackRunnable(this, message));
        }

        public final void deliverModel(DisclaimerMessage message) {
            String disclaimer = FYIManager.findDisclaimer(message, item.getType());
            // The extra is stored even when no activity is present and nothing further happens.
            item.setExtra(disclaimer);
            // With no activity, state is not cleared and no disclaimer is requested.
            if (target.activity() != null) {
                target.clearStateAndNotify(task);

                if (CoreUtils.isEmpty(disclaimer)) {
                    FyiRefreshTask.this.showError();
                    return;
                }

                // The adapter is looked up again at delivery time; if there is none by then,
                // nothing is requested.
                BaseFyiTableModelAdapter model = (BaseFyiTableModelAdapter) target.getTableModel().getListener();
                if (model != null) {
                    target.requestDisclaimer(model, disclaimer, origin, key);
                }
            }
        }

        @Override
        public void onError(String message) {
            // Errors clear the state and log only; an empty disclaimer instead shows the toast.
            target.clearStateAndNotify(task);
            MessageUtils.logError(message);
        }

        @Override
        public void onProgress(int state) {
            // ignore state updates
        }

        public class FyiRefreshCallbackRunnable implements Runnable {
            private final FyiRefreshCallback callback;
            private final DisclaimerMessage message;

            public FyiRefreshCallbackRunnable(FyiRefreshCallback callback, DisclaimerMessage message) {
                this.callback = callback;
                this.message = message;
            }

            @Override
            public void run() {
                callback.deliverModel(message);
            }
        }
    }
}
