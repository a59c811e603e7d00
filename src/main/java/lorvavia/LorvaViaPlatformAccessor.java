package lorvavia;

import android.content.Context;
import android.content.SharedPreferences;

import AlvoVik.IPlatformAccessor;
import app.config.AppServices;
import text.AppLog;

import java.util.UUID;

/**
 * The device side of the authenticator client: a private preferences file, the app log, and the
 * app's state.
 */
public class LorvaViaPlatformAccessor implements IPlatformAccessor {
    public static final String PREFS_NAME = "lorvavia";
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_REGISTRATION_ID = "GcmRegistrationId";
    public static final String KEY_SESSION_ID = "sessionIdInfo";

    private final Context context;

    public LorvaViaPlatformAccessor(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean isActive() {
        return AppServices.isInitialized();
    }

    @Override
    public void saveActivation(String tag, int level, String message) {
        String line = tag + ": " + message;
        if (level >= 4) {
            AppLog.error(line);
        } else {
            AppLog.logWithFlag(line, level >= 2);
        }
    }

    @Override
    public void logError(String tag, String message, Throwable error) {
        AppLog.errorWithCause(tag + ": " + message, error);
    }

    @Override
    public String readPreference(String key) {
        return prefs().getString(key, null);
    }

    @Override
    public String getValue(String key) {
        return readPreference(key);
    }

    @Override
    public void setValue(String key, String value) {
        if (value == null) {
            prefs().edit().remove(key).apply();
        } else {
            prefs().edit().putString(key, value).apply();
        }
    }

    @Override
    public boolean isEqualPair(String key, String value) {
        String old = readPreference(key);
        setValue(key, value);
        return old == null ? value == null : old.equals(value);
    }

    @Override
    public String getSerialNumber() {
        return readPreference(KEY_REGISTRATION_ID);
    }

    @Override
    public synchronized String getDeviceId() {
        String id = readPreference(KEY_DEVICE_ID);
        if (id == null) {
            id = UUID.randomUUID().toString();
            setValue(KEY_DEVICE_ID, id);
        }
        return id;
    }

    /** Secrets are logged masked: only their last four characters show. */
    @Override
    public String decryptData(String data) {
        if (data == null || data.length() <= 4) {
            return data == null ? null : "****";
        }
        return "****" + data.substring(data.length() - 4);
    }

    @Override
    public void clearSession() {
        setValue(KEY_SESSION_ID, null);
    }

    /** Forgets every stored value of the authenticator client (ModelRegistry.shutdown). */
    public void clear() {
        prefs().edit().clear().apply();
    }
}
