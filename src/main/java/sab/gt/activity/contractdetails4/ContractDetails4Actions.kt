/*
 * Builds the contract details overflow menu as an ordered list of PageConfigContext entries, and
 * holds the handlers those entries run. buildMenuItems reads the record, the cache state, the
 * recurring investment manager, AppConfig flags and the tab descriptor to decide which entries
 * appear. Each handler is wrapped in a Runnable that captures the fragment, activity, record and
 * state at build time. Handlers either start another screen with Intent extras, open the order
 * ticket or exit strategy through ContractDetailsActUtils, or flip an AppConfig flag. Because the
 * captured values are fixed when the list is built, the list has to be rebuilt to reflect later
 * changes.
 */
package sab.gt.activity.contractdetails4

import app.client.PlatformBridge2
import alertmodel.AlertFormatter
import app.alerts.ConditionGroup
import app.alerts.ConditionHolder
import alerts.AlertInfo
import alerts.ConditionType
import alerts.PriceTypeOption
import android.app.Activity
import android.content.Intent
import android.view.Gravity
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import column.WebAppColumnsDescriptorWrapper
import app.compat.AndroidResources
import app.contract2.SecType
import control.Control
import control.Record
import portfolio.PortfolioPosition
import portfolio.PositionUtils
import app.root.UiHelper
import sab.gt.activity.columnchooser.WebAppColumnsChooserActivity
import app.activity.contractdetails.ContractDetailsActUtils
import app.activity.contractdetails.ContractDetailsState
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import sab.gt.activity.contractdetails4.config.ContractDetails4TabDescriptor
import sab.gt.app.R
import sab.gt.app.TwsApp
import sab.gt.shared.activity.configmenu.PageConfigContext
import app.shared.chart.ChartHelper
import sab.gt.shared.orderstrades.OrdersTradesIntentBuilder
import sab.gt.shared.orderstrades.OrdersTradesPageType
import app.shared.persistent.AppConfig
import app.shared.recurringinvestment.RecurringInvestment
import app.shared.recurringinvestment.RecurringInvestmentManager
import app.shared.ui.table.BaseLayoutManager
import app.shared.util.ContractUiUtils
import app.config.AppServices

/**
 * Menu actions and openers for ContractDetailsFragment4.
 */
internal object ContractDetails4Actions {

    // ── Menu item builder ──────────────────────────────────────────────

    @JvmStatic
    fun buildMenuItems(
        cdData: ContractDetailsState,
        fragment: ContractDetailsFragment4,
        tabDescriptor: ContractDetails4TabDescriptor
    ): MutableList<PageConfigContext> {
        // requireActivity throws if the fragment is not attached, so the menu can only be built
        // while it is.
        val activity = fragment.requireActivity()
        val record: Record = cdData.record
        val secType: SecType = record.secTypeObj()
        val result = ArrayList<PageConfigContext>()

        // A position counts as open when PositionUtils.isNonZeroValue accepts the record's
        // position string; both Close Position and Exit Strategy depend on this flag.
        val isPosition = PositionUtils.isNonZeroValue(resolveContractKey(cdData))

        // Close Position (positions only)
        if (isPosition) {
            // The entry is enabled for fresh data, and for cached data only when the cache
            // manager's allowsCachedActions() is true. Its title is tinted with the fg_red_100
            // attribute.
            result.add(PageConfigContext(
                closePositionLabel(activity, record),
                PageConfigContext.PageConfigType.ACTION,
                Runnable { closePosition(fragment, record, cdData) },
                null,
                !cdData.isFromCache || Control.getInstance().cacheManager.allowsCachedActions(),
                "ClosePosition",
                Integer.valueOf(R.drawable.ic_cd4_close_position),
                false
            ).also { it.setTitleColorAttr(R.attr.fg_red_100) })
        }

        // Exit Strategy (positions only)
        if (isPosition && PositionUtils.supportsExitStrategy(record)) {
            result.add(PageConfigContext(
                AndroidResources.getString(R.string.EXIT_STRATEGY),
                PageConfigContext.PageConfigType.ACTION,
                Runnable { exitStrategy(fragment, record, cdData) },
                null,
                "ExitStrategy",
                Integer.valueOf(R.drawable.ic_cd4_exit_strategy)
            ))
        }

        // Exercise / Roll / Lapse
        if (PositionUtils.canExercise(record)) {
            result.add(PageConfigContext(
                AndroidResources.getString(R.string.EXERCISE_ROLL),
                PageConfigContext.PageConfigType.ACTION,
                Runnable { exerciseLapse(fragment, record) },
                null,
                "ExerciseLapse",
                Integer.valueOf(2131231902)
            ))
        }

        // Transaction History
        result.add(PageConfigContext(
            AndroidResources.getString(R.string.NAVMENU_TRANSACTION_HISTORY),
            PageConfigContext.PageConfigType.ACTION,
            Runnable { openTransactionHistory(cdData, record, activity) },
            null,
            "TransactionHistory",
            Integer.valueOf(R.drawable.ic_transactions)
        ))

        // Recurring Investment
        if (RecurringInvestmentManager.getInstance().isCurrentAccountEligible && record.supportsRecurringInvestment()) {
            // The investment is looked up once and captured by the Runnable, so the label, the
            // subtitle and the manage-or-create choice in the handler all come from this one
            // value.
            val ri = RecurringInvestmentManager.getInstance()
                .getEarliestActiveInvestment(record.contract().conid())
            result.add(PageConfigContext(
                AndroidResources.getString(if (ri != null) R.string.RI_MANAGE else R.string.RI_CREATE_V2),
                PageConfigContext.PageConfigType.ACTION,
                Runnable { manageRecurringInvestment(ri, activity, record) },
                null,
                "RecurringInvestment",
                Integer.valueOf(R.drawable.ic_recurring_investments)
            ).also {
                // Only an existing investment gets the highlight and a subtitle with its next
                // maturity date; the create entry stays plain.
                if (ri != null) {
                    it.setHighlighted(true)
                    it.setSubtitle(RecurringInvestmentManager.formatNextMaturityDate(ri))
                }
            })
        }

        // Separator
        result.add(PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR).also {
            // This full-width thick separator divides the position and account actions from the
            // layout and display settings below it.
            it.setFullWidth(true)
            it.setThick(true)
        })

        // Chart Settings
        if (shouldShowChartTab(cdData, tabDescriptor)) {
            // Shown only when both checks in shouldShowChartTab pass for this state and tab.
            result.add(PageConfigContext(
                AndroidResources.getString(R.string.CHART_SETTINGS_2),
                PageConfigContext.PageConfigType.ACTION,
                Runnable { showChartSettings(activity) },
                null,
                "ChartSettings",
                Integer.valueOf(R.drawable.ic_cd4_chart_settings)
            ))
        }

        // Rearrange Tabs
        result.add(PageConfigContext(
            AndroidResources.getString(R.string.REARRANGE_TABS),
            PageConfigContext.PageConfigType.ACTION,
            Runnable { openTabEditor(activity) },
            null,
            "Sections",
            Integer.valueOf(R.drawable.ic_manage_tabs)
        ))

        // Customize Quote (skip for crypto)
        if (ContractDetails4SectionDescriptor.FUNDAMENTALS_MAIN.sectionAllowed(
                cdData.record,
                ContractDetails4TabDescriptor.quote
            ) && !SecType.isCrypto(secType)) {
            // Needs FUNDAMENTALS_MAIN to be allowed on the quote tab for this record, and is left
            // out for any crypto security type.
            result.add(PageConfigContext(
                AndroidResources.getString(R.string.CUSTOMIZE_QUOTE),
                PageConfigContext.PageConfigType.ACTION,
                Runnable { customizeQuote(activity) },
                null,
                "CustomizeQuotes",
                Integer.valueOf(R.drawable.ic_customize_quote)
            ))
        }

        // Customize Company
        if (ContractDetails4TabDescriptor.company.canShowTab(cdData)) {
            result.add(PageConfigContext(
                AndroidResources.getString(R.string.CUSTOMIZE_COMPANY),
                PageConfigContext.PageConfigType.ACTION,
                Runnable { customizeCompany(activity) },
                null,
                "CustomizeCompany",
                Integer.valueOf(R.drawable.ic_customize_company)
            ))
        }

        // Customize Metrics
        if (WebAppColumnsDescriptorWrapper.hasMdColumns(secType)) {
            // Shown only for security types that have market data columns; the chooser is then
            // keyed by secType.key().
            result.add(PageConfigContext(
                AndroidResources.getString(R.string.CUSTOMIZE_METRICS),
                PageConfigContext.PageConfigType.ACTION,
                Runnable { customizeMetrics(activity, secType) },
                null,
                "Sections",
                Integer.valueOf(R.drawable.ic_settings)
            ))
        }

        // Swap Buy/Sell Buttons
        result.add(PageConfigContext(
            AndroidResources.getString(R.string.SWAP_BUY_SELL_BUTTONS),
            PageConfigContext.PageConfigType.SWITCH,
            Runnable { toggleBuySellButtons() },
            java.lang.Boolean.valueOf(AppConfig.instance.tradeButtonSellBuy),
            null
        ))

        // Separator
        result.add(PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR).also {
            // This separator is full width but not thick, so it sets the legacy switches apart
            // more lightly than the first one.
            it.setFullWidth(true)
        })

        // Legacy Option Chain
        if (ContractUiUtils.hasOptionChain(record) &&
            (AppConfig.instance.showLegacyOptionChains || AppConfig.instance.switchToLegacyOptionsChainEnabled)) {
            // The entry appears when the record has an option chain and either the legacy chain is
            // already on or switching to it is allowed. A user who has turned it on therefore
            // still sees the switch after the enabling flag is cleared. The switch state mirrors
            // showLegacyOptionChains as it was at build time.
            result.add(PageConfigContext(
                AndroidResources.getString(R.string.LEGACY_OPTION_CHAIN),
                PageConfigContext.PageConfigType.SWITCH,
                Runnable { toggleLegacyOptionChain() },
                java.lang.Boolean.valueOf(AppConfig.instance.showLegacyOptionChains),
                null
            ))
            // This separator is added only together with the legacy chain switch.
            result.add(PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR))
        }

        // Revert to Legacy
        result.add(PageConfigContext(
            AndroidResources.getString(R.string.REVERT_TO_LEGACY_),
            PageConfigContext.PageConfigType.ACTION,
            Runnable { revertToLegacy(activity) },
            null,
            "RevertToLegacy",
            true,
            false
        ).also { it.setGravity(Gravity.END) })

        // Gravity.END right-aligns the Revert to Legacy entry.
        return result
    }

    // ── Chart actions ──────────────────────────────────────────────────

    fun showChartSettings(activity: FragmentActivity) {
        // This uses the Activity managed-dialog API, so the host activity must create dialog 40 in
        // its onCreateDialog.
        activity.showDialog(40)
    }

    fun openTabEditor(activity: FragmentActivity) {
        // The tab editor runs as a separate activity, and no result is read back here.
        activity.startActivity(Intent(activity, ContractDetails4TabEditActivity::class.java))
    }

    @JvmStatic
    fun openCreateAlert(cdData: ContractDetailsState, activity: Activity) {
        // The alert is built as a single PRICE condition on the launch contract, with a
        // description formatted from the display name, description and exchange.
        val alertCondition = AlertInfo.Condition()
        alertCondition.setType(ConditionType.PRICE.code)
        alertCondition.setConidEx(cdData.launchArgs.conidExchange())
        alertCondition.setContractDescription(AlertFormatter.contractDescription(
            cdData.displayName,
            cdData.contractInfo.description,
            cdData.contractInfo.exchange
        ))
        alertCondition.setOperator(">=")
        // The threshold is seeded from the last price, then the close price, then "0". A record
        // with no last price and a close of 101.5 yields a ">= 101.5" condition.
        val priceValue = cdData.record.lastPrice() ?: cdData.record.closePrice ?: "0"
        alertCondition.setValue(priceValue)
        alertCondition.setTriggerMethod(PriceTypeOption.DEFAULT.code())
        val conditions = arrayListOf<ConditionHolder>(ConditionHolder(alertCondition))
        // The group wraps exactly one condition, and every other argument is passed as a fixed
        // value.
        val conditionGroup = ConditionGroup("", "", conditions, false, null, false)
        val createAlertIntent = Intent(
            activity,
            AppServices.screens().alertEditActivity()
        )
        // The alert edit screen receives the group under the AlertData key and is flagged
        // transparent.
        createAlertIntent.putExtra("sab.gt.activity.alerts.AlertData", conditionGroup)
        createAlertIntent.putExtra("sab.gt.activity.transparent", true)
        activity.startActivity(createAlertIntent)
    }

    // ── Menu actions ───────────────────────────────────────────────────

    fun closePosition(fragment: ContractDetailsFragment4, record: Record, cdData: ContractDetailsState){
        // Closing goes through the regular order ticket opener with the state's launch arguments;
        // the null, 'B' and true arguments are passed unchanged to
        // ContractDetailsActUtils.openOrderTicket.
        ContractDetailsActUtils.openOrderTicket(fragment, record, null, cdData.launchArgs, 'B', true)
    }

    fun customizeQuote(activity: FragmentActivity) {
        // Quote and company customization share openWebSectionEditor and differ only in title and
        // section descriptor.
        openWebSectionEditor(activity, R.string.CUSTOMIZE_QUOTE, ContractDetails4SectionDescriptor.FUNDAMENTALS_MAIN)
    }

    fun customizeCompany(activity: FragmentActivity) {
        openWebSectionEditor(activity, R.string.CUSTOMIZE_COMPANY, ContractDetails4SectionDescriptor.FUNDAMENTALS_COMPANY)
    }

    fun customizeMetrics(activity: FragmentActivity, secType: SecType) {
        // The security type's key selects both the market data layout and the chooser's column
        // set.
        openMetricsChooser(activity, secType.key())
    }

    fun toggleBuySellButtons() {
        // The flag is read and then written, which flips it. The broadcast goes out after the
        // write, so receivers of BUYSELL_BUTTONS_ORDER_CHANGES see the new order. The switch in
        // the menu shows the value from when the menu was built.
        val oldVal = AppConfig.instance.tradeButtonSellBuy
        AppConfig.instance.tradeButtonSellBuy = !oldVal
        LocalBroadcastManager.getInstance(TwsApp.getInstance().applicationContext)
            .sendBroadcast(Intent("BUYSELL_BUTTONS_ORDER_CHANGES"))
    }

    fun toggleLegacyOptionChain() {
        // Unlike the buy/sell toggle, this sends no broadcast; only the stored flag changes.
        AppConfig.instance.showLegacyOptionChains = !AppConfig.instance.showLegacyOptionChains
    }

    fun revertToLegacy(activity: FragmentActivity) {
        switchToLegacy(activity)
    }

    // ── Positions actions ──────────────────────────────────────────────

    fun exitStrategy(fragment: ContractDetailsFragment4, record: Record, cdData: ContractDetailsState) {
        val launchArgs = cdData.launchArgs
        // findValid may find no position, in which case qty is null and openExitStrategy gets no
        // quantity.
        val pos: PortfolioPosition? = record.portfolioInfo.findValid()
        val qty = pos?.quantity
        ContractDetailsActUtils.openExitStrategy(fragment, record, launchArgs, qty)
    }

    fun exerciseLapse(fragment: ContractDetailsFragment4, record: Record) {
        // The fragment may be detached by the time the item runs; then activity is null and
        // nothing is started.
        val activity: FragmentActivity? = fragment.activity
        if (activity != null) {
            PlatformBridge2.startOptionExercise(activity, record.conidExchange())
        }
    }

    // ── Transaction History ────────────────────────────────────────────

    fun openTransactionHistory(cdData: ContractDetailsState, record: Record, activity: Activity) {
        openTradesHistory(cdData, record, activity)
    }

    // ── Recurring Investment ───────────────────────────────────────────

    fun manageRecurringInvestment(ri: RecurringInvestment?, activity: FragmentActivity, record: Record) {
        if (ri != null) {
            // An existing investment is opened by its id and account number; without one, a create
            // request for this conid is sent for the current account.
            RecurringInvestmentManager.sendRecurringInvestmentRequest(activity, ri.investmentId, ri.accountNumber)
        } else {
            RecurringInvestmentManager.sendForCurrentAccount(activity, record.contract().conid())
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────

    fun openMetricsChooser(activity: Activity, key: String) {
        // The chooser receives the market data layout stored for this key and is titled
        // CUSTOMIZE_METRICS.
        WebAppColumnsChooserActivity.startActivityForResult(
            activity,
            BaseLayoutManager.getMarketDataLayout(key),
            key,
            AndroidResources.getString(R.string.CUSTOMIZE_METRICS)
        )
    }

    fun openTradesHistory(cdData: ContractDetailsState, record: Record, activity: Activity) {
        // Transaction history is the TRADES page narrowed to this contract's launch args,
        // conidExchange and display symbol. It opens transparent and not in the root screen.
        val intent = OrdersTradesIntentBuilder(OrdersTradesPageType.TRADES)
            .setContractData(cdData.launchArgs)
            .setConidExchange(record.conidExchange())
            .setSymbol(cdData.displayName)
            .setOpenInRoot(false)
            .setTransparent(true)
            .buildIntent(activity)
        activity.startActivity(intent)
    }

    fun openWebSectionEditor(activity: Activity, titleRes: Int, tab: ContractDetails4SectionDescriptor) {
        val intent = Intent(activity, ContractDetails4WebSectionEditActivity::class.java)
        // The title is passed as a string resource id, and the section is passed by its
        // iServerCodeName.
        intent.putExtra("sab.gt.activity.title", titleRes)
        intent.putExtra(
            "sab.gt.contractdetails4.tabId",
            tab.iServerCodeName()
        )
        activity.startActivity(intent)
    }

    fun resolveContractKey(cdData: ContractDetailsState, position: PortfolioPosition? = null): String {
        val pos = position
        // When no position is passed, as in buildMenuItems, the record's own position string is
        // returned.
        return if (pos != null) pos.position() else cdData.record.position()
    }

    fun shouldShowChartTab(cdData: ContractDetailsState, descriptor: ContractDetails4TabDescriptor): Boolean {
        // Both conditions must hold: ChartHelper reports the record inactive, and the tab's
        // section list for this state contains CHART.
        return ChartHelper.isRecordInactive(cdData.record) &&
                descriptor.getSections(cdData).contains(ContractDetails4SectionDescriptor.CHART)
    }

    private fun switchToLegacy(activity: Activity) {
        // The legacy flag is persisted and the switch is reported to session stats before the
        // screens are swapped. The activity is cast to ContractDetailsActivity4, so this must only
        // run from that host.
        AppConfig.instance.showLegacyContractDetails = true
        val stats = Control.getInstance().ensureSessionStats()
        stats.sendContractDetailsSwitch(true)
        (activity as ContractDetailsActivity4).openLegacyContractDetails()
    }

    fun closePositionLabel(activity: Activity, record: Record): String {
        // The label is CLOSE_POSITION, a space, and then the template that isLong selects,
        // formatted with the privacy-masked position text.
        val isLong = PositionUtils.isLong(record)
        val tmplt = if (isLong) R.string.CLOSE_POSITION_SHORT else R.string.CLOSE_POSITION_LONG
        val maskedSym = UiHelper.maskPrivacyText(activity, record.position())
        return AndroidResources.getString(R.string.CLOSE_POSITION) + " " +
                AndroidResources.getFormattedString(tmplt, maskedSym)
    }
}
