/*
 * A progress-dialog state that fetches a notification's extended HTML and shows it in a dialog.
 * execute posts loadAndShow to the target, which finds the row by key and asks the FYI manager for
 * the setting by notification id. The reply is posted back through the target, stored on the item,
 * and shown with the activity's showDialog, or reported with a toast when empty. Errors and
 * cancellation both clear the target's state.
 */
package app.shared.fyi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import app.config.AppServices;
import feature.fyi.lib.model.HtmlReplyMessage;
import app.fyi.FYIManager;
import app.fyi.FyiNotificationItem;
import listeners.HtmlReplyListener;
import res.StringIds2;
import app.shared.activity.base.ActivityStateHost;
import shared.app.BaseClient;
import text.CoreUtils;
import utils.MessageUtils;

public class FyiExtendedHtmlTask extends ActivityStateHost.ProgressDialogState {

    // the host which owns the fyi table
    public FyiSubscription target;
    // key of the fyi row
    public String key;

    public FyiExtendedHtmlTask(String key, final FyiSubscription target) {
        // Qualified super call: the target is the enclosing instance of the inner
        // ProgressDialogState class.
        target.super(true);
        // Cancelling the dialog clears this state from the target, the same cleanup done on error
        // and on reply.
        setCancelAction(new Runnable() {
            @Override
            public void run() {
                target.clearStateAndNotify(FyiExtendedHtmlTask.this);
            }
        });
        this.target = target;
        this.key = key;
    }


    @Override
    public void execute() {
        // The load runs as a task posted to the target rather than inside execute itself.
        target.post(new Runnable() {
            @Override
            public void run() {
                loadAndShow();
            }
        });
    }

    public final void loadAndShow() {
        BaseFyiTableModelAdapter model = (BaseFyiTableModelAdapter) target.getTableModel().getListener();
        // No notification is taken when no row matches the key, as the row may be removed before
        // this runs.
        FyiTableRow row = model != null ? model.findRowByFyi(key) : null;
        FyiNotificationItem fyi = row != null ? row.getNotification() : null;

        // A missing adapter, row or notification all end here without a request.
        if (fyi == null) {
            return;
        }

        FYIManager fyiMgr = BaseClient.getInstance().getFyiManager();
        if (fyiMgr != null) {
            // The callback keeps both this task, to clear it later, and the notification item, to
            // store the reply.
            fyiMgr.fetchSetting(fyi.getId(), new FyiExtendedHtmlCallback(this, fyi));
        }
    }

    private void showError() {
        Toast.makeText(AppServices.getContextProvider().getContext(),
                StringIds2.fyi_extended_html_error, Toast.LENGTH_LONG).show();
    }

    public class FyiExtendedHtmlCallback implements HtmlReplyListener {

        private final FyiExtendedHtmlTask task;
        private final FyiNotificationItem item;

        public FyiExtendedHtmlCallback(FyiExtendedHtmlTask task, FyiNotificationItem item) {
            this.task = task;
            this.item = item;
        }

        @Override
        public void onReply(final HtmlReplyMessage message) {

            // The reply is posted to the target rather than handled in the listener call.
            target.post(new FyiExtendedHtmlRunnable(this, message));
        }

        public final void showDocument(HtmlReplyMessage message) {
            String html = message.getHtml();
            // The HTML is stored on the item even if the activity is gone and no dialog is shown.
            item.setLabel(html);
            // With no activity the state is not cleared here and nothing is shown.
            if (target.activity() != null) {
                target.clearStateAndNotify(task);

                // An empty reply gives an error toast instead of an empty dialog.
                if (CoreUtils.isEmpty(html)) {
                    FyiExtendedHtmlTask.this.showError();
                    return;
                }

                // show the extended html in a dialog of the activity
                Activity a = target.activity();
                if (a != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("extended_html", html);
                    // The HTML travels in the bundle under the extended_html key for the
                    // activity's dialog creation.
                    a.showDialog(99, bundle);
                }
            }
        }

        @Override
        public void onError(String message) {
            // Errors only clear the state and log; unlike an empty reply, no toast is shown.
            target.clearStateAndNotify(task);
            MessageUtils.logError(message);
        }

        @Override
        public void onStateChanged(int state) {
            // ignore state updates
        }

        public class FyiExtendedHtmlRunnable implements Runnable {
            private final FyiExtendedHtmlCallback callback;
            private final HtmlReplyMessage message;

            public FyiExtendedHtmlRunnable(FyiExtendedHtmlCallback callback, HtmlReplyMessage message) {
                this.callback = callback;
                this.message = message;
            }

            @Override
            public void run() {
                callback.showDocument(message);
            }
        }
    }
}
