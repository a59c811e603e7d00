package shared.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

import sab.gt.app.TwsApp;
import utils.MessageUtils;

/**
 * Facts about the device and the build that the app logs and branches on: the SIM / locale
 * country, the memory use at a stage, and whether this is a development build (a debuggable app
 * gets the country override and the other QA options).
 */
public final class DeviceInfo {

    /**
     * The startup info went to the extended log (the login options' extended logging): BaseActivity then also
     * toasts its memory snapshots, a QA aid.
     */
    public static volatile boolean startupLogged;
    private static volatile boolean s_startupInfoLogged;

    private DeviceInfo() {
    }

    /** Development (debuggable) build: QA options such as the country override are offered. */
    public static boolean isCountryOverrideEnabled() {
        TwsApp app = TwsApp.getInstance();
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Upper-case ISO country of the SIM, or null when there is none. */
    public static String getSimCountryCode() {
        TwsApp app = TwsApp.getInstance();
        if (app == null) {
            return null;
        }
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm == null ? null : tm.getSimCountryIso();
        return iso == null || iso.isEmpty() ? null : iso.toUpperCase(Locale.US);
    }

    /** The SIM country, else the country of the default locale. */
    public static String getCountryCode() {
        String sim = getSimCountryCode();
        return sim != null ? sim : Locale.getDefault().getCountry();
    }

    /** One line with the memory use of the process at the given stage. */
    public static String snapshotMemory(String stage) {
        Runtime rt = Runtime.getRuntime();
        long usedKb = (rt.totalMemory() - rt.freeMemory()) / 1024;
        return String.format(Locale.US, "Memory at %s: used=%dK total=%dK max=%dK", stage, usedKb,
                rt.totalMemory() / 1024, rt.maxMemory() / 1024);
    }

    /** Logs the device, OS and memory once per process. */
    public static void logStartupInfo() {
        if (s_startupInfoLogged) {
            return;
        }
        MessageUtils.logWithFlag(String.format(Locale.US, "Device: %s %s (%s), Android %s (API %d), country=%s",
                Build.MANUFACTURER, Build.MODEL, Build.DEVICE, Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                getCountryCode()), true);
        MessageUtils.logWithFlag(snapshotMemory("startup"), true);
        s_startupInfoLogged = true;
        startupLogged = MessageUtils.hasExtLog();
    }
}
