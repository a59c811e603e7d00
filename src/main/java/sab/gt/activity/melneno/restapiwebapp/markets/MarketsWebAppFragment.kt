/*
 * Hosts the Markets web app in the shared REST web-app fragment and adds a configure mode driven
 * by the subscription's configure menu. While that menu is open, the customize entry is hidden,
 * the title comes from the subscription's last message, back and navigation clicks close the menu,
 * and the parent container's account switching is disabled. When TooltipType allows it, a tooltip
 * anchored to the vertical ellipsis icon is shown on resume. It is repositioned on layout changes,
 * cancelled on pause and dismissed before overflow-menu actions, and marketsTooltip holds it
 * between these callbacks.
 */
package sab.gt.activity.melneno.restapiwebapp.markets

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import app.compat.AndroidResources
import app.activity.base.BaseActivity
import app.activity.webdriver.ConfigureMenuController
import app.activity.webdriver.WebappConfigureMenuState
import app.root.UiHelper
import app.shared.activity.base.BaseSubscription
import app.shared.ui.TwsToolbar
import app.shared.web.WebAppParams
import markets.MarketsWebAppSubscription
import org.json.JSONException
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment
import sab.gt.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector
import sab.gt.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector
import sab.gt.app.R
import sab.gt.shared.activity.configmenu.PageConfigContext
import sab.gt.shared.ui.tooltip.Tooltip
import sab.gt.shared.ui.tooltip.TooltipFactory
import sab.gt.shared.ui.tooltip.TooltipType
import text.CoreUtils
import webdriver.WebAppType

/**
 * Markets WebApp fragment.
 */
class MarketsWebAppFragment : RestWebAppFragment<MarketsWebAppSubscription>() {
    /**
     * Last result of tryShowMarketsPageTooltip, or null; the pause, layout and overflow-menu
     * callbacks act on it.
     */
    private var marketsTooltip: Tooltip? = null

    @Throws(JSONException::class)
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        retainInstance = true
    }

    override fun configItemsList(): List<PageConfigContext?> {
        val items: MutableList<PageConfigContext?> = ArrayList()
        // The customize entry is offered only while the configure menu is closed.
        if (!subscription().configureMenu().isOpen()) {
            items.add(
                PageConfigContext(
                    R.string.CUSTOMIZE_MARKETS,
                    PageConfigContext.PageConfigType.ACTION,
                    Runnable {
                        // Opening waits until a web view exists and the page has loaded, but the
                        // dialog is dismissed either way.
                        if (webView() != null && pageLoaded()) {
                            subscription().configureMenu()
                                .open(WebappConfigureMenuState.MARKETS_GENERAL)
                        }
                        this.dismissPageConfigurationDialog()
                    },
                    null,
                    "MarketsSettings",
                    R.drawable.ic_settings
                )
            )
        }
        UiHelper.addPrivacyModeConfig(activity as BaseActivity<*>?, items)
        return items
    }

    override fun getTitle(): String? {
        var title = subscription().lastMessage
        // With the menu open and a non-blank last message, that message is the title; with the
        // menu closed or a blank or null message, the Markets string is used.
        if (subscription().configureMenu().isOpen() && CoreUtils.isNotBlank(title)) {
            title = title!!
        } else {
            title = AndroidResources.getString(R.string.MARKETS)
        }
        return title
    }

    override fun loggerName(): String {
        return "MarketsWebappFragment"
    }

    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        webAppParams: WebAppParams?
    ): MarketsWebAppSubscription {
        return MarketsWebAppSubscription(key, webAppParams)
    }

    /**
     * If configure menu is active, then close it.
     *
     * @return `true` if configure menu was active and now closed, otherwise
     * the result of the default back handling.
     */
    public override fun onBackPressed(): Boolean {
        // When the menu was open, closing it consumes the back press by returning true.
        var result = true
        if (subscription().configureMenu().isOpen()) {
            subscription().configureMenu().close()
        } else {
            result = super.onBackPressed()
        }
        return result
    }

    /**
     * Markets WebApp does not have a clickable nav menu icon when in config
     * mode.
     */
    public override fun onConfigureMenu(configMenuModel: ConfigureMenuController) {
        val configMenuActive = configMenuModel.isOpen()
        // Prevent the account selector from being used during configure.
        val siblingFragment =
            parentFragment as ContainerForWebAppWithAccountSelector<*>?
        if (siblingFragment != null) {
            val subscription = siblingFragment.getOrCreateSubscription()
            if (subscription != null) {
                subscription.setAccountChangeEnabled(!configMenuActive)
            }
        }
        // Update the toolbar title and navigation icon.
        val host = twsToolbarAccessor()
        if (host != null) {
            host.setTitle(title, getTitleView())
            // Uses a close icon while configuring; otherwise a back icon off the navigation root,
            // and the toolbar's root type at the root.
            host.setNavigationType(
                if (configMenuActive) TwsToolbar.NavDefaultDrawable.CLOSE else (if (!isNavigationRoot) TwsToolbar.NavDefaultDrawable.BACK else TwsToolbar.rootNavigationType())
            )
            host.refreshToolbar()
        }
        super.onConfigureMenu(configMenuModel)
    }

    override fun onLayoutChanged(
        contentView: View,
        bottom: Int,
        left: Int,
        right: Int,
        top: Int,
        oldBottom: Int,
        oldLeft: Int,
        oldRight: Int,
        oldTop: Int
    ) {
        super.onLayoutChanged(
            contentView,
            bottom,
            left,
            right,
            top,
            oldBottom,
            oldLeft,
            oldRight,
            oldTop
        )
        val tooltip: Tooltip? = marketsTooltip
        // Only a tooltip that is currently showing is moved, and contentView is cast to
        // FrameLayout for it.
        if (tooltip != null && tooltip.state == Tooltip.State.SHOWING) {
            val anchor = tooltipAnchor()
            if (anchor != null) {
                tooltip.reposition(contentView as FrameLayout, anchor)
            }
        }
    }

    public override fun onNavMenuClick(view: View?): Boolean? {
        // Yields null when the click only closed the configure menu, false at the navigation root,
        // and otherwise the base handling's result.
        return if (subscription().configureMenu().isOpen()) {
            subscription().configureMenu().close()
            null
        } else if (isNavigationRoot) {
            false
        } else {
            super.onNavMenuClick(view)
        }
    }

    public override fun onPauseGuarded() {
        super.onPauseGuarded()

        // Cancel the tooltip when the fragment is paused.
        if (marketsTooltip != null) {
            // Cancelling here keeps the tooltip from outliving the visible page.
            marketsTooltip!!.cancel()
        }
    }

    public override fun onResumeGuarded() {
        super.onResumeGuarded()

        // Retried on each resume, so the tooltip can appear whenever TooltipType still allows it.
        tryShowMarketsPageTooltip()
    }

    /**
     * Asks the webapp to scroll to the top.
     */
    fun scrollToTopInternal() {
        subscription().invokeAction("scroll_to_top")
    }

    override fun supportsAccountChange(): Boolean {
        return true
    }

    override fun webAppHasConfigPage(): Boolean {
        return true
    }

    override fun webappType(): WebAppType? {
        return WebAppType.IServer_AccountSupport_SSO_JSI
    }

    /**
     * Gets the view to anchor to when showing tooltips
     */
    private fun tooltipAnchor(): View? {
        val activity = activity
        if (activity == null) {
            logger().err("FragmentActivity was null inside " + loggerName())
        }
        // Null when detached, and also when the activity has no vertical ellipsis icon in its view
        // tree.
        return if (activity == null) null else activity.findViewById<View>(R.id.vertical_ellipsis_icon_id)
    }

    /**
     * Shows the tooltip for the markets page configuration menu if it should be
     * shown.
     */
    private fun tryShowMarketsPageTooltip() {
        // Shown only if the type allows it, the activity is available and the anchor view exists.
        if (TooltipType.MARKETS_PAGE.shouldBeShown()) {
            val activity = getActivityIfSafe()
            if (activity != null) {
                val anchor = tooltipAnchor()
                if (anchor != null) {
                    val tooltip = TooltipFactory.getInstance().createTooltip(
                        activity, TooltipType.MARKETS_PAGE, Gravity.TOP or Gravity.END
                    )

                    if (tooltip != null) {
                        (activity as BaseActivity<*>).showTooltip(tooltip, anchor)
                    }
                    // Assigned even when createTooltip returns null, which drops any earlier
                    // reference.
                    marketsTooltip = tooltip
                }
            }
        }
    }

    override fun beforeThreeDotMenuAction() {
        super.beforeThreeDotMenuAction()
        // Acts only while resumed; once the fragment pauses, onPauseGuarded has already cancelled
        // the tooltip.
        if (marketsTooltip != null && isResumed()) {
            marketsTooltip!!.dismiss()
        }
    }
}
