package shared.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import sab.gt.app.TwsApp;

/**
 * Keeps a crash log of the last uncaught exception (LauncherActivity then offers to send it) and
 * restarts the app through its launcher when asked (after settings changes or when an activity is
 * re-created in a process that did not go through the start).
 */
public final class CrashReporter {

    private static final CrashReporter INSTANCE = new CrashReporter();
    private static final String CRASH_LOG = "crash.log";
    private static volatile BaseTwsPlatform s_platform;

    private CrashReporter() {
    }

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    public static void setPlatform(BaseTwsPlatform platform) {
        s_platform = platform;
    }

    /** Installs the handler that writes the crash log before the default handler ends the process. */
    public static void install(final Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            writeCrashLog(context, thread, error);
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }

    private static File crashLogFile(Context context) {
        return new File(context.getFilesDir(), CRASH_LOG);
    }

    private static void writeCrashLog(Context context, Thread thread, Throwable error) {
        try (PrintWriter out = new PrintWriter(new FileWriter(crashLogFile(context)))) {
            out.println(System.currentTimeMillis() + " uncaught exception in thread " + thread.getName());
            error.printStackTrace(out);
        } catch (Throwable t) {
            Log.e("aTws", "CrashReporter: crash log not written", t);
        }
    }

    /** A crash log is left from an earlier run. */
    public static boolean crashedRecently() {
        TwsApp app = TwsApp.getInstance();
        return app != null && crashLogFile(app).exists();
    }

    public static void deleteCrashLog() {
        TwsApp app = TwsApp.getInstance();
        if (app != null && !crashLogFile(app).delete()) {
            Log.d("aTws", "CrashReporter: no crash log to delete");
        }
    }

    /**
     * An activity came up in a process that did not go through the start (the system restored it
     * after the process died); the app is then restarted instead.
     */
    public static boolean canRestartAfterCrash() {
        return !TwsApp.isReady();
    }

    public static void restartAppIfCrashed(boolean sendClientLogout) {
        restartApp(sendClientLogout);
    }

    public static void restartApp(boolean sendClientLogout) {
        restartAppWithData(sendClientLogout, null);
    }

    /**
     * Starts the launcher in a new task (with data, when given) and ends this process after the
     * platform is torn down; a platform that its caller tore down already (LauncherActivity's
     * prepareRestart) only ends the process.
     */
    public static void restartAppWithData(boolean sendClientLogout, Uri data) {
        TwsApp app = TwsApp.getInstance();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (data != null) {
                intent.setData(data);
            }
            app.startActivity(intent);
        }
        BaseTwsPlatform platform = s_platform;
        if (platform != null && platform.isPlatformInitialized()) {
            platform.destroyApp(true, true, sendClientLogout);
        } else if (platform != null) {
            platform.killProcess();
        }
    }
}
