/*
 * Turns WebView download callbacks into requests to the Android DownloadManager. onDownloadStart
 * stores the URL, user agent, content disposition and MIME type in fields. startDownload then
 * checks for an activity and storage permissions and passes the stored values to enqueueDownload.
 * enqueueDownload picks a file name: content disposition first, then the URL path if its extension
 * matches the MIME subtype, then a generated name. It builds and enqueues the request, registers a
 * completion receiver for the returned id, and clears the host's pending request in a finally
 * block. restartDownload repeats the same path with whatever values are still stored.
 */
package app.shared.web

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.widget.Toast
import app.compat.AndroidResources
import app.config.AppServices
import app.shared.ui.component.GuardedWebView
import app.shared.util.PermissionsManager
import control.Control
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale
import java.util.Random
import kotlin.math.abs
import kotlin.text.Charsets
import res.StringIds2
import text.CoreUtils
import text.Logger
import utils.MessageUtils
import utils.PrefixedLogger
import utils.StringCallback

/**
 * Subclasses supply loggerName and may override naming, messages and the completion receiver;
 * downloadStore is handed to every receiver created by createCompletionReceiver.
 */
abstract class DownloadManagerMediator(
    val helper: DownloadHost,
    parentLog: Logger,
    protected var downloadStore: StringCallback<Any>?
) : DownloadListener {

    /**
     * Callback provider
     */
    interface DownloadHost {
        /**
         * enqueueDownload calls clearPendingRequest only when this returns true, and it checks
         * after every attempt, whether it succeeded or failed.
         */
        fun hasPendingRequest(): Boolean
        fun clearPendingRequest()
        /**
         * When this is null, startDownload logs an error and drops the request without enqueueing
         * anything.
         */
        val activity: Activity?
    }

    /** The url of the download in progress (WebDrivenHostView compares it with the page source). */
    var url: String? = null
        protected set
    /**
     * Each onDownloadStart overwrites these fields together with url, and startDownload reads them
     * back, so restartDownload reuses the last values it received.
     */
    protected var userAgent: String? = null
    protected var contentDisposition: String? = null
    protected var mimeType: String? = null

    protected abstract val loggerName: String
    /**
     * Appending the identity hash keeps log lines from separate instances apart.
     */
    protected val logger = PrefixedLogger(parentLog, "$loggerName@${this.hashCode()}")

    protected fun getDownloadFailedMessage() = AndroidResources.getString(StringIds2.downloadFailed)
    /**
     * A blank string from either message getter suppresses the matching toast, and a blank
     * description is not set on the request.
     */
    protected open fun getDownloadSuccessMessage() = AndroidResources.getString(StringIds2.downloadStarted)
    protected fun getDownloadDescription() = AndroidResources.getString(StringIds2.downloadStarted)

    /**
     * Naive attempt to extract file name from: content-disposition, url or mime type.
     */
    protected open fun composeFileName(downloadURL: String, contentDisposition: String?, mimeType: String): String {
        var fileNameFromURL: String? = null
        // Compose file name for downloaded file
        if (CoreUtils.isNotBlank(contentDisposition)) {
            contentDisposition?.let { content ->
                var fileName: String? = null
                val index = content.lastIndexOf("filename=")
                // The index must be greater than zero, so a header whose text begins with
                // "filename=" yields no name at this stage.
                if (index > 0) {
                    fileName = content.substring(index + "filename=".length)
                }
                fileNameFromURL = fileName
                // If contentDisposition has utf-8 encoded fileName, we must format it
                if (CoreUtils.isNotBlank(fileNameFromURL)) {
                    fileNameFromURL = fileNameFromURL?.replace(Regex(".*UTF-8'[^']*'"), "")?.replace("\"", "")
                    try {
                        fileNameFromURL = URLDecoder.decode(fileNameFromURL, Charsets.UTF_8.name())
                    } catch (ex: UnsupportedEncodingException) {
                        logger.err(".composeFileName can't decode file name $fileNameFromURL", ex)
                    }
                }
            }
        }

        // Directory parts are dropped, so "../x/y.pdf" becomes "y.pdf", while "." or ".." becomes
        // null and falls through to the URL-based name.
        fileNameFromURL = fileNameFromURL?.let { lastPathComponent(it) }

        if (CoreUtils.isEmpty(fileNameFromURL)) {
            fileNameFromURL = extractFileName(stripBlobPrefix(downloadURL), mimeType)?.let { lastPathComponent(it) }
            if (CoreUtils.isEmpty(fileNameFromURL)) {
                fileNameFromURL = generateFileName(mimeType)
            }
        }

        // Non-null here: either an earlier step produced a non-empty name, or generateFileName
        // returned a string.
        return fileNameFromURL!!
    }

    /**
     * Create receiver for "download complete" system event
     */
    protected open fun createCompletionReceiver(downloadID: Long): BroadcastReceiver {
        return OpenDownloadedContentBcastReceiver(downloadID, downloadStore, logger)
    }

    /**
     * Enqueue download of [downloadURL] in the system download manager.
     */
    open fun enqueueDownload(activity: Activity, downloadURL: String, mimeType: String, contentDisposition: String?) {
        logger.log(".enqueueDownloadRequest download URL: $downloadURL " +
                "MIME type: $mimeType Content disposition: $contentDisposition", true)

        // The cookie header is taken from the WebView cookie store so that the download manager's
        // own request carries the page's cookies. When the availability check fails, the request
        // is sent without cookies.
        val requestUri = Uri.parse(downloadURL)
        val fileName = composeFileName(downloadURL, contentDisposition, mimeType)
        logger.log(".enqueueDownloadRequest composed file name: $fileName")
        var downloadID: Long
        try {
            val request = DownloadManager.Request(requestUri)
            request.setMimeType(mimeType)
            if (GuardedWebView.isAvailableOrOld()) {
                request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(downloadURL))
            } else {
                logger.warning(".enqueueDownloadRequest WebView is not available. Cookies will not be used")
            }
            request.allowScanningByMediaScanner()
            val downloadDescription = getDownloadDescription()
            if (CoreUtils.isNotBlank(downloadDescription)) {
                request.setDescription(downloadDescription)
            }
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // A null service throws at the unwrap below, which the catch turns into the failure
            // toast.
            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
            downloadID = dm!!.enqueue(request)

            // The receiver is registered only after enqueue has returned an id, and it is built
            // for that id.
            AppServices.getPlatformHost().registerReceiver(createCompletionReceiver(downloadID),
                    IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    true)
            val downloadSuccessMessage = getDownloadSuccessMessage()
            if (CoreUtils.isNotBlank(downloadSuccessMessage)) {
                Toast.makeText(activity, downloadSuccessMessage, Toast.LENGTH_LONG).show()
            }
        } catch (ex: Exception) {
            // Any exception while building, enqueueing or registering lands here, shows the
            // failure toast if the message isn't blank, and is logged.
            val downloadFailedMessage = getDownloadFailedMessage()
            if (CoreUtils.isNotBlank(downloadFailedMessage)) {
                Toast.makeText(activity, downloadFailedMessage, Toast.LENGTH_LONG).show()
            }
            logger.err(".DownloadFileListener.addDownloadRequest failed", ex)
        } finally {
            if (helper.hasPendingRequest()) {
                helper.clearPendingRequest()
            }
        }
    }

    /**
     * Extract file name from [url] and [mimeType].
     * @return file name extracted from [url] or null if we can't do it
     */
    protected open fun extractFileName(url: String?, mimeType: String): String? {
        val uri = Uri.parse(url)
        val pathSegments = uri.pathSegments
        if (MessageUtils.isEmptyCollection(pathSegments)) {
            return null
        }

        val fileName = pathSegments[pathSegments.size-1]
        val nameParts = fileName.split(".")

        if (nameParts.size != 2) {
            return null
        }

        val mimeTypeParts = mimeType.split("/")
        if (mimeTypeParts.size != 2) {
            return null
        }

        val fileExt = nameParts[1].lowercase(Locale.getDefault()).trim { it <= ' ' }
        val fileMimeSubtype = mimeTypeParts[1].lowercase(Locale.getDefault()).trim { it <= ' ' }

        return if (fileExt == fileMimeSubtype) {
            fileName
        } else {
            null
        }
    }

    /**
     * Generate file name for a download item.
     * @param mimeType MIME type of download item.
     * @return generated file name. Result never can be null.
     */
    protected open fun generateFileName(mimeType: String): String {
        var fileExt: String? = null
        if (CoreUtils.isNotBlank(mimeType)) {
            val lastSlashPosition = mimeType.lastIndexOf('/')
            if (
                lastSlashPosition > -1 &&
                lastSlashPosition < mimeType.length - 1
            ) {
                fileExt = mimeType.substring(lastSlashPosition + 1)
                //need dot
            }
        }
        var fileNamePrefix = "Sample Broker App".replace(" ", "_")
        if (Control.isMobileBuild()) {
            fileNamePrefix = Control.getWhitelabeledAppName().replace(" ", "_")
        }
        return "${fileNamePrefix}_content_${abs(Random().nextLong())}" +
                if (CoreUtils.isNotBlank(fileExt)) ".$fileExt" else ""
    }

    /**
     * Complete download process based on current field values.
     */
    private fun startDownload() {
        val activity = helper.activity
        if (activity != null) {
            val lacksPermissions = PermissionsManager.lacksStoragePermissions(activity)
            if (!lacksPermissions) {
                if (CoreUtils.isNotBlank(this.url) && CoreUtils.isNotBlank(this.mimeType)) {
                    enqueueDownload(activity, url!!, mimeType!!, contentDisposition)
                } else {
                    logger.err("DownloadManagerMediator.onStartDownloadStartInt failed: url=$url, mimetype=$mimeType")
                }
            } else {
                logger.err("DownloadManagerMediator.onStartDownloadStartInt: something wrong with permissions")
            }
        } else {
            logger.err("DownloadManagerMediator.onStartDownloadStartInt download failed. Activity is null")
        }
    }

    /**
     * Keep only the last path component of [name], so the file stays directly in the download folder.
     */
    private fun lastPathComponent(name: String): String? {
        // Cuts after whichever separator, '/' or '\\', comes last: "a\\b/c.txt" gives "c.txt", and
        // "dir/" gives an empty string, which the caller treats as no name.
        val base = name.substring(maxOf(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1)
        return if (base == "." || base == "..") null else base
    }

    /**
     * Strip "blob:" prefix from an input string.
     */
    private fun stripBlobPrefix(url: String): String {
        // forEach is inline, so the return inside the lambda leaves stripBlobPrefix itself; only
        // the first matching prefix is removed.
        BLOB_PREFIXES.forEach {
            prefix ->
                if (url.startsWith(prefix)) {
                    return url.substring(prefix.length)
                }
        }
        return url
    }

    override fun onDownloadStart(url: String, userAgent: String?, contentDisposition: String?, mimetype: String, contentLength: Long) {
        logger.log(".onDownloadStart URL: $url")
        this.url = url
        this.userAgent = userAgent
        this.mimeType = mimetype
        this.contentDisposition = contentDisposition
        startDownload()
    }

    /**
     * Restart download based on current field values.
     */
    fun restartDownload() {
        startDownload()
    }

    companion object {
        private val BLOB_PREFIXES = arrayOf("blob:")
    }
}
