/*
 * Writes log entries as text lines to a file in the app's private storage, through one
 * FileOutputStream per instance. The constructor opens the stream in append mode, and subclasses
 * supply the log name and the timestamp text. Each entry is written and flushed at once. Any write
 * failure closes the stream, and entries are then dropped until openLog is called again.
 */
package app.shared.log;

import app.config.AppServices;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Calendar;

public abstract class FileLogger extends BaseLogger {

	public FileOutputStream stream;
	/**
	 * The same Calendar is reused for every timestamp passed to formatTimestamp.
	 */
	public final Calendar calendar = Calendar.getInstance();
	public final String fileName;

	public FileLogger(String fileName) {
		this.fileName = fileName;
		openAppending();
	}

	public abstract String getLogName();

	@Override
	public void stop() {
		closeStream();
	}

	public abstract String formatTimestamp(long timestamp, Calendar c);

	@Override
	public void logDebug(String line) {
		writeEntry(line, System.currentTimeMillis());
	}

	@Override
	public void logError(String message, Throwable t, long timestamp) {
		writeEntry(message, timestamp);
		if (t != null) {
			// A timestamp of -1 writes the stack trace without a bracketed prefix.
			writeEntry(getStackTrace(t), -1);
		}
	}

	@Override
	public void logInfo(String line, long timestamp) {
		writeEntry(line, timestamp);
	}

	@Override
	public void logWarning(String line, long timestamp) {
		writeEntry(line, timestamp);
	}

	public void openAppending() {
		openLog(true);
	}

	public void openLog(boolean append) {
		stream = openFile(getFileName(), append);
	}

	public FileOutputStream openFile(String fileName, boolean append) {
		try {
			Context context = AppServices.instance().getContext().getApplicationContext();
			Log.i("aTws", "Log file name: " + fileName + "; append=" + append);
			// Mode 0 makes openFileOutput replace the file's contents instead of appending to
			// them.
			int mode = append ? Context.MODE_APPEND : 0;
			return context.openFileOutput(fileName, mode);
		} catch (FileNotFoundException e) {
			Log.e("aTws", "Exception when opening internal log file", e);
			// A null stream turns every later writeEntry into a no-op.
			return null;
		}
	}

	public final void closeStream() {
		if (stream != null) {
			try {
				stream.close();
			} catch (Throwable t) {
				Log.e("aTws", "Exception when closing the log stream", t);
			}
			stream = null;
		}
	}

	public final void writeEntry(String entry, long timestamp) {
		if (stream != null) {
			try {
				StringBuilder buffer = new StringBuilder();
				// For entry "started" the line is "[" + formatTimestamp(...) + "] started" plus a
				// newline; a timestamp of -1 leaves out the bracketed part.
				if (timestamp != -1) {
					buffer.append('[').append(formatTimestamp(timestamp, calendar)).append("] ");
				}
				buffer.append(entry).append('\n');
				stream.write(buffer.toString().getBytes());
				stream.flush();
			} catch (Throwable t) {
				Log.e("aTws", "Exception when writing to the log stream; further logging to the stream is disabled", t);
				closeStream();
			}
		}
	}

	public static String getStackTrace(Throwable t) {
		return Log.getStackTraceString(t);
	}

	public String getFileName() {
		return fileName;
	}
}
