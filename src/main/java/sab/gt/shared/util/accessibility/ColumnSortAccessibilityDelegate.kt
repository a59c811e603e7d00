package sab.gt.shared.util.accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * For a sortable column header: announced with the column role, and as a button since a tap sorts
 * by the column.
 */
class ColumnSortAccessibilityDelegate : ColumnAccessibilityDelegate() {

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.className = Button::class.java.name
    }
}
