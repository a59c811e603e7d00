package app.shared.log;

import java.io.File;
import java.util.stream.Stream;

/**
 * The app's main log file (the file target of LogBundler); the log bundle takes every existing
 * generation of it (listLogFilePaths).
 */
public class LogFileManager extends RotatingFileLog {

	public LogFileManager() {
		super("aTws.log");
	}

	/** Full paths of the existing log files: the previous generation and the current file. */
	public Stream<String> listLogFilePaths() {
		return Stream.of(getPreviousFileName(), getFileName())
				.map(RotatingFileLog::fileOf)
				.filter(File::exists)
				.map(File::getAbsolutePath);
	}
}
