/*
 * Draws a vertical line down the horizontal center of the view: a solid stroke over the top
 * fraction of the height set by m_ratio, then a column of filled dots toward the bottom. Colors,
 * stroke width, dot size and ratio come from XML attributes in init, falling back to theme colors,
 * 1dp, 3dp and 0.4; onDraw reuses one Paint and one Path for both parts.
 */
package sab.gt.shared.activity.account

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import res.ColorIds
import res.StyleableAttrs
import app.shared.util.BaseUIUtil

class SolidAndDottedLineView(context: Context, attributeSet: AttributeSet?) : View(context, attributeSet) {

    var m_dottedColor: Int = Color.GREEN
    var m_solidColor: Int = Color.GREEN
    var m_solidWidth: Float = -1F
    var m_dottedDiameter: Float = -1F
    var m_ratio: Double = -1.0
    val m_paint = Paint()
    val m_path = Path()

    init {
        readAttributes(context, attributeSet)
    }

    fun readAttributes(context: Context, attributeSet: AttributeSet?) {
        attributeSet?.let { set ->
            val array = context.obtainStyledAttributes(
                set,
                StyleableAttrs.SolidAndDottedLineView
            )
            m_dottedColor = array.getColor(
                StyleableAttrs.SolidAndDottedLineView_dottedColor,
                BaseUIUtil.getThemeColor(context, ColorIds.dottedLineColor)
            )
            m_solidColor = array.getColor(
                StyleableAttrs.SolidAndDottedLineView_solidColor,
                BaseUIUtil.getThemeColor(context, android.R.attr.textColorPrimary)
            )
            m_solidWidth = array.getDimension(
                StyleableAttrs.SolidAndDottedLineView_solidWidth,
                BaseUIUtil.dpToPx(1).toFloat()
            )
            m_dottedDiameter = array.getDimension(
                StyleableAttrs.SolidAndDottedLineView_dottedDiameter,
                BaseUIUtil.dpToPx(3).toFloat()
            )
            m_ratio = array.getFloat(StyleableAttrs.SolidAndDottedLineView_ratio, 0.4F).toDouble()
            array.recycle()
        }

        // Set whether or not attributes were given, so the solid stroke always has rounded ends.
        m_paint.strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // An odd width drops one pixel so the center is whole: width 11 gives start 5.
        val evenWidth = if (width % 2 == 1) width - 1 else width
        val solidHeight = (height * m_ratio).toFloat()
        val start = evenWidth / 2f

        m_paint.style = Paint.Style.STROKE
        m_paint.strokeWidth = m_solidWidth
        m_paint.color = m_solidColor
        m_path.moveTo(start, 0f)
        m_path.lineTo(start, solidHeight)
        canvas.drawPath(m_path, m_paint)
        // The path is reused across draws, so without this reset each frame would add another
        // segment.
        m_path.reset()

        val dottedRadius = m_dottedDiameter / 2
        val remainingHeight = height - solidHeight - dottedRadius

        // Each dot takes two diameters, one dot and one gap. With height 100, ratio 0.4 and
        // diameter 3: solidHeight 40, remainingHeight 58.5, so 9 dots centered from y 44.5 to
        // 92.5.
        val numberOfDottedCircles = (remainingHeight / (m_dottedDiameter * 2)).toInt()

        m_paint.style = Paint.Style.FILL
        m_paint.color = m_dottedColor
        var centerY = dottedRadius + solidHeight
        for (i in 1..numberOfDottedCircles) {
            // each circle is drawn one diameter below the current position
            canvas.drawCircle(start, centerY + m_dottedDiameter, m_dottedDiameter / 2, m_paint)
            centerY += m_dottedDiameter * 2
        }
    }
}
