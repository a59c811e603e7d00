/*
 * Wraps a view that holds a chevron image and a click target, rotating the chevron to show an
 * expanded or collapsed state.
 */
package app.shared.ui.component

import android.view.View
import android.widget.ImageView
import res.ViewIds

class ChevronToggle(
    view: View,
    onClick: () -> Unit
) {
    val root = view
    val chevron: ImageView = view.findViewById(ViewIds.chevron)

    init {
        view.findViewById<View>(ViewIds.chevron_toggle).setOnClickListener { onClick() }
    }

    fun setExpanded(expanded: Boolean, animate: Boolean) {
        // Expanded is 0 degrees and collapsed is -180; the animated path rotates from the current
        // angle.
        val target = if (expanded) 0f else -180f
        if (animate) {
            chevron.animate().rotation(target)
        } else {
            chevron.rotation = target
        }
    }

    fun setVisible(visible: Boolean) {
        root.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
