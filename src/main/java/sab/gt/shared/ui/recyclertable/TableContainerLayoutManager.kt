/*
 * Vertical, non-reversed linear layout manager that tells the shared horizontal scrollable to
 * reset its scroll after every vertical scroll step.
 */
package sab.gt.shared.ui.recyclertable

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.scrolling.HorizontalScrollable
import ui.scrolling.RecyclerTableFragmentLogic

class TableContainerLayoutManager(
    recyclerTableFragmentLogic: RecyclerTableFragmentLogic,
    context: Context
) : LinearLayoutManager(context, VERTICAL, false) {

    private val offsetProvider: HorizontalScrollable = recyclerTableFragmentLogic.horizontalScrollable

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        // resetScroll runs after the parent has scrolled, even when 0 pixels were consumed; the
        // consumed distance is returned unchanged.
        return super.scrollVerticallyBy(dy, recycler, state).also {
            offsetProvider.resetScroll()
        }
    }
}
