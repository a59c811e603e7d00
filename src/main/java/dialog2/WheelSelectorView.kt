package dialog2

import android.view.View
import android.view.ViewGroup
import res.Drawables
import app.shared.ui.component.SelectionWheelView

/**
 * Selection wheel that only swaps in its own highlight drawable.
 */
internal class WheelSelectorView(
    container: ViewGroup,
    wheelItemClickListener: View.OnClickListener,
    selectedItem: String,
) : SelectionWheelView(
    container = container,
    wheelItemClickListener = wheelItemClickListener,
    selectedItem = selectedItem,
) {
    override val highlightRes = Drawables.m3
}
