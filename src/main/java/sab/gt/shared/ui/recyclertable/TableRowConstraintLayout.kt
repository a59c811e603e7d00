/*
 * Row container that passes every event it is asked to intercept to its own onTouchEvent, so the
 * row also sees touches headed for its children. resetTouch re-lays out the inner row recycler and
 * then feeds the row a cancel event.
 */
package sab.gt.shared.ui.recyclertable

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import res.ViewIds

class TableRowConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Created once when the view is built, with a fixed 100 ms gap between its two times, and
     * reused on every resetTouch.
     */
    private val cancelEvent = MotionEvent.obtain(
        System.currentTimeMillis(),
        System.currentTimeMillis() + 100,
        MotionEvent.ACTION_CANCEL,
        0f,
        0f,
        0
    )

    /**
     * Assigned in onViewAdded, so calling resetTouch before any child has been added throws.
     */
    private lateinit var tableRowRecyclerView: RecyclerView

    fun resetTouch() {
        (tableRowRecyclerView.layoutManager as TableRowLayoutManager).relayout()
        onTouchEvent(cancelEvent)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // The row sees the event here, but super alone decides whether the event is taken from the
        // children.
        onTouchEvent(ev)
        return super.onInterceptTouchEvent(ev)
    }

    override fun onViewAdded(view: View?) {
        super.onViewAdded(view)
        // This runs for every added child and throws if the recycler with this id is not yet in
        // the hierarchy.
        tableRowRecyclerView = requireViewById(ViewIds.table_row_recycler)
    }
}
