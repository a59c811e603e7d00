/*
 * Drives a timed pulse animation for a graphic overlay. One AnimatorSet runs fade, radius and
 * scale animators together, and each writes its current value into a read-only property and asks
 * the overlay to redraw. Drawing code reads alpha, radius and scale on each frame. start begins a
 * cycle, and reset cancels it and restores the resting values.
 */
package app.camera

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import sab.gt.camera.GraphicOverlay

/** Helper class to handle the fade, radius and scale down animation for an overlay. */
class OverlayAnimator (graphicOverlay: GraphicOverlay){

    var alpha = 0f
        private set
    var radius = 0f
        private set
    var scale = 1f
        private set

    /**
     * All children start together, and their delays set the timing: alpha rises over 0–333 ms and
     * falls over 667–1167 ms, while radius and scale move over 333–1166 ms.
     */
    private val animatorSet = AnimatorSet().apply {
        // Add show and fade in animation.
        playTogether(
            // Fade in animator
            ValueAnimator.ofFloat(0f, 1f).setDuration(333L).apply {
                addUpdateListener { animation: ValueAnimator ->
                    alpha = animation.animatedValue as Float
                    graphicOverlay.postInvalidate()
                }
            },
            // Fade out animator
            ValueAnimator.ofFloat(1f, 0f).setDuration(500L).apply {
                startDelay = 667L
                addUpdateListener { animation: ValueAnimator ->
                    alpha = animation.animatedValue as Float
                    graphicOverlay.postInvalidate()
                }
            },
            // Radius animator.
            ValueAnimator.ofFloat(0f, 1f).setDuration(833L).apply {
                startDelay = 333L
                interpolator = FastOutSlowInInterpolator()
                addUpdateListener { animation: ValueAnimator ->
                    radius = animation.animatedValue as Float
                    graphicOverlay.postInvalidate()
                }
            },
            // Scale down animator.
            ValueAnimator.ofFloat(1f, 0.5f).setDuration(833L).apply {
                startDelay = 333L
                interpolator = FastOutSlowInInterpolator()
                addUpdateListener { animation: ValueAnimator ->
                    scale = animation.animatedValue as Float
                    graphicOverlay.postInvalidate()
                }
            },
            // Keeps the set running after the visible animations have finished.
            ValueAnimator.ofInt(0, 0).setDuration(1333L).apply {
                startDelay = 1167L
            }
        )
    }

    fun reset() {
        // Cancelling leaves the last animated values in the properties, so they are set back by
        // hand.
        animatorSet.cancel()
        alpha = 0f
        radius = 0f
        scale = 1f
    }

    fun start() {
        // A call made while a cycle is running is ignored rather than restarting the cycle.
        if (!animatorSet.isRunning) {
            animatorSet.start()
        }
    }
}
