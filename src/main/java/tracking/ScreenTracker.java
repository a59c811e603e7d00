package tracking;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The screen (activity) the user is on, for the app's reports: attach when a screen is shown, detach when it stops
 * (LoginSubscription.onActivityStopped); a stopped screen that is no longer the tracked one changes nothing.
 */
public final class ScreenTracker {
    private static WeakReference<Activity> current = new WeakReference<>(null);

    private ScreenTracker() {
    }

    public static synchronized void attach(Activity activity) {
        current = new WeakReference<>(activity);
    }

    public static synchronized void detach(Activity activity) {
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }

    public static synchronized String currentScreen() {
        Activity activity = current.get();
        return activity == null ? null : activity.getClass().getSimpleName();
    }
}
