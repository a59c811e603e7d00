/*
 * Marks one table row with a filled label box and an arrow tip, drawn over the list after the
 * normal dividers. setMarker stores the row index and the label. onDrawOver draws only when both
 * are set, the layout manager is a FixedColumnTableLayoutManager and the row is within its visible
 * range. Colors, padding and text size are read once in init. A single Paint is recolored for the
 * box and then for the text on every draw.
 */
package app.impact.options

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.ViewGroup
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import sab.gt.app.R
import app.shared.ui.table.DividerItemDecoration2
import app.shared.ui.table.FixedColumnTableLayoutManager
import app.shared.util.BaseUIUtil

/**
 * Draws a labelled arrow marker below the divider of the marked row.
 */
class MarkerDecoration(context: Context) : DividerItemDecoration2(context) {
    private val textPaint = Paint()
    private val markerPath = Path()
    private val markerColor: Int
    private val textColor: Int
    private val padding:Float


    /**
     * Passing null for either value hides the marker; the change shows on the next draw pass,
     * since nothing here requests a redraw.
     */
    fun setMarker(row: Int?, label: String?) {
        markerRow = row
        markerLabel = label
    }

    private var markerRow:Int? = null
    private var markerLabel:String? = null

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
       markerRow?.let{markerRow->
       (parent.layoutManager as? FixedColumnTableLayoutManager)?.let {  manager->
           val first = manager.firstVisibleRow
           val last = manager.lastVisibleRow
           if(first <= markerRow && markerRow <= last) {
               markerLabel?.let {labelText->
                   val child: View = parent.getChildAt(markerRow - first)
                   val params: ViewGroup.MarginLayoutParams = child.layoutParams as RecyclerView.LayoutParams

                   val textLength = textPaint.measureText(labelText)
                   val textHeight = textPaint.textSize

                   // The box is centered vertically on the bottom of the divider under the row.
                   // With that bottom at 100, text size 20 and padding 4, top is 86 and bottom is
                   // 114.
                   val rectangleBottom: Float = (child.bottom + params.bottomMargin + divider.intrinsicHeight).toFloat()
                   var top = rectangleBottom - textHeight / 2 - padding
                   var bottom = top + textHeight + padding * 2f
                   // In LTR the box runs from the left edge to the text width plus two paddings;
                   // in RTL a box of the same width hugs the right edge.
                   var right = if (BaseUIUtil.isRtlLayout()) parent.width.toFloat() else textLength + padding * 2f
                   var left = if (BaseUIUtil.isRtlLayout()) (parent.width - (textLength + padding * 2f)) else 0f

                   textPaint.color = markerColor
                   c.drawRect(left, top, right, bottom, textPaint)
                   markerPath.reset()
                   // The arrow's base lies on the box's inner edge (right in LTR, left in RTL),
                   // and its tip points 25 px further in, at the box's vertical middle.
                   var pathLeft: Float = if (BaseUIUtil.isRtlLayout()) {
                       left
                   } else {
                       right
                   }
                   markerPath.moveTo(pathLeft, top)

                   val pathMidLeft = if (BaseUIUtil.isRtlLayout()) {
                      pathLeft - 25
                   } else {
                      pathLeft + 25
                   }

                   markerPath.lineTo(pathMidLeft, top + textHeight / 2f + padding)
                   markerPath.lineTo(pathLeft, bottom)
                   markerPath.lineTo(pathLeft, top)
                   markerPath.close()
                   c.drawPath(markerPath, textPaint)
                   // The paint is switched to the text color here; the next draw sets it back to
                   // the marker color before filling the box.
                   textPaint.color = textColor
                   c.drawText(
                       labelText,
                       if (BaseUIUtil.isRtlLayout()) parent.width - textLength - padding else padding,
                       bottom - padding * 1.5f,
                       textPaint
                   )
               }
          }
       }
       }
    }

    init {
        markerColor = BaseUIUtil.getThemeColor(context, R.attr.impact_fg_strong)
        textColor = BaseUIUtil.getThemeColor(context, R.attr.colorOnPrimary)
        padding = AndroidResources.getDimensionWithSystemFallback(R.dimen.impact_xs)
        textPaint.textSize = AndroidResources.getDimensionWithSystemFallback(R.dimen.impact_paragraph_label_text_size)
        markerPath.fillType = Path.FillType.EVEN_ODD
    }
}
