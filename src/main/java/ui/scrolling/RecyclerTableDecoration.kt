package ui.scrolling

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView
import app.shared.util.BaseUIUtil

/**
 * Marks the edge of the sticky first column of a table row (or header) while the other columns
 * are scrolled under it: the theme's list divider is drawn along that edge when the horizontal
 * offset is not 0.
 */
class RecyclerTableDecoration(
    private val tableLogic: RecyclerTableFragmentLogic,
    context: Context
) : RecyclerView.ItemDecoration() {

    private val divider: Drawable? = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider)).let {
        val drawable = it.getDrawable(0)
        it.recycle()
        drawable
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val drawable = divider ?: return
        val columns = tableLogic.offsetListSource
        if (tableLogic.horizontalScrollable.getHorizontalOffset() == 0 || columns.getVisibleCount() == 0) return
        val thickness = maxOf(drawable.intrinsicWidth, drawable.intrinsicHeight, 1)
        val edge = columns.getItemOffset(0)
        val left = if (BaseUIUtil.isRtlLayout()) parent.width - edge - thickness else edge
        drawable.setBounds(left, 0, left + thickness, parent.height)
        drawable.draw(c)
    }
}
