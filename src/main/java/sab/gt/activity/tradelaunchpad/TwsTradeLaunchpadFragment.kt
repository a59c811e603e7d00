/*
 * Builds a trade launchpad screen with a contract search entry, a recently viewed or most-active
 * contract list with company logos, a grid of tool tiles, daily P&L figures and a trade push
 * notification hint. Its TradeLaunchpadPresenter is created in onCreateView and feeds the screen
 * through the public list, totals and record callbacks, all of which read the presenter's
 * recordList or the given data. View references are set in initUI and cleared in
 * onDestroyViewGuarded, so every view field is nullable and each use of one is null-safe. The logo
 * and recurring investment listeners are registered in onResumeGuarded and removed in
 * onPauseGuarded, so their callbacks only arrive while the fragment is resumed. Tool tiles either
 * start an activity or open an SSO browser page.
 */
package sab.gt.activity.tradelaunchpad

import app.ia.IAPortfolioUtils
import account.RecurringInvestmentAccountListener
import app.activity.base.BaseActivity
import app.activity.base.BaseFragment
import app.activity.portfolio.BaseTradeLaunchpadFragment
import app.activity.portfolio.RecurringInvestmentSubscription
import app.activity.portfolio.RecurringPortfolioHost
import app.activity.trades.TradingSettingsActivity
import app.compat.AndroidResources
import app.config.AppServices
import app.contract.state.ContractSelectedParcelable
import app.contract2.SecType
import app.fyi.FYIManager
import app.optionchain2.OptionChainHelper
import app.shared.activity.base.BaseSubscription
import app.shared.activity.base.RoRwSwitchLogic
import app.shared.recurringinvestment.RecurringInvestmentManager
import app.shared.util.BaseUIUtil
import app.shared.util.ResultCallback
import app.shared.util.SelectContractIntents
import app.trader.shared.options.OptionsUtils
import app.watchlist.QuotePersistentItem
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import contract.OptionsWizardMode
import control.Record
import fyi.config.FyiSettingConf
import feature.fyi.lib.model.InternedIdentifier
import portfolio.Partition
import app.ibot.AskIbotLauncher
import ixrivik.IxriVik
import sab.gt.activity.calendar.CalendarActivity
import sab.gt.activity.fenlemex.ScannersWebAppActivity
import sab.gt.activity.config.SettingsActivity
import sab.gt.activity.fyi.BaseFyiSettingsFragment
import sab.gt.activity.main.RootContainerActivity
import sab.gt.activity.mta.MtaActivity
import sab.gt.activity.scanners.ScannerFiltersActivity
import sab.gt.activity.selvetro.SelvetroActivity
import sab.gt.app.R
import sab.gt.shared.activity.config.SettingScreen
import sab.gt.shared.logos.CompanyLogoLoader
import sab.gt.shared.selectcontract.RedirectTarget
import shared.app.BaseClient
import shared.app.BaseTwsPlatform
import shared.app.WorkerThreadManager
import ssoserver.SsoAction
import sso.AssoAuthenticator
import text.CoreUtils
import utils.FeaturesHelper
import utils.MessageUtils

class TwsTradeLaunchpadFragment :
    BaseFragment<TradeLaunchpadPresenter>(),
    RecurringPortfolioHost,
    RootContainerActivity.RootFragment {

    companion object {
        /**
         * Number of grid rows the phone portrait layout shows; the item limit is columns times
         * this value.
         */
        private const val MAX_RECENT_ROWS_COUNT = 2
        /**
         * The toolbox uses two columns on a portrait phone or a landscape tablet and four
         * otherwise.
         */
        private const val TOOLBOX_COLUMNS_COUNT_PORTRAIT = 2
        private const val TOOLBOX_COLUMNS_COUNT_LANDSCAPE = 4
    }

    private var recentPanel: View? = null
    private var recentLabel: TextView? = null

    private var recentRecycler: RecyclerView? = null
    private var recentAdapter: RecentTradeAdapter? = null

    private var toolboxGrid: GridLayout? = null

    private var dailyPnl: TextView? = null
    private var dailyPnlPerc: TextView? = null
    private var tradePushAdv: TextView? = null
    /**
     * Keyed by conidExch; marks records whose logo was already requested so updateFromRecord asks
     * for each one only once.
     */
    private val logoRequested: MutableMap<String, Boolean> = HashMap()

    override fun allowGlobalSearch(): Boolean = false

    override fun getTitle(): String = ""

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): TradeLaunchpadPresenter {
        return TradeLaunchpadPresenter(key)
    }

    /**
     * Any finished logo load redraws the whole recent list, whatever key or response arrives.
     */
    private val companyLogoCallback = IxriVik.LoaderListener { key, response -> recentAdapter?.notifyDataSetChanged() }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Creates the presenter before inflation, so initUI can cast and pass the same
        // subscription to the adapter.
        getOrCreateSubscription()
        val root: View = inflater.inflate(R.layout.tws_trade_launchpad_fragment, container, false)
        initUI(root)

        return root
    }

    private fun initUI(root: View) {
        // Without an activity the method returns before finding any view, leaving every view field
        // null.
        val _activity = activity ?: run {
            logger().err("FragmentActivity was null inside ${this.loggerName()}")
            return
        }

        root.findViewById<View>(R.id.search_symbols).setOnClickListener { v: View? ->
            val intent = SelectContractIntents.newSelectContractIntent(_activity)
            startActivity(intent)
        }

        recentRecycler = root.findViewById(R.id.recents_list)

        val isPortrait: Boolean = BaseUIUtil.isPortrait()
        val isTablet: Boolean = BaseUIUtil.isTablet(_activity)

        recentPanel = root.findViewById(R.id.recent_panel)
        recentLabel = root.findViewById(R.id.recent_label)
        recentRecycler?.setHasFixedSize(true)
        recentRecycler?.setItemAnimator(null)

        // The presenter must also implement RecurringInvestmentSubscription, or this cast throws
        // ClassCastException.
        val subscription = getOrCreateSubscription() as RecurringInvestmentSubscription
        recentAdapter = RecentTradeAdapter(subscription, requireContext()).apply {
            setOnItemClickListener { _, item: Record?, _ ->
                openContractDetails(item!!)
            }
        }

        recentRecycler?.setAdapter(recentAdapter)

        toolboxGrid = root.findViewById(R.id.toolbox_grid_layout)
        // Example: a portrait phone gives true && true, so 2 columns; a landscape phone gives
        // false on both sides, so 4 columns.
        toolboxGrid?.columnCount = if (isPortrait && !isTablet || !isPortrait && isTablet)
            TOOLBOX_COLUMNS_COUNT_PORTRAIT
        else
            TOOLBOX_COLUMNS_COUNT_LANDSCAPE

        initToolbox()

        dailyPnl = root.findViewById(R.id.daily_pnl)
        dailyPnlPerc = root.findViewById(R.id.daily_pnl_perc)

        tradePushAdv = root.findViewById(R.id.trade_push_notif_adv)
    }

    /**
     * Rebuilds the tool tiles from ToolboxToolType.allowedTypes(); it runs both at view creation
     * and from the recurring investment listener.
     */
    fun initToolbox() {
        // Clearing first keeps repeated calls from adding a second set of tiles.
        toolboxGrid?.removeAllViews()

        for (item in ToolboxToolType.allowedTypes()) {
            // BUY and SELL have their own layouts; every other tool shares the generic tile
            // layout.
            val root = when (item) {
                ToolboxToolType.BUY -> {
                    layoutInflater.inflate(R.layout.tws_trade_launchpad_toolbox_buy_item, toolboxGrid, false)
                }
                ToolboxToolType.SELL -> {
                    layoutInflater.inflate(R.layout.tws_trade_launchpad_toolbox_sell_item, toolboxGrid, false)
                }
                else -> {
                    layoutInflater.inflate(R.layout.tws_trade_launchpad_toolbox_tool_item, toolboxGrid, false)
                }
            }

            val text = root.findViewById<TextView>(R.id.text)
            // Tiles whose type gives no string keep whatever text the layout defines.
            if (item.getString() != null && text != null) {
                text.text = item.getString()
            }

            text?.maxLines = item.maxLines()

            // The icon view is looked up only when the type has an icon resource, so tiles without
            // one keep the layout's image.
            val icon = item.iconRes?.let { root.findViewById<ImageView>(R.id.icon) }
            if (icon != null) {
                icon.setImageResource(item.iconRes!!)
            }

            root.setOnClickListener { onToolboxItemClick(root.context, item) }

            toolboxGrid?.addView(root)
        }
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()

        CompanyLogoLoader.getInstance().addListener(companyLogoCallback)
        RecurringInvestmentManager.getInstance().addAccountListener(recInvListener)

        // Runs on each resume because the layout manager may not have been set yet when the parent
        // had no measured width.
        setRecentLayoutManagerIfNeeded()
    }

    override fun onPauseGuarded() {
        CompanyLogoLoader.getInstance().removeListener(companyLogoCallback)
        RecurringInvestmentManager.getInstance().removeAccountListener(recInvListener)
        super.onPauseGuarded()
    }

    private fun setRecentLayoutManagerIfNeeded() {
        // Only the first successful call installs a layout manager; later calls skip the whole
        // block.
        if (recentRecycler != null && recentRecycler?.layoutManager == null) {
            val isPortrait = BaseUIUtil.isPortrait()
            val isTablet = BaseUIUtil.isTablet(activity)

            // A portrait phone gets a grid sized to the parent width, anything else a single
            // horizontal row with no item limit.
            recentRecycler?.layoutManager = if (isPortrait && !isTablet) {
                val itemWidth = resources.getDimensionPixelSize(R.dimen.trade_launchpad_recent_item_width)
                val itemMargin = resources.getDimensionPixelSize(R.dimen.trade_launchpad_recent_item_margin)

                // As many items per row as the parent width allows, limited to a fixed number of rows
                val listWidth = recentRecycler?.parent?.let { it as? ViewGroup }?.measuredWidth?.takeIf { it > 0 }
                // Example: a 1080 px parent with a 300 px item and 20 px margins gives 1080 / 340
                // = 3 columns and a limit of 6 items; an unmeasured parent returns from the method
                // with no layout manager set.
                val spanCount = (listWidth ?: return) / (itemWidth + 2 * itemMargin)

                recentAdapter?.setItemLimit(spanCount * MAX_RECENT_ROWS_COUNT)
                recentAdapter?.notifyDataSetChanged()

                GridLayoutManager(activity, spanCount)
            } else {
                recentAdapter?.setItemLimit(null)
                recentAdapter?.notifyDataSetChanged()

                LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            }
        }
    }

    fun onPopularListUpdated() {
        recentLabel?.setText(AndroidResources.getString(R.string.MOST_ACTIVE))
        // Before a presenter exists only the label changes; the list is filled on a later update.
        getSubscription() ?: return
        updateRecentList()
    }

    fun onPortfolioTotals(partition: Partition?) {
        // If the partition or its totals are missing, the previous P&L text stays in place.
        // The totals partition carries the account values in its settings (PortfolioPosition).
        val totals = partition?.settings
        // The text and its colour are both taken from the same raw value string.
        if (totals != null) {
            setTextAndColor(dailyPnl, totals.dailyPl)
            setTextAndColor(dailyPnlPerc, totals.dailyPlPercent)
        }
    }

    fun onRecentListUpdated() {
        // Uses the same presenter recordList as onPopularListUpdated; only the label tells which
        // list is shown.
        recentLabel?.setText(AndroidResources.getString(R.string.RECENTLY_VIEWED))
        getSubscription() ?: return
        updateRecentList()
    }

    private fun updateRecentList() {
        val subscription = getOrCreateSubscription()
        val list: List<Record> = subscription.recordList
        // An empty list hides the whole recent panel rather than showing an empty row.
        showRecentPanel(list.size)
        downloadIcons(list)
        recentAdapter?.notifyDataSetChanged()
    }

    override fun updateFromRecord(record: Record) {
        recentAdapter?.updateFromRecord(record)

        // Records with a blank security type never get a logo request.
        if (CoreUtils.isNotBlank(record.secType()) && !MessageUtils.boolOrDefault(logoRequested[record.conidExch()], false)) {
            requestLogo(record)
            logoRequested.put(record.conidExch(), true)
        }
    }

    /**
     * CompanyLogoLoader.loadLogo takes a ProviderSource, which Record is not; the logo is requested by
     * the record's conid instead.
     */
    private fun requestLogo(record: Record) {
        val loader = CompanyLogoLoader.getInstance()
        // Uses the recent-logo type shared with BaseTradeLaunchpadFragment and the loader's
        // current language.
        loader.requestLogo(record.conid, BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE, loader.language)
    }

    private fun downloadIcons(records: List<Record>) {
        // The worker iterates this copy, so later changes to the presenter's list do not affect
        // the loop.
        val shallowCopy: List<Record> = ArrayList(records)
        val worker: WorkerThreadManager.Worker? = WorkerThreadManager.getWorker()

        // With no worker available the logos are not requested in this pass and records stay
        // unmarked.
        if (worker != null) {
            worker.post(object : Runnable {
                override fun run() {
                    for (record in shallowCopy) {
                        if (CoreUtils.isNotBlank(record.secType())) {
                            requestLogo(record)
                            logoRequested.put(record.conidExch(), true)
                        }
                    }
                }
            })
        }
    }

    private fun showRecentPanel(recentListSize: Int) {
        BaseUIUtil.setVisible(recentPanel, recentListSize != 0)
    }

    /**
     * Maps each tool tile to its screen; types not listed here do nothing when clicked.
     */
    private fun onToolboxItemClick(context: Context, item: ToolboxToolType) {
        when (item) {
            ToolboxToolType.BUY -> {
                // 'B' and 'S' are the order side passed on to the order edit intent after a
                // contract is chosen.
                startSearchScreenForOrder('B')
            }
            ToolboxToolType.SELL -> {
                startSearchScreenForOrder('S')
            }
            ToolboxToolType.OPTION_CHAIN -> {
                run {
                    val intent = OptionChainHelper.createComboIntent(requireActivity())
                    intent.putExtra("no_collapse", "true")
                    // The option chain opens with wizard mode DO_NOT_ADD, while the option wizard
                    // below uses REPLACE_OPTION_CHAIN and a title key.
                    intent.putExtra("sab.gt.intent.option.wizard.mode", OptionsWizardMode.DO_NOT_ADD.id)
                    startActivity(intent)
                }
            }
            ToolboxToolType.OPTION_WIZARD -> {
                val intent = OptionChainHelper.createComboIntentForKey(requireActivity(),
                        AndroidResources.getString(R.string.SEARCH_TITTLE_OPTION_WIZARD))
                intent.putExtra("no_collapse", "true")
                intent.putExtra("sab.gt.intent.option.wizard.mode", OptionsWizardMode.REPLACE_OPTION_CHAIN.id)
                startActivity(intent)
            }
            ToolboxToolType.STOCK_SCANNER -> {
                ScannerFiltersActivity.launch(requireContext())
            }
            ToolboxToolType.ADVANCED_SCANNER -> {
                val intent = Intent(requireContext(), ScannersWebAppActivity::class.java)
                startActivity(intent)
            }
            ToolboxToolType.ADVANCED_SCREENER -> {
                val intent = Intent(requireContext(), SelvetroActivity::class.java)
                startActivity(intent)
            }
            ToolboxToolType.EVENT_CALENDAR -> {
                CalendarActivity.startCalendarActivity(requireContext())
            }
            ToolboxToolType.BOOK_TRADER -> {
                // Passes INDEX, BAG, BOND, BILL, FIXED and FUND codes together with the joined
                // selectable type codes, and redirects the chosen contract to the book trader.
                val intent = SelectContractIntents.derivativeRedirectIntent(requireActivity(),
                    arrayOf(SecType.INDEX.toString(), SecType.BAG.toString(),
                        SecType.BOND.toString(), SecType.BILL.toString(),
                        SecType.FIXED.toString(), SecType.FUND.toString()),
                        SecType.joinTypeCodes(SecType.getSelectableTypes()),
                    RedirectTarget.BOOK_TRADER, OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION)
                intent.putExtra("no_collapse", "true")
                startActivity(intent)
            }
            ToolboxToolType.RECURRING_INVESTMENT -> {
                // Recurring investment, event trader, crypto and IPO tools open SSO browser pages
                // instead of app screens.
                AssoAuthenticator.openSsoBrowser(context, RecurringInvestmentManager.getBaseRequest())
            }

            ToolboxToolType.EVENT_TRADER -> {
                AssoAuthenticator.openSsoBrowser(context, SsoAction.forEventTrader())
            }

            ToolboxToolType.TAX_OPTIMIZER -> {
                startSearchScreenForTaxOptimizer()
            }
            ToolboxToolType.CRYPTO_PLUS -> {
                AssoAuthenticator.openSsoBrowser(context, SsoAction.CRYPTO)
            }
            ToolboxToolType.IPO_SUBSCRIPTIONS -> {
                AssoAuthenticator.openSsoBrowser(context, SsoAction.IPO_SUBSCRIPTION)
            }
            ToolboxToolType.ASK_IBOT -> {
                // AskIbotLauncher has no plain launcher; the IBot screen opens without a contract or order.
                startActivity(Intent(context, AppServices.instance().ibotActivityClass()))
            }
            ToolboxToolType.TRADING_ASSISTANT -> {
                startActivity(Intent(context, MtaActivity::class.java))
            }
            ToolboxToolType.TRADING_SETTINGS -> {
                // The activity cast assumes the host is a BaseActivity; any other host throws
                // ClassCastException.
                TradingSettingsActivity.openMainScreen(requireActivity() as BaseActivity<*>, AndroidResources.getString(R.string.TRADING_PRESETS))
            }
            ToolboxToolType.IA_PORTFOLIOS -> {
                // The IA portfolios open in the IA screen (SSO), as the other IA entry points do.
                IAPortfolioUtils.openInvestActivity(requireActivity())
            }
            else -> {
            }
        }
    }

    /**
     * The recurring portfolio host hooks are kept empty: no data refresh and no counter callback.
     */
    override fun updateRecurringInvestmentData() {
    }

    override fun getCounterCallback(): RecurringInvestmentSubscription.CounterCallback? {
        return null
    }

    /**
     * A recurring investment account change may alter which tools are allowed, so the grid is
     * rebuilt on the platform thread while the activity is still attached.
     */
    private val recInvListener = RecurringInvestmentAccountListener {
        BaseTwsPlatform.post {
            activityIfSafe?.let {
                initToolbox()
            }
        }
    }

    private fun setTextAndColor(textField: TextView?, value: String) {
        textField?.text = CoreUtils.sanitize(value)
        textField?.setTextColor(BaseUIUtil.getValueColor(value, context))
    }

    /**
     * Only when FYI is enabled does the fragment start watching the "TP" setting; the callback
     * then fills the hint text.
     */
    fun refreshTradePushAds() {
        if (FeaturesHelper.getInstance().isFyiEnabled()) {
            BaseClient.getInstance().fyiManager?.watchSetting("TP", fyiCallback)
        }
    }

    private val fyiCallback: FYIManager.SettingCallback = FyiCallback()

    private inner class FyiCallback : FYIManager.SettingCallback {
        override fun accept(value: Any?) {
            // Values that are not an FyiSettingConf are ignored, leaving the hint as it was.
            val conf = value as? FyiSettingConf ?: return
            // Setting callbacks are moved to the UI thread and dropped once the activity is gone.
            BaseUIUtil.runOnUiThread(Runnable {
                activityIfSafe?.let {
                    refreshTradePushAdv(conf)
                }
            })
        }

        override fun onSetting(type: InternedIdentifier) {
            BaseUIUtil.runOnUiThread(Runnable {
                activityIfSafe?.let {
                    refreshTradePushAdv(type)
                }
            })
        }
    }

    /**
     * Shows the hint with an on or off message built from the setting's state and type label.
     */
    private fun refreshTradePushAdv(conf: FyiSettingConf) {
        val rtp = tradePushAdv ?: return
        rtp.setVisibility(View.VISIBLE)
        rtp.text = AndroidResources.getFormattedString(
            if (conf.isEnabled()) R.string.FYI_SETTING_ON else R.string.FYI_SETTING_OFF,
            conf.type.label
        )
        rtp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openNotificationsConfigScreen()
            }
        })
    }

    /**
     * Shows the hint with only the identifier's label; clicking opens the same notification
     * settings.
     */
    private fun refreshTradePushAdv(type: InternedIdentifier) {
        val rtp = tradePushAdv ?: return
        rtp.setVisibility(View.VISIBLE)
        rtp.text = type.label
        rtp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openNotificationsConfigScreen()
            }
        })
    }

    private fun openNotificationsConfigScreen() {
        val activity = requireActivity()

        // The scroll bundle for "TP" makes the notification screen scroll to the same setting the
        // hint describes.
        SettingsActivity.startSubScreenChecked(
            activity, SettingScreen.NOTIFICATION, BaseFyiSettingsFragment.scrollBundle("TP")
        )
    }

    private fun startSearchScreenForOrder(side: Char) {
        // The callback gets a context from RoRwSwitchLogic; it force-unwraps it, so a null context
        // would throw.
        val callback: ResultCallback<Context?> = ResultCallback { ctx: Context? ->
            ctx!!.startActivity(SelectContractIntents.orderEditIntent(ctx, side, null, false, OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION))
        }

        // With no attached activity the click is silently ignored.
        this.activity?.let {
            RoRwSwitchLogic.startIfAuthorized(it, callback)
        }
    }

    private fun startSearchScreenForTaxOptimizer() {
        val callback: ResultCallback<Context?> = ResultCallback { ctx: Context? ->
            val intent = SelectContractIntents.derivativeRedirectIntent(ctx!!, arrayOf<String>(
                SecType.INDEX.toString(),
                SecType.BAG.toString(),
                SecType.FOREX.toString()
            ), SecType.joinTypeCodes(SecType.getStandardTypes()), RedirectTarget.TAX_OPTIMIZER, OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION)

            ctx.startActivity(intent)
        }

        this.activity?.let {
            RoRwSwitchLogic.startIfAuthorized(it, callback)
        }
    }

    private fun openContractDetails(record: Record) {
        // The contract details screen receives only the conid and exchange, local symbol and
        // security type of the record.
        val item = QuotePersistentItem.QuotePersistentItemBuilder(record.conidExchObj())
            .withLocalSymbol(record.symbol())
            .withSecType(record.secType())
            .build()

        val context = requireActivity()
        val intent = Intent(context, AppServices.activityClasses().contractDetailsActivity())
        intent.putExtra("sab.gt.contractdetails.data", ContractSelectedParcelable(item))
        context.startActivity(intent)
    }

    override fun onDestroyViewGuarded() {
        super.onDestroyViewGuarded()

        // Dropping the view references lets the destroyed view hierarchy be released while the
        // fragment instance lives on; the next onCreateView builds them again.
        recentAdapter = null
        recentRecycler?.setAdapter(null)
        recentRecycler = null
        recentPanel = null
        recentLabel = null
        toolboxGrid = null
        tradePushAdv = null
    }
}
