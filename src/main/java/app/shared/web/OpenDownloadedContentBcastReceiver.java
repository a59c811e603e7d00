/*
 * Waits for the system download manager to report one specific download as complete, then checks
 * its status and either opens the downloaded file in an external app or reports a failure.
 * onReceive filters broadcasts by action and by the download id given at construction, unregisters
 * itself and queries the download manager. Success goes through downloadSucceeded, which notifies
 * the optional callback and launches a viewer through a FileProvider content URI. Each failure
 * path goes through downloadFailed, which logs, passes the reason to the callback and shows a
 * toast.
 */
package app.shared.web;

import app.config.AppServices;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.compat.AndroidResources;

import app.shared.util.BaseUIUtil;

import res.StringIds2;

import text.CoreUtils;
import text.Logger;

import utils.PrefixedLogger;
import utils.StringCallback;

import java.io.File;

public class OpenDownloadedContentBcastReceiver  extends BroadcastReceiver {

    /**
     * Id returned when the download was enqueued; broadcasts carrying any other id are ignored.
     */
    public final long m_downloadId;
    /**
     * Optional; when null, the success and failure notifications are simply skipped.
     */
    public final StringCallback m_downloadCallback;
    public final Logger m_logger;

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
    public String getLogTag() {
        return "OpenDownloadedContentBcastReceiver";
    }

    public OpenDownloadedContentBcastReceiver(long downloadId, StringCallback downloadCallback, Logger logger) {
        m_downloadId = downloadId;
        m_downloadCallback = downloadCallback;
        // Each instance logs with its tag and hash code as a prefix, e.g.
        // "OpenDownloadedContentBcastReceiver@12345", so log lines from several concurrent
        // receivers can be told apart.
        m_logger = new PrefixedLogger(logger, getLogTag() + "@" + hashCode());
        m_logger.log(".constructor. DownloadId: " + downloadId + " downloadCallBack: " + downloadCallback, true);
    }

    /**
     * The callback receives the technical logMessage, while the user sees showMessage only when it
     * is not blank; the toast is posted through the UI helper rather than shown directly.
     */
    public void downloadFailed(Context context, String showMessage, String logMessage) {
        m_logger.err(".downloadFailed. " + logMessage);
        if (m_downloadCallback != null) {
            m_downloadCallback.onFailure(logMessage);
        }
        if (CoreUtils.isNotBlank(showMessage)) {
            BaseUIUtil.runOnUiOrPlatform(() -> {
                showToast(context, showMessage);
            });
        }
    }

    /**
     * The callback hears of success before the viewer is launched, and it receives the fixed
     * string "OK" rather than the URI.
     */
    public void downloadSucceeded(Context context, Uri uri, String mimeType) {
        m_logger.log(".onSuccess URI:" + uri + " mimeType: " + mimeType, true);
        if (m_downloadCallback != null) {
            m_downloadCallback.onResult("OK");
        }
        openDownloadedFile(context, uri, mimeType);
    }

    public void openDownloadedFile(Context context, Uri uri, String mimeType) {
        // The read-URI grant flag lets the receiving app read the FileProvider content URI, which
        // it could not otherwise access.
        BaseUIUtil.openUrlExternallyIfPossible(context, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION, mimeType, m_logger);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // A missing extra defaults to 0, which is then ignored unless it equals m_downloadId.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            m_logger.log(".onReceive downloadId: " + downloadId, true);
            if (downloadId != m_downloadId) {
                return;
            }
            // The receiver unregisters itself only after its own id arrives, so this instance
            // handles a single completion.
            AppServices.getInstance().getServices().unregisterReceiver(this);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            // try-with-resources closes the cursor on every path, including the exceptions caught
            // below.
            try (Cursor cursor = manager.query(query)) {
                if (cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws if a column is absent, and that exception lands
                    // in the generic catch.
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow( DownloadManager.COLUMN_STATUS ));
                    if (DownloadManager.STATUS_SUCCESSFUL == status) {
                        String srcMimeType = cursor.getString(cursor.getColumnIndexOrThrow( DownloadManager.COLUMN_MEDIA_TYPE ));
                        String localUri = cursor.getString(cursor.getColumnIndexOrThrow( DownloadManager.COLUMN_LOCAL_URI));
                        String fileName = Uri.parse(localUri).getLastPathSegment();
                        m_logger.log(".onReceive Local URI: " + localUri);
                        m_logger.log(".onReceive File name : " + fileName);
                        String mimeType = BaseUIUtil.getMimeTypeFromUrl( fileName );
                        // The file is found by its last path segment inside the public Downloads
                        // directory; FileProvider.getUriForFile throws if that location is not
                        // covered by the provider registered under the given authority.
                        File file = new File(Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS), fileName );

                        m_logger.log(".onReceive Downloaded file path: " + file.getAbsolutePath() + " size: " + file.length(), true);
                        Uri safeUri = FileProvider.getUriForFile( context, "sab.gt.fileprovider", file );
                        // prefer the type derived from the file name, fall back to the one reported by the download manager
                        downloadSucceeded(context, safeUri, CoreUtils.isNotBlank( mimeType )? mimeType : srcMimeType);
                    } else if (DownloadManager.STATUS_FAILED == status) {
                        long codeReason = cursor.getLong( cursor.getColumnIndexOrThrow( DownloadManager.COLUMN_REASON ) );
                        downloadFailed(context, AndroidResources.getString(StringIds2.download_failed), "Reason code: " + codeReason);
                    } else {
                        // Any other status, for example pending, running or paused, is still
                        // reported as a failure.
                        downloadFailed(context, AndroidResources.getString(StringIds2.download_failed), "Download status is: " +  status);
                    }
                } else {
                    // An empty cursor means the download manager holds no row for this id.
                    downloadFailed(context, AndroidResources.getString(StringIds2.download_failed), "Download with requested id: " + downloadId + " was not found. See code explanation in android.app.DownloadManager class");
                }
            } catch (Exception ex) {
                // Any exception from querying, reading columns or building the URI becomes a
                // failure report instead of escaping onReceive.
                m_logger.err("Exception occurred", ex);
                downloadFailed(context, AndroidResources.getString(StringIds2.download_failed), "Unpredicable fail. Exception occurred: " + ex.getMessage());
            }
        }
    }

}
