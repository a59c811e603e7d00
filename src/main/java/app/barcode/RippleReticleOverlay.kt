/*
 * Adds a pulsing ripple to the reticle: a rounded outline drawn around the box. Its opacity,
 * thickness and distance from the box are scaled on each frame by factors read from a
 * RippleAnimator. The colour, base alpha and pixel sizes are fixed at construction. draw renders
 * the parent reticle first, so the ripple sits on top of it.
 */
package app.barcode

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.core.content.ContextCompat
import camera.RippleAnimator
import sab.gt.app.R
import sab.gt.camera.GraphicOverlay

class RippleReticleOverlay(
    overlay: GraphicOverlay,
    private val animator: RippleAnimator
) : ReticleOverlay(overlay) {
    private val ripplePaint: Paint
    private val rippleSizeOffset: Int
    private val rippleStrokeWidth: Int
    private val baseAlpha: Int

    init {
        val resources: Resources = overlay.resources
        ripplePaint = Paint()
        ripplePaint.style = Paint.Style.STROKE
        ripplePaint.color = ContextCompat.getColor(getOverlayContext(), R.color.barcode_reticle_ripple)
        rippleSizeOffset = resources.getDimensionPixelOffset(R.dimen.barcode_reticle_ripple_size_offset)
        rippleStrokeWidth = resources.getDimensionPixelOffset(R.dimen.barcode_reticle_ripple_stroke_width)
        // The resource colour's alpha is kept so that each frame scales from this fixed value, not
        // from the alpha left by the previous frame.
        baseAlpha = ripplePaint.alpha
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        //animated ripple
        ripplePaint.alpha =
            (baseAlpha * animator.alphaFactor).toInt()
        // The alpha set above is scaled from baseAlpha and truncated. For example, 255 with
        // alphaFactor 0.5 gives 127.
        ripplePaint.strokeWidth = rippleStrokeWidth * animator.strokeWidthFactor
        // The box grows outward by this amount on every side. For example, a 10px offset with
        // sizeFactor 0.3 moves each edge out by 3px.
        val sizeOffset = rippleSizeOffset * animator.sizeFactor
        canvas.drawRoundRect(
            RectF(
                reticleRect.left - sizeOffset,
                reticleRect.top - sizeOffset,
                reticleRect.right + sizeOffset,
                reticleRect.bottom + sizeOffset
            ), cornerRadius, cornerRadius, ripplePaint
        )
    }
}
