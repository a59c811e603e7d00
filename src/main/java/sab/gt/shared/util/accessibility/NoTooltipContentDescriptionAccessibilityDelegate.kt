package sab.gt.shared.util.accessibility

import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * Keeps screen readers from reading the view's tooltip text on top of its content description.
 */
class NoTooltipContentDescriptionAccessibilityDelegate : LoggedAccessibilityDelegate() {

    override fun loggerName(): String = "NoTooltipContentDescriptionAccessibilityDelegate"

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.tooltipText = null
    }
}
