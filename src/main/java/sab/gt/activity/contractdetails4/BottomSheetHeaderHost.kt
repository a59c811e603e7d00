/*
 * Hosts a header view at the top of a bottom sheet and keeps the sheet's peek height equal to that
 * header's measured height. attachHeader swaps the header's view into the container, sends it the
 * current state and registers a layout callback that reapplies the peek height. A tap on the
 * container toggles between expanded and collapsed only when the header reports it is ready. The
 * sheet callback forwards each state change to the header and collapses the sheet if it expands
 * while the header is not ready. The height listener comes from the subclass during init and
 * receives the visible height, which is 0 while the sheet is hidden.
 */
package sab.gt.activity.contractdetails4

import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import sab.gt.app.R
import app.shared.util.BaseUIUtil
import text.Logger
import utils.BaseLogger

abstract class BottomSheetHeaderHost(val sheetView: ViewGroup) {
    /**
     * The cast fails at construction if the sheet layout has no view with this id or that view is
     * not a ViewGroup.
     */
    val headerContainer = sheetView.findViewById<View>(R.id.bottom_sheet_header_container) as ViewGroup
    val behavior = BottomSheetBehavior.from(sheetView)

    var heightListener: HeightListener? = null
    var header: Header? = null

    val state get() = behavior.state
    val headerHeight get() = headerContainer.height

    interface Header {
        /**
         * If section view is ready to be shown this should return true.
         */
        fun isReady(): Boolean
        fun onState(newState: Int)
        fun setLayoutListener(listener: Runnable)
        fun createView(parent: ViewGroup): View
    }

    interface HeightListener {
        fun onHeightChanged(visibleHeight: Int)
    }

    abstract val name: String
    val logger: Logger = BaseLogger("$name@${hashCode()}")

    abstract fun createHeightListener(): HeightListener

    init {
        headerContainer.setOnClickListener { view ->
            header.also { header ->
                if (header != null && header.isReady()) {
                    // Any state other than expanded, such as collapsed or dragging, toggles to
                    // expanded.
                    val newState = if (behavior.state == STATE_EXPANDED) STATE_COLLAPSED else STATE_EXPANDED
                    header.onState(newState)
                    sheetView.scrollTo(0, 0)
                    behavior.state = newState
                }
            }
        }
        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }

            override fun onStateChanged(view: View, newState: Int) {
                // A header that is not ready yet must not stay expanded
                header?.also { header ->
                    if (!header.isReady() && newState == STATE_EXPANDED) {
                        behavior.state = STATE_COLLAPSED
                    }
                }
                header?.onState(newState)
            }
        })
        heightListener = createHeightListener()
    }

    open fun reset() {
        header = null
        heightListener = null
    }

    fun notifyHeaderState() {
        header?.onState(behavior.state)
    }

    fun attachHeader(header: Header) {
        // The header learns the current sheet state before its view is created.
        header.onState(behavior.state)
        header.setLayoutListener(Runnable {
            applyPeekHeight()
        })
        // The container holds only one header view, so the previous one is dropped here.
        headerContainer.removeAllViews()
        val headerView = header.createView(headerContainer).apply {
            layoutParams = MarginLayoutParams(
                    MarginLayoutParams.MATCH_PARENT,
                    MarginLayoutParams.WRAP_CONTENT)
        }
        headerContainer.addView(headerView)
        this.header = header
    }

    fun setSheetVisible(visible: Boolean) {
        BaseUIUtil.setVisibleOrGone(sheetView, visible)
        // Posting defers the peek update until after the visibility change has gone through
        // layout, so the container height is measured.
        sheetView.post { applyPeekHeight(visible) }
    }

    /**
     * With a 120 px header on a visible sheet, peek and reported height are both 120; on a hidden
     * sheet the peek is still 120 but the listener gets 0.
     */
    private fun applyPeekHeight(visible: Boolean? = null) {
        val visible = visible ?: (sheetView.visibility == View.VISIBLE)
        behavior.peekHeight = headerContainer.height
        heightListener?.onHeightChanged(if (visible) headerContainer.height else 0)
    }
}
