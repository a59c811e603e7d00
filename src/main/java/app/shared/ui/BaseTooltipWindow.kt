package app.shared.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import sab.gt.shared.ui.tooltip.Tooltip
import sab.gt.shared.ui.tooltip.TooltipView

/**
 * A tour of tooltips shown one step at a time over the activity's content view, each anchored to
 * the view its step names (TabItem.iconRes). The step in view is kept in the saved state under the
 * window's id, so a recreated activity shows the same step again.
 */
abstract class BaseTooltipWindow(private val activity: Activity, private var contentView: View) {

    /** Implemented by screens that can show the impact tooltip on request (HintDialog). */
    interface ImpactTooltipListener {
        fun showImpactTooltip()
    }

    private var stepIndex = 0
    private var tooltip: Tooltip? = null
    private var completionAction: (() -> Unit)? = null

    /** Id of this window: the key of its saved state. */
    abstract fun getId(): Int

    abstract fun getSteps(): List<TabItem>

    open fun isBackDismissEnabled(): Boolean = false

    open fun createTooltip(toolTipData: TabItem): Tooltip = TooltipView(activity, toolTipData)

    fun getActivity(): Activity = activity

    fun isShowing(): Boolean = tooltip != null

    /** Run once the tour is over (dismissed or past its last step). */
    fun setCompletionAction(action: Runnable?) {
        completionAction = action?.let { { it.run() } }
    }

    fun show() {
        stepIndex = 0
        showStep()
    }

    /** Goes to the next step; after the last one the tour ends. */
    fun nextIntro() {
        hideStep()
        stepIndex++
        if (stepIndex < getSteps().size) {
            showStep()
        } else {
            finish()
        }
    }

    fun dismiss() {
        hideStep()
        finish()
    }

    /** Back press: closes the tour when it allows it; true when consumed. */
    fun onBackPressed(): Boolean {
        if (isShowing() && isBackDismissEnabled()) {
            dismiss()
            return true
        }
        return false
    }

    fun saveState(outState: Bundle) {
        if (isShowing()) {
            outState.putInt(stepKey(getId()), stepIndex)
        }
        outState.putBoolean(shownKey(getId()), true)
    }

    fun restoreState(savedInstanceState: Bundle, contentView: View) {
        this.contentView = contentView
        if (savedInstanceState.containsKey(stepKey(getId()))) {
            stepIndex = savedInstanceState.getInt(stepKey(getId()))
            showStep()
        }
    }

    private fun showStep() {
        val steps = getSteps()
        if (stepIndex !in steps.indices) {
            return
        }
        val step = steps[stepIndex]
        val root = contentView as? ViewGroup ?: return
        val anchor = root.findViewById<View?>(step.iconRes)
        if (anchor == null) {
            // the anchor is not on this screen: go on with the next step
            stepIndex++
            if (stepIndex < steps.size) showStep() else finish()
            return
        }
        val next = createTooltip(step)
        tooltip = next
        Tooltip.show(root, next, anchor)
    }

    private fun hideStep() {
        val current = tooltip
        tooltip = null
        current?.dismiss()
    }

    private fun finish() {
        completionAction?.invoke()
        completionAction = null
    }

    companion object {
        private fun stepKey(id: Int) = "BaseTooltipWindow.step.$id"
        private fun shownKey(id: Int) = "BaseTooltipWindow.shown.$id"

        /** A tour with this id was showing a step when the state was saved. */
        @JvmStatic
        fun hasSavedState(savedInstanceState: Bundle, id: Int): Boolean = savedInstanceState.containsKey(stepKey(id))

        /** The window with this id had been shown when the state was saved. */
        @JvmStatic
        fun wasTooltipShown(savedInstanceState: Bundle, id: Int): Boolean = savedInstanceState.getBoolean(shownKey(id))
    }
}
