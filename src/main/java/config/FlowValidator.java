package config;

import android.app.Activity;

import java.lang.ref.WeakReference;

import app.config.AppServices;
import app.shared.util.BaseUIUtil;

/**
 * The screen flow started from a dialog or a settings request: prepare() records the screen the
 * flow starts from, getTargetActivityClass() is the screen it opens (the MTA screen, the flow of the
 * MTA intro), refresh() redraws the current screen after a display setting changed on the server,
 * showError() tells the user a request of the flow failed.
 */
public final class FlowValidator {
    private static final FlowValidator INSTANCE = new FlowValidator();

    private WeakReference<Activity> origin = new WeakReference<>(null);

    private FlowValidator() {
    }

    public static FlowValidator getInstance() {
        return INSTANCE;
    }

    /** Records the screen the flow starts from (its origin while the target screen is open). */
    public static void prepare(Activity host) {
        INSTANCE.origin = new WeakReference<>(host);
    }

    /** The screen the flow started from, or null. */
    public Activity getOrigin() {
        return origin.get();
    }

    /** The screen the prepared flow opens. */
    public Class getTargetActivityClass() {
        return AppServices.activityRegistry().mtaActivityClass();
    }

    /** Redraws the current screen (recreated on the UI thread) so it shows values with the new settings. */
    public void refresh() {
        BaseUIUtil.runOnUiThread(() -> {
            Activity activity = AppServices.currentActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.recreate();
            }
        });
    }

    /** Shows the message over the current screen (on the UI thread). */
    public static void showError(String message) {
        BaseUIUtil.runOnUiThread(() -> {
            Activity activity = AppServices.currentActivity();
            if (activity != null) {
                BaseUIUtil.showMessage(activity, null, message, true);
            }
        });
    }
}
