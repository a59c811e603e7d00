/*
 * Runs one upload off the main thread and passes itself to createBundleAndUpload as the AppLimits
 * that reports progress. Progress updates and the final result go back to the Uploader on the main
 * thread.
 */
package app.shared.log;

import android.os.AsyncTask;

import net.AppLimits;

import utils.MessageUtils;

public class UploaderTask extends AsyncTask<Uploader, Integer, UploaderTask.Result> implements AppLimits {

	public final String fileName;
	public Uploader uploader;

	public UploaderTask(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public void onPostExecute(Result result) {
		onFinished(result);
	}

	@Override
	public Result doInBackground(Uploader... params) {
		return uploadInBackground(params);
	}

	public void onProgressUpdate(Integer... progress) {
		updateProgress(progress);
	}

	@Override
	public void onProgress(int progress) {
		// Progress is scaled by ten before publishing, so 7 is shown as 70.
		publishProgress(progress * 10);
	}

	public enum Result {
		OK, FAILED, INTERRUPTED
	}

	public Result uploadInBackground(Uploader... params) {
		uploader = params[0];
		try {
			return uploader.createBundleAndUpload(this, fileName) ? Result.OK : Result.FAILED;
		} catch (Throwable e) {
			MessageUtils.logErrorWithCause("uploadBitmapaAndLogToIB failed", e);
			return Result.FAILED;
		}
	}

	public void updateProgress(Integer... progress) {
		uploader.updateProgress(progress[0]);
	}

	public void onFinished(Result result) {
		// A cancelled task is mapped to INTERRUPTED before the result reaches the Uploader.
		uploader.onUploadCompleted(isCancelled() ? Result.INTERRUPTED : result);
	}

	public String getFileName() {
		return fileName;
	}
}
