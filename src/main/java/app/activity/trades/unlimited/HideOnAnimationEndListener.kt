/*
 * Sets the given view to GONE when the observed animation ends, so it stops taking layout space.
 */
package app.activity.trades.unlimited

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class HideOnAnimationEndListener(private val view: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        view.visibility = View.GONE
    }
}
