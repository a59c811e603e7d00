/*
 * Owns the app's log sinks and, when asked, packs their files into a tar entry for a log bundle.
 * Its four sinks are created as fields, and the secondary file log only exists when isDebugMode()
 * holds at construction. shouldLog rotates the logs under the shared lock and joins the log files
 * into one aTws.log entry. It then reopens androidLog, mainLog and secondaryLog in append mode,
 * whether or not packing succeeded.
 */
package app.shared.log;

import app.config.AppServices;

import android.content.Context;
import android.util.Log;

import res.StringIds;

import app.compat.AndroidResources;
import app.push.PushRegistrationManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import utils.AsyncLogger;
import utils.LogSink;
import utils.MessageUtils;
import utils.TarWriter;

import text.AppLog;

public class LogBundler extends AsyncLogger {

	public final LogSink crashLog = new AndroidLog();
	public final LogFileManager androidLog = new LogFileManager();
	public final FileLogger mainLog = RotatingFileLog.createLorvaViaLog();
	public final FileLogger secondaryLog = isDebugMode() ? RotatingFileLog.createRaltaRaLog() : null;

	public static final byte[] separatorBytes = "\n\n\n...\n// Skipping content due to large size\n...\n\n\n".getBytes();

	public static void initialize() {
		// A second call keeps the existing instance and its loggers and only reports an error.
		if (getInstance() != null) {
			MessageUtils.logError("Logging sub-system is already initialized!");
			return;
		}
		setInstance(new LogBundler());
		AppLog.setLogger(getPrimaryLogger());
		AppLog.setPushLogger(getOptionalLogger());
	}

	@Override
	public void onUncaughtException(Thread t, Throwable e) {
		// Passes the crash on to the process-wide default handler.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		handler.uncaughtException(t, e);
	}

	@Override
	public boolean shouldLog(TarWriter tw) {
		synchronized (getLockObject()) {
			// Stays false if any IOException is caught; the reopening in finally still runs.
			boolean status = false;
			try {
				rotateAll();
				// Add the log files in sorted order
				List<String> fileNames = androidLog.listLogFilePaths().sorted(Comparator.naturalOrder()).collect(Collectors.toList());
				// Add the log for push messages
				if (secondaryLog != null) {
					// The secondary log's name is appended after the sorted files, so it always
					// comes last in the entry.
					fileNames.add(secondaryLog.getLogName());
				}
				// Concatenate and add it as one entry
				writeConcatenated("aTws.log", tw, fileNames);
				// Set return status
				status = true;
			} catch (IOException e) {
				Log.e("aTws", AndroidResources.getString(StringIds.logBundleError), e);
			} finally {
				// Reopening in append mode keeps earlier content, and it runs after success, an
				// IOException or an unchecked exception alike.
				androidLog.openLog(true);
				mainLog.openLog(true);
				if (secondaryLog != null) {
					secondaryLog.openLog(true);
				}
			}
			return status;
		}
	}

	public final void writeConcatenated(String entryName, TarWriter tarWriter, List<String> fileNames) throws IOException {
		InputStream stream;
		long size;
		// The temporary file lives in the app's files directory and is deleted once its bytes are
		// in the tar.
		File logFile = getCacheFile("logUploadConcat.tmp");
		// On failure the files are concatenated in memory instead
		try {
			appendFiles(new FileOutputStream(logFile), fileNames);
			stream = new FileInputStream(logFile);
			size = logFile.length();
		} catch (IOException e) {
			// A failure while writing the temp file restarts the whole concatenation in memory, so
			// the bundle never holds a half-written copy.
			Log.e("aTws", "can not create concat file for log upload: " + e, e);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			appendFiles(outputStream, fileNames);
			byte[] bytes = outputStream.toByteArray();
			stream = new ByteArrayInputStream(bytes);
			size = bytes.length;
		}
		tarWriter.writeStream(stream, size, entryName);
		logFile.delete();
	}

	public final void appendFiles(OutputStream outputStream, List<String> logNames) throws IOException {
		try {
			for (int i = 0; i < logNames.size(); i++) {
				String fileName = logNames.get(i);
				File file = new File(fileName);

				// Only the first header lacks the leading ellipsis. For a.log then b.log the
				// output is "// Appending file: a.log" and three blank lines, then a.log's bytes,
				// then the ellipsis block and the b.log header.
				String marker = (i == 0) ? "// Appending file: %s\n\n\n\n" : "\n\n\n...\n// Appending file: %s\n\n\n\n";
				String plainText = String.format(marker, file.getName());
				// Print the separator string
				copyStream(outputStream, new ByteArrayInputStream(plainText.getBytes()));

				// The length is only logged and does not limit the copy.
				long length = file.length();
				Log.i("aTws", "add to log file " + file.getName() + "; len=" + length);
				copyStream(outputStream, new FileInputStream(file));
			}
			outputStream.flush();
		} finally {
			// The output stream is closed here, so callers hand it over and must not write to it
			// afterwards.
			outputStream.close();
		}
	}

	public final void copyStream(OutputStream outputStream, InputStream inputStream) throws IOException {
		try {
			// Copies in 512-byte chunks until end of stream, and closes only the input.
			byte[] buffer = new byte[512];
			int total = 0;
			while ((total = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, total);
			}
		} finally {
			inputStream.close();
		}
	}

	public final File getCacheFile(String fileName) {
		Context context = AppServices.instance().getContext().getApplicationContext();
		return new File(context.getFilesDir().getAbsolutePath(), fileName);
	}

	@Override
	public LogSink getExtraLogger() {
		return mainLog;
	}

	@Override
	public LogSink getDebugLogger() {
		return secondaryLog;
	}

	@Override
	public LogSink getConsoleLogger() {
		return crashLog;
	}

	@Override
	public LogSink getFileLogger() {
		return androidLog;
	}

	@Override
	public boolean isDebugMode() {
		return PushRegistrationManager.isRaltaRaAllowed();
	}
}
