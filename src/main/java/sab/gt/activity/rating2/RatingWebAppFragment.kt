/*
 * Runs the rating web app inside RatingBottomSheet. It builds a RatingWebAppSubscription carrying
 * the trigger from its arguments. The parent sheet becomes cancelable when the web app reports
 * ready with an open-windows count, or when an empty URL is loaded. Closing the web app dismisses
 * the parent. Each of these assumes the parent fragment is a BottomSheetDialogFragment.
 */
package sab.gt.activity.rating2

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.activity.webdriver.WebDrivenFragment
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment
import app.rating.RatingWebAppSubscription
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.json.JSONException
import sab.gt.app.R
import webdriver.WebAppType

class RatingWebAppFragment : RestWebAppFragment<RatingWebAppSubscription>(), WebDrivenFragment.Callbacks {
	override fun loggerName(): String = "RatingWebAppFragment"

	override fun webappType(): WebAppType {
		return WebAppType.RestApi_SSO
	}

	override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, params: WebAppParams?): RatingWebAppSubscription {
		return RatingWebAppSubscription(key).apply {
			// TRIGGER comes from the arguments copied in by RatingBottomSheet; it is null if it
			// was not set.
			setRatingTrigger(arguments?.getString(TRIGGER))
		}
	}

	override fun dismissWebAppBottomSheet() {
		(parentFragment as BottomSheetDialogFragment).dismissAllowingStateLoss()
	}

	override fun getWebDrivenLayout(): Int {
		return R.layout.scrolling_web_driven_layout
	}

	override fun onAttemptToLoadEmptyURL() {
		super.onAttemptToLoadEmptyURL()
		setBottomSheetCancelable()
	}

	@Throws(JSONException::class)
	override fun onCreateGuarded(savedInstanceState: Bundle?) {
		super.onCreateGuarded(savedInstanceState)
		// Keeps this instance across configuration changes instead of recreating it.
		retainInstance = true
	}

	override fun onWebappReady(webAppState: String?, restOpenWindowsLoaded: Int?) {
		super.onWebappReady(webAppState, restOpenWindowsLoaded)
		// The sheet becomes cancelable only when restOpenWindowsLoaded is non-null.
		restOpenWindowsLoaded?.let { setBottomSheetCancelable() }
	}

	fun setBottomSheetCancelable() {
		(parentFragment as BottomSheetDialogFragment).isCancelable = true
	}

	companion object {
		const val TRIGGER = "TRIGGER"
	}
}
