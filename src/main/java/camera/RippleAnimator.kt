package camera

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator

/**
 * Drives the barcode reticle's ripple (RippleReticleOverlay draws with these factors): over each
 * cycle the ripple grows out from the reticle while it fades and thins; the overlay is redrawn on
 * every step.
 */
class RippleAnimator(private val overlay: View) {
    var alphaFactor: Float = 0f
        private set
    var sizeFactor: Float = 0f
        private set
    var strokeWidthFactor: Float = 1f
        private set

    private val animator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = CYCLE_MS
        repeatCount = ValueAnimator.INFINITE
        interpolator = DecelerateInterpolator()
        addUpdateListener { step ->
            val t = step.animatedValue as Float
            alphaFactor = 1f - t
            sizeFactor = t
            strokeWidthFactor = 1f - t / 2f
            overlay.postInvalidate()
        }
    }

    fun start() = animator.start()

    fun cancel() = animator.cancel()

    companion object {
        const val CYCLE_MS = 1333L
    }
}
