package launchpad

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import sab.gt.app.R

/**
 * Spacing around each recent item of the trade launchpad: the recent item margin on every side,
 * so each item takes its width plus a margin on both sides (as the launchpad's span counts assume).
 */
class RecentSpacingDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val margin = view.resources.getDimensionPixelSize(R.dimen.trade_launchpad_recent_item_margin)
        outRect.set(margin, margin, margin, margin)
    }
}
