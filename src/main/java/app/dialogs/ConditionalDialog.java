/*
 * Serves as the base for dialogs that are shown only while isComplete is false; once it is true,
 * the dismiss action runs instead of showing. It also owns an optional loading area. initLoading
 * finds the loading view and creates the MessageViewHolder that reload and setLoaderRequest use,
 * so it must run before either of them.
 */
package app.dialogs;

import android.app.Activity;
import android.view.View;

import app.config.AppServices;
import app.net.ServiceResponse;
import res.ViewIds;
import shared.app.BaseAlertDialog;
import app.shared.persistent.PersistentStoreApi;

public abstract class ConditionalDialog extends BaseAlertDialog implements
        DialogCallbacks {
    public final Activity activity;
    public final int dialogId;

    public View loadingView;
    public MessageViewHolder loader;

    public ConditionalDialog(final Activity activity, final int dialogId) {
        super(activity);

        this.activity = activity;
        this.dialogId = dialogId;
    }

    public static PersistentStoreApi getStorage() {
        return AppServices.getStore();
    }

    @Override
    public abstract boolean isComplete();

    public void reload() {
        loader.hideLoading();
    }

    public void initLoading() {
        loadingView = findViewById(ViewIds.loading_view);
        loadingView.setVisibility(View.VISIBLE);

        loader = new MessageViewHolder(getContentView());
        loader.bindContent(null);
    }

    /**
     * Returns true when the dialog was asked to show through the activity's managed dialog id, and
     * false when the condition was already met.
     */
    public boolean showIfNeeded() {
        final boolean complete = isComplete();
        if (complete) {
            final Runnable action = getDismissAction();
            if (action != null) {
                action.run();
            }
        } else {
            activity.showDialog(dialogId);
        }

        return !complete;
    }

    public void setLoaderRequest(ServiceResponse request) {
        loader.bindContent(request);
    }

    @Override
    public void show() {
        // When isOwnerDestroyed reports true, nothing happens: the dialog is not shown and the
        // dismiss action does not run.
        if (isOwnerDestroyed()) {
            return;
        }

        if (isComplete()) {
            final Runnable action = getDismissAction();
            if (action != null) {
                action.run();
            }
        } else {
            super.show();
        }
    }
}
