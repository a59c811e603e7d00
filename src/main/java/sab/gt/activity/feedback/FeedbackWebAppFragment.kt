/*
 * Runs the feedback web app inside FeedbackBottomSheet. It builds its subscription from the
 * WebAppParams the sheet passes in and gives the processor upload-log support and the feedback
 * feature flag. When the web app asks to close, it calls the parent sheet's onFinishWebApp, or
 * logs an error if the parent is absent or of another type.
 */
package sab.gt.activity.feedback

import android.os.Bundle
import feedback.FeedbackSubscription
import app.activity.base.FragmentDelegate
import app.activity.webdriver.WebDrivenFragment
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment
import sab.gt.activity.melneno.restapiwebapp.WebAppProcessor
import app.shared.activity.base.BaseSubscription
import app.shared.util.MobileTool
import app.shared.web.WebAppParams
import webdriver.WebAppType

// Keep the ui retained when the config changes (i.e. orientation changes)
class FeedbackWebAppFragment : RestWebAppFragment<FeedbackSubscription>(), WebDrivenFragment.WebAppHost {

    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        initData: WebAppParams?,
    ): FeedbackSubscription {
        // requireNotNull throws IllegalArgumentException when no params were supplied in the
        // arguments.
        return FeedbackSubscription(key, requireNotNull(initData) { "initData is null" })
    }

    override fun createFragmentLogic(): FragmentDelegate {
        return object : FragmentDelegate(this) {
            override fun shouldDetachSubscription(): Boolean = true
        }
    }

    override fun createWebDrivenWebAppProcessor(): WebAppProcessor {
        val args: MutableMap<String, Any> = HashMap()
        args[SUPPORTS_UPLOAD_LOGS_OPTION] = true
        // The flag entry is added only when the feature has an id, keyed by that id and holding
        // whether the feature is supported.
        MobileTool.FEEDBACK.featureFlagId()?.let {
            args[it] = MobileTool.FEEDBACK.isSupported()
        }
        return WebAppProcessor.newInstance(this, args, null)
    }

    override fun dismissWebAppBottomSheet() {
        (parentFragment as? FeedbackBottomSheet)?.onFinishWebApp()
            ?: logger().err("CES webapp fragment's parent fragment is not available.")
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        retainInstance = true
    }

    override fun webappType(): WebAppType = WebAppType.RestApi_SSO

    companion object {
        private const val SUPPORTS_UPLOAD_LOGS_OPTION = "supportsUploadLogs"
    }
}
