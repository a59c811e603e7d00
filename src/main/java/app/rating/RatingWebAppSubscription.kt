/*
 * Drives the rating web app and hands off to Google Play in-app review. The URL logic adds the
 * rating request type, the source process and, when set, the trigger to the base URL. On
 * request_rating the rating wizard is suppressed and a review flow is requested; when that flow
 * finishes, or the request fails, the web app bottom sheet is dismissed. On
 * request_rating_dismissed the web app's "infinite" value becomes the suppression flag.
 */
package app.rating

import android.app.Activity
import androidx.fragment.app.Fragment
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import org.json.JSONObject
import app.activity.base.BaseActivity
import sab.gt.activity.rating2.RatingWebAppFragment
import app.activity.webdriver.WebAppSubscription
import app.activity.webdriver.WebDrivenFragment
import sab.gt.activity.melneno.restapiwebapp.RestWebAppInitDataLogic
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import app.shared.activity.base.BaseSubscription
import app.shared.persistent.AppConfig
import ssoserver.RestWebAppSsoParamsMgr
import text.CoreUtils
import utils.MessageUtils
import utils.UrlParams
import webdriver.RestWebAppType

class RatingWebAppSubscription(key: BaseSubscription.SubscriptionKey) : RestWebAppSubscription(key, null) {
    /**
     * Must be set through setRatingTrigger before the URL is composed; a null or empty trigger
     * leaves the parameter out.
     */
    private var ratingTrigger: String? = null

    inner class RatingUrlLogic(webappSubscription: WebAppSubscription) : RestWebAppInitDataLogic(webappSubscription, RestWebAppType.CES_and_RATING2, null) {

        fun isSingleUse(): Boolean {
            return true
        }

        override fun composeURL(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
            val url = super.composeURL(holder)
            // ratingTrigger is read while the URL is composed, so a later setRatingTrigger call
            // does not change a URL already built.
            with(this@RatingWebAppSubscription) {
                UrlParams.addParam(url, "type", "requestRating")
                UrlParams.addParam(url, "srcProcess", "Rating Wizard")
                if (CoreUtils.isNotEmpty(ratingTrigger)) {
                    UrlParams.addParam(url, "trigger", ratingTrigger)
                }
            }

            return url
        }
    }

    override fun handleError(i: Int, s: String?): Boolean {
        (fragment as? RatingWebAppFragment)?.setBottomSheetCancelable()

        return super.handleError(i, s)
    }

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return RatingUrlLogic(this)
    }

    fun dismissFragment(fragment: Fragment?) {
        // Only a fragment that hosts a web app bottom sheet is dismissed; anything else, including
        // null, is ignored.
        if (fragment is WebDrivenFragment.BottomSheetHost) {
            fragment.dismissWebAppBottomSheet()
        }
    }

    /**
     * Reads "infinite" from the message's "data" object. If "data" is missing, nothing is stored. If
     * "data" is present but "infinite" is missing, getBoolean throws.
     */
    fun handleDismissed(data: JSONObject?) {
        data?.also {
            AppConfig.instance.setSuppressRatingWizard(it.getBoolean("infinite"))
        }
    }

    override fun onAttachActivity(activity: BaseActivity<*>?) {
        super.onAttachActivity(activity)
        // Attaching to an activity dismisses any bottom sheet the current fragment hosts.
        dismissFragment(fragment?.fragment)
    }

    fun requestReview() {
        // Suppression is set before the review is requested, so the wizard stays off even if the
        // Play request fails or no activity is attached.
        AppConfig.instance.setSuppressRatingWizard(true)
        fragment?.activity?.let { activity ->
            ReviewManagerFactory.create(activity).apply {
                requestReviewFlow().addOnCompleteListener { task: Task<ReviewInfo> ->
                    onReviewInfoReceived(this, activity, this@RatingWebAppSubscription, task)
                }
            }
        }
    }

    fun setRatingTrigger(trigger: String?) {
        ratingTrigger = trigger
    }

    /**
     * The two rating actions are handled here; every other action goes to the base class.
     */
    override fun onWebAppMessage(type: String?, data: JSONObject?) {
        when (type) {
            "request_rating" -> requestReview()
            "request_rating_dismissed" -> handleDismissed(data)
            else -> super.onWebAppMessage(type, data)
        }
    }

    companion object {
        fun onReviewFlowCompleted(ratingSubscription: RatingWebAppSubscription, task: Task<*>) {
            MessageUtils.logWithFlag("In-app review in Play is completed.", true)
            ratingSubscription.dismissFragment(ratingSubscription.fragment?.fragment)
        }

        fun onReviewInfoReceived(reviewManager: ReviewManager, activity: Activity, ratingSubscription: RatingWebAppSubscription, task: Task<*>) {
            // A successful request yields the ReviewInfo that launchReviewFlow needs; a failure is
            // logged and the sheet is dismissed at once.
            if (task.isSuccessful) {
                val reviewInfo: ReviewInfo = task.result as ReviewInfo
                val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
                flow.addOnCompleteListener { next: Task<Void?> -> onReviewFlowCompleted(ratingSubscription, next) }
            } else {
                val e = task.exception
                MessageUtils.logError("There was some problem while requesting in-app review from Play. Error = " + e?.message)
                ratingSubscription.dismissFragment(ratingSubscription.fragment?.fragment)
            }
        }
    }
}
