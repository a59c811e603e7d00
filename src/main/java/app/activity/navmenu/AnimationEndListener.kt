/*
 * Handles the end of a nav-menu item animation. It resets the adapter's animation helper and
 * redraws that item. In legacy mode it also enables the legacy menu and recreates the activity.
 */
package app.activity.navmenu

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

import control.AllowedFeatures

import app.activity.base.BaseActivity
import app.shared.persistent.AppConfig

import app.root.UiHelper

class AnimationEndListener(
	private val adapter: NavMenuItemsAdapter?,
	private val item: NavMenuItem?,
	private val legacy: Boolean
) : AnimatorListenerAdapter() {
	override fun onAnimationEnd(animation: Animator) {
		adapter!!.animationHelper.reset()
		adapter.notifyItemChanged(adapter.indexOfItem(item))
		if (legacy) {
			UiHelper.setLegacyMenuEnabled(true)
			// The feedback sheet shows at most once, and only on a BaseActivity, because the
			// stored flag is set right after it is shown.
			if (AllowedFeatures.isPlatformFeatureEnabled() && !AppConfig.instance.getLegacyMenuFeedbackShown() && adapter.activity is BaseActivity) {
				adapter.activity.getOrCreateFeedbackLogic().showFeedbackSheet("RevertLegacyNav")
				AppConfig.instance.setLegacyMenuFeedbackShown(true)
			}
			adapter.activity.recreate()
		}
	}
}
