package app.connection;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import sab.gt.app.TwsApp;

/**
 * State of the push connection as the login screens see it: whether to ask the user to exempt the
 * app from battery optimisation (which would cut the push connection while the device sleeps).
 */
public final class TwsPushConnectionHandler {

    private TwsPushConnectionHandler() {
    }

    /**
     * True when a push connection runs, push notifications are on and the system may still
     * restrict the app in the background. With {@code ignorePushSetting} the user's push
     * notification setting is not consulted.
     */
    public static boolean shouldShowPushPrompt(Context context, boolean ignorePushSetting) {
        return context != null
                && TwsApp.instance().pushService() != null
                && (ignorePushSetting || pushNotificationsEnabled())
                && !isIgnoringBatteryOptimizations(context);
    }

    /** One line for the log: push service, push setting and battery optimisation. */
    public static String describeFullState(Context context) {
        return "pushService=" + (TwsApp.instance().pushService() != null)
                + " pushEnabled=" + pushNotificationsEnabled()
                + " ignoringBatteryOptimizations=" + isIgnoringBatteryOptimizations(context);
    }

    private static boolean pushNotificationsEnabled() {
        PersistentSettingsApi storage = UserPersistentStorage.getInstance();
        return storage != null && storage.isPushNotificationsEnabled();
    }

    private static boolean isIgnoringBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm == null || pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
