/*
 * Draws a horizontal divider as 100 short diagonal strokes whose colors step from the theme's
 * negative color through the unselected tint to the positive color. The colors are read once at
 * construction and given to a ValueAnimator that serves only as an ARGB interpolator while
 * drawing.
 */
package sab.gt.impact.options.details

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import sab.gt.app.R
import app.shared.util.BaseUIUtil

/**
 * Divider drawn as a row of short lines whose color runs from the negative through the
 * unselected to the positive theme color.
 */
class ImpactOptionsLossReturnDividerView(context: Context, attributeSet: AttributeSet?) :
    View(context, attributeSet) {
    private val steps = 100
    private var negativeColor = 0
    private var unselectedColor = 0
    private var positiveColor = 0
    private lateinit var m_linePaint: Paint
    private lateinit var m_valueAnimator: ValueAnimator

    init {
        init(context)
    }

    private fun init(context: Context) {
        negativeColor = BaseUIUtil.getThemeColor(context, R.attr.negative)
        unselectedColor = BaseUIUtil.getThemeColor(context, R.attr.impact_fg_unselected_icon_tint)
        positiveColor = BaseUIUtil.getThemeColor(context, R.attr.positive)
        m_valueAnimator = ValueAnimator.ofArgb(negativeColor, unselectedColor, positiveColor)
        m_linePaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = BaseUIUtil.dpToPx(1).toFloat()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val stroke = m_linePaint.strokeWidth / 2
        // Half the stroke width is left free at each end; for example, a width of 202 px and a
        // stroke of 2 px give 2 px segments starting at 1 px.
        val lineWidth = (width - 2 * stroke) / steps
        for (step in 0 until steps) {
            val start = step * lineWidth + stroke
            // Dividing by 99 makes step 0 exactly the negative color and step 99 exactly the
            // positive one.
            m_valueAnimator.setCurrentFraction(step / (steps - 1).toFloat())
            m_linePaint.color = m_valueAnimator.animatedValue as Int
            // Each segment runs from its bottom-left to its top-right corner.
            canvas.drawLine(start, height.toFloat(), start + lineWidth, 0f, m_linePaint)
        }
    }
}
