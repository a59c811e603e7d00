/*
 * A horizontal row of swap order links inflated from a layout: an estimate-amounts link with its
 * separator, and a disclaimer that appears either as a plain view or as link text. bindDisclaimer
 * sets every visibility from the busy, read-only and show flags and wires the click listener.
 * setEnabled propagates the enabled state to each child view.
 */
package sab.gt.shared.orders.swap

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import res.LayoutIds
import res.ViewIds
import app.shared.util.BaseUIUtil
import utils.CommonUtils2

class SwapOrderLinksView : LinearLayout {

    private lateinit var m_estimateAmounts: View
    private lateinit var m_disclaimer: View
    private lateinit var m_disclaimerSeparator: View
    private lateinit var m_disclaimerLink: TextView

    /**
     * Views are bound in the constructor, so the lateinit fields are set before any other method
     * runs.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        bindViews()
    }

    private fun bindViews() {
        CommonUtils2.inflate(this, LayoutIds.swap_order_links, true)
        orientation = HORIZONTAL
        m_estimateAmounts = findViewById(ViewIds.estimate_amounts)
        m_disclaimer = findViewById(ViewIds.disclaimer)
        m_disclaimerSeparator = findViewById(ViewIds.disclaimer_separator)
        m_disclaimerLink = findViewById(ViewIds.disclaimer_link)
    }

    fun bindDisclaimer(
        isBusy: Boolean,
        isReadOnly: Boolean,
        showDisclaimer: Boolean,
        disclaimerClickListener: OnClickListener
    ) {
        // Estimates show only when the row is neither busy nor read-only.
        setEstimateVisible(!isBusy && !isReadOnly)
        if (showDisclaimer) {
            // Read-only shows the link text and hides the plain disclaimer; otherwise the reverse
            // applies.
            setDisclaimerVisible(isReadOnly)
        } else {
            m_disclaimer.visibility = GONE
            m_disclaimerLink.visibility = GONE
        }

        // The click listener goes on the plain disclaimer view in every case, including when that
        // view is hidden.
        m_disclaimer.setOnClickListener(disclaimerClickListener)
    }

    fun setDisclaimerVisible(visible: Boolean) {
        // The two disclaimer views are exclusive: visible=true shows the link and hides the plain
        // view.
        m_disclaimer.visibility = if (visible) GONE else VISIBLE
        m_disclaimerLink.visibility = if (visible) VISIBLE else GONE

        if (visible) {
            BaseUIUtil.setTotalText(m_disclaimerLink, null)
        }
    }

    fun setEstimateVisible(visible: Boolean) {
        m_estimateAmounts.visibility = if (visible) VISIBLE else GONE
        m_disclaimerSeparator.visibility = if (visible) VISIBLE else GONE
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        m_estimateAmounts.isEnabled = enabled
        m_disclaimerSeparator.isEnabled = enabled
        m_disclaimer.isEnabled = enabled
        m_disclaimerLink.isEnabled = enabled
    }
}
