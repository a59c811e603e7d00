package shared.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The system notifications of FYI messages: posted under one tag, so the launcher can take them
 * all down when the app is opened.
 */
public final class FyiNotifications {

    private static final String TAG = "FYI";
    private static final Set<Integer> s_posted = ConcurrentHashMap.newKeySet();

    private FyiNotifications() {
    }

    public static void postFyiNotification(NotificationManager nm, int id, Notification notification) {
        nm.notify(TAG, id, notification);
        s_posted.add(id);
    }

    public static void cancelFyiNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        for (Integer id : s_posted) {
            s_posted.remove(id);
            nm.cancel(TAG, id);
        }
    }
}
