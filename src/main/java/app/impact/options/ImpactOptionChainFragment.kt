/*
 * Shows an option chain for one underlying and turns taps on its rows into single- or multi-leg
 * order sheets, with an ImpactOptionChainSubscription holding the buy/sell mode, the call/put side
 * and the selected legs. Update methods such as onExpirationsLoaded, reloadContracts and
 * updateFromRecord, and the market-hours timer, post their view work through m_handler. A row tap
 * goes through onListItemClick to a single-leg sheet, a roll-over combo request or
 * OptionDetailListener.applyAction, whose actions toggle the selection and then refresh the legs
 * button and the open sheet. onCreateViewGuarded must run before the update methods, since it
 * creates the handler and the lateinit views they use.
 */
package app.impact.options

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout

import control.Control
import control.Record

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import chart2.ComboIdentifier
import chart2.ExpirationData
import chart2.OptionChain
import chart2.SymbolQuantity
import app.compat.AndroidResources
import impact.completeapp.CompleteApplicationPlugin
import app.contract2.ContractDescriptor
import app.flags.MarketDataField
import portfolio.PositionUtils
import app.quotes.QuotePage
import app.quotes.QuotesTableRow
import app.tablemodel.ListItem
import app.activity.base.ToolbarHost
import app.activity.quotes.QuotesAdapter
import sab.gt.app.R
import sab.gt.impact.options.details.ImpactOptionDetailBottomSheetFragment
import sab.gt.impact.options.wizard.ImpactOptionChainDisclaimerBottomSheet
import sab.gt.impact.options.wizard.ImpactOptionsWizardWebAppActivity
import sab.gt.impact.quotes.ImpactQuotesFragment
import app.shared.activity.base.BaseSubscription
import app.trader.shared.options.OptionsUtils
import app.shared.persistent.AppConfig
import app.shared.ui.SelectionAdapter
import app.shared.ui.TwsToolbar
import app.shared.ui.table.FixedColumnTableLayoutManager
import app.shared.util.BaseUIUtil
import app.shared.util.LinksUtils
import app.shared.util.OrderPolicy
import text.CoreUtils
import utils.DateFormats
import utils.MessageUtils
import utils.PrivacyModeSnackbar
import utils.StringHelper
import utils.TimeUtil

class ImpactOptionChainFragment : ImpactQuotesFragment<ImpactOptionChainSubscription>(), ToolbarHost {

    /**
     * Looked up in onCreateViewGuarded; every use goes through ?. so the toolbar helpers do
     * nothing when the layout has no toolbar with that id.
     */
    var m_twsToolBar: TwsToolbar? = null
    /**
     * Views inflated by addToolbarCustomToolView; clearToolbarToolViews removes each of them from
     * the toolbar and then empties this list.
     */
    val m_toolBarCustomViews = ArrayList<View>()
    var m_symbolText: TextView? = null
    var m_lastPriceText: TextView? = null
    var m_changePriceText: TextView? = null
    var m_marketHoursText: TextView? = null

    lateinit var m_expiryRecycler: RecyclerView
    lateinit var m_expiryAdapter: ExpiryAdapter

    lateinit var m_buySellSelector: TabLayout
    lateinit var m_buyTab: TabLayout.Tab
    lateinit var m_sellTab: TabLayout.Tab
    /**
     * Row backgrounds for legs selected in BUY (this field) and SELL (next field) mode, read from
     * theme attributes in onCreateViewGuarded; both stay 0 until then.
     */
    var m_buyBgColor = 0
    var m_sellBgColor = 0
    lateinit var m_callsPutsSelector: TabLayout
    lateinit var m_callsTab: TabLayout.Tab
    lateinit var m_putsTab: TabLayout.Tab

    /**
     * Draws the last-price marker among the strike rows; divider() hands this instance to the
     * table and updateFromRecord moves its marker.
     */
    lateinit var m_priceItemDecoration: MarkerDecoration
    /**
     * Created in onCreateViewGuarded with the no-argument constructor, so it is tied to the looper
     * of the thread running that method; the market-hours timer and the update methods post their
     * view changes through it.
     */
    lateinit var m_handler: Handler
    /**
     * Set in onResumeGuarded when the toolbar holds a view tagged "exchange_chooser"; the exchange
     * receiver is registered through it there and unregistered in onPauseGuarded, and
     * onExpirationsLoaded shows or hides it.
     */
    var m_exchangeSelectorLogic: ExchangeSelectorLogic? = null

    lateinit var m_marketDataExpander: View
    lateinit var m_marketDataScroll: View
    lateinit var m_marketDataChevron: View

    /**
     * Takes the exchange picked in the selector from the intent extra named by
     * ExchangeSelectorLogic.getSelectedExchangeKey() and hands it to the subscription; a missing
     * or empty value only logs an error, so the chain keeps its current exchange.
     */
    private val m_exchangeBCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val exchange = intent?.getStringExtra(ExchangeSelectorLogic.getSelectedExchangeKey())
            if (CoreUtils.isNotEmpty(exchange)) {
                getOrCreateSubscription().changeExchange(exchange!!)
            } else {
                MessageUtils.logError("ImpactOptionChainFragment Broadcast receiver. Exchange was not switched. Empty value")
            }
        }
    }

    /**
     * Market-data cells filled in onCreateViewGuarded; updateFromRecord calls applyRecord on each
     * of them with the underlying's record.
     */
    val m_expanderMdValues = ArrayList<ExpanderMdValue>()
    /**
     * Hour and minute suffixes appended to the numbers of the market-hours countdown, resolved
     * once when the fragment is constructed.
     */
    private val m_hoursTxt = AndroidResources.getString(R.string.H)
    private val m_minsTxt = AndroidResources.getString(R.string.M)
    /**
     * Background for rows that are not a selected leg.
     */
    val m_transparentColor = AndroidResources.getColor(R.color.transparent_black)

    /**
     * Legs button: hidden while no leg is selected, labelled with the leg count by
     * updateSelectedCount, and opens showLegDetails when tapped.
     */
    private lateinit var m_legFab: ExtendedFloatingActionButton
    /**
     * Latest record passed to updateFromOptionRecord; the countdown timer reads it on every tick,
     * so a newer record changes the text of the next tick.
     */
    private var m_optionsRecord: Record? = null

    /**
     * At most one countdown timer; null means none is running. onStop cancels and clears it so
     * that updateFromOptionRecord can start a fresh one.
     */
    private var m_mktOpenTimer: Timer? = null

    /**
     * Filled lazily by startParams() from the fragment arguments.
     */
    private lateinit var m_startParams: OptionsUtils.StartParams

    /**
     * ADDED means the next updateFromRecord may scroll the table to centre the price marker;
     * SCROLLED means that scroll already happened. Saved across recreation under
     * PRICE_DECORATION_SCROLLED.
     */
    private var m_priceItemDecorationState = PriceItemDecoratorState.ADDED

    /**
     * Returns a list holding the toolbar view with that id, or an empty list when there is no
     * toolbar or no such view.
     */
    override fun findViewInToolbar(id: Int): List<View> {
        val view: View? = m_twsToolBar?.findViewById(id)
        val res = ArrayList<View>()

        if (view != null) {
            res.add(view)
        }

        return res
    }

    /**
     * Builds the table adapter with the option chain row, placeholder row and header layouts and
     * the current layoutType(); its overrides below mark selected legs and request one extra
     * column.
     */
    override fun createQuotesAdapter(page: QuotePage, contractType: Boolean): app.activity.quotes.QuotesAdapter {
        val subscription = quotesSubscription()
        val type = layoutType()
        return object : app.activity.quotes.QuotesAdapter(
            this@ImpactOptionChainFragment, page, contractType, m_tableRowListener, subscription,
            R.layout.impact_option_chain_row, R.layout.impact_option_chain_row_fake,
            R.layout.impact_table_header_row, type
        ) {
            // Called for each bound row. The selected call row only gets the action-mode look and
            // returns early, so it gets no position badge or leg colour. Other rows show a
            // position badge when the position size is non-zero or the row is the selected put,
            // and their background and modified flag follow the row's selection: BUY colour, SELL
            // colour, or transparent with modified = false.
            override fun onRowBound(view: View, item: ListItem) {
                val row = item as? QuotesTableRow ?: return
                val subscription= getOrCreateSubscription() as ImpactOptionChainSubscription
                val selectedCalls = subscription.getSelectedCallRow()
                val selectedPuts = subscription.getSelectedPutRow()
                val rolledContractDecoration =
                    view.findViewById<ImpactOptionsRolledContractRowLayout>(R.id.rolled_contract_decoration)
                val actionMode = subscription.mode
                // Compared by conIdEx; when no call row is selected this branch never runs.
                if (selectedCalls != null && selectedCalls.conIdEx == row.conidEx()) {
                    return rolledContractDecoration.setActionMode(true, actionMode)
                }
                rolledContractDecoration.setActionMode(false, actionMode)

                // The size is passed only when it is non-zero; a selected put with no position
                // gets the badge with a null size.
                val positionSize = row.record.positionSize
                val isOnPosition = PositionUtils.isNonZeroValue(positionSize)
                val isSelectedPut = selectedPuts != null && selectedPuts.conIdEx == row.conidEx()

                rolledContractDecoration.setPosition(isOnPosition || isSelectedPut, if (isOnPosition) positionSize else null)
                val conIdEx = row.conidEx()
                val selectedContract = subscription.getSelection(conIdEx)
                val itemMode = selectedContract?.mode
                // Setting modified here keeps it in step with the subscription on every redraw,
                // which onListItemClick relies on to tell a selected leg from a free row.
                if (itemMode != null) {
                    if (itemMode == ImpactOptionChainSubscription.Mode.BUY) {
                        view.setBackgroundColor(m_buyBgColor)
                        row.modified = true
                    } else {
                        view.setBackgroundColor(m_sellBgColor)
                        row.modified = true
                    }
                } else {
                    view.setBackgroundColor(m_transparentColor)
                    row.modified = false
                }
            }

            // Requests the columns of the parent adapter plus MarketDataField.ImpactRefFront.
            override fun collectColumnIds(): MutableList<Any?> {
                val res = super.collectColumnIds()
                res.add(MarketDataField.ImpactRefFront)
                return res
            }
        }
    }

    /**
     * Same instance that updateFromRecord updates, so the marker text and position drawn in the
     * table are the last ones set there.
     */
    override fun divider(): MarkerDecoration {
        return m_priceItemDecoration
    }

    /**
     * The key parameter and extraData are not used: the subscription is built from
     * createSubscriptionKey(), the column layoutType() of that moment and the start parameters.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): ImpactOptionChainSubscription {
        val key = createSubscriptionKey()
        val type = layoutType()
        val startParams = startParams()
        return ImpactOptionChainSubscription(key, type, startParams)
    }

    /**
     * Same as the id variant but matches by tag; the list holds zero or one view.
     */
    override fun findViewInToolbar(tag: String): List<View> {
        val view: View? = m_twsToolBar?.findViewWithTag(tag)
        val res = ArrayList<View>()

        if (view != null) {
            res.add(view)
        }

        return res
    }

    /**
     * Takes the combo's legs from its conidex and, for each entry of description, replaces the leg
     * with that contract by one whose ratio is the entry's quantity, keeping its place in the
     * list; the result is conIdExchange() of the combo descriptor afterwards. Example: legs A(1),
     * B(1) with description [A 1, B -2] leave A(1) at index 0 and put B(-2) at index 1. Every
     * description symbol must match a leg or replaceLeg throws NoSuchElementException; a null legs
     * list throws at the !!.
     */
    private fun adjustComboLegRatios(
        comboId: ComboIdentifier,
        description: List<SymbolQuantity>,
    ): String {
        val originConId = ContractDescriptor(comboId.conidex(), false)
        @Suppress("UNCHECKED_CAST")
        val originLegs = originConId.getLegs() as MutableList<ContractDescriptor.ComboLeg>?
        description.forEach {
            val newConId = ContractDescriptor(it.symbol)
            val newRatio = it.quantity

            replaceLeg(originLegs!!, newConId, newRatio.toInt())
        }

        return originConId.conIdExchange()
    }

    /**
     * A new listener on each call; being an inner-class instance it acts on this fragment, so
     * every sheet shown or restored here gets one.
     */
    private fun createOnOptionDetailFragmentListener(): OptionDetailListener = OptionDetailListener()

    /**
     * The option detail sheet's listener (the sheet's legs: add, remove, resize, clear) and the
     * chain's own row selection (onRowSelected, from onListItemClick).
     */
    private inner class OptionDetailListener : ImpactOptionDetailBottomSheetFragment.FragmentListener {
        /** "Add to strategy" of a single option: it becomes a leg and the legs sheet opens. */
        override fun addToStrategy(leghash: String?) {
            // A null hash is ignored; the row mark is flipped before SelectRowWithDetailsAction
            // runs.
            if (leghash == null) return
            applyAction(leghash, SelectRowWithDetailsAction(this@ImpactOptionChainFragment))
        }

        // Copies the selected keys first, flips each row's mark with no follow-up action, then
        // clears all selections in one call rather than toggling them one by one; the count is
        // refreshed last so the legs button reflects the cleared state.
        override fun clearSelection() {
            val selected = getOrCreateSubscription().getSelections().keys.toList()
            selected
                .map { it.toString() }
                .forEach {
                    applyAction(it, null)
                }
            getSubscription()?.clearSelections()
            updateSelectedCount()
        }

        /** A leg removed in the sheet: its row mark and its selection go. */
        override fun deleteLeg(leghash: String?) {
            // A null hash is ignored; SelectRowAction toggles the contract's selection and
            // refreshes the count and the sheet.
            if (leghash == null) return
            applyAction(leghash, SelectRowAction(this@ImpactOptionChainFragment))
        }

        // Only the quantity changes; the row mark and the mode stay. The sheet is rebuilt from
        // getSelectedComboLegsList(), so the new size shows there signed by the mode.
        override fun changeLegSize(leghash: String?, newSize: Int) {
            if (leghash == null) return
            getOrCreateSubscription().setSelectionQuantity(ContractDescriptor(leghash), newSize)
            updateDetailsBottomSheet()
        }

        // Used by onListItemClick when one to five legs are already selected; the tapped row goes
        // through the same path as the sheet's callbacks.
        fun onRowSelected(conIdEx: String) {
            applyAction(conIdEx, SelectRowAction(this@ImpactOptionChainFragment))
        }

        // Toggles the row's selection mark in the table, then runs the follow-up action
        fun applyAction(conIdEx: String, action: ((ContractDescriptor) -> Unit)?) {
            // The record is looked up by conIdEx in Control's table and matched to a row of the
            // current adapter; when no row is found only the action runs. onRowBound sets modified
            // from the subscription on the next redraw, so the flipped value lasts only until
            // then.
            val adapter = currentAdapter as app.activity.quotes.QuotesAdapter
            val record = Control.getInstance().getRecord(conIdEx)
            val row = adapter.findRowByRecord(record)
            if (row != null) {
                row.modified = !row.modified
                adapter.redrawRow(row)
            }
            if (action != null) {
                action.invoke(ContractDescriptor(conIdEx))
            }
        }
    }

    /**
     * Runs only while the fragment is at least RESUMED; otherwise the call is dropped, so no sheet
     * transaction starts while the fragment is paused or stopped. The three modes match those this
     * class passes to requestComboIdentifier: RE_INITIALIZE_CURRENT feeds new arguments to the
     * open sheet, NEW_MULTI_LEG opens a new sheet, ROLL_OVER opens a roll-over sheet.
     */
    fun displayMultiLegOptionDetailBottomSheet(
        comboIdentifier: ComboIdentifier,
        comboLegs: List<SymbolQuantity>,
        displayMode: ImpactOptionChainSubscription.ComboDisplayMode,
        rollOverRatio: Int = 1,
    ) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return

        when (displayMode) {
            ImpactOptionChainSubscription.ComboDisplayMode.RE_INITIALIZE_CURRENT -> {
                val args = ImpactOptionDetailBottomSheetFragment.buildArguments(
                    conIdEx = adjustComboLegRatios(comboIdentifier, comboLegs),
                    orderOriginator = "SingleSidedOptionsChain"
                )
                // Nothing happens when no details sheet is attached.
                findDetailsBottomSheetFragment()?.reinitializeWithNewData(args)
            }
            ImpactOptionChainSubscription.ComboDisplayMode.NEW_MULTI_LEG -> {
                val bottomSheet = ImpactOptionDetailBottomSheetFragment.newMultiLegInstance(
                    conIdEx = adjustComboLegRatios(comboIdentifier, comboLegs),
                    orderOriginator = "SingleSidedOptionsChain"
                ).apply {
                    // The listener is set in code rather than passed in the arguments, which is
                    // why onViewCreatedGuarded sets it again on a restored sheet.
                    m_fragmentListener = createOnOptionDetailFragmentListener()
                }
                bottomSheet.show(childFragmentManager, ImpactOptionDetailBottomSheetFragment.TAG)
            }
            ImpactOptionChainSubscription.ComboDisplayMode.ROLL_OVER -> {
                // Roll-over takes the combo conidex as it came, without adjusting ratios;
                // rollOverRatio becomes the sheet's roll-over size.
                val contract = comboIdentifier.conidex()
                val bottomSheet = ImpactOptionDetailBottomSheetFragment.newMultiLegInstance(
                    conIdEx = contract, rollOverOption = true, rolloverSize = rollOverRatio,
                    orderOriginator = "SingleSidedOptionsChain"
                ).apply {
                    m_fragmentListener = createOnOptionDetailFragmentListener()
                }
                bottomSheet.show(childFragmentManager, ImpactOptionDetailBottomSheetFragment.TAG)
            }
        }
    }

    /**
     * Null when no sheet with that tag is attached to the child fragment manager.
     */
    private fun findDetailsBottomSheetFragment(): ImpactOptionDetailBottomSheetFragment? {
        return childFragmentManager.findFragmentByTag(ImpactOptionDetailBottomSheetFragment.TAG)
                as ImpactOptionDetailBottomSheetFragment?
    }

    /**
     * Turns the subscription's selections into signed legs: BUY keeps the quantity, SELL negates
     * it. Example: a BUY of 2 gives +2 and a SELL of 3 gives -3. The order is that of the
     * selection map; showLegDetails and updateDetailsBottomSheet read the sign back as the mode.
     */
    private fun getSelectedComboLegsList(): List<SymbolQuantity> =
        getOrCreateSubscription()
            .getSelections()
            .asSequence()
            .map { entry ->
                val contract = entry.key
                val selection = entry.value
                val quantity = if (selection.mode == ImpactOptionChainSubscription.Mode.BUY) {
                    selection.quantity
                } else {
                    selection.quantity * (-1)
                }

                SymbolQuantity(contract.toString(), quantity)
            }.toList()

    /**
     * Reads the flag copied in on first creation from the start params; getBoolean gives false
     * when the key is absent, and showSettings removes it, so the settings panel opens from this
     * flag once.
     */
    private fun isOpenSettings(): Boolean {
        return requireArguments().getBoolean(OPTION_CHAIN_OPEN_SETTINGS)
    }

    /**
     * True when the start params carry a roll-over pair; this picks the layout, hides the tab
     * rows, sets the title and changes what a row tap does.
     */
    private fun isRollOverMode(): Boolean {
        return startParams().rollOverPair != null
    }

    override fun accessor(): ToolbarHost {
        return this
    }

    override fun addConfigureToToolbar() = Unit

    /**
     * Inflates the layout with the toolbar as parent for its layout params but not attached, tags
     * it, adds it through addCustomView and keeps it for clearToolbarToolViews. Returns an empty
     * list when there is no toolbar.
     */
    override fun addToolbarCustomToolView(
        layoutRes: Int,
        position: Int,
        width: Int,
        height: Int,
        marginLeft: Int,
        iconColor: Int,
        tagName: String?,
    ): List<View> {
        val toolbar = m_twsToolBar
        val res = ArrayList<View>()

        if (toolbar != null) {
            layoutInflater
                .inflate(layoutRes, toolbar, false)
                .apply {
                    tag = tagName
                    toolbar.addCustomView(this, position, width, height, marginLeft, iconColor)
                    m_toolBarCustomViews.add(this)
                    res.add(this)
                }
        }
        return res
    }

    override fun clearToolbarToolViews() {
        m_twsToolBar?.apply {
            m_toolBarCustomViews.forEach { removeToolView(it) }
            m_toolBarCustomViews.clear()
        }
    }

    override fun createSpecificSubscriptionKey(): Boolean {
        return false
    }

    /**
     * Calls startParams(), so the arguments must already hold the start params when the layout is
     * chosen.
     */
    override fun layoutId(): Int {
        return if (isRollOverMode()) {
            R.layout.impact_option_chain_rollover
        } else {
            R.layout.impact_option_chain_common
        }
    }

    /**
     * DETAILED unless the stored column mode is empty or equals the SIMPLE code name. Example: no
     * stored mode gives SIMPLE; any other stored code gives DETAILED.
     */
    override fun layoutType(): String {
        return if (!CoreUtils.isEmpty(AppConfig.instance.getImpactOptionsColumnMode()) &&
            ImpactOptionSettingFragment.ColumnMode.SIMPLE.codeName() != AppConfig.instance.getImpactOptionsColumnMode()
        ) {
            "IMPACT_OPTION_CHAIN_DETAILED"
        } else {
            "IMPACT_OPTION_CHAIN_SIMPLE"
        }
    }

    /**
     * The settings panel is added to the child back stack, so back closes it before the parent's
     * handling runs.
     */
    override fun onBackPressed(): Boolean {
        return if (childFragmentManager.popBackStackImmediate()) {
            true
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Dialog 193 is a message dialog showing the text under FAIL_DIALOG_TEXT_KEY; it can't be
     * cancelled, and confirming it finishes the activity. Other ids go to the parent.
     */
    override fun onCreateDialog(id: Int, args: Bundle?, activity: Activity): Dialog? {
        return if (id == 193) {
            BaseUIUtil.createMessageDialog(
                activity, CoreUtils.toText(args?.get(FAIL_DIALOG_TEXT_KEY))
            ) {
                activity.finish()
            }.apply {
                setCancelable(false)
            }
        } else super.onCreateDialog(id, args, activity)
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, root: ViewGroup?, state: Bundle?): View {
        val view = super.onCreateViewGuarded(inflater, root, state)

        // Created first: showProgressBar at the end of this method and all later update methods
        // post through it.
        m_handler = Handler()
        m_twsToolBar = view.findViewById(R.id.twsToolbar0)
        m_twsToolBar?.navigationView?.setOnClickListener {
            activity?.onBackPressed()
        }
        m_symbolText = view.findViewById(R.id.symbol_exchange)
        // Shows the underlying symbol from the start params; updateHeader later replaces it with
        // the record's label.
        m_symbolText?.text = startParams().underlyingSymbol()
        m_lastPriceText = view.findViewById(R.id.last_price)
        m_changePriceText = view.findViewById(R.id.change_price)

        if (isRollOverMode()) {
            m_twsToolBar?.setTitleText(AndroidResources.getString(R.string.SELECT_A_NEW_OPTION))
        }

        val context = requireContext()

        m_priceItemDecoration = MarkerDecoration(context)

        m_buyBgColor = BaseUIUtil.getThemeColor(context, R.attr.impact_ask_background)
        m_sellBgColor = BaseUIUtil.getThemeColor(context, R.attr.impact_bid_background)

        m_expiryRecycler = view.findViewById(R.id.expiry_date_selector)
        m_expiryRecycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Creating the subscription here needs startParams() and layoutType(); the expiry adapter
        // keeps it to decide which expiries to list.
        val subscription = getOrCreateSubscription() as ImpactOptionChainSubscription

        m_expiryAdapter = ExpiryAdapter(requireContext(), subscription)
        m_expiryRecycler.adapter = m_expiryAdapter
        // A tap on an expiry only asks the subscription to switch; the adapter's list and
        // highlight are set through onExpirationsLoaded.
        m_expiryAdapter.setItemClickListener(object : SelectionAdapter.OnItemClickListener<ExpirationData> {
            override fun onItemClicked(adapter: SelectionAdapter<ExpirationData>?, item: ExpirationData?, view: View?) {
                getSubscription()?.selectExpiration(item)
            }
        })

        m_buySellSelector = view.findViewById(R.id.buy_sell_selector)
        m_callsPutsSelector = view.findViewById(R.id.calls_puts_selector)

        // In roll-over mode the mode comes from the position below, so both tab rows are hidden;
        // their tabs are still read and selected.
        if (isRollOverMode()) {
            m_buySellSelector.visibility = View.GONE
            m_callsPutsSelector.visibility = View.GONE
        }

        // Each selector's layout must define two tabs: index 0 for buy or calls, index 1 for sell
        // or puts; a missing tab throws at the !!.
        m_buyTab = m_buySellSelector.getTabAt(0)!!
        m_sellTab = m_buySellSelector.getTabAt(1)!!

        m_callsTab = m_callsPutsSelector.getTabAt(0)!!
        m_putsTab = m_callsPutsSelector.getTabAt(1)!!

        // First creation only: the open-settings flag is copied into the arguments, and in
        // roll-over mode the mode comes from the sign of the pair's second value. Example: -3
        // gives SELL, 2 gives BUY. On recreation this is skipped, so the mode is not reset from
        // the pair.
        if (state == null) {
            requireArguments().putBoolean(OPTION_CHAIN_OPEN_SETTINGS, startParams().isSettingsRequested)
            if (isRollOverMode()) {
                val rollOverPair = startParams().rollOverPair
                val isBuyMode = PositionUtils.isPositive(rollOverPair?.second.toString())
                val rollOverMode = if (isBuyMode) ImpactOptionChainSubscription.Mode.BUY else ImpactOptionChainSubscription.Mode.SELL

                getOrCreateSubscription().mode = rollOverMode
            }
        }

        // Tabs are set from the subscription before the listeners below are attached, so this
        // initial selection writes no mode or side back and changes no column widths.
        m_buySellSelector.selectTab(if (getSubscription()?.mode == ImpactOptionChainSubscription.Mode.BUY) m_buyTab else m_sellTab)
        m_callsPutsSelector.selectTab(if (getSubscription()?.side == ImpactOptionChainSubscription.Side.CALL) m_callsTab else m_putsTab)

        // Switching mode also switches the column width set, ASK_MODE for buy and BID_MODE for
        // sell; updateFromRecord applies the same pairing on every record.
        m_buySellSelector.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab) {
                    m_buyTab -> {
                        currentAdapter?.applyColumnWidthDelta(ASK_MODE)
                        getSubscription()?.mode = ImpactOptionChainSubscription.Mode.BUY
                    }

                    m_sellTab -> {
                        currentAdapter?.applyColumnWidthDelta(BID_MODE)
                        getSubscription()?.mode = ImpactOptionChainSubscription.Mode.SELL
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) = Unit

            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })

        // Both the preferred side and the current side are set; reloadContracts selects the tab
        // from the preferred side when one is set, so this choice survives a reload of contracts.
        m_callsPutsSelector.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab) {
                    m_callsTab -> {
                        getSubscription()?.setPreferredSide(
                            ImpactOptionChainSubscription.Side.CALL)
                        getSubscription()?.side = ImpactOptionChainSubscription.Side.CALL
                    }
                    m_putsTab -> {
                        getSubscription()?.setPreferredSide(ImpactOptionChainSubscription.Side.PUT)
                        getSubscription()?.side = ImpactOptionChainSubscription.Side.PUT
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) = Unit

            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })

        m_marketDataExpander = view.findViewById(R.id.market_data_expander)
        m_marketDataScroll = view.findViewById(R.id.market_data_scroll)
        m_marketDataChevron = view.findViewById(R.id.chevron)
        m_marketHoursText = view.findViewById(R.id.market_hours_text)

        // The first cell sits in the expander header itself, the others in the scroll area that
        // the expander shows and hides.
        m_expanderMdValues.add(IvPercentileColumn(m_marketDataExpander))
        m_expanderMdValues.add(OpenCloseColumn(m_marketDataScroll.findViewById(R.id.open_close)))
        m_expanderMdValues.add(VolumeAvgColumn(m_marketDataScroll.findViewById(R.id.volume_avg)))
        m_expanderMdValues.add(DividendColumn(m_marketDataScroll.findViewById(R.id.dividend)))
        m_expanderMdValues.add(ExDividendDateColumn(m_marketDataScroll.findViewById(R.id.ex_dividend)))
        m_expanderMdValues.add(VwapColumn(m_marketDataScroll.findViewById(R.id.vwap)))
        m_expanderMdValues.add(ImpliedVolatilityColumn(m_marketDataScroll.findViewById(R.id.iv)))
        m_expanderMdValues.add(IvLastHistVolPctColumn(m_marketDataScroll.findViewById(R.id.iv_hv)))
        m_expanderMdValues.add(OpenInterestColumn(m_marketDataScroll.findViewById(R.id.open_interest)))

        // The chevron's activated state tracks whether the scroll area is visible.
        m_marketDataExpander.setOnClickListener {
            if (m_marketDataScroll.visibility == View.VISIBLE) {
                m_marketDataScroll.visibility = View.GONE
                m_marketDataChevron.isActivated = false
            } else {
                m_marketDataScroll.visibility = View.VISIBLE
                m_marketDataChevron.isActivated = true
            }
        }

        // Restores the expanded state saved by onSaveInstanceGuarded; otherwise the layout's own
        // visibility stays.
        if (state != null && state.getBoolean(MKT_DATA_EXPANDED, false)) {
            m_marketDataScroll.visibility = View.VISIBLE
            m_marketDataChevron.isActivated = true
        }

        view.findViewById<View>(R.id.infoSign).setOnClickListener {
            LinksUtils.openFaqByIndex(
                "options_popular_data_definition",
                R.string.OPTIONS
            )
        }

        // The settings button is wired only outside roll-over mode and is shown only when the
        // cache manager reports settings as enabled.
        if (!isRollOverMode()) {
            view.findViewById<View>(R.id.settings)!!.apply {
                visibility = if (Control.getInstance().getCacheManager().isSettingsEnabled()) View.VISIBLE else View.GONE
                setOnClickListener {
                    showSettings()
                }
            }
        }

        // Only a saved SCROLLED value is restored; anything else means ADDED, so a fresh view may
        // scroll to the price once.
        if (state != null) {
            m_priceItemDecorationState =
                if (state.getBoolean(PRICE_DECORATION_SCROLLED, false)) PriceItemDecoratorState.SCROLLED
                else PriceItemDecoratorState.ADDED
        }

        // Hidden again by reloadContracts.
        showProgressBar()
        return view
    }

    /**
     * Its view work runs on m_handler's thread, whatever thread calls it. The list is replaced and
     * the selected expiry highlighted and scrolled to; the exchange selector, when present, is
     * shown only for a chain with more than one exchange outside roll-over mode. Example:
     * exchanges [X, Y] with current X shows it with X marked; a single exchange hides it.
     */
    fun onExpirationsLoaded(expirations: List<ExpirationData>, selected: ExpirationData?, chain: OptionChain?) {
        m_handler.post {
            m_expiryAdapter.setExpiries(expirations)
            m_expiryAdapter.selectedItem = selected
            // getItemPosition gives -1 when selected is null or not in the list, for example a
            // non-regular expiry left out by setExpiries.
            m_expiryRecycler.scrollToPosition(m_expiryAdapter.getItemPosition(selected))

            m_exchangeSelectorLogic?.also { changer ->
                val currentExchange = chain?.currentExchange
                val availExchanges = chain?.exchanges
                val isVisible = (availExchanges != null && availExchanges.size > 1)

                changer.setVisible(isVisible and !isRollOverMode())
                if (isVisible && CoreUtils.isNotEmpty(currentExchange)) {
                    changer.updateSelection(currentExchange!!, availExchanges ?: ArrayList())
                }
            }
        }
    }

    /**
     * Taps on the selected call row do nothing. In roll-over mode the tap builds a two-leg combo
     * from the original contract and the tapped one, with ratios from the mode: BUY gives original
     * -1 and new +1, SELL gives original +1 and new -1. Otherwise a marked row opens the legs
     * sheet, and an unmarked row opens a single-leg sheet when nothing is selected, becomes a leg
     * when 1 to 5 are selected, or shows the max-legs toast.
     */
    override fun onListItemClick(position: Int, adapter: RecyclerView.Adapter<*>) {
        val row = (adapter as app.activity.quotes.QuotesAdapter).getSortedRow(position) as QuotesTableRow?
        if (row != null) {
            val current = row.conidEx()
            val selected = getOrCreateSubscription().getSelectedCallRow()
            // True when the tapped row differs from the selected call row, including when no call
            // row is selected.
            val isSelected = current != selected?.conIdEx
            val rollOverPair = startParams().rollOverPair

            if (isSelected) {
                if (rollOverPair != null) {
                    val description = ArrayList<SymbolQuantity>()
                    val rollOverRatio = if (getOrCreateSubscription().mode == ImpactOptionChainSubscription.Mode.BUY) -1 else 1
                    val rolledRatio = if (getOrCreateSubscription().mode == ImpactOptionChainSubscription.Mode.BUY) 1 else -1
                    val model = startParams().rollOverPair?.first
                    // The original leg's identifier: the model's own conIdExchange when it has a
                    // symbol; else, when the tapped row's contract has a symbol, the model's conId
                    // joined with the chain's exchange; else the model's conIdExchange. A null
                    // model throws at the !!.
                    val contractDescriptor = if (!model?.symbol.isNullOrEmpty()) {
                        model!!.conIdExchange()
                    } else if (!row.conidEx().symbol.isNullOrEmpty()) {
                        StringHelper.joinWithAt(model!!.conId, getOrCreateSubscription().getChainExchange())
                    } else {
                        model!!.conIdExchange()
                    }

                    description.add(SymbolQuantity(contractDescriptor, rollOverRatio))
                    description.add(SymbolQuantity(row.conidEx().toString(), rolledRatio))

                    getOrCreateSubscription()
                        .requestComboIdentifier(description, ImpactOptionChainSubscription.ComboDisplayMode.ROLL_OVER)
                } else {
                    if (row.modified) {
                        showLegDetails()
                    } else {
                        val listener = createOnOptionDetailFragmentListener()
                        val selections = getSubscription()?.getSelections()
                        // The count is taken before this tap adds a leg: with 5 already selected
                        // the tap still adds one, and only 6 or more show the toast.
                        when (selections?.size ?: 0) {
                            0 -> {
                                // The single-leg sheet starts in the current mode; through the
                                // listener's addToStrategy it can turn the contract into a leg.
                                val bottomSheet =
                                    ImpactOptionDetailBottomSheetFragment.newSingleLegInstance(
                                        getOrCreateSubscription().mode, row.conidEx().conIdExchange(),
                                        startParams().underlyingSymbol(), "SingleSidedOptionsChain"
                                    )
                                bottomSheet.m_fragmentListener = listener
                                bottomSheet.show(childFragmentManager, ImpactOptionDetailBottomSheetFragment.TAG)
                            }
                            in 1..5 -> {
                                val contractDescriptor = row.conidEx().conIdExchange()
                                listener.onRowSelected(contractDescriptor)
                            }
                            else -> {
                                Toast.makeText(context, R.string.IMPACT_MAX_LEGS_AMOUNT_SELECTED, Toast.LENGTH_LONG)
                                    .show()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pairs with the registration in onResumeGuarded.
     */
    override fun onPauseGuarded() {
        m_exchangeSelectorLogic?.unregisterReceiver(m_exchangeBCastReceiver)
        super.onPauseGuarded()
    }

    /**
     * A new ExchangeSelectorLogic is made on each resume when the toolbar has the exchange chooser
     * view, and the receiver is registered through it. Settings open if the start flag is still
     * set. The disclaimer check waits for the privacy snackbar: when showForFragmentWithCallback
     * returns false it runs at once, otherwise after the snackbar is dismissed and only if the
     * fragment is still at least STARTED.
     */
    override fun onResumeGuarded() {
        super.onResumeGuarded()

        m_twsToolBar?.findViewWithTag<View>("exchange_chooser")?.also {
            val changer = ExchangeSelectorLogic(it, childFragmentManager)
            changer.registerReceiver(m_exchangeBCastReceiver)
            m_exchangeSelectorLogic = changer
        }
        if (isOpenSettings()) {
            showSettings()
        }

        if (!PrivacyModeSnackbar().showForFragmentWithCallback(this, view,
                object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
                        super.onDismissed(transientBottomBar, event)
                        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                            showDisclaimerIfNeeded()
                        }
                    }
                })
        ) {
            showDisclaimerIfNeeded()
        }
    }

    /**
     * Saves what onCreateViewGuarded restores: whether the market-data area is expanded and
     * whether the price scroll already happened.
     */
    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)
        outState.putBoolean(MKT_DATA_EXPANDED, m_marketDataScroll.visibility == View.VISIBLE)
        outState.putBoolean(
            PRICE_DECORATION_SCROLLED,
            m_priceItemDecorationState == PriceItemDecoratorState.SCROLLED
        )
    }

    /**
     * Stopping ends the countdown thread; the label updates again only once updateFromOptionRecord
     * starts a new timer.
     */
    override fun onStop() {
        super.onStop()

        m_mktOpenTimer?.cancel()
        m_mktOpenTimer = null
    }

    /**
     * After recreation the child fragment manager restores the details sheet without its listener,
     * which is only set in code, so a new one is attached here. CompleteApplicationPlugin gets
     * this fragment as its ToolbarHost.
     */
    override fun onViewCreatedGuarded(view: View, state: Bundle?) {
        super.onViewCreatedGuarded(view, state)

        if (state != null) {
            findDetailsBottomSheetFragment()?.m_fragmentListener = createOnOptionDetailFragmentListener()
        }

        m_legFab = view.findViewById<ExtendedFloatingActionButton>(R.id.legs_fab)
            .apply { this.setOnClickListener { showLegDetails() } }

        CompleteApplicationPlugin.showExchangeChooser(accessor())
    }

    /**
     * Recreates the whole host activity, so views, adapter and layoutType() are all built again.
     */
    fun reloadColumns() {
        activity().recreate()
    }

    /**
     * Runs on m_handler's thread. With move true the scroll state goes back to ADDED so the next
     * updateFromRecord centres the price marker again. The side tab follows the pair side and then
     * the preferred side, so the preferred side wins when both are set; selecting a different tab
     * fires the calls/puts listener, which writes the side back to the subscription.
     */
    fun reloadContracts(move: Boolean) {
        m_handler.post {
            hideProgressBar()

            currentAdapter?.refreshView()

            if (move) {
                m_priceItemDecorationState = PriceItemDecoratorState.ADDED
            }

            if ((getOrCreateSubscription() as ImpactOptionChainSubscription).getPairSide() != null) {
                m_callsPutsSelector.selectTab(if (getOrCreateSubscription().getPairSide() == ImpactOptionChainSubscription.Side.CALL) m_callsTab else m_putsTab)
            }
            if ((getOrCreateSubscription() as ImpactOptionChainSubscription).preferredSide != null) {
                m_callsPutsSelector.selectTab(if (getOrCreateSubscription().preferredSide == ImpactOptionChainSubscription.Side.CALL) m_callsTab else m_putsTab)
            }
        }
    }

    /**
     * Resets the subscription's selection when it reports an unavailable expiration; with no
     * subscription the check gives true but the reset call is skipped.
     */
    fun reloadTabs() {
        val res = getSubscription()?.hasUnavailableExpiration() ?: true
        if (res) {
            getSubscription()?.resetSelection()
        }
    }

    /**
     * Swaps one leg in place: the first leg whose contract equals conId is removed and the new leg
     * inserted at its index. Example: [A, B, C] with B replaced gives [A, B', C]. No matching leg
     * throws NoSuchElementException from first.
     */
    private fun replaceLeg(
        originLegs: MutableList<ContractDescriptor.ComboLeg>,
        conId: ContractDescriptor,
        newRatio: Int,
    ) {
        val oldLegToReplace = originLegs.first { it.contract == conId }
        val indexOfReplaceable = originLegs.indexOf(oldLegToReplace)
        originLegs.remove(oldLegToReplace)
        originLegs.add(indexOfReplaceable, ContractDescriptor.ComboLeg(conId, newRatio))
    }

    /**
     * Posted to m_handler because the countdown calls it from the Timer thread. Colours and text
     * are set only when the text differs, so the once-a-second ticks change the view only when the
     * shown numbers change.
     */
    private fun setMarketHours(backAttr: Int, textAttr: Int, text: CharSequence) {
        m_handler.post {
            m_marketHoursText?.also {
                if (text != it.text) {
                    it.setBackgroundColor(BaseUIUtil.getViewThemeColor(it, backAttr))
                    it.setTextColor(BaseUIUtil.getViewThemeColor(it, textAttr))
                    it.text = text
                }
            }
        }
    }

    /**
     * Shows the disclaimer sheet only while added, when isPendingRefresh is false and no
     * disclaimer sheet is attached; setting isPendingRefresh afterwards keeps later resumes from
     * showing it again until that flag is cleared.
     */
    private fun showDisclaimerIfNeeded() {
        if (isAdded && !getOrCreateSubscription().isPendingRefresh) {
            if (childFragmentManager.findFragmentByTag(ImpactOptionChainDisclaimerBottomSheet.TAG) == null) {
                ImpactOptionChainDisclaimerBottomSheet.createSheet()
                    .show(childFragmentManager, ImpactOptionChainDisclaimerBottomSheet.TAG)
                getOrCreateSubscription().isPendingRefresh = true
            }
        }
    }

    /**
     * With exactly one leg the sheet opens directly, mode from the sign and size from the absolute
     * quantity; example: -2 gives a SELL of 2. Any other count, zero included, goes to the
     * subscription as a NEW_MULTI_LEG combo request, the mode for which
     * displayMultiLegOptionDetailBottomSheet opens a new multi-leg sheet.
     */
    private fun showLegDetails() {
        val description = getSelectedComboLegsList()

        if (description.size == 1) {
            val ratio = description[0].quantity
            val mode = if (ratio!! > 0) {
                ImpactOptionChainSubscription.Mode.BUY
            } else {
                ImpactOptionChainSubscription.Mode.SELL
            }

            val bottomSheet =
                ImpactOptionDetailBottomSheetFragment.newMultiLegInstance(
                    mode, description[0].symbol, singleLegSize = Math.abs(ratio),
                    orderOriginator = "SingleSidedOptionsChain"
                )
            bottomSheet.m_fragmentListener = createOnOptionDetailFragmentListener()
            bottomSheet.show(childFragmentManager, ImpactOptionDetailBottomSheetFragment.TAG)
        } else {
            getOrCreateSubscription().requestComboIdentifier(description, ImpactOptionChainSubscription.ComboDisplayMode.NEW_MULTI_LEG)
        }
    }

    /**
     * Posted so it runs on m_handler's thread after the current work; m_handler must exist, so
     * this can't run before onCreateViewGuarded creates it.
     */
    override fun showProgressBar() {
        m_handler.post {
            super.showProgressBar()
        }
    }

    /**
     * Does nothing when the settings fragment is already attached. The open flag is removed first
     * so later resumes don't reopen it, and the panel goes onto the child back stack so
     * onBackPressed removes it.
     */
    private fun showSettings() {
        if (childFragmentManager.findFragmentByTag(SETTINGS_TAG) == null) {
            requireArguments().remove(OPTION_CHAIN_OPEN_SETTINGS)

            val layout = R.id.coordinator
            val settingsFragment = ImpactOptionSettingFragment()
            val tag = SETTINGS_TAG
            childFragmentManager.beginTransaction().apply {
                add(layout, settingsFragment, tag)
                addToBackStack(tag)
            }.commit()
        }
    }

    /**
     * Reads the Parcelable once and caches it. From API level TIRAMISU on the typed getParcelable
     * is used, before that the untyped one. Missing arguments throw from requireArguments and a
     * missing value throws IllegalStateException, so prepareStartArgs must have filled the bundle.
     */
    private fun startParams(): OptionsUtils.StartParams {
        if (::m_startParams.isInitialized) return m_startParams

        val serialized = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireArguments().getParcelable(
                INTENT_START_PARAM_KEY,
                OptionsUtils.StartParams::class.java
            )
        } else {
            requireArguments().getParcelable(INTENT_START_PARAM_KEY)
        }
        val got = serialized ?: throw IllegalStateException("Mandatory argument was not found in intent")
        m_startParams = got
        return m_startParams
    }

    /**
     * Header from the underlying's record: the symbol label gets a small second part with the
     * total label when OrderPolicy accepts the record, the last price is formatted with its status
     * code, and the change text is coloured by its sign through getSignedColorRes.
     */
    private fun updateHeader(record: Record) {
        m_symbolText?.apply {
            val label = if (OrderPolicy.isRecordEligible(record)) {
                OrderPolicy.combineWithSmallSecondPart(
                    context,
                    record.symbolLabel,
                    BaseUIUtil.getTotalLabel(requireContext(), record)
                )
            } else {
                record.symbolLabel
            }
            text = label
        }

        val price = record.lastPriceValue
        val orderStatus = BaseUIUtil.getOrderStatusCode(record, price, false)

        m_lastPriceText?.apply { text = BaseUIUtil.formatStatusText(orderStatus, record.lastPrice) }
        m_changePriceText?.apply {
            val colorRes = BaseUIUtil.getSignedColorRes(record.changeText, orderStatus == 6, this@ImpactOptionChainFragment.context)
            setTextColor(colorRes)
        }
        m_changePriceText?.text = record.changeText
    }

    override fun setNavigationType(drawable: TwsToolbar.NavDefaultDrawable?) {
        m_twsToolBar?.setNavigationType(drawable)
    }

    override fun setTitle(s: String, titleStyle: Int) {
        m_twsToolBar?.setTitleText(s)
    }

    /**
     * Opens the options wizard for the underlying contract; CLEAR_TOP with SINGLE_TOP reuses a
     * wizard activity already in the task and drops those above it, and then this activity
     * finishes. Nothing happens when the fragment has no activity.
     */
    fun showWizard() {
        val activity = activity
        if (activity != null) {
            val intent = ImpactOptionsWizardWebAppActivity.getStartActivityIntent(
                activity,
                startParams().underlyingContract().conIdExchange()
            )
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            getActivity()?.finish()
        }
    }

    fun toolbar(): TwsToolbar? {
        return m_twsToolBar
    }

    /**
     * Keeps the open detail sheet in step with the signed legs: none dismisses it, one rebuilds
     * its arguments with the mode from the sign and the absolute size, and several go out as a
     * RE_INITIALIZE_CURRENT combo request, the mode for which
     * displayMultiLegOptionDetailBottomSheet gives new arguments to the open sheet. With no sheet
     * open the zero and one-leg cases do nothing.
     */
    fun updateDetailsBottomSheet() {
        val description = getSelectedComboLegsList()
        when (description.size) {
            0 -> {
                findDetailsBottomSheetFragment()?.dismiss()
            }
            1 -> {
                val ratio = description[0].quantity
                val mode = if (ratio!! > 0) {
                    ImpactOptionChainSubscription.Mode.BUY
                } else {
                    ImpactOptionChainSubscription.Mode.SELL
                }

                val args = ImpactOptionDetailBottomSheetFragment.buildArguments(
                    mode, description[0].symbol, singleLegSize = Math.abs(ratio),
                    orderOriginator = "SingleSidedOptionsChain"
                )
                findDetailsBottomSheetFragment()?.reinitializeWithNewData(args)
            }
            else -> {
                getOrCreateSubscription().requestComboIdentifier(
                    description,
                    ImpactOptionChainSubscription.ComboDisplayMode.RE_INITIALIZE_CURRENT
                )
            }
        }
    }

    /**
     * Ignored when not added. The record is kept for the countdown, and a single timer starts when
     * the market is closed or a close time is known; it ticks every 1000 ms from the start on the
     * Timer's own thread and hands text and visibility to m_handler. A later record that meets
     * neither condition does not stop a running timer; only onStop cancels it.
     */
    fun updateFromOptionRecord(record: Record) {
        if (isAdded) {
            m_optionsRecord = record

            if (m_mktOpenTimer == null
                && (record.l1Status == Record.MktOpenStatus.CLOSED || record.mktCloseTime() != null)
            ) {
                m_mktOpenTimer = Timer()
                    .apply {
                        scheduleAtFixedRate(object : TimerTask() {
                            override fun run() {
                                // Stays false unless this tick sets a countdown text, which makes
                                // the label hide at the end.
                                var hasTime = false
                                m_optionsRecord?.let { record ->
                                    val now = System.currentTimeMillis()

                                    // Closed: show hours and minutes until the open time, when it
                                    // lies ahead.
                                    if (record.l1Status == Record.MktOpenStatus.CLOSED) {
                                        record.mktOpenTime()?.also {
                                            val diff = it - now
                                            if (diff > 0) {
                                                val hours = TimeUtil.hoursOf(diff)
                                                val minutes = TimeUtil.minutesOf(diff)

                                                hasTime = true
                                                val text = AndroidResources.getString(
                                                    R.string.MKT_OPENS_OPTION_CHAIN_2,
                                                    "${hours}$m_hoursTxt ${minutes}$m_minsTxt"
                                                )
                                                setMarketHours(
                                                    R.attr.primary_text,
                                                    R.attr.colorOnPrimary,
                                                    text
                                                )
                                            }
                                        }
                                    } else {
                                        // Open: show the minutes until close, only in the last
                                        // quarter hour.
                                        record.mktCloseTime()?.also {
                                            val diff = it - now

                                            if (diff > 0) {
                                                // Milliseconds to hours divides by 1000 * 60 * 60 =
                                                // 3,600,000. Example: 600,000 ms left is about 0.17
                                                // hours, so the warning shows; 5,400,000 ms is 1.5
                                                // hours, so the label hides.
                                                val hours = diff.toDouble() / (1000 * 60 * 60)
                                                if (hours <= 0.25) {
                                                    val minutes = TimeUtil.minutesOf(diff)
                                                    hasTime = true
                                                    val text = AndroidResources.getString(
                                                        R.string.MKT_CLOSES_OPTION_CHAIN,
                                                        "${minutes}$m_minsTxt"
                                                    )
                                                    setMarketHours(
                                                        R.attr.impact_warning,
                                                        R.attr.colorOnWarning,
                                                        text
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }

                                // hasTime is read after this tick's work, so the label hides on
                                // every tick where no countdown applies.
                                m_handler.post {
                                    m_marketHoursText?.apply {
                                        visibility = if (hasTime) View.VISIBLE else View.GONE
                                    }
                                }
                            }
                        }, 0, 1000)
                    }
            }
        }
    }

    /**
     * Applies the underlying's record to the header and the market-data cells, then places the
     * price marker and sets column widths. The marker index is the count of strikes up to the last
     * price, labelled symbol first or, in right-to-left layouts, price first.
     */
    fun updateFromRecord(record: Record) {
        updateHeader(record)
        m_expanderMdValues.forEach { it.applyRecord(record) }

        val lastPrice = record.lastPrice
        if (lastPrice != null) {
            try {
                getSubscription()?.let { subscription ->
                    val valuePosition = subscription.countStrikesUpTo(lastPrice.toDouble())

                    m_priceItemDecoration.setMarker(
                        valuePosition, if (BaseUIUtil.isRtlLayout()) {
                            "${OrderPolicy.formatAmountWithCurrency(lastPrice, subscription.currency)} :${record.symbolLabel}"
                        } else {
                            "${record.symbolLabel}: ${OrderPolicy.formatAmountWithCurrency(lastPrice, subscription.currency)}"
                        }
                    )

                    // Only while the state is ADDED: scroll so the marker row sits near the
                    // middle. Example: marker at 30 with 20 visible rows scrolls to row 20 and
                    // sets SCROLLED; a marker at 8 gives -2, so there is no scroll and the state
                    // stays ADDED for the next record.
                    currPageControlHolder?.recycler?.also {
                        it.invalidateItemDecorations()
                        if (m_priceItemDecorationState == PriceItemDecoratorState.ADDED) {
                            val rowsToScrollCount = valuePosition -
                                    (it.layoutManager as FixedColumnTableLayoutManager).visibleRowCount / 2
                            if (rowsToScrollCount > 0) {
                                it.scrollToRow(rowsToScrollCount)
                                m_priceItemDecorationState = PriceItemDecoratorState.SCROLLED
                            }
                        }
                    }
                }
            } catch (e: NumberFormatException) {
                MessageUtils.logError("Last price is not a double")
            }
        }

        // Applied on every record so the widths match the current mode: ASK_MODE for BUY, BID_MODE
        // otherwise.
        currentAdapter?.applyColumnWidthDelta(
            if (getSubscription()?.mode == ImpactOptionChainSubscription.Mode.BUY) ASK_MODE else BID_MODE
        )
    }

    /**
     * With no subscription the count is 0 and the button hides. One leg uses the singular string,
     * any other count the counted one.
     */
    fun updateSelectedCount() {
        val selected = getSubscription()?.getSelections()?.size ?: 0

        m_legFab
            .apply {
                visibility = if (selected > 0) View.VISIBLE else View.GONE
                text = when (selected) {
                    1 -> AndroidResources.getString(R.string.ONE_LEG)
                    else -> AndroidResources.getString(R.string.LEGS_COUNT, selected)
                }
            }
    }

    /**
     * Feeds the horizontal expiry list; labels show month and day, the year too when it differs
     * from the current one, a small raised W for non-regular expiries and the trading class in
     * parentheses when there is one.
     */
    class ExpiryAdapter(
        context: Context,
        val subscription: ImpactOptionChainSubscription,
    ) : SelectionAdapter<ExpirationData>(1, 1) {
        val inflater: LayoutInflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The setter gets its own JVM name: setExpiries below is the adapter's public update.
        var expiries: List<ExpirationData> = ArrayList()
            @JvmName("assignExpiries") private set

        /**
         * -1 when the item is null or not in the list.
         */
        override fun getItemPosition(item: ExpirationData?): Int {
            return expiries.indexOf(item)
        }

        /**
         * Both SimpleDateFormat patterns use the default locale; the doubled quote in the pattern
         * prints one apostrophe before the two-digit year.
         */
        override fun bindSelectedState(holder: SelectionAdapter.SelectionViewHolder, layoutPosition: Int) {
            super.bindSelectedState(holder, layoutPosition)

            val expiration = getItemAt(layoutPosition)

            val date = DateFormats.compactDateFormat.parse(expiration.date)
            val cal = Calendar.getInstance()
            cal.time = date
            val label = if (cal.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
                val sdf = SimpleDateFormat("MMM d''yy")
                sdf.format(cal.time)
            } else {
                val sdf = SimpleDateFormat("MMM d")
                sdf.format(cal.time)
            }
            if (!expiration.isRegular) {
                // Non-regular expirations get a small superscript "W" mark
                val res = "${label}W"
                // The two spans cover only the appended W, from length - 1 to length: raised and
                // at half size. The trading class is appended afterwards, outside the spans.
                val lblWithSign = SpannableStringBuilder(res)
                lblWithSign.setSpan(SuperscriptSpan(), res.length - 1, res.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                lblWithSign.setSpan(RelativeSizeSpan(0.5f), res.length - 1, res.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                if (CoreUtils.isNotEmpty(expiration.getTradingClass())) {
                    lblWithSign.append(" (" + expiration.getTradingClass() + ")")
                }
                holder.itemView.apply { (this as TextView).text = lblWithSign }
            } else {
                var res = label
                if (CoreUtils.isNotEmpty(expiration.getTradingClass())) {
                    res += " (" + expiration.getTradingClass() + ")"
                }
                holder.itemView.apply { (this as TextView).text = res }
            }
        }

        override fun getItemAt(position: Int): ExpirationData {
            return expiries[position]
        }

        override fun getItemCount(): Int {
            return expiries.size
        }

        /**
         * Every holder comes from onCreateViewHolder below, so the cast to SelectionViewHolder
         * holds.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindSelectedState(holder as SelectionAdapter.SelectionViewHolder, position)
        }

        /**
         * The inflated root must be a TextView, because bindSelectedState casts itemView to
         * TextView.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectionAdapter.SelectionViewHolder {
            val view = inflater.inflate(R.layout.impact_transaction_history_page_item, parent, false)
            return SelectionAdapter.SelectionViewHolder(view, this)
        }

        /**
         * When the subscription prefers the first expiration only regular expiries are kept;
         * example: [regular, weekly, regular] becomes the two regular ones. Otherwise the list is
         * used as given. The whole list is redrawn.
         */
        fun setExpiries(expiries: List<ExpirationData>) {
            if (subscription.shouldPreferFirstExpiration()) {
                val prioritized = ArrayList<ExpirationData>()
                expiries.forEach {
                    if (it.isRegular) {
                        prioritized.add(it)
                    }
                }

                this.expiries = prioritized
            } else {
                this.expiries = expiries
            }
            notifyDataSetChanged()
        }
    }

    /**
     * Follow-up of the option detail sheet's row callback (applyAction runs it after marking the
     * row): the contract becomes a leg (or stops being one), and the leg count and the open sheet
     * follow.
     */
    private open class SelectRowAction(val fragment: ImpactOptionChainFragment) : (ContractDescriptor) -> Unit {
        /**
         * The selection is toggled first, so the count and the sheet below read the new state.
         */
        override fun invoke(contract: ContractDescriptor) {
            fragment.getOrCreateSubscription().toggleSelection(contract)
            fragment.updateSelectedCount()
            fragment.updateDetailsBottomSheet()
        }
    }

    /** As SelectRowAction, then the legs sheet is opened for the selected legs. */
    private class SelectRowWithDetailsAction(fragment: ImpactOptionChainFragment) : SelectRowAction(fragment) {
        /**
         * Same toggle and count, but opens the legs sheet through showLegDetails instead of
         * refreshing an open one.
         */
        override fun invoke(contract: ContractDescriptor) {
            fragment.getOrCreateSubscription().toggleSelection(contract)
            fragment.updateSelectedCount()
            fragment.showLegDetails()
        }
    }

    /**
     * One market-data cell: a container with a name view and a value view found by fixed ids.
     * Subclasses only format the value from a record. With showWhenNotEmpty the container is
     * hidden while the formatted value is empty; with false its visibility is left as is.
     */
    abstract class ExpanderMdValue(
        markerTxtId: Int,
        val m_container: View,
        val showWhenNotEmpty: Boolean = true,
    ) {

        val valueText: TextView = m_container.findViewById(R.id.market_data_value)

        /**
         * The label text is set once here from the resource id.
         */
        init {
            m_container.findViewById<TextView>(R.id.market_data_name).setText(markerTxtId)
        }

        abstract fun formatValue(record: Record): String

        fun applyRecord(record: Record) {
            val value = formatValue(record)
            valueText.text = value
            if (showWhenNotEmpty) {
                BaseUIUtil.setVisibleOrGone(m_container, CoreUtils.isNotEmpty(value))
            }
        }
    }

    companion object {

        /**
         * Argument key for the Parcelable start params; prepareStartArgs writes it and
         * startParams() reads it.
         */
        const val INTENT_START_PARAM_KEY = "ImpactOptionChainFragment.startParams"
        const val OPTION_CHAIN_OPEN_SETTINGS = "open_settings_param"
        /**
         * Key in the bundle given to onCreateDialog for dialog 193.
         */
        const val FAIL_DIALOG_TEXT_KEY = "fail_dialog_text_key"
        const val SETTINGS_TAG = "settings"

        /**
         * Saved-state keys written by onSaveInstanceGuarded and read back in onCreateViewGuarded.
         */
        private val MKT_DATA_EXPANDED = "mkt_data_expanded"
        private val PRICE_DECORATION_SCROLLED = "price_decoration_scrolled"

        /**
         * Column width sets passed to applyColumnWidthDelta: ASK_MODE in BUY mode, BID_MODE in
         * SELL mode.
         */
        val ASK_MODE = 0
        val BID_MODE = 1

        /**
         * Puts the start params into the given bundle under INTENT_START_PARAM_KEY and returns
         * that same bundle, for use as the fragment's arguments.
         */
        @JvmStatic
        fun prepareStartArgs(bundle: Bundle, startParams: OptionsUtils.StartParams): Bundle {
            bundle.putParcelable(INTENT_START_PARAM_KEY, startParams)
            return bundle
        }
    }

    /**
     * Whether the one-time scroll to the price marker is still due (ADDED) or done (SCROLLED).
     */
    enum class PriceItemDecoratorState {
        ADDED, SCROLLED
    }
}
