package utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.client.TwsPlatform;

/**
 * Signs that the device is rooted, for the login telemetry report (control.LoginTelemetryBase):
 * su binaries on the usual paths, a build signed with test keys, and installed root-manager
 * packages. The results are computed once.
 */
public class RootDetector {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/su/bin/su"
    };

    private static final String[] ROOT_PACKAGES = {
            "com.noshufou.android.su", "com.thirdparty.superuser", "eu.chainfire.supersu",
            "com.koushikdutta.superuser", "com.zachspong.temprootremovejb", "com.ramdroid.appquarantine",
            "com.topjohnwu.magisk"
    };

    private String suBinaries;
    private String rootedPackages;
    private boolean checked;

    private synchronized void check() {
        if (checked) {
            return;
        }
        checked = true;
        List<String> found = new ArrayList<>();
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                found.add(path);
            }
        }
        suBinaries = found.isEmpty() ? null : String.join(",", found);

        List<String> packages = new ArrayList<>();
        Context context = TwsPlatform.getAppContext();
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            for (String name : ROOT_PACKAGES) {
                try {
                    pm.getPackageInfo(name, 0);
                    packages.add(name);
                } catch (PackageManager.NameNotFoundException e) {
                    // not installed
                }
            }
        }
        rootedPackages = packages.isEmpty() ? null : String.join(",", packages);
    }

    private static boolean isEmulator() {
        return "sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT)
                || (Build.FINGERPRINT != null && Build.FINGERPRINT.startsWith("generic"));
    }

    private static boolean hasTestKeys() {
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    /** Any of the signs is present. */
    public boolean isRooted() {
        check();
        return hasTestKeys() || suBinaries != null || rootedPackages != null;
    }

    /**
     * The narrower check of crash reporters: test keys or su in /system/xbin on a real device, or
     * the Superuser app.
     */
    public boolean isCrashlyticsRooted() {
        boolean emulator = isEmulator();
        return (!emulator && hasTestKeys())
                || new File("/system/app/Superuser.apk").exists()
                || (!emulator && new File("/system/xbin/su").exists());
    }

    /** The build properties that show a test build, or null. */
    public String getBuildProperties() {
        return hasTestKeys() ? "ro.build.tags=" + Build.TAGS : null;
    }

    /** Installed root-manager packages, comma separated, or null. */
    public String getRootedPackages() {
        check();
        return rootedPackages;
    }

    /** Paths of su binaries found, comma separated, or null. */
    public String getSuBinaries() {
        check();
        return suBinaries;
    }
}
