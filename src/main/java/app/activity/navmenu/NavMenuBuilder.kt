/*
 * Builds the navigation menu as a map from string keys to NavMenuItemDescriptor entries, and maps
 * link titles to icon resources. buildMenuItems creates a HashMap and adds the entries that are
 * always present. It also adds those whose feature flags, client state or config checks pass, then
 * calls addExpandedItems to add trade, currency, funding and feedback entries to the same map.
 * Many entries come from small private helpers that write launch extras such as open_in_root,
 * no_collapse and full-auth markers into the Intent they are given, and every entry here gets its
 * own freshly created Intent. The object also holds lorvaViaItemsAdded, process-wide state set
 * while the deposit and direct-debit entries are added.
 */
package app.activity.navmenu

import sab.gt.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity
import app.allocation.AllocationLauncher
import android.content.Context
import android.content.Intent
import app.cards.MerchantCardAction
import app.client.Client
import app.compat.AndroidResources
import app.config.AppServices
import app.contract2.SecType
import control.AllowedFeatures
import control.Control
import debug.DebugFlags
import AlvoVik.LorvaViaClient
import lorvavia.LorvaViaPlatformAccessor
import app.intro.FeedbackUtil
import links.LinksDescriptor
import app.net.CqeManager
import app.activity.account.AccountActivity
import app.activity.account.AccountFragment
import sab.gt.activity.alerts.AlertsListActivity
import sab.gt.activity.alerts.AlertsListFragment
import sab.gt.activity.calendar.CalendarActivity
import sab.gt.activity.calendar.CalendarContainerFragment
import sab.gt.activity.closeallpositions.CloseAllPositionsActivity
import sab.gt.activity.config.SettingsActivity
import sab.gt.activity.converter.ConverterActivity
import app.activity.debug.DebugActivity
import app.activity.exercise.OptionExerciseListFragment
import sab.gt.activity.futuredelivery.DeliveryIntentActivity
import sab.gt.activity.homepage.HomepageActivity
import sab.gt.activity.homepage.HomepageFragment
import sab.gt.activity.ibbot.IBBotActivity
import sab.gt.activity.ibbot.IBBotFragment
import sab.gt.activity.lorvavia.depositcheck.LorvaViaCheckActivity
import activity.lorvavia.directdebit.LorvaViaDdActivity
import sab.gt.activity.jaltavio.OrdersTradesFragment
import sab.gt.activity.mta.MtaActivity
import sab.gt.activity.mta.MtaFragment
import app.activity.portfolio.PortfolioContainerActivity
import app.activity.portfolio.PortfolioContainerFragment
import app.activity.portfolio.PortfolioPages
import app.activity.quotes.QuotesFragment
import sab.gt.activity.rating.RatingActivity
import sab.gt.activity.tradelaunchpad.TwsTradeLaunchpadFragment
import app.activity.trades.TradingSettingsActivity
import sab.gt.activity.melneno.restapiwebapp.markets.MarketsWebAppContainerFragment
import sab.gt.activity.melneno.restapiwebapp.news2.NewsActivity
import sab.gt.activity.melneno.restapiwebapp.tradeworldwide.TradeWorldwideActivity
import sab.gt.app.R
import app.trader.shared.options.OptionsUtils
import sab.gt.shared.orderstrades.OrdersTradesIntentBuilder
import app.shared.persistent.AppConfig
import app.shared.persistent.UserPersistentStorage
import app.shared.recurringinvestment.RecurringInvestmentManager
import app.shared.scanner.TwsScannerType
import sab.gt.shared.selectcontract.RedirectTarget
import app.shared.util.BaseUIUtil
import app.shared.util.SelectContractIntents
import app.shared.web.WebAppParams
import ssoserver.SsoAction
import utils.DebugSettings
import utils.FeaturesHelper
import utils.MessageUtils

/**
 * A Kotlin object, so lorvaViaItemsAdded and every method share one instance for the whole
 * process.
 */
internal object NavMenuBuilder {
    /**
     * Adds the secondary entries to the map built by buildMenuItems, replacing any entry already
     * under the same key. allowedFeatures must be non-null, or the !! at the first flag check
     * throws NullPointerException. context must be non-null by the time the allocation launcher is
     * built, or that !! throws after the earlier entries were already written.
     */
    fun addExpandedItems(navMenuAdapterData: MutableMap<String, NavMenuItemDescriptor>, context: Context?, allowedFeatures: AllowedFeatures?) {
        // Buy and sell pass no activity class. The key passed as localyticsEvent is written as a
        // boolean extra only if the builder returned an intent.
        navMenuAdapterData["BUY_ORDER_EXPANDED"] = createMenuItem(context, R.string.BUY_ORDER, R.string.BUY_ORDER_SHORT, R.drawable.buy_order_icon, null, "BUY_ORDER_EXPANDABLE", true, true)
        navMenuAdapterData["SELL_ORDER_EXPANDED"] = createMenuItem(context, R.string.SELL_ORDER, R.string.SELL_ORDER_SHORT, R.drawable.sell_order_icon, null, "SELL_ORDER_EXPANDABLE", true, true)
        // Book trader is left out for lite users. After this !! Kotlin smart-casts allowedFeatures
        // to non-null, so the later checks need no further !!.
        if (!allowedFeatures!!.isLiteUserEnabled) {
            navMenuAdapterData["BOOK_TRADER_EXPANDED"] = createMenuItem(context, R.string.BOOK_TRADER_BUTTON, R.string.BOOK_TRADER_BUTTON_SHORT, R.drawable.book_icon, null, "BOOK_TRADER_EXPANDABLE", true, true)
        }
        // Options is the only createMenuItem call here with fullAuthOnly false, so its intent
        // never gets FULLAUTH_CUSTOM_NAV_EXTRA.
        navMenuAdapterData["OPTIONS_EXPANDED"] = createMenuItem(context, R.string.OPTIONS, R.string.OPTIONS_SHORT, R.drawable.icon_opchain, null, "OPTIONS_EXPANDABLE", false, true)
        // One flag controls both currency entries: the converter screen and the expandable
        // close-currencies entry.
        if (allowedFeatures.isFxConversionEnabled) {
            val convertCurrencyItem =
                    createMenuItem(context, R.string.CONVERT_CURRENCY, R.string.CONVERT_CURRENCY_SHORT, R.drawable.convert_orange, ConverterActivity::class.java, null, true, true)
            // The null check also lets Kotlin smart-cast intent for putExtra. CONVERT_EXTRA is
            // added after the no_collapse and FULLAUTH_CUSTOM_NAV_EXTRA extras that createMenuItem
            // already wrote.
            if (convertCurrencyItem.intent != null) {
                convertCurrencyItem.intent.putExtra("CONVERT_EXTRA", "CONVERT_EXTRA")
            }
            navMenuAdapterData["CONVERT_CURRENCY"] = convertCurrencyItem
            navMenuAdapterData["CLOSE_CURRENCIES_EXPANDED"] = createMenuItem(context, R.string.NAVMENU_CLOSE_CURRENCIES, R.string.NAVMENU_CLOSE_CURRENCIES_SHORT, R.drawable.close_currency_icon, null, "CLOSE_CURRENCIES_EXPANDABLE", true, true)
        }
        if (allowedFeatures.isCloseAllEnabled) {
            navMenuAdapterData["CLOSE_POSITIONS_EXPANDED"] = createMenuItem(context, R.string.CLOSE_POSITIONS, R.string.CLOSE_POSITIONS_SHORT, R.drawable.close_position_icon, CloseAllPositionsActivity::class.java, null, true, true)
        }
        if (allowedFeatures.isEventTradingEnabled) {
            // The same label serves as title and short title. The key is EVENT_TRADER_EXPANDED, so
            // this sits beside, not over, the EVENT_TRADER entry that buildMenuItems adds under
            // the same flag.
            val item = createSsoItem(SsoAction.forEventTrader(), FeaturesHelper.EventTraderInfo.forecastTraderLabel(), FeaturesHelper.EventTraderInfo.forecastTraderLabel(), R.drawable.ic_event_trader, NavMenuItemDescriptor.DescriptorBadge("EVENT_TRADER"), "EventTrader")
            navMenuAdapterData["EVENT_TRADER_EXPANDED"] = item
        }
        // Shown only when the recurring-investment manager reports accounts. The entry opens
        // through an SsoAction instead of an Intent, so it carries no launch extras.
        if (RecurringInvestmentManager.getInstance().hasAccounts()) {
            val url = RecurringInvestmentManager.getBaseRequest()
            val item = createSsoItem(url, AndroidResources.getString(R.string.RECURRING_INVESTMENTS),
                    AndroidResources.getString(R.string.RECURRING_INVESTMENTS), R.drawable.ic_recurring_investments,
                    NavMenuItemDescriptor.DescriptorBadge("RECURRING_INVESTMENTS"),
                    "RecurringInvestments")
            navMenuAdapterData["RECURRING_INVESTMENTS_EXPANDED_ID"] = item
        }
        if (allowedFeatures.isTradingSettingsEnabled) {
            val intent = BaseUIUtil.createIntent(context, TradingSettingsActivity::class.java)
            intent.putExtra("sab.gt.activity.title", AndroidResources.getString(R.string.TRADING_PRESETS))
            // fullAuthOnly true and openInRoot false, so createIntentItem writes
            // open_in_root=false, no_collapse and FULLAUTH_CUSTOM_NAV_EXTRA.
            navMenuAdapterData["TRADE_SETTINGS_EXPANDED"] = createIntentItem(intent, R.string.TRADING_PRESETS, R.string.TRADING_PRESETS, R.drawable.settings_icon, true, false)
        }
        // Physical delivery needs both the feature flag and a client that is not secondary live.
        if (allowedFeatures.isPhysdelEnabled && !Client.getInstance().isSecondaryLive) {
            val intent = BaseUIUtil.createIntent(context, DeliveryIntentActivity::class.java)
            // With SINGLE_TOP plus CLEAR_TOP, Android reuses an existing DeliveryIntentActivity in
            // the task and drops the activities above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            navMenuAdapterData["DELIVER"] = createIntentItem(intent, R.string.DELIVERY, R.string.DELIVERY, R.drawable.phys_delivery, true, false)
        }
        // Every LorvaVia entry depends on this config switch. The debug flag and platform accessor
        // are computed once and shared by all the permission checks below.
        if (AppConfig.instance.authKeyInNavmenu) {
            val lorvaViaDebug = DebugFlags.isDebugMode()
            val provider = LorvaViaPlatformAccessor(AppServices.lorvaViaServices().platform())
            // When this is false, no deposit, direct-debit or debit-card entry is added. The
            // two-factor entry below is still added, with false passed into it.
            val isLorvaViaClientAllowed = LorvaViaClient.isAppActivatedLite2(lorvaViaDebug, provider)
            if (isLorvaViaClientAllowed) {
                // One check adds two entries, deposit and deposit history, and the var intent is
                // reused for the second.
                if (AllowedFeatures.isLorvaViaDepositCheckAllowed(lorvaViaDebug, provider)) {
                    var intent = LorvaViaCheckActivity.createStartIntent(context, true)
                    navMenuAdapterData["DEPOSIT_CHECK"] = createRootIntentItem(intent, R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_TITLE, R.drawable.lorvavia_icon)
                    // The history entry and DIRECT_DEBITS start the same activity and differ only
                    // in the second argument: 2 here, 1 there.
                    intent = LorvaViaDdActivity.createStartIntent(context, 2, true)
                    navMenuAdapterData["DEPOSIT_HISTORY"] = createRootIntentItem(intent, R.string.LORVAVIA_DIRECTDEBIT_TITLE_CHECK_2, R.drawable.deposit_history_icon)
                    // lorvaViaItemsAdded is only ever set to true, never reset to false. Once any
                    // deposit or direct-debit item has been added, isLorvaViaItemsAdded stays true
                    // for the rest of the object's lifetime. This holds even if a later build adds
                    // no IB Key items.
                    NavMenuBuilder.lorvaViaItemsAdded = true
                }
                // Checked independently of the deposit check, so either, both or neither block may
                // add entries and set the flag.
                if (AllowedFeatures.isLorvaViaDirectDebitAllowed(lorvaViaDebug, provider)) {
                    val ddIntent = LorvaViaDdActivity.createStartIntent(context, 1, true)
                    navMenuAdapterData["DIRECT_DEBITS"] = createRootIntentItem(ddIntent, R.string.LORVAVIA_DIRECTDEBIT_TITLE, R.drawable.directdebit_icon)
                    NavMenuBuilder.lorvaViaItemsAdded = true
                }
            }
            // Debit cards need both the client check and their own permission. The stored value is
            // a DebitCardsItem built from the merchant card actions, not a descriptor made by the
            // helpers below.
            if (isLorvaViaClientAllowed && AllowedFeatures.isLorvaViaDebitCardAllowed(lorvaViaDebug, provider)) {
                val merchantCards = MerchantCardAction.buildCards(provider)
                navMenuAdapterData["LORVAVIA_DEBIT_CARDS"] = DebitCardsItem(merchantCards)
            }
            // The two-factor holder receives the accessor, the debug flag and the client result
            // itself, plus the full and short titles, with two nulls between them.
            val twoFactorItem = MenuItemTwoFactorHolder(provider, lorvaViaDebug, isLorvaViaClientAllowed, AndroidResources.getString(R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE),
                    null, null, AndroidResources.getString(R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE_SHORT))
            navMenuAdapterData["LORVAVIA_TWO_FACTOR"] = twoFactorItem
        }
        // One feedback switch controls up to three entries: the rating prompt, bot feedback and
        // beta feedback.
        if (FeedbackUtil.isFeedbackEnabled()) {
            val ratingIntent = BaseUIUtil.createIntent(context, RatingActivity::class.java)
            ratingIntent.putExtra("no_collapse", "true")
            // The escaped dollar sign passes the literal text ${mobileTws} as the format argument,
            // not a Kotlin template value.
            navMenuAdapterData["FEEDBACK"] = NavMenuItemDescriptor(AndroidResources.getStringWithArgs(R.string.ENJOYING_IB_TWS, "\${mobileTws}"),
                    null, R.drawable.ic_impact_like, ratingIntent, null, null, null, "Like", null, null, null, null, null, null)
            // A bare Intent with no component or action. Only its IBOT_FEEDBACK extra tells it
            // apart from the beta entry, which carries BETA_VERSION_EXTRA=1 instead.
            val intent = Intent()
            intent.putExtra("IBOT_FEEDBACK", "IBOT_FEEDBACK")
            navMenuAdapterData["IBOT_FEEDBACK"] = NavMenuItemDescriptor(AndroidResources.getString(R.string.SEND_FEEDBACK),
                    AndroidResources.getString(R.string.PROVIDE_FEEDBACK_SHORT), R.drawable.gray_message, intent, null, null, null, "IBotFeedback",
                    null, null, null, null, null, null)
            // The beta entry is skipped whenever this build check returns true.
            if (!BaseUIUtil.isAmazonBuild()) {
                val intent2 = Intent()
                intent2.putExtra("BETA_VERSION_EXTRA", 1)
                navMenuAdapterData["BETA_FEEDBACK"] = NavMenuItemDescriptor(AndroidResources.getString(R.string.BETA_TESTER),
                        AndroidResources.getString(R.string.BETA_VERSION_SHORT), R.drawable.ic_beta, intent2, null, null, null, "Feedback", null,
                        null, null, null, null, null)
            }
        }
        // The launcher decides for itself whether an entry exists. Its mode is used as the title
        // string resource and its kind as the icon.
        val allocationLauncher = AllocationLauncher(context!!)
        if (allocationLauncher.hasIntent()) {
            // The !! relies on hasIntent() having returned true just above.
            allocationLauncher.intent!!.putExtra("no_collapse", "true")
            navMenuAdapterData["FRIEND_REFERRAL"] = NavMenuItemDescriptor(AndroidResources.getString(allocationLauncher.mode),
                    null, allocationLauncher.kind, allocationLauncher.intent, null, null, null, null, null, null,
                    null, null, null, null)
        }
    }

    /**
     * Returns a new map on each call, keyed by string ids that callers look up; a HashMap keeps no
     * insertion order. addExpandedItems runs last and writes into the same map, so a later write
     * under an existing key replaces the earlier entry.
     */
    fun buildMenuItems(context: Context): MutableMap<String, NavMenuItemDescriptor> {
        MessageUtils.logWithFlag("Begin buildMenuItems()", true)
        val map: MutableMap<String, NavMenuItemDescriptor> = HashMap()
        val control = Control.instance()
        // cacheManager is passed to addExpandedItems as AllowedFeatures. Instance flags such as
        // isIbotEnabled are read from it, while static checks such as isPlatformFeatureEnabled are
        // called on the class.
        val allowedFeatures = control.cacheManager
        val client = Client.getInstance()
        val builder = MenuItemsProvider.Companion
        // A when with one branch works as an if: no homepage entry is added when it is not
        // allowed. The entry has both an outlined and a filled icon.
        when {
            HomepageFragment.isHomePageAllowed() -> {
                map["HOMEPAGE"] = builder.buildItemWithBundle(context, AndroidResources.getString(R.string.HOMEPAGE),
                        AndroidResources.getString(R.string.HOMEPAGE_SHORT), R.drawable.home_outlined, null,
                        HomepageActivity::class.java, "HOMEPAGE_EXTRA", "HOMEPAGE_EXTRA", "Home page", HomepageFragment::class.java,
                        false, null, null, null, R.drawable.home_filled)
            }
        }
        // INDEX is removed from the restricted security types, and the rest become the type codes
        // for contract search. INDEX alone, as text, becomes the only element of the symbols
        // array; the empty string set first is overwritten two lines later.
        val clsList = ArrayList(SecType.getRestrictedTypes())
        val symbols = arrayOf("")
        val clsIndex = SecType.INDEX
        clsList.remove(clsIndex)
        symbols[0] = clsIndex.toString()
        // ORDER_TICKET and SEARCH each build their own intent from the same arguments, because
        // createFullAuthItem writes extras into the Intent it receives.
        val intent = SelectContractIntents.derivativeRedirectIntent(context, symbols, SecType.joinTypeCodes(clsList), RedirectTarget.DEFAULT, OptionsUtils.ComboWebAppStartupMode.REGULAR)
        map["ORDER_TICKET"] = createFullAuthItem(intent, AndroidResources.getString(R.string.ORDER_TICKET),
                AndroidResources.getString(R.string.ORDER_TICKET_SHORT), R.drawable.order_ticket, "OrderTicket",
                false, null)
        // PORTFOLIO opens the container on its default page. POTFOLIO_POSITIONS differs by naming
        // the POSITIONS page both as the tabbed page extra and in a later argument.
        map["PORTFOLIO"] = builder.buildItemWithBundle(context, AndroidResources.getString(R.string.PORTFOLIO),
                AndroidResources.getString(R.string.PORTFOLIO_SHORT), R.drawable.portfolio_outlined, null,
                PortfolioContainerActivity::class.java, null, null, "Portfolio",
                PortfolioContainerFragment::class.java, true, null, null, null, R.drawable.portfolio_filled)
        map["POTFOLIO_POSITIONS"] = builder.buildItemWithBundle(context, AndroidResources.getString(R.string.PORTFOLIO),
                AndroidResources.getString(R.string.PORTFOLIO_SHORT), R.drawable.portfolio_outlined, null,
                PortfolioContainerActivity::class.java, "sab.gt.activity.tabbed.page.name", PortfolioPages.POSITIONS.symbol(),
                "Portfolio", PortfolioContainerFragment::class.java, true, null,
                PortfolioPages.POSITIONS.symbol(), null, R.drawable.portfolio_filled)
        // The bot entry shows a FyiCounterBadge and, unlike its neighbours, is built with
        // buildItemWithIntent.
        if (allowedFeatures.isIbotEnabled) {
            map["IB_BOT"] = builder.buildItemWithIntent(context, AndroidResources.getString(R.string.IBOT),
                    AndroidResources.getString(R.string.IBOT_SHORT), R.drawable.ib_bot, NavMenuItemDescriptor.FyiCounterBadge(),
                    IBBotActivity::class.java, null, "IBot", IBBotFragment::class.java, false, null, null, null, null)
        }
        // Account, markets and watchlists are always added. Markets and watchlists take their
        // activity classes from AppServices.screens() and have filled icons; account has none.
        map["ACCOUNT"] = builder.buildItem(context, AndroidResources.getString(R.string.ACCOUNT), AndroidResources.getString(R.string.ACCOUNT_SHORT),
                R.drawable.account, AccountActivity::class.java, "Account",
                AccountFragment::class.java, false, null)
        map["MARKETS"] = builder.buildItem(context, AndroidResources.getString(R.string.MARKETS),
                AndroidResources.getString(R.string.MARKETS_SHORT), R.drawable.markets_outlined,
                AppServices.screens().marketsActivity(), "Markets", MarketsWebAppContainerFragment::class.java, false, R.drawable.markets_filled)
        map["QUOTES"] = builder.buildItem(context, AndroidResources.getString(R.string.WATCHLISTS),
                AndroidResources.getString(R.string.WATCHLISTS_SHORT), R.drawable.watchlist_outlined,
                AppServices.screens().watchlistsActivity(), "Watchlists", QuotesFragment::class.java, false, R.drawable.watchlist_filled)
        // TRANSACTIONS is used for both titles. The fragment class is set only when user storage
        // exists and reports transactions in the bottom menu. A null storage gives null == true,
        // which is false, so the fragment is null.
        val order_trades_item = NavMenuItemDescriptor(AndroidResources.getString(R.string.TRANSACTIONS), AndroidResources.getString(R.string.TRANSACTIONS), R.drawable.ic_transactions,
                OrdersTradesIntentBuilder.createIntent(context), null,
                if (UserPersistentStorage.getInstance()?.isBottomMenuHasTransactions() == true) OrdersTradesFragment::class.java else null,
                null, "TradesAndTrades", null, null, null, null, null, null)
        // The safe call writes nothing when the descriptor has no intent.
        order_trades_item.intent?.putExtra("no_collapse", "true")
        map["ORDERS_TRADES"] = order_trades_item
        // The bare Intent carries only the FEEDBACK marker. createWebItem with fullAuthOnly false
        // adds open_in_root=true to it.
        if (AllowedFeatures.isPlatformFeatureEnabled()) {
            val intent1 = Intent()
            intent1.putExtra("FEEDBACK", "FEEDBACK")
            map["GENERAL_FEEDBACK"] =
                    createWebItem(AndroidResources.getString(R.string.FEEDBACK), AndroidResources.getString(R.string.FEEDBACK), R.drawable.ic_impact_feedback_like,
                            intent1, null, "GeneralFeedback", null, false)
        }
        if (allowedFeatures.isTaxOptimizerWebappEnabled) {
            // No contract, trade or account: the optimizer opens on its own selection page.
            val taxIntent = TaxOptimizerWebAppActivity.getStartIntent(context, null, null, null, null, null)
            // Because webApp is true, TAX_OPTIMIZER is the only createFullAuthItem entry that also
            // gets FULLAUTH_EXTRA.
            map["TAX_OPTIMIZER"] = createFullAuthItem(taxIntent, AndroidResources.getString(R.string.TAX_OPTIMIZER),
                    AndroidResources.getString(R.string.TAX_OPTIMIZER_SHORT), R.drawable.tax_optimize, "TaxOptimizer", true, null)
        }
        if (!allowedFeatures.isOptionExerciseEnabled) {
            val controlOpExIsRoll = control.cacheManager.isOptionRollEnabled()
            // With option roll enabled the title switches to the exercise-and-roll string. The
            // short title is the same either way.
            val title = if (controlOpExIsRoll) R.string.OPTION_EXERCISE_ROLL else R.string.OPTION_EXERCISE
            map["OPTION_EXERCISE"] = builder.buildItem(context, AndroidResources.getString(title),
                    AndroidResources.getString(R.string.OPTION_EXERCISE_SHORT), R.drawable.ic_menu_option_exercise,
                    AppServices.screens().optionExerciseActivity(), "OptionExercise", OptionExerciseListFragment::class.java, false, null)
        }
        if (allowedFeatures.isEventTradingEnabled) {
            // Unlike EVENT_TRADER_EXPANDED, this entry has no short title, and it opens through
            // its SsoAction with no intent.
            map["EVENT_TRADER"] = NavMenuItemDescriptor(FeaturesHelper.EventTraderInfo.forecastTraderLabel(), null,
                    R.drawable.ic_event_trader, null, NavMenuItemDescriptor.DescriptorBadge("EVENT_TRADER"),
                    null, SsoAction.forEventTrader(), "EventTrader", null, null, null, null, null, null)
        }
        // SolvaLix opens as a portfolio tab when that page is enabled. Otherwise it opens as a
        // standalone intent with open_in_root set to false.
        if (allowedFeatures.isSolvaLixWebappEnabled) {
            val solvaLixPages = PortfolioPages.FIN_LENS
            // Both branches write FIN_LENS, so when the flag is on exactly one form of the entry
            // exists.
            if (PortfolioPages.pageEnabled(solvaLixPages)) {
                val tag = "SolvaLix"
                val title = AndroidResources.getString(R.string.FIN_LENS)
                // The page symbol appears twice, as the tabbed page extra and again further down,
                // the same way POTFOLIO_POSITIONS is built.
                map["FIN_LENS"] = builder.buildItemWithBundle(context, title, null, R.drawable.ic_solvalix, null, PortfolioContainerActivity::class.java, "sab.gt.activity.tabbed.page.name",
                        solvaLixPages.symbol(), tag, PortfolioContainerFragment::class.java, true, null, solvaLixPages.symbol(), null, null)
            } else {
                val intent = AppServices.lenses().getSolvaLixStartIntent(context)
                intent.putExtra("open_in_root", false)
                intent.putExtra("no_collapse", "true")
                map["FIN_LENS"] = NavMenuItemDescriptor(AndroidResources.getString(R.string.FIN_LENS), null, R.drawable.ic_solvalix, intent,
                        null, null, null, "SolvaLix", null, null, null, null, null, null)
            }
        }
        // Same two-way choice as FIN_LENS, here for IMPACT_LENS. tag is a val with no initial
        // value, so Kotlin requires each branch to assign it before use.
        if (allowedFeatures.isImpactDashboardEnabled) {
            val dashboardPages = PortfolioPages.IMPACT_LENS
            val tag: String
            if (PortfolioPages.pageEnabled(dashboardPages)) {
                tag = "ImpactDashboard"
                val title = AndroidResources.getString(R.string.IMPACT_LENS)
                map["IMPACT_LENS"] = builder.buildItemWithBundle(context, title, null, R.drawable.ic_impact, null, PortfolioContainerActivity::class.java,
                        "sab.gt.activity.tabbed.page.name", dashboardPages.symbol(), tag, PortfolioContainerFragment::class.java, true, null, dashboardPages.symbol(), null, null)
            } else {
                tag = "ImpactDashboard"
                // In the standalone form, open_in_root is written as false and no_collapse as the
                // string "true".
                val intent = AppServices.lenses().getImpLensStartIntent(context)
                intent.putExtra("open_in_root", false)
                intent.putExtra("no_collapse", "true")
                map["IMPACT_LENS"] = NavMenuItemDescriptor(AndroidResources.getString(R.string.IMPACT_LENS), null, R.drawable.ic_impact, intent, null, null, null, tag, null, null, null, null, null, null)
            }
        }
        // The when is an expression, so it must cover every TwsScannerType value. Each type maps
        // to a different key, so the map holds exactly one scanner entry; for example, SCREENER
        // stores it under NEW_SCREENER.
        var scanner = TwsScannerType.allowedType()
        val typeName : String = when (scanner) {
            TwsScannerType.SCREENER -> {
                "NEW_SCREENER"
            }
            TwsScannerType.CCP_SCANNER -> {
                "NEW_SCANNER"
            }
            TwsScannerType.SCANNER -> {
                "SCANNERS"
            }
        }
        // Titles come from the scanner type itself, while icon, tag and screens are the same for
        // all three keys.
        map[typeName] = builder.buildItem(context, scanner.titleNew(), scanner.titleNewShort(), R.drawable.ic_scanner,
                AppServices.screens().scannersActivity(), "WebScanners", AppServices.screens().scannersFragment(), false, null)
        if (allowedFeatures.isFyiEnabled) {
            // Both the extra name and its value are NOTIFICATION. The activity comes from
            // AppServices.screens(), and no fragment class is given.
            map["NOTIFICATIONS"] = builder.buildItemWithBundle(context, AndroidResources.getString(R.string.NOTIFICATIONS),
                    AndroidResources.getString(R.string.NOTIFICATIONS_SHORT), R.drawable.notifications, null, AppServices.screens().notificationsActivity(),
                    "NOTIFICATION", "NOTIFICATION",
                    "Notifications", null, false, "true", null, null, null)
        }
        // The trading assistant is added only for a primary live client.
        if (client.isPrimaryLive) {
            map["MTA"] = builder.buildItem(context, AndroidResources.getString(R.string.TRADING_ASSISTANT),
                    AndroidResources.getString(R.string.TRADING_ASSISTANT_SHORT), R.drawable.ic_trading_assistant_notifications,
                    MtaActivity::class.java, "MTA", MtaFragment::class.java, false, null)
        }
        // Alerts appear only while the client is logged in.
        if (client.isLoggedIn) {
            val alertDsr = builder.buildItem(context, AndroidResources.getString(R.string.ALERTS), AndroidResources.getString(R.string.ALERTS_SHORT),
                    R.drawable.ic_menu_alerts, AlertsListActivity::class.java, "Alerts", AlertsListFragment::class.java, false, null)
            map["ALERTS"] = alertDsr
        }
        if (allowedFeatures.isCalendarEnabled) {
            val item = createTabbedItem(context, AndroidResources.getString(R.string.CALENDAR), AndroidResources.getString(R.string.CALENDAR_SHORT),
                    R.drawable.ic_calendar, CalendarActivity::class.java,
                    "CALENDAR_EXTRA", "CALENDAR_EXTRA", "Calendar", CalendarContainerFragment::class.java)
            map["CALENDAR"] = item
        }
        // With news3 enabled, no fragment is attached and createWebItem gets fullAuthOnly true, so
        // open_in_root is not written. Otherwise the news fragment from screens is used and
        // open_in_root=true is added.
        if (allowedFeatures.isWebNewsEnabled) {
            val params = WebAppParams()
            val intent = NewsActivity.getStartIntent(context, params)
            intent.putExtra("no_collapse", "true")
            val isNews3 = AllowedFeatures.isNews3Enabled()
            val item = createWebItem(AndroidResources.getString(R.string.NEWS_AND_RESEARCH), AndroidResources.getString(R.string.NEWS_AND_RESEARCH),
                    R.drawable.ic_menu_news, intent, NavMenuItemDescriptor.DescriptorBadge("NEWS_AND_RESEARCH"), "SearchableNews", if (!isNews3) AppServices.screens().newsFragment() else null, isNews3)
            map["SEARCHABLE_NEWS"] = item
        }
        // Trade worldwide uses the same web-news flag. It always passes fullAuthOnly true, so its
        // intent gets no open_in_root extra from createWebItem.
        if (allowedFeatures.isWebNewsEnabled) {
            val intent = TradeWorldwideActivity.getStartIntent(context)
            val item = createWebItem(AndroidResources.getString(R.string.TRADE_WORLDWIDE), AndroidResources.getString(R.string.TRADE_WORLDWIDE),
                    R.drawable.tradeww, intent, NavMenuItemDescriptor.TradeWorldwideBadge(), "TradeWorldwide", null, true)
            map["TRADE_WORLDWIDE"] = item
        }
        // Settings is always present, with the same string as title and short title.
        map["CONFIG"] = builder.buildItemWithBundle(context, AndroidResources.getString(R.string.SETTINGS), AndroidResources.getString(R.string.SETTINGS),
                R.drawable.ic_menu_settings, null, SettingsActivity::class.java,
                null, null, "Configuration", null, true, "true", null, null, null)
        val pendingCqeMessages = CqeManager.getManager().pendingMessage
        // Added only while the CQE manager reports pending tasks. The count shows through
        // PendingCountBadge, and the entry is given no activity class and no tag.
        if (pendingCqeMessages.hasPendingTasks()) {
            map["PENDING_PORTAL_TASKS"] = builder.buildItemWithBundle(context, AndroidResources.getString(R.string.CQE_PENDING_TASKS), AndroidResources.getString(R.string.CQE_PENDING_TASKS),
                    R.drawable.ic_cqe_pending, NavMenuItemDescriptor.PendingCountBadge(), null, null, null,
                    null, null, true, null, null, -2147483647, null)
        }
        // The debug entry needs both the debug-keys config and shake-off mode. Its title is a
        // fixed English string, not a resource.
        if (AppConfig.instance.debugKeys && DebugSettings.getInstance().isShakeOffMode) {
            map["DEBUG"] = builder.buildItem(context, "Debug", null, R.drawable.ic_menu_settings, DebugActivity::class.java,
                    "DebugSettings", null, false, null)
        }
        if (BaseUIUtil.isEnabledFeature()) {
            // TRADE carries an empty Intent together with the launchpad fragment class.
            map["TRADE"] = NavMenuItemDescriptor(AndroidResources.getString(R.string.TRADE_VERB), AndroidResources.getString(R.string.TRADE_VERB_SHORT), R.drawable.trade, Intent(),
                    null, TwsTradeLaunchpadFragment::class.java, null, "TradeLaunchpad", null, null, null, null, null, null)
        }
        // Same contract-search arguments as ORDER_TICKET, built as a separate Intent so the extras
        // written for each item stay apart.
        val searchTicket = SelectContractIntents.derivativeRedirectIntent(context, arrayOf(clsIndex.toString()), SecType.joinTypeCodes(clsList),
                RedirectTarget.DEFAULT, OptionsUtils.ComboWebAppStartupMode.REGULAR)
        map["SEARCH"] = createFullAuthItem(searchTicket, AndroidResources.getString(R.string.SEARCH),
                AndroidResources.getString(R.string.SEARCH), R.drawable.ic_impact_search, "Search",
                false, null)
        // Called last, so the expanded entries go into the same map. It needs allowedFeatures
        // non-null.
        addExpandedItems(map, context, allowedFeatures)
        // The logged count is the map size after both passes.
        MessageUtils.logWithFlag("Finished buildMenuItems(), items count=" + map.size, true)
        return map
    }

    /**
     * Builds a descriptor through the shared provider with no tag and no fragment, then writes
     * extras only if the provider returned an intent. It writes no_collapse, the localyticsEvent
     * string as a boolean key set to true, and FULLAUTH_CUSTOM_NAV_EXTRA when fullAuthOnly is
     * true. Example: BUY_ORDER gets no_collapse="true", BUY_ORDER_EXPANDABLE=true and
     * FULLAUTH_CUSTOM_NAV_EXTRA=true.
     */
    private fun createMenuItem(
        context: Context?,
        titleId: Int,
        shortTitleId: Int,
        iconId: Int,
        clazz: Class<*>?,
        localyticsEvent: String?,
        fullAuthOnly: Boolean, openInRoot: Boolean
    ): NavMenuItemDescriptor {
        val builder = MenuItemsProvider.Companion
        val item = builder.buildItem(context, AndroidResources.getString(titleId),
                AndroidResources.getString(shortTitleId), iconId, clazz, null, null, openInRoot, null)
        if (item.intent != null) {
            item.intent.putExtra("no_collapse", "true")
        }
        if (localyticsEvent != null && item.intent != null) {
            item.intent.putExtra(localyticsEvent, true)
        }

        if (fullAuthOnly && item.intent != null) {
            item.intent.putExtra("FULLAUTH_CUSTOM_NAV_EXTRA", true)
        }
        return item
    }

    /**
     * Forces open_in_root=true and no_collapse onto the caller's intent. The descriptor holds only
     * a title, with no short title, badge, fragment or tag.
     */
    private fun createRootIntentItem(intent: Intent, titleId: Int, iconId: Int): NavMenuItemDescriptor {
        intent.putExtra("open_in_root", true)
        intent.putExtra("no_collapse", "true")
        return NavMenuItemDescriptor(AndroidResources.getString(titleId), null, iconId, intent, null, null, null, null, null, null, null, null, null, null)
    }

    /**
     * Like createRootIntentItem, but the caller chooses open_in_root and may mark the intent
     * full-auth, and both titles are resolved here.
     */
    private fun createIntentItem(intent: Intent, titleId: Int, shortTitleId: Int, iconId: Int, fullAuthOnly: Boolean, openInRoot: Boolean):
            NavMenuItemDescriptor {
        intent.putExtra("open_in_root", openInRoot)
        intent.putExtra("no_collapse", "true")
        if (fullAuthOnly) {
            intent.putExtra("FULLAUTH_CUSTOM_NAV_EXTRA", true)
        }
        return NavMenuItemDescriptor(AndroidResources.getString(titleId), AndroidResources.getString(shortTitleId), iconId, intent, null, null, null, null, null, null, null, null, null, null)
    }

    /**
     * SSO entries carry no Intent, so none of the extra-writing steps apply. The action sits in
     * the descriptor's SsoAction slot, beside the badge and tag.
     */
    private fun createSsoItem(url: SsoAction, title: String, shortTitle: String, iconId: Int, badge: NavMenuItemDescriptor.NavBadge?, localyticsTag: String): NavMenuItemDescriptor {
        return NavMenuItemDescriptor(title, shortTitle, iconId, null, badge, null, url, localyticsTag, null, null, null, null, null, null)
    }

    /**
     * A thin wrapper over buildItemWithBundle, passing no badge, false for the flag after the
     * fragment class, and nulls for the rest.
     */
    private fun createTabbedItem(context: Context?, title: String?, shortTitle: String?, iconId: Int, clazz: Class<*>?, extraName: String?, extraValue: String?, localyticsTag: String, fragmentClass: Class<*>?): NavMenuItemDescriptor {
        return MenuItemsProvider.Companion.buildItemWithBundle(context, title, shortTitle, iconId, null, clazz, extraName, extraValue, localyticsTag, fragmentClass, false, null, null, null, null)
    }

    /**
     * Writes open_in_root=true only when fullAuthOnly is false; a true value adds nothing and just
     * leaves open_in_root unset. It never writes no_collapse, so callers that want it add it
     * themselves, as the news entry does.
     */
    private fun createWebItem(
            title: String,
            shortTitle: String,
            iconId: Int,
            intent: Intent,
            badge: NavMenuItemDescriptor.NavBadge?,
            localyticsTag: String,
            fragmentClass: Class<*>?,
            fullAuthOnly: Boolean
    ): NavMenuItemDescriptor {
        if (!fullAuthOnly) {
            intent.putExtra("open_in_root", true)
        }
        return NavMenuItemDescriptor(title, shortTitle, iconId, intent, badge, fragmentClass, null, localyticsTag, null, null, null, null, null, null)
    }

    /**
     * Every item made here opens in root and gets no_collapse plus the collapse-stack-on-done
     * flag. FULLAUTH_EXTRA is added only when webApp is true.
     */
    private fun createFullAuthItem(intent: Intent, title: String, shortTitle: String, iconId: Int, localyticsTag: String?,
                                   webApp: Boolean, badge: NavMenuItemDescriptor.NavBadge?): NavMenuItemDescriptor {
        intent.putExtra("open_in_root", true)
        if (webApp) {
            intent.putExtra("FULLAUTH_EXTRA", "FULLAUTH_EXTRA")
        }
        intent.putExtra("no_collapse", "true")
        intent.putExtra("sab.gt.intent.collapse.stack.on.done", true)
        return NavMenuItemDescriptor(title, shortTitle, iconId, intent, badge, null, null, localyticsTag, null, null, null, null, null, null)
    }

    /**
     * A public var, so any caller may set it. isLorvaViaItemsAdded exposes the same value
     * read-only.
     */
    var lorvaViaItemsAdded = false

    val isLorvaViaItemsAdded: Boolean
        get() = lorvaViaItemsAdded

    /**
     * Compares the title in order, first against link ids from LinksDescriptor and then against
     * fixed title strings, and the first match wins. Kotlin == is null-safe, so a null or unknown
     * title that matches nothing falls to the else branch and gets the LorvaVia icon. Two of the
     * fixed titles share ic_video, and EVENT_TRADER gets the same icon the event trader menu
     * entries use.
     */
    fun getLinkIconRes(linkTitle: String?): Int {
        return when {
            linkTitle == LinksDescriptor.TRANSACTION_HISTORY.linkId() -> R.drawable.ic_transactions
            linkTitle == LinksDescriptor.TAX_FORMS.linkId() -> R.drawable.tax_forms
            linkTitle == LinksDescriptor.ACTIVITY_STATEMENTS.linkId() -> R.drawable.ic_statements
            linkTitle == LinksDescriptor.PORTFOLIO_ANALYST.linkId() -> R.drawable.portfolio_analyst
            linkTitle == LinksDescriptor.TRANSFER_FUNDS_DEPOSIT.linkId() -> R.drawable.deposit_funds
            linkTitle == LinksDescriptor.TRANSFER_FUNDS_WITHDRAWAL.linkId() -> R.drawable.withdraw
            linkTitle == LinksDescriptor.TRANSFER_POSITIONS.linkId() -> R.drawable.transfer_positions
            linkTitle == LinksDescriptor.MESSAGE_CENTER.linkId() -> R.drawable.message_center
            linkTitle == LinksDescriptor.MARKET_DATA_PERMISSIONS.linkId() -> R.drawable.market_data_subscription
            linkTitle == LinksDescriptor.TRADING_PERMISSIONS.linkId() -> R.drawable.trade_right
            linkTitle == LinksDescriptor.TRADE_REPORTS.linkId() -> R.drawable.ic_document_stats
            linkTitle == LinksDescriptor.BILL_PAY.linkId() -> R.drawable.bill_pay
            linkTitle == "IBKR Traders' Insight" -> R.drawable.ibkr_traders_insight
            linkTitle == "IBKR Quant Blog" -> R.drawable.ibkr_quant_blog
            linkTitle == "IBKR YouTube Channel" -> R.drawable.ic_social_youtube
            linkTitle == "Short Videos" -> R.drawable.ic_video
            linkTitle == "IBKR Campus" -> R.drawable.ibkr_campus
            linkTitle == "IBKR Webinars" -> R.drawable.ibkr_webinars
            linkTitle == "Traders' Academy" -> R.drawable.traders_academy
            linkTitle == "Quick Tour" -> R.drawable.ic_tour
            linkTitle == "Contact Us" -> R.drawable.ic_customer_service
            linkTitle == "User's Guide" -> R.drawable.ic_user_guide
            linkTitle == "Third Party Licenses" -> R.drawable.ic_agreements
            linkTitle == "Android Intro Video" -> R.drawable.ic_video
            linkTitle == "Getting Started FAQ" -> R.drawable.ic_faq
            linkTitle == LinksDescriptor.CLOSE_ACCOUNT.linkId() -> R.drawable.ic_account_open_close
            linkTitle == "EVENT_TRADER" -> R.drawable.ic_event_trader
            linkTitle == "Trade_Crypto_Plus" -> R.drawable.ic_icon_crypto_plus
            else -> R.drawable.lorvavia_icon
        }
    }
}
