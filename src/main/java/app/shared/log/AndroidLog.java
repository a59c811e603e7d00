package app.shared.log;

import android.util.Log;

/**
 * Console target: writes the log lines to the Android system log (logcat) under the app's tag.
 */
public class AndroidLog extends BaseLogger {
	public static final String TAG = "aTws";

	@Override
	public void logError(String message, Throwable t, long timestamp) {
		Log.e(TAG, message, t);
	}

	@Override
	public void logDebug(String key) {
		Log.d(TAG, key);
	}

	@Override
	public void logInfo(String key, long timestamp) {
		Log.i(TAG, key);
	}

	@Override
	public void logWarning(String key, long timestamp) {
		Log.w(TAG, key);
	}
}
