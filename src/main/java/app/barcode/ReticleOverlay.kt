/*
 * Draws a barcode-scanning reticle on a camera overlay. A tinted background covers the whole
 * canvas, a rounded box in the centre is erased with a clearing paint, and that box is then
 * outlined. The paints and the box geometry are built once in the constructor from resources and
 * the overlay size. draw only reuses them, so subclasses can call super.draw and then draw on top.
 */
package app.barcode

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import androidx.core.content.ContextCompat
import sab.gt.app.R
import sab.gt.camera.GraphicOverlay

abstract class ReticleOverlay(
    overlay: GraphicOverlay
) : GraphicOverlay.Graphic(overlay) {
    private val strokePaint: Paint
    private val backgroundPaint: Paint
    private val clearPaint: Paint
    val cornerRadius: Float
    val reticleRect: RectF

    init {
        strokePaint = Paint().apply {
            color = ContextCompat.getColor(getOverlayContext(), R.color.barcode_reticle_stroke)
            style = Paint.Style.STROKE
            strokeWidth = getOverlayContext().resources.getDimensionPixelOffset(R.dimen.barcode_reticle_stroke_width).toFloat()
        }

        backgroundPaint = Paint().apply {
            color = ContextCompat.getColor(getOverlayContext(), R.color.barcode_reticle_background)
        }

        // CLEAR mode makes drawing with this paint erase pixels already on the canvas. It copies
        // the outline's stroke width so that its stroked pass clears the same band the outline
        // will cover.
        clearPaint = Paint().apply {
            strokeWidth = strokePaint.strokeWidth
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }

        cornerRadius = getOverlayContext().resources.getDimensionPixelOffset(R.dimen.barcode_reticle_corner_radius).toFloat()

        //reticle rectangle
        val overlayWidth = overlay.width.toFloat()
        val overlayHeight = overlay.height.toFloat()
        // The overlay size is read only here, at construction. For example, a 1000x2000 overlay
        // gives an 800x700 box centred at (500,1000), that is RectF(100,650,900,1350).
        val boxWidth = overlayWidth * RETICLE_WIDTH_PERCENT
        val boxHeight = overlayHeight * RETICLE_HEIGHT_PERCENT
        val cx = overlayWidth / 2
        val cy = overlayHeight / 2
        reticleRect = RectF(cx - boxWidth / 2, cy - boxHeight / 2, cx + boxWidth / 2, cy + boxHeight / 2)
    }

    override fun draw(canvas: Canvas) {
        //background
        canvas.drawRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), backgroundPaint)

        //reticle
        clearPaint.style = Paint.Style.FILL
        // Order matters here. The background goes first, then a filled clear opens the window,
        // then a stroked clear empties the border band, and the outline is drawn last over cleared
        // pixels. Clearing after the outline would erase it.
        canvas.drawRoundRect(reticleRect, cornerRadius, cornerRadius, clearPaint)
        clearPaint.style = Paint.Style.STROKE
        canvas.drawRoundRect(reticleRect, cornerRadius, cornerRadius, clearPaint)
        canvas.drawRoundRect(reticleRect, cornerRadius, cornerRadius, strokePaint)
    }

    companion object {
        private const val RETICLE_WIDTH_PERCENT = .8f
        private const val RETICLE_HEIGHT_PERCENT = .35f
    }
}
