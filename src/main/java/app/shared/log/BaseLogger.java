/*
 * Maps the LogSink callbacks onto four abstract write methods and reads an enabled flag from
 * AppConfig when start() runs. Plain info messages pass only while enabled, flagged messages also
 * pass when forced, and errors and timings always pass.
 */
package app.shared.log;

import android.util.Log;

import app.shared.persistent.AppConfig;

import utils.LogSink;

public abstract class BaseLogger extends LogSink {
	/**
	 * Stays true when start() finds AppConfig not yet initialized.
	 */
	public boolean enabled = true;

	public abstract void logError(String message, Throwable t, long timestamp);

	public abstract void logDebug(String key);

	public abstract void logInfo(String key, long timestamp);

	public abstract void logWarning(String key, long timestamp);

	@Override
	public void start() {
		AppConfig appConfig = AppConfig.instance;
		if (appConfig == null) {
			Log.e("aTws", "applyConfig(): Config system is not initialized yet");
		} else {
			enabled = appConfig.isLoggingEnabled();
		}
	}

	@Override
	public void logInfo(String message) {
		if (isEnabled()) {
			logDebug(message);
		}
	}

	@Override
	public void logErrorWithTiming(String message, Throwable t, long timestamp) {
		logError(message, t, timestamp);
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void logWithFlagAndTiming(String message, boolean force, long timestamp) {
		// With enabled false and force true, the message is still written.
		if (isEnabled() || force) {
			logInfo(message, timestamp);
		}
	}

	@Override
	public void logTiming(String message, long timestamp) {
		logWarning(message, timestamp);
	}
}
