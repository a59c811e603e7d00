package sab.gt.shared.util.accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * Makes screen readers announce the host view as a button.
 */
open class ButtonAccessibilityDelegate : LoggedAccessibilityDelegate() {

    override fun loggerName(): String = "ButtonAccessibilityDelegate"

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.className = Button::class.java.name
    }
}
