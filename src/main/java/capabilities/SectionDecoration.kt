package capabilities

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.shared.util.BaseUIUtil
import sab.gt.app.R

/**
 * Spacing between the buttons of a contract details section laid out in a horizontal row: the
 * component gap before every button but the first (on the start side, mirrored for RTL).
 */
class SectionDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position <= 0) {
            outRect.setEmpty()
            return
        }
        val gap = view.resources.getDimensionPixelSize(R.dimen.component_gap)
        if (BaseUIUtil.isRtlLayout()) {
            outRect.set(0, 0, gap, 0)
        } else {
            outRect.set(gap, 0, 0, 0)
        }
    }
}
