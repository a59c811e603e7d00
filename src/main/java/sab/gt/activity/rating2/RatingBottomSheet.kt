/*
 * Shows a bottom sheet that asks the user to rate the app, and hosts a RatingWebAppFragment inside
 * it. The companion entry point first checks the stored show time, a suppression flag,
 * push-service availability, build type and a feature switch. It then shows the sheet with the
 * trigger in its arguments and records the time it was shown. For CANCELABLE_DELAY after the view
 * is created the sheet cannot be cancelled. A timer, or the child fragment, turns cancellation
 * back on.
 */
package sab.gt.activity.rating2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import app.activity.webdriver.WebDrivenFragment
import app.shared.persistent.AppConfig
import app.shared.ui.TwsBottomSheetDialogFragment
import control.Control
import gcm.GcmRegistration
import sab.gt.app.R
import utils.FeaturesHelper
import utils.MessageUtils
import java.util.Timer
import java.util.TimerTask

class RatingBottomSheet: TwsBottomSheetDialogFragment() {

	/**
	 * Holds the pending task that turns cancellation back on. It is cleared when that task runs or
	 * when the view is destroyed.
	 */
	private var timer: Timer? = null

	override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return inflater.inflate(R.layout.scrollable_single_fragment, container, false)
	}

	/**
	 * Drops the child reference so the next onViewCreated looks the child up again. It also
	 * cancels the timer, so no pending task fires after the view is gone.
	 */
	override fun onDestroyView() {
		super.onDestroyView()
		fragment = null
		timer?.cancel()
		timer = null
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		MessageUtils.logInfo("Rating Wizard started")

		//prohibit dialog cancellation for a moment
		setCancelable(false)
		// The Timer runs the task on its own thread after 3000 ms. The child fragment may already
		// have made the sheet cancelable before then.
		timer = Timer().apply {
			schedule(object : TimerTask() {
				override fun run() {
					setCancelable(true)
					timer = null
					MessageUtils.logInfo("Rating Wizard dialog cancel allowed")
				}
			}, CANCELABLE_DELAY)
		}

		// After recreation the child manager may have restored the child already. Looking it up by
		// tag first keeps a second instance from being added to fragment_holder.
		if(fragment == null) {
			childFragmentManager.run {
				fragment = findFragmentByTag(RATING_FRAGMENT_TAG) as WebDrivenFragment<*>?

				if(fragment == null) {
					this@RatingBottomSheet.fragment = RatingWebAppFragment().apply {
						// Passes the sheet's arguments, including TRIGGER, on to the child so it
						// can build its subscription.
						arguments = this@RatingBottomSheet.arguments
					}
					beginTransaction()
							.add(R.id.fragment_holder, fragment!!, RATING_FRAGMENT_TAG)
							.commit()
				}
			}
		}
	}

	private var fragment: WebDrivenFragment<*>? = null

	companion object {
		const val TAG = "RATING_BOTTOM_SHEET"
		private const val RATING_FRAGMENT_TAG = "RATING_FRAGMENT_TAG"
		/**
		 * 130 days × 86,400,000 ms per day = 11,232,000,000 ms, which is why Long literals are
		 * needed.
		 */
		private const val IN_MILLIS_130_DAYS = 130L * 86_400_000L
		private const val CANCELABLE_DELAY = 3000L

		@JvmStatic
		fun showRatingWizardIfNeeded(fragmentManager: FragmentManager, trigger: String?) {
			// One timestamp is used both for the check and for the stored show time.
			val timeStamp = System.currentTimeMillis()
			if(shouldShowRating(timeStamp)) {
				RatingBottomSheet().apply {
					arguments = Bundle().apply {
						putString(RatingWebAppFragment.TRIGGER, trigger)
					}
					show(fragmentManager, TAG)
				}
				// The time is written only when the sheet is shown, which starts a new 130-day
				// quiet period.
				AppConfig.instance.ratingWizardShowTime = timeStamp
			}
		}

		/**
		 * The first matching condition returns false. For example, if the sheet was last shown at
		 * T and now is T + 130 days exactly, the difference equals the limit, so the result is
		 * still false.
		 */
		fun shouldShowRating(timeStamp: Long): Boolean {
			return when {
				AppConfig.instance.suppressRatingWizard -> false
				(timeStamp - AppConfig.instance.ratingWizardShowTime) <= IN_MILLIS_130_DAYS -> false
				!GcmRegistration.checkAvailability() -> false
				Control.isMobileBuild() -> false
				!FeaturesHelper.instance().isRatingWizardEnabled() -> false
				else -> true
			}
		}
	}
}
