/*
 * Collects a problem report and uploads it as a tar bundle, keeping all report state on one shared
 * Uploader instance. A report first records the title, log type and an optional screenshot. An
 * upload call then stores the comment and callbacks and starts an UploaderTask, which calls
 * createBundleAndUpload on a background thread. The bundle is built in memory from the screenshot,
 * the comment, the AsyncLogger files, logcat output and bundle info, and is sent to the stored URL
 * with the default URL as fallback. onUploadCompleted then closes the progress dialog, shows a
 * toast, runs at most one callback and clears the per-report state.
 */
package app.shared.log;

import app.config.AppServices;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.preference.Preference;

import text.CoreUtils;
import text.Logger;

import res.StringIds;

import app.dialogs.ProgressDialog2;

import app.shared.activity.login.DemoLoginPanel;
import app.shared.persistent.AppConfig;
import app.shared.persistent.SharedPersistentStorage;
import app.shared.util.BaseUIUtil;

import control.AllowedFeatures;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import net.AppLimits;
import cookie.CookieReader;
import net.UploadClient;

import org.json.JSONObject;

import utils.AsyncLogger;
import utils.DateFormats;
import utils.DebugSettings;
import utils.NamedLogger;
import utils.StringHelper;
import utils.TarWriter;

public class Uploader {

	public static final Uploader instance = new Uploader();

	public static final Logger logger = new NamedLogger("Log.Uploader");
	/**
	 * Any of these substrings in the logcat dump switches the file-name tag to ROBO or ROBOC.
	 */
	public static final String[] roboMarkers = {"I/Robo", "androidx.test.tools.crawler"};

	/**
	 * When true, each bundle is also written to logArchive.7z in the files directory before
	 * upload.
	 */
	public static boolean saveArchiveLocally = false;

	public boolean takeScreenshot;
	/**
	 * Set by readLogcat while a bundle is built, and read by buildFileName.
	 */
	public boolean hasRoboTag;

	public ProgressDialog2 progressDialog;
	public Runnable failureCallback;
	/**
	 * Replaced by each executeUpload call and set to null when the upload completes.
	 */
	public UploaderTask uploadTask;

	public LogType logType;
	public UploadCallback resultCallback;
	public Bitmap screenshot;
	public String comment;
	public String reportTitle;

	/**
	 * Each tag is placed between underscores after the app prefix in the uploaded file name.
	 */
	public enum LogType {
		USER("ULOG"), CRASH("CRASH"), AUTO("ROBO"), AUTO_CRASH("ROBOC"), FEEDBACK("FDBK");
		private final String m_tag;

		LogType(String m_tag) {
			this.m_tag = m_tag;
		}

		public String tag() {
			return m_tag;
		}
	}

	public interface UploadCallback {
		void onUploaded(String objectName);
	}

	/**
	 * The object name is ignored and the Runnable simply runs.
	 */
	public static void runCallback(Runnable r, String s) {
		r.run();
	}

	public static void captureAndShowDialog(View decorView, Activity activity) {
		takeScreenshot(decorView);
		activity.showDialog(9);
	}

	public static Bitmap createScreenshot(View root) {
		Bitmap bitmap = null;
		Bitmap toBitmap = null;
		try {
			// The bitmap matches the view's size; a zero width or height makes createBitmap throw,
			// which is caught and yields null.
			toBitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(toBitmap);
			root.draw(canvas);
			bitmap = toBitmap;
		} catch (OutOfMemoryError | Exception e) {
			// A partly built bitmap is recycled so that its pixel memory is released after the
			// failure.
			if (toBitmap != null) {
				toBitmap.recycle();
			}
			logger.err(".makeScreenshot Error occurred while creating screenshot", e);
		}
		return bitmap;
	}

	public static void takeScreenshot(View decorView) {
		// The previous screenshot is recycled before the new one replaces it.
		clearScreenshot();
		instance.screenshot = createScreenshot(decorView);
	}

	public static void clearScreenshot() {
		Bitmap sc = instance.screenshot;
		if (sc != null && !sc.isRecycled()) {
			sc.recycle();
		}
		instance.screenshot = null;
	}

	public Bitmap getScreenshot() {
		return screenshot;
	}

	public String getReportTitle() {
		return reportTitle;
	}

	public static void reportCrash(Activity activity, Runnable sendCallback, Runnable failedCallback) {
		instance.logType = LogType.CRASH;
		// Crash reports carry no screenshot and show no progress dialog; the file name uses the
		// CRASH tag unless a robo marker was seen.
		uploadReport(activity, sendCallback, failedCallback, null, "Automated error report", false, instance.getFileName());
	}

	public static void prepareReport(Activity activity, boolean takeScreenshot, String title, LogType logType) {
		instance.takeScreenshot = takeScreenshot;
		clearScreenshot();
		instance.reportTitle = title;
		instance.logType = logType;

		Window w = activity.getWindow();
		View decorView = w.getDecorView();
		if (takeScreenshot && decorView != null) {
			BaseUIUtil.hideKeyboardFromBinder(activity, decorView.getWindowToken());
			decorView.invalidate();
			final Runnable captureRunnable = () -> captureAndShowDialog(decorView, activity);
			Handler handler = new Handler();
			// The capture runs 200 ms later on this thread's Handler, after the keyboard-hide and
			// invalidate calls, and dialog 9 is shown only after the capture.
			handler.postDelayed(captureRunnable, 200);
		} else {
			// Without a screenshot request or a decor view, the dialog is shown at once.
			activity.showDialog(9);
		}
	}

	public static void showReport(Activity activity, boolean takeScreenshot, LogType logType) {
		prepareReport(activity, takeScreenshot, null, logType);
	}

	public static void uploadUserReport(Activity activity, boolean showProgressDialog, boolean withScreenshot, String comment, LogType logType, UploadCallback callback, Runnable failedCallback) {
		// An existing screenshot is kept only when withScreenshot is true; otherwise setComment
		// recycles it.
		instance.setComment(comment, withScreenshot && instance.screenshot != null);
		instance.setResultCallback(callback);
		instance.setFailureRunnable(failedCallback);
		// The file name is built here, before this bundle's logcat is read, so its robo tag
		// reflects the most recent earlier logcat read.
		instance.executeUpload(activity, showProgressDialog, instance.buildFileName(logType));
	}

	public static void uploadReport(Activity activity, Runnable sendCallback, Runnable failedCallback, Bitmap screenshot, String comment, boolean showProgressDialog, String fileName) {
		// The given bitmap replaces the current one; passing null leaves the report without a
		// screenshot.
		instance.screenshot = screenshot;
		instance.setComment(comment, screenshot != null);
		instance.setCompletionRunnable(sendCallback);
		instance.setFailureRunnable(failedCallback);
		instance.executeUpload(activity, showProgressDialog, fileName);
	}

	public boolean isTakeScreenshot() {
		return takeScreenshot;
	}

	public void setComment(String comment, boolean withScreenshot) {
		this.comment = comment;
		if (!withScreenshot) {
			clearScreenshot();
		}
	}

	public void executeUpload(Activity window, boolean showProgressDialog, String fileName) {
		// The task receives this Uploader as its only parameter and calls back into it on both the
		// worker and the main thread.
		uploadTask = new UploaderTask(fileName);
		if (showProgressDialog) {
			window.showDialog(10);
		}
		uploadTask.execute(this);
	}

	public void onUploadCompleted(UploaderTask.Result result) {
		if (progressDialog != null) {
			// Stays uploadFailed for FAILED; only OK and INTERRUPTED change it.
			int message = StringIds.uploadFailed;

			progressDialog.updateProgress(0);

			// Dialog 10 is removed through its owning activity when there is one; otherwise the
			// dialog is only dismissed.
			Activity parent = progressDialog.getOwnerActivity();
			if (parent != null) {
				parent.removeDialog(10);
			} else {
				logger.err(".uploadCompleted: can not obtain parent window for the progress dialog");
				progressDialog.dismiss();
			}

			switch(result) {
				case OK : message = StringIds.uploadSucceeded; break;
				case INTERRUPTED : message = StringIds.uploadInterrupted; break;
			}

			Toast.makeText((parent != null) ? parent : progressDialog.getContext(), message, Toast.LENGTH_SHORT).show();

			// On OK only the result callback runs, with the task's file name; on any other result
			// only the failure callback runs.
			if (result == UploaderTask.Result.OK && resultCallback != null) {
				resultCallback.onUploaded(uploadTask.getFileName());
			}
			if (result != UploaderTask.Result.OK && failureCallback != null) {
				failureCallback.run();
			}
			progressDialog = null;

		} else {
			if (result == UploaderTask.Result.OK && resultCallback != null) {
				resultCallback.onUploaded(uploadTask.getFileName());
			}
			if (result != UploaderTask.Result.OK && failureCallback != null) {
				failureCallback.run();
			}
		}
		// Per-report state is cleared so that the next report starts without old callbacks or an
		// old bitmap.
		uploadTask = null;

		// Clear
		clearScreenshot();
		resultCallback = null;
		failureCallback = null;
	}

	public final void setCompletionRunnable(final Runnable sendCallback) {
		if (sendCallback != null) {
			// Wraps the Runnable so it fits UploadCallback, discarding the object name.
			resultCallback = (s) -> runCallback(sendCallback, s);
		} else {
			resultCallback = null;
		}
	}

	public final void setResultCallback(UploadCallback callback) {resultCallback = callback;}

	public void setFailureRunnable(Runnable failureCallback) {
		// In impact-only builds the failure callback is not stored, and the field keeps its
		// current value.
		if (!AllowedFeatures.isImpactOnly()) {
			this.failureCallback = failureCallback;
		}
	}

	public void updateProgress(int progress) {
		// Progress is dropped when no dialog exists or the dialog is not showing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.updateProgress(progress);
		}
	}

	/**
	 * Saves the archive to the app's internal storage.
	 */
	public final void saveArchive(InputStream inputStream) throws IOException {
		final int BUFFER_SIZE = 1024;
		String fileName = "logArchive.7z";
		Context context = AppServices.instance().getContext().getApplicationContext();
		File targetFile = new File(context.getFilesDir().getAbsolutePath(), fileName);
		FileOutputStream outputStream = new FileOutputStream(targetFile, false);
		byte[] buffer = new byte[BUFFER_SIZE];
		int total;
		// Copies in 1 KB chunks until read returns no more bytes; the target file is overwritten
		// on each save.
		while((total = inputStream.read(buffer)) > 0) {
			outputStream.write(buffer, 0, total);
		}
		outputStream.close();
	}

	public boolean createBundleAndUpload(AppLimits limits, String fileName) throws IOException {
		logger.log(".createBundleAndUpload");

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// The whole tar is built in memory before any network call; a failed or interrupted build
		// returns false without uploading.
		if (!createBundle(screenshot, comment, outputStream)) {
			return false;
		}

		Pair<String, String> uploadName = buildUploadName();
		String objectName = uploadName.first;

		AppConfig config = AppConfig.instance;
		// With no AppConfig, the network is treated as public.
		boolean isPublicNetwork = config == null || config.isPublicNetwork();

		String diag;
		// When an upload key is set, both the key and the masked user name are logged; otherwise
		// only the masked object name is logged.
		if (CoreUtils.isNotBlank(uploadName.second)) {
			diag = String.format("( logUploadName=%s username=%s)", objectName, CookieReader.mask(uploadName.second));
		} else {
			diag = String.format("(username=%s)", CookieReader.mask(objectName));
		}
		logDebug(String.format(".createBundleAndUpload uploading log with screenshot=%s, %s isPublicNetwork=%s", screenshot != null, diag, isPublicNetwork));

		byte[] bytes = outputStream.toByteArray();
		logDebug(".createBundleAndUpload Uploading: tar archive size = " + bytes.length);

		// Prepare file stream
		InputStream videoStream = new ByteArrayInputStream(bytes);
		// Saving reads the stream to its end, so it is rewound before being handed to sendLog.
		if (saveArchiveLocally) {
			saveArchive(videoStream);
			videoStream.reset();
		}

		// Prepare url to upload to
		String initialUrl = null;
		boolean uploaded;
		try {
			// If reading the stored URL throws, initialUrl stays null and the default URL is tried
			// next.
			initialUrl = SharedPersistentStorage.getLogUploadUrl();
			uploaded = sendLog(initialUrl, objectName, videoStream, fileName, isPublicNetwork, limits);
		} catch (Exception e) {
			logger.err(".createBundleAndUpload Uploading log bundle failed, fallback to default url", e);
			uploaded = false;
		}
		// Try fallback location
		if (!uploaded) {
			try {
				String defaultLocation = SharedPersistentStorage.getDefaultLogUploadUrl();
				// The default URL is tried only when it differs from the first one, using a fresh
				// stream because the first attempt consumed the original; equal URLs give false
				// without a second attempt.
				if (!defaultLocation.equals(initialUrl)) {
					return sendLog(defaultLocation, objectName, new ByteArrayInputStream(bytes), fileName, isPublicNetwork, limits);
				}
				return false;
			} catch (Exception e) {
				logger.err(".createBundleAndUpload Uploading log bundle by default url failed", e);
				return false;
			}
		}
		return true;
	}

	public final boolean sendLog(String baseUrl, String objectName, InputStream videoStream, String fileName, boolean isPublicNetwork, AppLimits appLimits) {
		try {
			logDebug(".uploadLog Uploading log bundle to " + baseUrl);
			// Only IOException is caught here; other exceptions reach the caller's catch.
			UploadClient.upload(baseUrl, objectName, videoStream, fileName, isPublicNetwork, appLimits);
			logDebug(".uploadLog Log bundle was successfully uploaded to " + baseUrl);
			return true;
		} catch (IOException e) {
			logger.err(".uploadLog Error when uploading log bundle to " + baseUrl, e);
		}
		return false;
	}

	public String getFileName() {
		return buildFileName(logType);
	}

	public String buildFileName(LogType logType) {
		// A null type is treated as CRASH.
		if (logType == null) {
			logType = LogType.CRASH;
		}
		// With the robo tag set, CRASH becomes ROBOC and every other type becomes ROBO. For
		// example, USER in a standard build gives "aTws_ULOG_" without the tag and "aTws_ROBO_"
		// with it.
		String logTag = "_" + (hasRoboTag ? (!(logType == LogType.CRASH) ? LogType.AUTO : LogType.AUTO_CRASH).tag() : logType.tag()) + "_";
		String appPrefix;
		try {
			appPrefix = getAppPrefix();
		} catch (Throwable e) {
			logDebug(".createFileName: can not get app prefix, fallback to aTws");
			// Any Throwable from the feature checks falls back to the standard prefix.
			appPrefix = "aTws";
		}
		return DateFormats.buildStampedKey(appPrefix + logTag, ".tar.gz.zip");
	}

	public static String getAppPrefix() {
		// The non-standard check comes first, so a build matching both checks gets aGlobal.
		if (AllowedFeatures.isNonStandardBuild()) {
			return "aGlobal";
		} else if (AllowedFeatures.isInternalBuild()) {
			return "aImpact";
		}
		return "aTws";
	}

	public static boolean createBundle(Bitmap screenshot, String comment, OutputStream outputStream) {
		// Entries are written in this order: Screenshot.png, comment.txt, whatever AsyncLogger's
		// shouldLog adds, Android.log, then bundleinfo.json.
		TarWriter tarWriter = new TarWriter(outputStream);
		try {
			if (screenshot != null) {
				addScreenshotFile(tarWriter, screenshot);
			}
			if (!CoreUtils.isEmpty(comment)) {
				// The comment is encoded as UTF-16, which Java writes with a byte-order mark.
				tarWriter.writeBytes(comment.getBytes(StandardCharsets.UTF_16), "comment.txt");
			}

			if (AsyncLogger.getInstance() != null) {
				// Its boolean result is not checked, so the remaining entries are added whether or
				// not the log files were packed.
				AsyncLogger.getInstance().shouldLog(tarWriter);
			}

			// Reading logcat here also updates hasRoboTag for later file names.
			addLogcatFile(tarWriter);
			addBundleInfoFile(tarWriter);

			tarWriter.finish();
			return true;
		} catch (InterruptedIOException e) {
			// An interrupted build is logged and returns false, without an error report.
			logger.log(".createBundle Uploading log bundle interrupted", true);
		} catch (Exception e) {
			logger.err(".createBundle Uploading log bundle failed", e);
			String message = AsyncLogger.describe(e);
			Log.e("aTws", message);
		}
		return false;
	}

	public static void addBundleInfoFile(TarWriter tarWriter) {
		AppConfig config = AppConfig.instance;
		String unamePlain = config != null ? config.getUname() : null;
		// Without a user name, no bundleinfo.json entry is written.
		if (CoreUtils.isEmpty(unamePlain)) {
			return;
		}

		JSONObject bundleInfo = new JSONObject();
		try {
			String unameEnc = StringHelper.encryptToHex(unamePlain);
			bundleInfo.put("settingsDirName", unameEnc);
			// With the debug override, each run of characters other than digits and dots becomes
			// "0."; for example, "12.3-beta" gives "12.30.".
			String appVersion = DebugSettings.instance().isOverrideEnabled() ? DebugSettings.instance().getBuildVersion().replaceAll("[^0-9.]+", "0.") : "1.4.831";
			bundleInfo.put("buildVersion", appVersion);
			tarWriter.writeBytes(bundleInfo.toString().getBytes(), "bundleinfo.json");
		} catch (Exception e) {
			// Any failure is logged and only this entry is skipped; the bundle still finishes.
			logger.err(".addBundleInfoFile", e);
		}
	}

	public static void addScreenshotFile(TarWriter tarWriter, Bitmap screenshot) throws IOException {
		ByteArrayOutputStream screenshotOutputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 90 has no effect.
		screenshot.compress(Bitmap.CompressFormat.PNG, 90, screenshotOutputStream);
		tarWriter.writeBytes(screenshotOutputStream.toByteArray(), "Screenshot.png");
	}

	public static void addLogcatFile(TarWriter tarWriter) throws IOException {
		String logcatOutput = readLogcat();
		// Encoded with the platform default charset.
		tarWriter.writeBytes(logcatOutput.getBytes(), "Android.log");
	}

	public static ProgressDialog2 createProgressDialog(Activity activity) {
		// Storing the dialog on the instance lets updateProgress and onUploadCompleted reach it,
		// and its cancel button calls onDialogCancel.
		ProgressDialog2 progressDialog = new ProgressDialog2(activity, activity.getResources().getString(StringIds.uploadProgressMessage), true, false, StringIds.cancelLabel, Uploader::onDialogCancel);
		instance.progressDialog = progressDialog;
		return progressDialog;
	}

	public static void logDebug(String message) {
		if (logger.extLogEnabled()) {
			logger.log(message);
		}
	}

	// Returns a string to be used as prefix in the file name and an optional
	// string with the username, if it should be added to the log itself
	public static Pair<String, String> buildUploadName() {
		AppConfig appConfig = AppConfig.instance;
		if (appConfig != null && DebugSettings.instance() != null) {
			// A stored upload key is used unless the debug override is on, and in that case the
			// user name is returned as well for logging.
			if (!DebugSettings.instance().isOverrideEnabled() && CoreUtils.isNotBlank(appConfig.getLogUploadKey())) {
				return new Pair<>(appConfig.getLogUploadKey(), appConfig.getUname());
			} else {
				String rawName = appConfig.getUname();
				// Email addresses are encrypted before being used as a name.
				if (login.UserCredentials.isEmail(rawName)) {
					rawName = StringHelper.encryptValue(rawName);
				}
				// An empty name falls back to the debug user name, and then to "Unknown".
				if (CoreUtils.isEmpty(rawName)) {
					String uname = DebugSettings.instance().getUserName();
					rawName = !CoreUtils.isEmpty(uname) ? uname : "Unknown";
				}

				// Spaces become underscores and plus signs are removed, so "ab c+d" gives "ab_cd".
				String fname = StringHelper.replaceAllOccurrences(StringHelper.replaceAllOccurrences(rawName, " ", "_"), "+", "");
				return new Pair<>(fname, null);
			}
		} else {
			// Before AppConfig or DebugSettings exists, the fixed prefix earlycr is used.
			return new Pair<>("earlycr", null);
		}
	}

	public static String readLogcat() throws IOException {
		// The -d option dumps the current log buffer and exits, and -v time prefixes each line
		// with its time.
		final Process process = Runtime.getRuntime().exec("logcat -d -v time");
		final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		final StringBuilder output = new StringBuilder();

		String line;
		while ((line = reader.readLine()) != null) {
			output.append(line).append('\n');
		}

		String logcatOutput = output.toString();
		// The whole dump is held in memory as one string.
		instance.hasRoboTag = containsRoboMarker(logcatOutput);
		return logcatOutput;
	}

	public static boolean containsRoboMarker(String logcatOutput) {
		final int size = roboMarkers.length;
		for (int i = 0; i < size; i++) {
			// This is a plain substring match, and the first marker found ends the search.
			if (logcatOutput.contains(roboMarkers[i])) {
				return true;
			}
		}
		return false;
	}

	public static void onViewClicked(Activity activity, boolean takeScreenshot, View v) {
		Uploader.showReport(activity, takeScreenshot, Uploader.LogType.USER);
	}

	public static boolean onPreferenceClicked(Activity activity, boolean takeScreenshot, Preference ps) {
		Uploader.showReport(activity, takeScreenshot, Uploader.LogType.USER);
		return true;
	}

	public static void setPreferenceReportListener(Preference ps, Activity activity, boolean takeScreenshot) {
		if (ps != null) {
			ps.setOnPreferenceClickListener(p -> onPreferenceClicked(activity, takeScreenshot, p));
		}
	}

	public static void setReportClickListener(View view, Activity activity, boolean takeScreenshot) {
		view.setOnClickListener(v -> onViewClicked(activity, takeScreenshot, v));
	}

	public static void onDialogCancel(DialogInterface dc) {
		instance.cancelUpload();
	}

	public final void cancelUpload() {
		UploaderTask t = uploadTask;
		if (t != null) {
			// After a successful cancel, AsyncTask does not call onPostExecute, so completion is
			// reported here as INTERRUPTED; if cancel fails, the task finishes normally.
			if (t.cancel(true)) {
				onUploadCompleted(UploaderTask.Result.INTERRUPTED);
			}
		}
	}

	public static UploadDialog newUploadDialog(Activity activity) {
		return new UploadDialog(activity, instance);
	}

}
