package sab.gt.shared.util.accessibility

import android.view.View
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import text.CoreUtils
import utils.MessageUtils

/**
 * [AccessibilityDelegate] that replaces original view text for screen reader with the texts of the given views,
 * in the given order.
 */
open class OrderedAccessibilityDelegate(private val idsOrderForScreenReader: List<Int>) : PausedMarketDataAccessibilityDelegate() {

    /**
     * Replaces the node text with the texts of the listed child views, in list order, before the
     * normal node setup runs.
     */
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        val concatenatedVisibleText = StringBuilder()
        // Every id adds a trailing comma, even when nothing is found. For example, ids with texts
        // "A" and "B" plus one missing view give "A,B,,".
        for (id in idsOrderForScreenReader) {
            // findViewById may return null. The else branch covers both null and views that are
            // not TextViews, adding an empty string for null.
            when (val view = host.findViewById<View?>(id)) {
                is TextView -> {
                    val contentDescription = view.contentDescription
                    if (CoreUtils.isNotBlank(contentDescription)) { //by spec text should be used when contentDescription is not set
                        concatenatedVisibleText.append(contentDescription)
                    } else {
                        concatenatedVisibleText.append(view.text)
                    }
                }
                else -> {
                    val contentDescription = view?.contentDescription
                    concatenatedVisibleText.append(MessageUtils.nullToEmpty(contentDescription))
                }
            }
            concatenatedVisibleText.append(",")
        }
        // Set before calling super, so the logging in the base delegate already shows the composed
        // text.
        info.text = concatenatedVisibleText

        super.onInitializeAccessibilityNodeInfo(host, info)
    }

}
