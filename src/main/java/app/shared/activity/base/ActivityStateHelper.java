package app.shared.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import app.shared.persistent.SharedPersistentStorage;

import sab.gt.activity.fyi.NotificationActivity;

/**
 * Short messages of an {@link ActivityStateHost}: a toast, a message with a link to a help page,
 * and opening the notifications (bulletins) screen. Each goes through the host's states, so it
 * shows on whatever activity is bound.
 */
public class ActivityStateHelper {
    public final ActivityStateHost host;
    public final ActivityStateHost.ToastState toast;
    public final ActivityStateHost.ActionMessageState message;
    public String lastText;

    public ActivityStateHelper(ActivityStateHost host) {
        this.host = host;
        this.toast = host.new ToastState();
        this.message = host.new ActionMessageState();
    }

    /** Shows the last message again as a toast. */
    public void show() {
        if (lastText != null) {
            toast.setText(lastText, Toast.LENGTH_LONG);
        }
    }

    /** Shows the text with the label and address of the help page (a web-app file). */
    public void show(String text, String page, String linkLabel) {
        lastText = text;
        String url = SharedPersistentStorage.getInstance().getWebAppFileUrl(page);
        message.showMessage(url != null ? text + "\n" + linkLabel + ": " + url : text);
    }

    /** Opens the notifications screen, where the bulletins are. */
    public void showBulletin(Object bulletin) {
        host.new ActivityActionState() {
            @Override
            public void onActivity(Activity activity) {
                activity.startActivity(new Intent(activity, NotificationActivity.class));
            }
        }.startAction();
    }
}
