/*
 * Drives the feedback web page. Its URL logic appends client version, type and source-process
 * parameters to the SSO-composed URL. An "upload_logs" action from the page reads the screenshot
 * flag, category and description, then uploads a user report on the UI thread. When Uploader
 * returns a link, a LogUploadCallback action sends that file name back to the page and shows a
 * snackbar. Stopping the activity dismisses the web app's bottom sheet if the host fragment
 * provides one.
 */
package feedback

import android.app.Activity
import androidx.fragment.app.Fragment
import app.compat.AndroidResources
import org.json.JSONException
import org.json.JSONObject
import app.activity.base.ActivityHost
import app.activity.base.BaseActivity
import app.activity.webdriver.WebDrivenFragment
import sab.gt.activity.melneno.restapiwebapp.RestWebAppInitDataLogic
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import sab.gt.app.R
import app.shared.activity.base.ActivityStateHost.ActivityActionState
import app.shared.activity.base.BaseSubscription
import shared.app.DeviceInfo
import app.shared.log.Uploader
import app.shared.web.WebAppParams
import ssoserver.RestWebAppSsoParamsMgr
import utils.BuildInfo
import utils.MessageUtils as StringUtils
import utils.UrlParams
import webdriver.RestWebAppType

class FeedbackSubscription(key: BaseSubscription.SubscriptionKey, webAppInitData: WebAppParams) :
    RestWebAppSubscription(key, webAppInitData) {
    inner class FeedbackUrlLogic(webAppInitData: WebAppParams) : RestWebAppInitDataLogic(
        this@FeedbackSubscription, RestWebAppType.CES_and_RATING2, webAppInitData
    ) {
        // The flags below have no hook in RestWebAppUrlLogic; they are this page's own settings.
        fun isFullscreen(): Boolean {
            return true
        }

        fun allowsBackNavigation(): Boolean {
            return false
        }

        fun showsCloseButton(): Boolean {
            return false
        }

        fun allowsReload(): Boolean {
            return false
        }

        fun isDebugOverlayShown(): Boolean {
            return false
        }

        /**
         * SSO is required, so composeURL receives SSO parameters from the base loader.
         */
        override fun requiresSso(): Boolean {
            return true
        }

        fun isOfflineAllowed(): Boolean {
            return false
        }

        fun sendsClientVersion(): Boolean {
            return true
        }

        override fun showsToolbar(): Boolean {
            return false
        }

        /**
         * The clientVersion value is "Android/Nightly/<versionName>" when DeviceInfo reports a
         * country override, and "Android/Prod/<versionName>" otherwise. srcProcess is read from
         * the subscription's webAppInitData(), not from this class's constructor argument.
         */
        @Throws(RestWebAppUrlLogic.URLComposeException::class) override fun composeURL(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
            val urlstr: StringBuilder = super.composeURL(holder)
            UrlParams.appendParam(
                urlstr, "clientVersion", "Android/" + (if (DeviceInfo.isCountryOverrideEnabled()) "Nightly" else "Prod") + "/" + BuildInfo.instance().versionName()
            )
            UrlParams.appendParam(urlstr, "type", "general")
            UrlParams.appendParam(urlstr, "srcProcess", this@FeedbackSubscription.webAppInitData().getSrcProcess())
            return urlstr
        }
    }

    /**
     * When the subscription has no params, a new WebAppParams is created and a warning is logged,
     * so the URL logic never receives null.
     */
    override fun createUrlLogic(): RestWebAppUrlLogic {
        var params: WebAppParams? = webAppParams
        if (params == null) {
            logger().warning(".createUrlLogic no webapp init data. New one created")
            params = WebAppParams()
        }
        return FeedbackUrlLogic(params)
    }

    override fun onActivityStopped(activity: Activity) {
        dismissBottomSheet()
    }

    /**
     * Does nothing unless the host fragment implements BottomSheetHost; any other fragment, or no
     * host at all, leaves the state unchanged.
     */
    private fun dismissBottomSheet() {
        val activityHost: ActivityHost? = activityHost()
        val fragment: Fragment? = activityHost?.fragment
        if (fragment is WebDrivenFragment.BottomSheetHost) {
            fragment.dismissWebAppBottomSheet()
        }
    }

    /**
     * Missing keys default to no screenshot and an empty category and description. The report text
     * becomes category + ": " + desc, so {"category":"bug","desc":"froze"} gives "bug: froze", and
     * an empty input gives ": ".
     */
    fun handleUploadLogs(incoming: JSONObject?) {
        val add_screenshot = incoming!!.optBoolean("add_screenshot", false)
        val category = incoming!!.optString("category", "")
        val desc = incoming!!.optString("desc", "")
        runOnUi { submitFeedback(this@FeedbackSubscription, add_screenshot, category, desc) }
    }

    override fun loggerName(): String? {
        return "FeedbackWebAppSubscription"
    }

    /**
     * Actions handled locally stop here. "upload_logs" is matched ignoring case, and every other
     * action is ignored. The page never gets a direct reply; the upload answers later through
     * LogUploadCallback.
     */
    override fun processUrl(rawMessage: JSONObject, action: String): String? {
        if (handleUrlLocally(action)) {
            return null
        } else if (StringUtils.equalsIgnoreCaseSafe("upload_logs", action)) {
            handleUploadLogs(rawMessage)
        }
        return null
    }

    /**
     * Holds the uploaded file name. onActivity casts the activity it receives to BaseActivity
     * before reporting the result.
     */
    inner class LogUploadCallback(private val fileName: String) : ActivityActionState() {
        override fun onActivity(activity: Activity) {
            onLogUploaded(activity as BaseActivity<*>)
        }

        fun onLogUploaded(activity: BaseActivity<*>) {
            // Reports the uploaded log file back to the web app when it is still attached
            if (webDrivenHost() != null) {
                try {
                    val data: JSONObject = JSONObject().put("file_name", fileName)
                    // The page receives {"action":"upload_logs","data":{"file_name":<link>}}.
                    val url: JSONObject =
                        JSONObject().put("action", "upload_logs").put("data", data)
                    sendToWebApp(url.toString())
                } catch (e: JSONException) {
                    logger().err(".onLogUploaded error occurred.", e)
                }
            }
            // The confirmation snackbar appears even when the web app is detached or building the
            // JSON failed.
            activity.showSnackBar(AndroidResources.getString(R.string.RESPONSE_SUBMITTED), null, null)
        }
    }

    companion object {
        /**
         * Without a current activity, no report is uploaded. The link passed back by Uploader is
         * handed to uploadLog.
         */
        fun submitFeedback(
            subscription: FeedbackSubscription, add_screenshot: Boolean, category: String, desc: String
        ) {
            val activity: BaseActivity<*>? =
                subscription.activity() as BaseActivity<*>?
            if (activity != null) {
                Uploader.uploadUserReport(
                    activity, false, add_screenshot, category + ": " + desc, Uploader.LogType.FEEDBACK,
                    { lnk -> uploadLog(subscription, lnk!!) }, null
                )
            }
        }

        /**
         * The link is wrapped in a callback and started as an activity action, so the page reply
         * and the snackbar run against a BaseActivity.
         */
        fun uploadLog(subscription: FeedbackSubscription, lnk: String) {
            val callback: LogUploadCallback =
                subscription.LogUploadCallback(lnk)
            callback.startAction()
        }
    }
}
