/*
 * Lists the tools in the trade launchpad toolbox, each with an optional title resource, an
 * optional icon resource and a visibility check. Most entries override allowed() to check a
 * cache-manager flag, a scanner type, recurring-investment accounts, the trade links or the live
 * state. allowedTypes evaluates these checks at call time. getString resolves the title, and
 * EVENT_TRADER builds its label in code rather than from a resource.
 */
package sab.gt.activity.tradelaunchpad

import androidx.annotation.StringRes
import api.LinkItem
import api.LinkType
import app.client.Client
import app.compat.AndroidResources
import control.Control
import links.LinksDescriptor
import sab.gt.app.R
import app.shared.recurringinvestment.RecurringInvestmentManager
import app.shared.scanner.TwsScannerType
import app.uar.UarDataManager
import utils.FeaturesHelper

/**
 * Both parameters default to null; BUY and SELL set neither, so getString returns null for them.
 */
enum class ToolboxToolType(@StringRes val stringRes: Int? = null, val iconRes: Int? = null) {
    BUY, SELL,
    OPTION_CHAIN(R.string.OPTIONS_CHAIN, R.drawable.ic_trade_launchpad_options),
    OPTION_WIZARD(R.string.OPTION_WIZARD, R.drawable.ic_trade_launchpad_options_wizard) {
        override fun allowed() = Control.getInstance().cacheManager.isTortaRexAllowed()
    },
    STOCK_SCANNER(R.string.STOCK_SCANNER, R.drawable.ic_trade_launchpad_scanner_stock) {
        override fun allowed() = Control.getInstance().cacheManager.isStockScannerAllowed()
    },
    /**
     * The title comes from the scanner type rather than directly from an R.string entry.
     */
    ADVANCED_SCANNER(TwsScannerType.CCP_SCANNER.titleRes(), R.drawable.ic_trade_launchpad_scanner_custom) {
        override fun allowed() = TwsScannerType.CCP_SCANNER.showInToolbox()
    },
    ADVANCED_SCREENER(TwsScannerType.SCREENER.titleRes(), R.drawable.ic_trade_launchpad_scanner_custom) {
        override fun allowed() = TwsScannerType.SCREENER.showInToolbox()
    },
    EVENT_CALENDAR(R.string.CALENDAR_LONG, R.drawable.ic_trade_launchpad_calendar) {
        override fun allowed() = Control.getInstance().cacheManager.isEventCalendarAllowed()
    },
    BOOK_TRADER(R.string.BOOK_TRADER, R.drawable.ic_trade_launchpad_book) {
        // Allowed unless the cache manager reports the feature as disabled, which is the reverse
        // of the other flag checks.
        override fun allowed() = !Control.getInstance().cacheManager.isAlraFenDisabled()
    },
    RECURRING_INVESTMENT(R.string.RECURRING_INVESTMENTS, R.drawable.ic_trade_launchpad_recurring_investments) {
        override fun allowed() = RecurringInvestmentManager.getInstance().hasAccounts()
    },
    /**
     * With no stringRes given, the label must come from the getString override.
     */
    EVENT_TRADER(iconRes = R.drawable.ic_trade_launchpad_event_trader) {
        override fun allowed() = Control.getInstance().cacheManager.isEventTraderAllowed()
        override fun getString(): String = FeaturesHelper.EventTraderInfo.forecastTraderLabel()
        // One line on a mobile build, otherwise the default of 2.
        override fun maxLines() = if (Control.isMobileBuild()) { 1 } else { super.maxLines() }
    },
    TAX_OPTIMIZER(R.string.TAX_OPTIMIZER, R.drawable.ic_trade_launchpad_tax_optimizer) {
        override fun allowed() = Control.getInstance().cacheManager.isTaxOptimizerAllowed()
    },
    CRYPTO_PLUS(R.string.CRYPTO_PLUS, R.drawable.ic_trade_launchpad_crypto) {
        // Both the crypto flag and the crypto-plus flag must be true.
        override fun allowed() = Control.getInstance().cacheManager.isCryptoAllowed() && Control.getInstance().cacheManager.isCryptoPlusAllowed()
    },
    /**
     * If getFilteredLinks returns null, the elvis operator yields false and the tool stays hidden.
     */
    IPO_SUBSCRIPTIONS(R.string.IPO_SUBSCRIPTIONS, R.drawable.ic_trade_launchpad_ipo_center) {
        // Shown only when the trade links include the IPO subscription link
        override fun allowed() = UarDataManager.getFilteredLinks(LinkType.TRADE)?.any { link: LinkItem ->
            link.createRequestCallback() == LinksDescriptor.IPO_SUBSCRIPTION.linkId()
        } ?: false
    },
    ASK_IBOT(R.string.ASK_IBOT_TXT, R.drawable.ic_trade_launchpad_ibot) {
        override fun allowed() = Control.getInstance().cacheManager.isAskIbotAllowed()
    },
    TRADING_ASSISTANT(R.string.TRADING_ASSISTANT, R.drawable.ic_trade_launchpad_assistant) {
        override fun allowed() = Client.getInstance().isPrimaryLive
    },
    TRADING_SETTINGS(R.string.TRADING_PRESETS, R.drawable.ic_trade_launchpad_trade_settings) {
        override fun allowed() = Control.getInstance().cacheManager.isTradingPresetsAllowed()
    },
    IA_PORTFOLIOS(R.string.IA_PORTFOLIOS, R.drawable.ic_ia_portfolios) {
        override fun allowed() = FeaturesHelper.getInstance().isIaPortfoliosAllowed()
    };

    /**
     * The default is true, so BUY, SELL and OPTION_CHAIN always appear.
     */
    open fun allowed() = true
    open fun getString(): String? = stringRes?.let { AndroidResources.getString(it) }
    open fun maxLines() = 2

    companion object
    {
        // Returns a new list each call, keeping declaration order. For example, if only
        // OPTION_WIZARD's check fails, the result starts BUY, SELL, OPTION_CHAIN, STOCK_SCANNER.
        fun allowedTypes(): List<ToolboxToolType> = values().filter { it.allowed() }
    }
}
