/*
 * Builds a fresh map of Impact navigation destinations on each call, keyed by string ids that
 * callers look up. Whether an entry is present depends on feature flags, the current account,
 * build type and pending-message state at the moment of the call, so the set of keys can change
 * between calls. Most entries come from the build helpers brought in by with(Companion) or from
 * the local createItem, which wraps a target-class intent in an ImpactMenuItem. The feedback and
 * referral entries build ImpactMenuItem directly, and the two-factor entry uses
 * MenuItemTwoFactorHolder.
 */
package app.impact

import app.melneno.actions.ShowContactUsAction
import app.allocation.AllocationLauncher
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.compat.AndroidResources
import app.config.AppServices
import control.AllowedFeatures
import control.Control
import lorvavia.LorvaViaPlatformAccessor
import app.lorvavia.LorvaViaModel
import app.net.CqeManager
import sab.gt.activity.homepage.HomepageFragment
import app.activity.navmenu.MenuItemTwoFactorHolder
import app.activity.navmenu.MenuItemsProvider
import app.activity.navmenu.NavMenuItemDescriptor
import sab.gt.activity.melneno.restapiwebapp.faq.FAQWebAppActivity
import sab.gt.app.R
import sab.gt.impact.account.details.AccountDetailsActivity
import sab.gt.impact.explore.ExploreContainerFragment
import sab.gt.impact.legal.ImpactLegalActivity
import sab.gt.impact.portfolio.ImpactPortfolioContainerFragment
import sab.gt.impact.quotes.ImpactQuotesFragment
import sab.gt.impact.setting.ImpactSettingsActivity
import app.shared.util.BaseUIUtil
import app.shared.util.LinksUtils
import app.shared.util.NotificationIcons
import app.shared.util.OrderPolicy
import app.shared.web.WebAppParams
import app.strings.UiStrings

/**
 * Definition of the Impact navigation menu specific destinations.
 */
object ImpactMenuItems : MenuItemsProvider() {
    /**
     * BottomNavMenu reads the IMPACT_MENU_ITEM_* keys from this map in its own fixed order and
     * rebuilds its tabs whenever a key appears or disappears between calls, so every condition
     * below directly decides whether that rebuild happens.
     */
    override fun buildMenuItems(context: Context): Map<String, NavMenuItemDescriptor> {
        // A HashMap keeps no insertion order, so any ordering comes from the caller; each key is
        // assigned at most once here, so no entry overwrites another.
        val menuItems = HashMap<String, NavMenuItemDescriptor>()
        with(Companion) {
            // When home is not allowed, the key is absent and BottomNavMenu shows one tab fewer;
            // its tab ids are list indices, so the following tabs move down by one.
            if (HomepageFragment.isHomePageAllowed()) {
                menuItems["IMPACT_MENU_ITEM_HOME"] = buildItem(
                    context,
                    AndroidResources.getString(R.string.HOMEPAGE_SHORT),
                    AndroidResources.getString(R.string.HOMEPAGE_SHORT),
                    R.drawable.global_home_selector,
                    null,
                    "Home",
                    AppServices.screens().homepageFragment(),
                )
            }
            // Portfolio and watchlist are added on every call, with no condition.
            menuItems["IMPACT_MENU_ITEM_PORTFOLIO"] = buildItem(
                context,
                AndroidResources.getString(R.string.PORTFOLIO),
                AndroidResources.getString(R.string.PORTFOLIO),
                R.drawable.impact_portfolio_selector,
                null,
                "Portfolio",
                ImpactPortfolioContainerFragment::class.java,
            )
            menuItems["IMPACT_MENU_ITEM_WATCHLIST"] = buildItem(
                context,
                AndroidResources.getString(R.string.WATCHLIST),
                AndroidResources.getString(R.string.WATCHLIST),
                R.drawable.impact_watchlist_selector,
                null,
                "Watchlist",
                ImpactQuotesFragment::class.java,
            )
            // Explore gets a Bundle holding WebAppParams with relative url "explore" under the web
            // app url data key, alongside its fragment class.
            menuItems["IMPACT_MENU_ITEM_EXPLORE"] = buildItemWithIntent(
                context,
                AndroidResources.getString(R.string.IMPACT_EXPLORE_),
                AndroidResources.getString(R.string.IMPACT_EXPLORE_),
                R.drawable.impact_explore_selector,
                null,
                null,
                Bundle().apply {
                    putParcelable(
                        "sab.gt.activity.webapp.url.data", WebAppParams().setRelUrl("explore"))
                },
                "Explore",
                ExploreContainerFragment::class.java,
            )
            // Present only while CqeManager reports a pending message, so a later call after the
            // message is handled drops this key.
            if (CqeManager.getManager().pendingMessage.hasPending()) {
                menuItems["PENDING_PORTAL_TASKS"] = buildItemWithBundle(
                    context,
                    AndroidResources.getString(R.string.IMPACT_CQE_PENDING_TASKS_HELP),
                    AndroidResources.getString(R.string.CQE_PENDING_TASKS),
                    R.drawable.ic_impact_pending_tasks,
                    NavMenuItemDescriptor.PendingCountBadge(),
                    null,
                    // the extra NavMenuController.handleExtras opens the pending message's link by
                    "PENDING_PORTAL_TASKS",
                    "true",
                    null,
                    null,
                    true,
                    null,
                    null,
                    -2147483647,
                )
            }

            // No targetClass is passed, so createItem starts from a plain Intent and only the
            // INTERACTIVE_ADVISORS_ID extra key set here identifies the destination.
            if (Control.getInstance().singleUserConfig.interactiveAdvisorsAllowed()) {
                menuItems["INTERACTIVE_ADVISORS_ID"] = createItem(
                    title = AndroidResources.getString(R.string.IMPACT_NAVMENU_IA_TITLE),
                    icon = R.drawable.ic_impact_interactiveadvisors,
                    subTitle = AndroidResources.getString(R.string.IMPACT_NAVMENU_IA_DETAILS),
                    context = context,
                    extras = Bundle().apply {
                        putString("INTERACTIVE_ADVISORS_ID", "")
                    },
                )
            }

            // Account details are added on every call and open AccountDetailsActivity.
            menuItems["ACCOUNT"] = createItem(
                title = AndroidResources.getString(R.string.IMPACT_ACCOUNT_TITLE),
                icon = R.drawable.ic_impact_account,
                subTitle = null,
                context = context,
                targetClass = AccountDetailsActivity::class.java,
            )
            menuItems["ORDERS_TRADES"] = createItem(
                title = AndroidResources.getString(R.string.NAVMENU_TRANSACTION_HISTORY),
                icon = R.drawable.ic_impact_orders_trades,
                subTitle = when {
                    AllowedFeatures.isImpactTrading() -> AndroidResources.getString(
                        R.string.IMPACT_NAVMENU_ORDERS_TRADES_DETAILS_LIMITED)
                    else -> AndroidResources.getString(R.string.IMPACT_NAVMENU_ORDERS_TRADES_DETAILS)
                },
                context = context,
                targetClass = AppServices.screens().ordersTradesActivity(),
            )
            // Help is added only when OrderPolicy.isFeatureRestricted() returns true; it opens the
            // FAQ web app at the FAQ base url.
            if (OrderPolicy.isFeatureRestricted()) {
                menuItems["HELP"] = createItem(
                    title = AndroidResources.getString(R.string.SUPPORT),
                    icon = R.drawable.ic_impact_help,
                    subTitle = AndroidResources.getString(R.string.IMPACT_NAVMENU_SUPPORT_DETAILS),
                    context = context,
                    targetClass = FAQWebAppActivity::class.java,
                    extras = Bundle().apply {
                        putParcelable(
                            "sab.gt.activity.webapp.url.data",
                            WebAppParams()
                                .setBaseUrl(LinksUtils.getFaqUrl())
                                .setRelUrl(
                                    if (AllowedFeatures.isNonStandardBuild()) {
                                        "alvonor_support"
                                    } else {
                                        "impact_support"
                                    }
                                )
                                .setDisplayRules(listOf(ShowContactUsAction.SHOW_CONTACT_US.tag))
                        )
                    },
                )
            }
            // Legal is added only for standard builds.
            if (!AllowedFeatures.isNonStandardBuild()) {
                menuItems["LEGAL_ID"] = createItem(
                    title = AndroidResources.getString(R.string.IMPACT_LEGAL_TITLE),
                    icon = R.drawable.ic_impact_legal,
                    subTitle = AndroidResources.getString(R.string.IMPACT_NAVMENU_LEGAL_DETAILS),
                    context = context,
                    targetClass = ImpactLegalActivity::class.java,
                )
            }
            menuItems["CONFIG"] = createItem(
                title = AndroidResources.getString(R.string.SETTINGS),
                icon = R.drawable.ic_impact_config,
                subTitle = when {
                    AllowedFeatures.isImpactTrading() -> AndroidResources.getString(
                        R.string.IMPACT_NAVMENU_CONFIGURATION_DETAILS_LIMITED)
                    else -> AndroidResources.getString(R.string.IMPACT_NAVMENU_CONFIGURATION_DETAILS)
                },
                context = context,
                targetClass = ImpactSettingsActivity::class.java,
            )

            // Both checks must pass; a null currentAccount makes the comparison with true false,
            // so no entry is added.
            if (AllowedFeatures.isCyneFenEnabled() &&
                Control.getInstance().currentAccount?.isCyneFenAllowed() == true) {
                menuItems["CARBON_OFFSETS_ID"] = createItem(
                    title = AndroidResources.getString(R.string.CARBON_OFFSETS),
                    icon = R.drawable.ic_co2,
                    subTitle = null,
                    context = context,
                    targetClass = AppServices.screens().cyneFenActivity(),
                    extras = Bundle().apply { putBoolean("FULLAUTH_CUSTOM_NAV_EXTRA", true) },
                )
            }
            // This intent carries only the FEEDBACK flag, with no target class and no no_collapse
            // extra, unlike items from createItem; shortCaption keeps its default.
            if (AllowedFeatures.isPlatformFeatureEnabled()) {
                val intent = Intent().apply { putExtra("FEEDBACK", true) }
                val caption = AndroidResources.getString(R.string.SEND_FEEDBACK_REPORT_BUG)
                menuItems["FEEDBACK"] = ImpactMenuItem(
                    caption,
                    R.drawable.ic_impact_feedback,
                    AndroidResources.getString(R.string.IMPACT_NAVMENU_FEEDBACK_DETAILS),
                    intent,
                )
            }
            // The referral entry exists only when the launcher has an intent; mode 0 gives an
            // empty caption, and kind is passed as the icon id.
            with(AllocationLauncher(context)) {
                if (hasIntent()) {
                    // The string "true" is written into the launcher's own intent before it is
                    // wrapped, matching the extra createItem adds.
                    intent.putExtra("no_collapse", true.toString())
                    menuItems["FRIEND_REFERRAL"] = ImpactMenuItem(
                        if (mode != 0) AndroidResources.getString(mode) else "",
                        kind,
                        null,
                        intent,
                    )
                }
            }
            // Two-factor state is computed from the debug flag and a platform accessor, and both
            // are also handed to the holder.
            if (AllowedFeatures.isNotImpactPlatform()) {
                val isDebug: Boolean = LorvaViaModel.isDebugMode()
                val accessor: LorvaViaPlatformAccessor =
                    LorvaViaPlatformAccessor(AppServices.lorvaViaServices().platform())
                val isTwsActivated: Boolean = AlvoVik.LorvaViaClient.isAppActivatedLite2(
                    isDebug,
                    accessor
                )
                menuItems["LORVAVIA_TWO_FACTOR"] = MenuItemTwoFactorHolder(
                    accessor,
                    isDebug,
                    isTwsActivated,
                    UiStrings.getWhiteLabeled("\${keyApp}"),
                    NotificationIcons.getIconForState(),
                    AndroidResources.getString(R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE),
                )
            }
        }
        return menuItems
    }

    /**
     * Shared builder for most entries: the intent targets targetClass when one is given, otherwise
     * it is a plain Intent.
     */
    private fun createItem(
        title: String,
        icon: Int?,
        subTitle: String?,
        context: Context,
        targetClass: Class<*>? = null,
        extras: Bundle? = null,
    ): ImpactMenuItem {
        val intent = if (targetClass != null) BaseUIUtil.createIntent(context, targetClass) else Intent()
        // Every item from this builder carries no_collapse as the string "true", not as a Boolean.
        intent.putExtra("no_collapse", true.toString())
        // Extras are added after no_collapse, so a bundle that holds the same key replaces it.
        extras?.let { intent.putExtras(it) }
        return ImpactMenuItem(
            caption = title,
            iconId = icon,
            subtitle = subTitle,
            intent = intent,
        )
    }
}
