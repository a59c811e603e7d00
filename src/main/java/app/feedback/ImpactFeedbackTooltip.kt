/*
 * Defines a one-step tooltip window pointing at the impact feedback icon, whose action opens the
 * hosting activity's feedback form. BaseTooltipWindow drives it through getSteps, createTooltip,
 * getId and isBackDismissEnabled, and createTooltip wraps the step in the nested view, which sets
 * the title, places the bubble by the base end offset and sizes it to its content. The companion's
 * priority constant is both the window id and the key used to check a saved Bundle, so the two
 * always agree.
 */
package app.feedback

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.compat.AndroidResources
import app.activity.base.BaseActivity
import sab.gt.app.R
import app.shared.ui.BaseTooltipWindow
import app.shared.ui.TabItem
import sab.gt.shared.ui.tooltip.Tooltip
import sab.gt.shared.ui.tooltip.TooltipView
import app.shared.util.BaseUIUtil
import utils.BaseLogger

class ImpactFeedbackTooltip(activity: BaseActivity<*>, contentView: View) : BaseTooltipWindow(activity, contentView) {
    /**
     * The single step passes the literal text "${mobileTws}" as the description's format argument
     * and binds showFeedbackScreen and dismiss as its actions.
     */
    private val tooltipItems: List<TabItem> = listOf(
        TabItem(
            R.id.impact_feedback_icon,
            AndroidResources.getStringWithArgs(
                R.string.IMPACT_FEEDBACK_TOOLTIP_DESCRIPTION_2,
                "\${mobileTws}"
            ),
            AndroidResources.getString(R.string.DISMISS_LABEL),
            AndroidResources.getString(R.string.IMPACT_GIVE_FEEDBACK),
            Gravity.TOP or Gravity.END,
            true,
            this::showFeedbackScreen,
            this::dismiss,
            "Feedback icon"
        )
    )

    override fun getId(): Int {
        return priority
    }

    override fun getSteps(): List<TabItem> {
        return tooltipItems
    }

    override fun isBackDismissEnabled(): Boolean {
        return true
    }

    override fun createTooltip(toolTipData: TabItem): Tooltip {
        return ImpactFeedbackTooltipView(getActivity(), toolTipData)
    }

    /**
     * Dismisses before navigating, so the tooltip is gone whichever branch runs; a host that is
     * not a BaseActivity only gets an error logged.
     */
    private fun showFeedbackScreen() {
        dismiss()
        val hostedActivity = getActivity()
        if (hostedActivity is BaseActivity<*>) {
            hostedActivity.startFeedbackForm()
        } else {
            BaseLogger("ImpactFeedbackTooltip@" + this.hashCode())
                .err("Cannot start feedback as underlying activity is not a BaseActivity")
        }
    }

    private class ImpactFeedbackTooltipView(ctx: Context, toolTipData: TabItem) :
        TooltipView(ctx, toolTipData) {
        /**
         * Start and end offsets are swapped by layout direction: the start side takes the base end
         * offset and the end side is 0, mirrored in RTL. So the left margin (start in LTR, end in
         * RTL) is always the base end (right) offset, and the right margin is always 0.
         */
        override fun getLeftOffset(rFrame: Rect, rLayout: Rect): Int {
            return super.getRightOffset(rLayout, rFrame)
        }

        override fun getRightOffset(rLayout: Rect, rFrame: Rect): Int {
            return 0
        }

        /**
         * Ignores the given width and returns the WRAP_CONTENT constant, so the bubble is sized to
         * its text rather than capped.
         */
        override fun getMaxWidth(width: Int): Int {
            return ViewGroup.LayoutParams.WRAP_CONTENT
        }

        /**
         * Runs after TooltipView's constructor, so contentView already exists; the title is made
         * visible and filled with the same literal argument as the description.
         */
        init {
            val tooltipTitle = contentView.findViewById<TextView>(R.id.title)
            tooltipTitle.visibility = View.VISIBLE
            tooltipTitle.text = AndroidResources.getStringWithArgs(
                R.string.IMPACT_FEEDBACK_TOOLTIP_TITLE_2,
                "\${mobileTws}"
            )
        }
    }

    companion object {
        private const val priority = 1

        @JvmStatic
        fun wasShown(savedInstanceState: Bundle): Boolean {
            return BaseTooltipWindow.wasTooltipShown(savedInstanceState, priority)
        }
    }
}
