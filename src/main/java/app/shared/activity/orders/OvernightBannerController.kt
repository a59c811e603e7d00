/*
 * Controls the overnight-trading banner on an order edit screen. updateBanner shows or hides the
 * container from a schedule response, renders its title and message as HTML and shows the link
 * only when a URL is present. Ticking the checkbox stores the fragment's current banner id.
 * Closing the banner, hiding it through updateBanner, or detaching it from the window passes that
 * id to the fragment's closeOvernightTradingBanner. The link click reads linkUrl set by
 * updateBanner.
 */
package app.shared.activity.orders

import android.text.Html
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import app.compat.AndroidResources
import res.StringIds2
import res.ViewIds
import trading.activity.orders.OvernightTradingScheduleResponse
import app.shared.util.BaseUIUtil
import app.shared.util.LinksUtils
import text.CoreUtils

class OvernightBannerController(
    private val container: View,
    private val orderEditFragment: BaseOrderEditFragment<*, *>,
) {
    private val titleView = container.findViewById<TextView>(ViewIds.overnightBannerTitle)
    private val subtitleView = container.findViewById<TextView>(ViewIds.overnightBannerMessage)
    private val linkView: TextView? = container.findViewById(ViewIds.overnightBannerLink)
    private val overnightCheckBox = container.findViewById<CheckBox>(ViewIds.overnightBannerCheckbox)

    /**
     * Set from each shown response and read by the link click.
     */
    private var linkUrl: String? = null
    /**
     * Captured when the checkbox is ticked; unticking leaves it as is.
     */
    private var bannerId: String? = null

    init {
        linkView?.setOnClickListener { onLinkClick(it) }
        container.findViewById<View>(ViewIds.overnightBannerClose)?.let {
            it.setOnClickListener { onCloseClick(it) }
            // Initial visibility is only applied when the layout has a close button.
            BaseUIUtil.setVisibleOrGone(container, orderEditFragment.showOvernightTradingBanner())
        }
        overnightCheckBox.setOnCheckedChangeListener { button, isChecked ->
            onOvernightCheckedChanged(button, isChecked)
        }
        container.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
            }

            override fun onViewDetachedFromWindow(v: View) {
                // Reports a ticked banner when the screen goes away without an explicit close.
                onViewDetached()
            }
        })
    }

    // Remembers which banner the user asked not to be shown again.
    private fun onOvernightCheckedChanged(checkbox: CompoundButton, newValue: Boolean) {
        if (newValue) {
            bannerId = orderEditFragment.overnightTradingBannerId()
        }
    }

    private fun onViewDetached() {
        closeBannerIfChecked()
    }

    private fun onLinkClick(v: View?) {
        LinksUtils.openFaqPage(linkUrl!!, AndroidResources.getString(StringIds2.overnightLinkTitle), true)
    }

    private fun onCloseClick(v: View?) {
        container.visibility = View.GONE
        // bannerId may still be null here if the box was never ticked.
        orderEditFragment.closeOvernightTradingBanner(bannerId, overnightCheckBox.isChecked)
    }

    fun closeBannerIfChecked() {
        if (overnightCheckBox.isChecked && CoreUtils.isNotBlank(bannerId)) {
            orderEditFragment.closeOvernightTradingBanner(bannerId, true)
            // Cleared after reporting, so a later hide or detach does not report the same banner
            // again.
            bannerId = null
        }
    }

    fun updateBanner(response: OvernightTradingScheduleResponse?) {
        if (!orderEditFragment.showOvernightTradingBanner() || response == null) {
            // Acting only on the change to GONE keeps repeated null responses from repeating the
            // close report.
            if (container.visibility != View.GONE) {
                container.visibility = View.GONE
                closeBannerIfChecked()
            }
        } else {
            if (container.visibility != View.VISIBLE) {
                container.visibility = View.VISIBLE
            }
            titleView.text = Html.fromHtml(response.title(), Html.FROM_HTML_MODE_LEGACY)
            subtitleView.text = Html.fromHtml(response.message(), Html.FROM_HTML_MODE_LEGACY)
            linkUrl = response.linkUrl()
            linkView?.let {
                // Blank or null URLs hide the link.
                BaseUIUtil.setVisibleOrGone(it, CoreUtils.isNotBlank(linkUrl))
            }
        }
    }
}
