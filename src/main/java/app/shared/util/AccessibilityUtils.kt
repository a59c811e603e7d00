/*
 * Reports whether a spoken-feedback accessibility service is running, forwards accessibility state
 * listeners to the system AccessibilityManager, and installs accessibility delegates on views.
 * Most delegate installers defer the assignment through View.post, so it runs on the UI thread
 * after work already queued for the view; setOrderedDelegate instead sets its delegate at once.
 * Null views and contexts are ignored throughout. Each install replaces any delegate already on
 * the view, so the last one applied wins.
 */
package app.shared.util

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityManager
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import sab.gt.shared.util.accessibility.ButtonAccessibilityDelegate
import sab.gt.shared.util.accessibility.ColumnAccessibilityDelegate
import sab.gt.shared.util.accessibility.ColumnSortAccessibilityDelegate
import sab.gt.shared.util.accessibility.NoTooltipContentDescriptionAccessibilityDelegate
import sab.gt.shared.util.accessibility.OrderedAccessibilityDelegate
import sab.gt.shared.util.accessibility.PausedMarketDataAccessibilityDelegate
import app.compat.AndroidResources
import app.shared.ui.table.Column
import res.StringIds2

object AccessibilityUtils {

    /**
     * Returns true if accessibility is enabled and a spoken feedback service is running.
     * @param context current context
     *
     * @return boolean
     */
    @JvmStatic
    fun hasEnabledAccessibilityService(context: Context?): Boolean {
        if (context == null) return false
        // The safe cast returns false when the service is missing or has another type, instead of
        // throwing.
        val manager = (context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager) ?: return false
        if (manager.isEnabled) {
            // Only services that report spoken feedback count; enabled services of other feedback
            // types alone leave the list empty and the method returns false.
            val serviceList = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)
            return serviceList.isNotEmpty()
        }
        return false
    }

    @JvmStatic
    fun addStateListener(context: Context?, listener: AccessibilityManager.AccessibilityStateChangeListener) {
        // A null context or missing manager makes this a no-op; the same listener instance must
        // later be passed to removeStateListener to detach it.
        val manager = (context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager?)
        manager?.addAccessibilityStateChangeListener(listener)
    }

    @JvmStatic
    fun removeStateListener(context: Context?, listener: AccessibilityManager.AccessibilityStateChangeListener) {
        val manager = (context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager?)
        manager?.removeAccessibilityStateChangeListener(listener)
    }

    //button delegate
    @JvmStatic
    fun postButtonDelegate(view: View?) {
        // The delegate is set only after this method returns, once the posted runnable runs, so
        // code that reads the delegate right after this call still sees the old one.
        view?.post { setButtonDelegate(view) }
    }

    private fun setButtonDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(view, ButtonAccessibilityDelegate())
    }

    //column sort delegate
    @JvmStatic
    fun postColumnSortDelegate(view: View?) {
        view?.post { setColumnSortDelegate(view) }
    }

    private fun setColumnSortDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(view, ColumnSortAccessibilityDelegate())
    }

    //no tooltip delegate
    @JvmStatic
    fun postNoTooltipDelegate(view: View?) {
        view?.post { setNoTooltipDelegate(view) }
    }

    private fun setNoTooltipDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(view, NoTooltipContentDescriptionAccessibilityDelegate())
    }

    // set delegate to an empty delegate to restore the default accessibility handling
    @JvmStatic
    fun postDefaultDelegate(view: View?) {
        view?.post { setDefaultDelegate(view) }
    }

    private fun setDefaultDelegate(view: View) {
        // A bare AccessibilityDelegateCompat adds no behaviour of its own, so it replaces whatever
        // custom delegate was installed.
        ViewCompat.setAccessibilityDelegate(view, AccessibilityDelegateCompat())
    }

    //ordered delegate
    @JvmStatic
    fun setOrderedDelegate(view: View?, idsOrderForScreenReader: List<Number>) {
        if (view != null) {
            // Set the listed views to not important for accessibility.
            idsOrderForScreenReader.forEach {
                // Ids arrive as Number, and toInt truncates them; ids with no matching view under
                // this view are skipped here but still go to the delegate.
                val v = view.findViewById<View?>(it.toInt())
                if (v != null) {
                    // Hiding each listed child from default traversal keeps the screen reader from
                    // reaching it on its own.
                    v.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }
            }
            // The delegate gets the ids in list order, duplicates included.
            ViewCompat.setAccessibilityDelegate(view, OrderedAccessibilityDelegate(idsOrderForScreenReader.map { it.toInt() }))
        }
    }

    //paused market data delegate
    @JvmStatic
    fun postPausedMarketDataDelegate(view: View?) {
        view?.post { setPausedMarketDataDelegate(view) }
    }

    private fun setPausedMarketDataDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(view, PausedMarketDataAccessibilityDelegate())
    }

    @JvmStatic
    fun postColumnDelegate(view: View?) {
        view?.post { setColumnDelegate(view) }
    }

    private fun setColumnDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(view, ColumnAccessibilityDelegate())
    }

    //Append the column hint to the description of toggleable columns
    @JvmStatic
    fun appendColumnSortDescription(view: View?, column: Column) {
        if (view != null && column.isToggleable()) {
            // This is not idempotent: each call appends the hint again. Non-toggleable columns
            // keep their description unchanged.
            view.contentDescription = "${view.contentDescription} ${AndroidResources.getString(StringIds2.column_toggle_hint)}"
        }
    }
}
