/*
 * Turns incoming FYI push messages into Android system notifications. handleFyiMessage is the
 * entry point: it drops the message while a paid login is in the foreground, otherwise reads the
 * badge count and ID from the JSON payload, fills in a default title and text, and calls
 * showNotification. showNotification wraps a launch intent for the main activity in a
 * PendingIntent and posts the notification through FyiNotifications. The singleton also offers a
 * listener that can be registered on an FYIManager but reacts to no callback.
 */
package app.shared.fyi;

import app.config.AppServices;
import app.config.SessionController;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import feature.fyi.lib.model.FYINotification;

import app.fyi.FYIManager;
import app.fyi.FyiCallback;

import app.shared.util.BadgeCounter;
import app.shared.util.BaseUIUtil;
import app.shared.util.NotificationIcons;
import app.shared.util.TwsLog;

import shared.app.BaseTwsPlatform;
import shared.app.FyiNotifications;

import text.CoreUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FyiNotificationLogic
{
    /**
     * Created by the first getInstance call; later calls return the same object unless this public
     * field is reassigned.
     */
    public static FyiNotificationLogic instance;
    public static FyiNotificationLogic getInstance()
    {
        if (instance == null) {
            instance = new FyiNotificationLogic();
        }
        return instance;
    }

    public static Application getApplication() {
        return AppServices.getInstance().getApplication();
    }

    public static NotificationManager getNotificationManager()
    {
        return (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Registration and removal both pass the final noOpListener, so removeListener gets the exact
     * reference that addListener stored.
     */
    public void registerListener(FYIManager manager) {
        manager.addListener(noOpListener);
    }

    public void unregisterListener(FYIManager manager) {
        manager.removeListener(noOpListener);
    }

    /**
     * Listener that ignores all FYI events.
     */
    public final FyiCallback noOpListener = new FyiCallback()
    {
        @Override
        public void onListLoaded(List notifications) {
        }
        @Override
        public void onCountChanged(int newCount) {
        }
        @Override
        public void onNotification(FYINotification notification, List temporaries) {
        }
        @Override
        public void onListUpdated(List changeSet) {
        }
        @Override
        public void onClear() {
        }
    };

    /**
     * A null json yields no notification: getFyiId then fails inside its outer catch and returns
     * "", so the empty-ID branch is taken.
     */
    public static void handleFyiMessage(String title, String text, JSONObject json)
    {
        // With no session controller the user counts as not paid, so the message is processed.
        SessionController controller = AppServices.hasSessionController()
                ? AppServices.getSessionController() : null;
        boolean isPaidUser = controller != null && controller.isPaidLogin();
        boolean background = BaseTwsPlatform.isBackgroundMode();
        // Only a paid login in the foreground is skipped; a paid login in background mode still
        // gets the system notification.
        if (isPaidUser && !background) {
            /**
             * bypass fyi processing for a paid login user
             */
            TwsLog.logInfo("FyiNotificationLogic: ignoring Fyi msg since paid login=" + isPaidUser +
                ", background mode=" + background + ". " + json);
            return;
        }
        // The badge is read before the ID check, so BadgeCounter is updated even when the ID is
        // missing and no notification is shown.
        int badge = getBadgeCount(json);
        String fyiId = getFyiId(json);
        if (CoreUtils.isNotEmpty(fyiId)) {
            if (CoreUtils.isEmpty(title)) {
                title = BaseUIUtil.getAppName();
            }
            if (CoreUtils.isEmpty(text)) {
                text = "You have received FYI notification";
            }
            showNotification(fyiId, title, text, badge);
        } else {
            TwsLog.logInfo("FyiNotificationLogic: Fyi msg - field 'ID' is missing or empty, system notification will not be created. " + json);
        }
    }

    /**
     * presents new Fyi msg as a system notification
     */
    public static void showNotification(String fyiId, String title, String text, int badge)
    {
        // The notification's displayed time is the moment it was built, not a time taken from the
        // payload.
        Date currentDate = new Date();
        Application app = getApplication();
        Class<?> clazz = AppServices.getLauncher().getMainActivity();

        Intent intent = new Intent(app, clazz);
        // With SINGLE_TOP, an instance of the main activity already on top of the task receives
        // the intent through onNewIntent instead of being stacked again.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("sab.gt.fyi.log_id", fyiId);
        intent.putExtra("sab.gt.fyi.from.system_notify", true);
        // PendingIntent matching ignores extras but compares data, so carrying the ID in the URI
        // keeps intents for different IDs distinct even if their request codes collide.
        intent.setData(new Uri.Builder()
                .appendQueryParameter("sab.gt.fyi.log_id", fyiId)
            .appendQueryParameter("pushFyiAction", "null")
            .build());

        // The ID's hash serves as both the PendingIntent request code and the code passed to
        // postFyiNotification, so a repeated ID produces the same code.
        int requestCode = fyiId.hashCode();
        PendingIntent pendingIntent = PendingIntent.getActivity(app, requestCode,
            intent, PendingIntent.FLAG_IMMUTABLE);
        // Built on the "default" channel; setAutoCancel removes the notification once it is
        // tapped, and setNumber carries the badge value.
        Notification notification = new NotificationCompat.Builder(app, "default")
            .setSmallIcon(NotificationIcons.getDefaultIcon())
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setWhen(currentDate.getTime())
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
            .setNumber(badge)
            .build();
        FyiNotifications.postFyiNotification(FyiNotificationLogic.getNotificationManager(), requestCode, notification);
    }

    /**
     * Returns the "ID" value, or the "id" value if that is absent, otherwise "". Case conversion
     * uses Locale.US so the key is not altered by locale-specific case rules.
     */
    public static String getFyiId(final JSONObject json)
    {
        try {
            try {
                return json.getString("id".toUpperCase(Locale.US));
            } catch (JSONException e1) {
                try {
                    return json.getString("id".toLowerCase(Locale.US));
                } catch (JSONException e2) {
                    // just ignore
                }
            }
        } catch (Exception e) {
            // Only reached for failures other than JSONException, for example when json is null;
            // both paths return "" so callers only need an emptiness check.
            TwsLog.logError("GcmMessagesListenerService: failed to get field \"id\" from json: " + json, e);
            return "";
        }
        // Reached when neither key is present.
        TwsLog.logInfo("GcmMessagesListenerService: failed to get field \"id\" from json: " + json);
        return "";
    }

    /**
     * Returns 0 when "badge" is missing or not numeric. Only positive counts are stored:
     * {"badge":3} sets the counter to 3 and returns 3, while {"badge":0} returns 0 and leaves the
     * counter unchanged.
     */
    public static int getBadgeCount(final JSONObject json)
    {
        try {
            int count = json.getInt("badge");
            if (count > 0) {
                BadgeCounter.setCount(count);
            }
            return count;
        } catch (Exception e) {
            TwsLog.logError("FyiNotificationLogic: failed to get field \"badge\" from json: " + json, e);
            return 0;
        }
    }
}
