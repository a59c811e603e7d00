/*
 * Tooltip filled from a TabItem: the title, the description as a link and the subtitle as a button
 * label. A pinned item hides the link, and its button runs onSecondary. An unpinned item shows the
 * link, which runs onSecondary, and its button runs onPrimary. A border colour is passed only when
 * AllowedFeatures.isImpactOnly() is true. The highlight area grows by ARROW_SIZE on the side the
 * arrow sits on.
 */
package sab.gt.shared.ui.tooltip

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import control.AllowedFeatures
import res.ColorIds
import res.LayoutIds
import res.ViewIds
import app.shared.ui.TabItem
import app.shared.util.BaseUIUtil

open class TooltipView : Tooltip {

    constructor(
        context: Context,
        toolTipData: TabItem
    ) : super(
        context,
        LayoutIds.tooltip_layout,
        null,
        BaseUIUtil.getThemeColor(context, ColorIds.tooltip_background),
        toolTipData.gravity,
        false,
        null,
        true,
        if (AllowedFeatures.isImpactOnly()) BaseUIUtil.getThemeColor(
            context,
            ColorIds.tooltip_border
        ) else null
    ) {
        contentView.isClickable = true
        contentView.findViewById<TextView>(ViewIds.tooltip_title).text =
            toolTipData.title
        val linkTextView =
            contentView.findViewById<TextView>(ViewIds.tooltip_link)
        linkTextView.text = toolTipData.description
        // The link is hidden and gets no listener when the item is pinned.
        linkTextView.visibility = if (!toolTipData.pinned) View.VISIBLE else View.GONE
        if (!toolTipData.pinned) linkTextView.setOnClickListener { onLinkClick(toolTipData, it) }
        val actionButton =
            contentView.findViewById<Button>(ViewIds.tooltip_button)
        actionButton.text =
            toolTipData.subtitle
        if (toolTipData.pinned) {
            actionButton.setOnClickListener { onActionClick(toolTipData, it) }
        } else {
            actionButton.setOnClickListener { onCloseClick(toolTipData, it) }
        }
    }

    companion object {
        /**
         * Each handler does nothing when its callback is null; action and link clicks both run
         * onSecondary.
         */
        private fun onActionClick(toolTipData: TabItem, view: View?) {
            toolTipData.onSecondary?.invoke()
        }

        private fun onCloseClick(toolTipData: TabItem, view: View?) {
            toolTipData.onPrimary?.invoke()
        }

        private fun onLinkClick(toolTipData: TabItem, view: View?) {
            toolTipData.onSecondary?.invoke()
        }
    }

    override fun getHighlightRect(anchor: View): Rect {
        val rect = Rect()
        // Fills the rect with the anchor's visible bounds in screen coordinates.
        anchor.getGlobalVisibleRect(rect)

        // For anchor bounds 100..200, TOP gravity gives 100..200+ARROW_SIZE and BOTTOM gives
        // 100-ARROW_SIZE..200. Any other vertical gravity leaves the rect as is.
        when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.TOP -> rect.bottom += ARROW_SIZE
            Gravity.BOTTOM -> rect.top -= ARROW_SIZE
            else -> Unit
        }

        return rect
    }

    override fun isDismissOnTouch(): Boolean {
        return false
    }
}
