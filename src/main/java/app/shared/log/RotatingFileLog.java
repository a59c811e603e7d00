package app.shared.log;

import app.config.AppServices;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/**
 * A log file in app-private storage that keeps one previous generation: when the file has grown
 * past its size limit, opening it again (after a rotation stopped it) moves it to "name.1" and
 * starts a new one.
 */
public class RotatingFileLog extends FileLogger {

	/** Size at which a log file is moved to its previous generation. */
	public static final long MAX_FILE_SIZE = 2L * 1024 * 1024;

	public RotatingFileLog(String fileName) {
		super(fileName);
	}

	/** The authenticator (key app) log. */
	public static RotatingFileLog createLorvaViaLog() {
		return new RotatingFileLog("lorvavia.log");
	}

	/** The push message log (debug mode only). */
	public static RotatingFileLog createRaltaRaLog() {
		return new RotatingFileLog("raltara.log");
	}

	public static File fileOf(String fileName) {
		return new File(AppServices.instance().getContext().getApplicationContext().getFilesDir(), fileName);
	}

	/** The previous generation's file name. */
	public String getPreviousFileName() {
		return getFileName() + ".1";
	}

	@Override
	public void openLog(boolean append) {
		File current = fileOf(getFileName());
		if (current.length() > MAX_FILE_SIZE) {
			File previous = fileOf(getPreviousFileName());
			previous.delete();
			current.renameTo(previous);
		}
		super.openLog(append);
	}

	/** The full path of the current file (what the log bundle reads). */
	@Override
	public String getLogName() {
		return fileOf(getFileName()).getAbsolutePath();
	}

	@Override
	public String formatTimestamp(long timestamp, Calendar c) {
		c.setTimeInMillis(timestamp);
		return String.format(Locale.US, "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL", c);
	}
}
