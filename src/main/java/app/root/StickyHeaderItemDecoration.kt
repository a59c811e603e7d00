/*
 * Keeps a header pinned at the top of a RecyclerView by drawing a separate header view over the
 * list. On each frame, onDrawOver asks StickyHeaderListener to bind that view for the topmost
 * visible adapter position, then measures, lays out and draws it. When the row under the header's
 * bottom edge is itself a header, the pinned copy is drawn shifted up, so the incoming header
 * appears to push it off.
 */
package app.root

import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView

class StickyHeaderItemDecoration(
    private val listener: StickyHeaderListener,
    private val stickyHeaderViewHolder: ViewProvider
) : RecyclerView.ItemDecoration() {
    /**
     * A single view is taken from the provider once and redrawn on every frame.
     */
    private val headerView: View

    init {
        this.headerView = this.stickyHeaderViewHolder.getView()
    }

    private fun drawHeaderAtTop(canvas: Canvas) {
        canvas.save()
        canvas.translate(0f, 0f)

        headerView.draw(canvas)

        canvas.restore()
    }

    private fun layoutHeader(parent: ViewGroup) {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        // Width is limited to the parent's width less its horizontal padding, following the
        // header's layout params, and the UNSPECIFIED height lets the header size to its content;
        // headerView must have layoutParams, since getChildMeasureSpec reads them.
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)

        val childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
            parent.paddingLeft + parent.paddingRight, headerView.layoutParams.width)
        val childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
            parent.paddingTop + parent.paddingBottom, headerView.layoutParams.height)

        headerView.measure(childWidthSpec, childHeightSpec)

        // Laid out at 0,0, so headerView.bottom equals its measured height, which onDrawOver uses
        // as the probe line.
        headerView.layout(0, 0, headerView.measuredWidth, headerView.measuredHeight)
    }

    private fun findChildAt(parent: RecyclerView, yLimit: Int): View? {
        for (view in parent.children) {
            // Returns the first child whose vertical span covers yLimit, that is top <= yLimit <
            // bottom, or null if no child does.
            if (view.bottom > yLimit) {
                if (view.top <= yLimit) {
                    return view
                }
            }
        }
        return null
    }

    /**
     * Draws a header, that is being pushed out of recycler bounds.
     */
    private fun drawPushedHeader(canvas: Canvas, view: View) {
        canvas.save()
        // Translating by view.top minus the header height puts the header's bottom on the incoming
        // header's top; for example, height 100 and top 60 give a shift of -40.
        canvas.translate(0f, (view.top - headerView.height).toFloat())
        headerView.draw(canvas)
        canvas.restore()
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(canvas, parent, state)

        // An empty list (no child 0) or an unbound top child means nothing is drawn this frame.
        val topChildPosition = parent.getChildAdapterPosition(parent.getChildAt(0) ?: return)
        if (topChildPosition == RecyclerView.NO_POSITION) {
            return
        }

        // Binding runs on every frame for the current top position, and what the header then shows
        // is up to the listener.
        this.listener.bindHeader(topChildPosition, this.stickyHeaderViewHolder)

        layoutHeader(parent)

        // Binding and layout happen before this probe, so headerView.bottom reflects the current
        // content.
        val pushedView = findChildAt(parent, headerView.bottom)

        if (pushedView != null && this.listener.isHeaderPosition(parent.getChildAdapterPosition(pushedView))) {
            drawPushedHeader(canvas, pushedView)
        } else {
            drawHeaderAtTop(canvas)
        }
    }


    interface StickyHeaderListener {
        /**
         * Checks is item in [position] is a header.
         */
        fun isHeaderPosition(position: Int): Boolean

        fun bindHeader(position: Int, stickyHeader: ViewProvider)
    }
}
