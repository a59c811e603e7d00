/*
 * A SelectionWheelView whose only change is to supply Drawables.m3 as its highlight resource.
 */
package dialog2

import android.view.View
import android.view.ViewGroup
import res.Drawables
import app.shared.ui.component.SelectionWheelView

internal class WheelSelectorView(
    container: ViewGroup,
    wheelItemClickListener: View.OnClickListener,
    selectedItem: String,
) : SelectionWheelView(container, wheelItemClickListener, selectedItem) {
    override fun getHighlightRes(): Int = Drawables.m3
}
