/*
 * Animator listener that hides the given view with GONE once its animation ends and ignores start,
 * cancel and repeat events.
 */
package app.activity.navmenu

import android.animation.Animator
import android.view.View

class ViewHideAnimatorListener(private val view: View?) : Animator.AnimatorListener {
	override fun onAnimationStart(animator: Animator) {}
	override fun onAnimationEnd(animator: Animator) {
		view!!.visibility = View.GONE
	}

	override fun onAnimationCancel(animator: Animator) {}
	override fun onAnimationRepeat(animator: Animator) {}
}
