package utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.client.TwsPlatform;

/**
 * The device facts of this Android device, and the debug switches kept in the "debug_settings"
 * preferences.
 */
public class AppDebugSettings extends DebugSettings {

    private static final String PREFS = "debug_settings";

    private final Map<String, Object> values = new HashMap<>();
    private final RootDetector rootDetector = new RootDetector();
    private boolean loaded;

    private static Context context() {
        return TwsPlatform.getAppContext();
    }

    private SharedPreferences prefs() {
        return context().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private synchronized Map<String, Object> values() {
        if (!loaded) {
            values.clear();
            values.putAll(prefs().getAll());
            loaded = true;
        }
        return values;
    }

    @Override
    public boolean getFlag(String name) {
        Object value = values().get(name);
        return value instanceof Boolean && (Boolean) value;
    }

    @Override
    public String getSetting(String name) {
        Object value = values().get(name);
        return value != null ? value.toString() : null;
    }

    @Override
    public synchronized void reload() {
        loaded = false;
    }

    @Override
    public synchronized void reset() {
        prefs().edit().clear().apply();
        loaded = false;
    }

    @SuppressLint("HardwareIds")
    @Override
    public String getAndroidId() {
        return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @SuppressLint("HardwareIds")
    @Override
    public String getHardwareSerial() {
        return Build.SERIAL;
    }

    @Override
    public String getSerial() {
        return getHardwareSerial();
    }

    @Override
    public RootDetector getRootDetector() {
        return rootDetector;
    }

    @Override
    public boolean isEmulator() {
        String fingerprint = Build.FINGERPRINT;
        return fingerprint == null || fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || fingerprint.contains("robolectric");
    }

    @Override
    public String getUserAgent() {
        return System.getProperty("http.agent");
    }

    private PackageInfo packageInfo() {
        try {
            Context c = context();
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getAppVersion() {
        PackageInfo info = packageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    @SuppressWarnings("deprecation")
    @Override
    public String getBuildId() {
        PackageInfo info = packageInfo();
        return info != null ? String.valueOf(info.versionCode) : "";
    }

    @Override
    public String getOsVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    @Override
    public String getHardwareName() {
        return Build.HARDWARE;
    }

    @Override
    public String getLocale() {
        return Locale.getDefault().toString();
    }

    @Override
    public String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    @Override
    public boolean isDebuggable() {
        return (context().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public boolean isTablet() {
        Configuration configuration = context().getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600;
    }

    @Override
    public boolean hasPermission(String permission) {
        return context().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean isPackageInstalled(String packageName) {
        try {
            context().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getBrand() {
        return Build.BRAND;
    }

    @Override
    public String getProduct() {
        return Build.PRODUCT;
    }

    @Override
    public String getDeviceName() {
        return Build.DEVICE;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean hasCoverage() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
