/*
 * Shows a bottom sheet for one option contract or a multi-leg option strategy. It lists price,
 * daily change, greeks, dividend, volume, open interest, minimum investment and the legs, hosts a
 * performance child fragment, and offers buttons to place an order or add the contract to a
 * watchlist or strategy. The factory methods pack a Bundle, `initData` reads it into fields in
 * `onCreate`, and `initUI` then binds views and wires buttons from those fields, so `initData`
 * must run first. After that, the public update methods refresh views from records handed in by
 * their caller, and they drop any record other than `m_record`. Several click handlers call
 * `m_fragmentListener!!`, so the host must set the listener before those buttons can be tapped.
 */
package sab.gt.impact.options.details

import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import app.client.SubscriptionManager
import app.compat.AndroidResources
import app.config.AppServices
import app.contract2.ContractDescriptor
import app.contract2.SecType
import control.Control
import control.Record
import impact.options.OptionDetailSubscription
import app.root.UiHelper
import app.activity.base.ActivityHost
import app.activity.base.AsyncUiHost
import app.activity.base.FragmentDelegate
import app.activity.quotes.QuotesSubscription
import sab.gt.app.R
import app.impact.options.ImpactOptionChainSubscription
import app.shared.activity.base.BaseSubscription
import app.shared.activity.base.RoRwSwitchContract
import app.shared.activity.base.RoRwSwitchLogic
import sab.gt.shared.activity.quotes.QuotePageType
import app.shared.fenlemex.WatchlistToCcpStorageMgr
import app.shared.persistent.QuotePagePersistentItem
import app.shared.ui.ImpactOptionDetailDividendView
import app.shared.ui.ImpactOptionGreekView
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.util.BaseUIUtil
import app.shared.util.LinksUtils
import app.shared.util.OrderPolicy
import app.contract.state.ContractSelectedParcelable
import text.CoreUtils
import app.user.WatchlistUtils
import utils.MessageUtils
import utils.NumberUtils
import utils.StringCallback
import app.watchlist.QuotePersistentItem
import kotlin.math.abs

internal class ImpactOptionDetailBottomSheetFragment : TwsBottomSheetDialogFragment(), ActivityHost {
    /**
     * Created in `onCreate` with this fragment. The lifecycle overrides and `getActivityIfSafe`
     * hand off to it.
     */
    private lateinit var m_logic: FragmentDelegate
    private lateinit var m_conIdEx: ContractDescriptor
    /**
     * Record looked up from `m_conIdEx` in `initData`. Every view binding and order action reads
     * from it, and `updateFromRecordUi` skips any other record.
     */
    private lateinit var m_record: Record
    private lateinit var m_titleTV: TextView
    private lateinit var m_minInvestmentTV: TextView
    private lateinit var m_minInvestmentStampTV: TextView
    private lateinit var m_changePercentTV: TextView
    private lateinit var m_priceTV: TextView
    private lateinit var m_ivPercentileValueTV: TextView
    private lateinit var m_volumeTodayValueTV: TextView
    private lateinit var m_openInterestValueTV: TextView
    private lateinit var m_impliedVolatilityTV: TextView
    private lateinit var m_strategyMinInvestmentTV: TextView
    private lateinit var m_strategyMinInvestmentStamp: TextView
    private lateinit var m_addToWatchListIV: ImageView
    private lateinit var m_greekView: ImpactOptionGreekView
    private lateinit var m_dividendView: ImpactOptionDetailDividendView
    private lateinit var m_bottomOrderSectionContainer: View
    private lateinit var m_legListAdapter: ImpactOptionLegAdapter
    /**
     * Set only when an order button's enabled state should follow the record's security type. It
     * stays null for a combo with legs, so that button is never disabled here.
     */
    private var m_createOrderBtn: View? = null
    var m_fragmentListener: FragmentListener? = null
    private var m_mode: ImpactOptionChainSubscription.Mode? = null
    private var m_underlying: String? = null
    /**
     * Read back from arguments. Keys absent from the bundle read as false or 0, so a single-leg
     * instance, which never stores ARG_ROLLOVER_SIZE, gets a rollover size of 0.
     */
    private var m_singleLegMode: Boolean = true
    private var m_singleLegSize: Int = 1
    private var m_rollOverOption: Boolean = false
    private var m_rolloverSize: Int = 1
    private var m_subscription: OptionDetailSubscription? = null
    private lateinit var m_orderOriginator : String
    /**
     * True only when the order originator is exactly "SingleSidedOptionsChain". It turns on the
     * add-leg, clear-legs and add-to-strategy controls and hides the leg list header.
     */
    private var m_optionChainOrderOriginator : Boolean = true
    private lateinit var m_comboTotalPriceTV: TextView

    /**
     * Theme colours resolved in `initUI` and used by `getTitle` to tint the BUY or SELL word. They
     * stay 0 until `initUI` has run.
     */
    private var m_buyColor = 0
    private var m_sellColor = 0

    companion object {
        @JvmField
        val TAG: String = ImpactOptionDetailBottomSheetFragment::class.java.simpleName

        /**
         * Builds the multi-leg argument Bundle. ARG_SINGLE_LEG_MODE is always stored as false
         * here, whatever the other values are.
         */
        fun buildArguments(mode: ImpactOptionChainSubscription.Mode? = null, conIdEx: String,
                           rollOverOption: Boolean = false,
                           rolloverSize: Int = 1,
                           singleLegSize: Int = 1,
                           orderOriginator:String): Bundle {
            val arguments = Bundle()
            arguments.putString("ARG_CON_ID_EX", conIdEx)
            arguments.putSerializable("ARG_LEG_MODE", mode)
            arguments.putBoolean("ARG_SINGLE_LEG_MODE", false)
            arguments.putBoolean("ARG_ROLL_OVER_OPTION", rollOverOption)
            arguments.putInt("ARG_ROLLOVER_SIZE", rolloverSize)
            arguments.putInt("ARG_SINGLE_LEG_SIZE", singleLegSize)
            arguments.putString("sab.gt.act.contractdetails.orderOrigin", orderOriginator)
            return arguments
        }

        /**
         * Single-leg variant. It stores the asset as the symbol used for the order's underlying,
         * forces single-leg mode and a size of 1, and sets no rollover keys.
         */
        @JvmStatic
        fun newSingleLegInstance(mode : ImpactOptionChainSubscription.Mode,
                                 conIdEx: String, asset: String?,
                                 orderOriginator:String): ImpactOptionDetailBottomSheetFragment {
            val fragment = ImpactOptionDetailBottomSheetFragment()
            val args = Bundle()
            args.putSerializable("ARG_LEG_MODE", mode)
            args.putString("ARG_CON_ID_EX", conIdEx)
            args.putString("sab.gt.activity.symbol", asset)
            args.putBoolean("ARG_SINGLE_LEG_MODE", true)
            args.putInt("ARG_SINGLE_LEG_SIZE", 1)
            args.putString("sab.gt.act.contractdetails.orderOrigin", orderOriginator)
            fragment.arguments = args
            return fragment
        }

        /**
         * Multi-leg overloads for Java callers. Each fills its missing values with the same
         * defaults (no mode, no rollover, sizes of 1) and ends in the full overload below.
         */
        @JvmStatic
        fun newMultiLegInstance(conIdEx: String, orderOriginator: String): ImpactOptionDetailBottomSheetFragment {
            return newMultiLegInstance(null, conIdEx, false,
                    1, 1, orderOriginator)
        }

        @JvmStatic
        fun newMultiLegInstance(mode: ImpactOptionChainSubscription.Mode?, conIdEx: String, orderOriginator: String): ImpactOptionDetailBottomSheetFragment {
            return newMultiLegInstance(mode, conIdEx,
                    false, 1, 1, orderOriginator)
        }

        @JvmStatic
        fun newMultiLegInstance(mode: ImpactOptionChainSubscription.Mode?,
                                conIdEx: String,
                                rollOverOption: Boolean,
                                orderOriginator: String): ImpactOptionDetailBottomSheetFragment {
            return newMultiLegInstance(mode, conIdEx,
                    rollOverOption, 1, 1,
                    orderOriginator)
        }

        @JvmStatic
        fun newMultiLegInstance(mode: ImpactOptionChainSubscription.Mode?,
                                conIdEx: String,
                                rollOverOption: Boolean,
                                singleLegSize: Int,
                                orderOriginator: String): ImpactOptionDetailBottomSheetFragment {
            return newMultiLegInstance(mode, conIdEx,
                    rollOverOption, singleLegSize, 1,
                    orderOriginator)
        }

        /**
         * Full multi-leg factory. Note that `buildArguments` takes rollover size before single-leg
         * size, and this call passes them in that order.
         */
        @JvmStatic
        fun newMultiLegInstance(mode: ImpactOptionChainSubscription.Mode? = null, conIdEx: String,
                                rollOverOption: Boolean = false,
                                singleLegSize: Int = 1,
                                rolloverSize: Int = 1,
                                orderOriginator: String): ImpactOptionDetailBottomSheetFragment {
            val fragment = ImpactOptionDetailBottomSheetFragment()
            fragment.arguments = buildArguments(mode, conIdEx,
                    rollOverOption, rolloverSize, singleLegSize, orderOriginator)
            return fragment
        }
    }

    /**
     * Copies the arguments into fields. It also runs again from `reinitialize`, so every field it
     * sets is overwritten from the merged bundle.
     */
    private fun initData() {
        val arguments = this.requireArguments()
        m_mode = arguments.getSerializable("ARG_LEG_MODE") as ImpactOptionChainSubscription.Mode?
        m_conIdEx = ContractDescriptor(arguments.getString("ARG_CON_ID_EX")!!)
        m_record = Control.getInstance().getRecord(m_conIdEx)
        m_underlying = arguments.getString("sab.gt.activity.symbol")
        m_singleLegMode = arguments.getBoolean("ARG_SINGLE_LEG_MODE")
        // The size is stored as a magnitude, for example -2 becomes 2. The sign for selling is
        // applied later from `m_mode`.
        m_singleLegSize = Math.abs(arguments.getInt("ARG_SINGLE_LEG_SIZE"))
        m_rollOverOption = arguments.getBoolean("ARG_ROLL_OVER_OPTION")
        m_rolloverSize = arguments.getInt("ARG_ROLLOVER_SIZE")
        m_orderOriginator = arguments.getString("sab.gt.act.contractdetails.orderOrigin")!!
        m_optionChainOrderOriginator = (m_orderOriginator == "SingleSidedOptionsChain")
    }

    /**
     * When attached, the key nests under the host activity's key, and the cast assumes that
     * activity is an `AsyncUiHost`. Without an activity the key is just the class name.
     */
    override fun createSubscriptionKey(): BaseSubscription.Key {
        val activity = this.activity
        if (activity != null) {
            val parentKey = (activity as AsyncUiHost).createSubscriptionKey()
            return BaseSubscription.Key(ImpactOptionDetailBottomSheetFragment::class.java.name, parentKey)
        }
        return BaseSubscription.Key(ImpactOptionDetailBottomSheetFragment::class.java.name)
    }

    /**
     * Resolves the subscription once and caches it. An instance already registered under the same
     * key is reused, otherwise a new one is created for `m_record`.
     */
    override fun getSubscription(): BaseSubscription {
        if (m_subscription == null) {
            m_subscription = SubscriptionManager.getSubscription(
                    createSubscriptionKey()) as OptionDetailSubscription?
            // A sheet closed before leaves its subscription under the key: it now follows this sheet's record.
            m_subscription?.setRecord(m_record)
            if (m_subscription == null) {
                m_subscription = OptionDetailSubscription(createSubscriptionKey(), m_record)
            }
        }
        return m_subscription!!
    }

    /**
     * Returns the cached subscription without creating one, so it is null until `getSubscription`
     * has run.
     */
    fun locateSubscription(): BaseSubscription? { return m_subscription }

    /**
     * The delegate must exist before `initData`, and both must run before any view is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        m_logic = FragmentDelegate(this)
        initData()
    }

    public override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.impact_option_details_bottom_sheet_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI(view, savedInstanceState)
    }

    /**
     * Binds views and sets visibility and click handlers from the mode flags. It runs on first
     * view creation and again from `reinitialize` on the same view, so steps that add things, such
     * as the divider decoration, guard against being repeated.
     */
    private fun initUI(view: View, savedInstanceState: Bundle?) {
        m_titleTV = view.findViewById(R.id.title)
        m_minInvestmentTV = view.findViewById(R.id.min_investment)
        m_minInvestmentStampTV = view.findViewById(R.id.min_investment_stamp)
        m_ivPercentileValueTV = view.findViewById(R.id.iv_percentile_value)
        m_volumeTodayValueTV = view.findViewById(R.id.volume_today_value)
        m_openInterestValueTV = view.findViewById(R.id.open_interest_value)
        m_impliedVolatilityTV = view.findViewById(R.id.implied_volatility_value)
        m_addToWatchListIV = view.findViewById(R.id.add_to_watchlist)
        m_greekView = view.findViewById(R.id.greek_section)
        m_dividendView = view.findViewById(R.id.dividend_section)

        val bottomSheetContainer = view.findViewById<View>(R.id.bottom_order_section)
        // keep the scrolling content clear of the bottom order section
        bottomSheetContainer.viewTreeObserver.addOnGlobalLayoutListener {
            val containerHeight = bottomSheetContainer.height
            val scrollingView = view.findViewById<View>(R.id.scrolling_view)
            val layoutParams = scrollingView.layoutParams as ViewGroup.MarginLayoutParams
            if (containerHeight != layoutParams.bottomMargin) {
                layoutParams.bottomMargin = containerHeight
                scrollingView.layoutParams = layoutParams
            }
        }
        m_bottomOrderSectionContainer = bottomSheetContainer
        m_strategyMinInvestmentTV = view.findViewById(R.id.min_investment_strategy_value)
        m_strategyMinInvestmentStamp = view.findViewById(R.id.min_investment_strategy_stamp)
        val addAnotherLeg = view.findViewById<View>(R.id.add_another_leg)
        val closeAllLegs = view.findViewById<View>(R.id.clear_all_legs)

        // Add-leg and clear-all controls appear only for a non-rollover sheet opened from the
        // single-sided chain. Add-leg just closes the sheet, returning the user to the chain.
        if (!m_rollOverOption && m_optionChainOrderOriginator) {
            addAnotherLeg.setOnClickListener { dismiss() }
            closeAllLegs.setOnClickListener {
                m_fragmentListener!!.clearSelection()
                dismiss()
            }
        } else {
            addAnotherLeg.visibility = View.GONE
            closeAllLegs.visibility = View.GONE
            val clear_all_leg_divider = view.findViewById<View>(R.id.clear_all_leg_divider)
            clear_all_leg_divider.visibility = View.GONE
        }

        m_comboTotalPriceTV = view.findViewById(R.id.combo_total_price)
        m_priceTV = view.findViewById(R.id.price)
        m_changePercentTV = view.findViewById(R.id.change_percent)
        initAddToWatchList()
        m_buyColor = BaseUIUtil.getViewThemeColor(view, R.attr.impact_blue_or_accent)
        m_sellColor = BaseUIUtil.getViewThemeColor(view, R.attr.impact_red)
        val legListRecycler = view.findViewById<RecyclerView>(R.id.leg_list)
        // The leg list shows a header in exactly the cases where the add and clear controls above
        // are hidden.
        val withHeaderOption = m_rollOverOption || !m_optionChainOrderOriginator
        m_legListAdapter = ImpactOptionLegAdapter(withHeaderOption, deleteLeg(), changeLegSize())
        // Item animations are turned off, so leg rows change in place when `refreshLeg` updates
        // them.
        legListRecycler.setItemAnimator(null)
        legListRecycler.adapter = m_legListAdapter
        // Cleared first so that, on reinitialize, a single-leg sheet shows no legs left over from
        // earlier data.
        m_legListAdapter.setLegs(emptyList())

        // Guards against stacking a second divider when `initUI` runs again on the same
        // RecyclerView.
        if (legListRecycler.itemDecorationCount < 1) {
            val decoration = DividerItemDecoration(legListRecycler.context, DividerItemDecoration.VERTICAL)
            val drawable = AppCompatResources.getDrawable(view.context, R.drawable.impact_preference_list_divider)
            decoration.setDrawable(drawable!!)
            legListRecycler.addItemDecoration(decoration)
        }
        val singleLegContainerDivider = view.findViewById<View>(R.id.single_leg_divider)

        // Multi-leg layout. A record without sub-records becomes one leg that uses `m_mode`, which
        // must then be non-null. Otherwise each sub-record becomes a leg, with side and size taken
        // from its ratio in the combo descriptor.
        if (!m_singleLegMode) {
            val legList = ArrayList<ImpactOptionLegAdapter.Leg>()
            if (m_record.l1List.isEmpty()) {
                val leg = ImpactOptionLegAdapter.Leg(m_record, m_mode!!,
                            m_singleLegSize)
                legList.add(leg)
            } else {
                for (legRecord in m_record.l1List) {
                    val legConIdEx = m_conIdEx.findLeg(legRecord.contractDescriptor())
                    // Sub-records with no matching leg in the descriptor are skipped.
                    if (legConIdEx != null) {
                        val mode: ImpactOptionChainSubscription.Mode
                        mode =
                            if (legConIdEx.ratio < 0) ImpactOptionChainSubscription.Mode.SELL else ImpactOptionChainSubscription.Mode.BUY
                        val sideValue = abs(legConIdEx.ratio)
                        val leg =
                            ImpactOptionLegAdapter.Leg(legRecord, mode, sideValue)
                        legList.add(leg)
                    }
                }
            }
            m_legListAdapter.setLegs(legList)
            val recyclerViewContainer = view.findViewById<View>(R.id.multi_leg_container)
            recyclerViewContainer.visibility = View.VISIBLE
            singleLegContainerDivider.visibility = View.GONE
            m_bottomOrderSectionContainer.visibility = View.VISIBLE
            val createOrderBtn = m_bottomOrderSectionContainer.findViewById<View>(R.id.strategy_create_order)
            // The branch is chosen at click time. A plain contract goes to the single order path,
            // and a record with legs places a combo order.
            createOrderBtn.setOnClickListener{
                if (m_record.l1List.isEmpty()) {
                     order()
                } else { orderCombo()}
            }
            if (m_record.l1List.isEmpty()) {
                m_createOrderBtn = createOrderBtn
            }
            // The combo total appears only with two or more legs. `updateFromRecordUi` checks this
            // visibility before writing the total.
            m_comboTotalPriceTV.visibility = if (legList.size > 1) View.VISIBLE else View.GONE
        } else {
            val singleLegHeaderContainer = view.findViewById<View>(R.id.single_leg_header_container)
            singleLegHeaderContainer.visibility = View.VISIBLE
            singleLegContainerDivider.visibility = View.VISIBLE
            m_bottomOrderSectionContainer.visibility = View.GONE
            val createOrder = view.findViewById<View>(R.id.create_order)
            createOrder.setOnClickListener { order() }
            m_createOrderBtn = createOrder
        }

        // Disabled while the record's security type is null or unknown. `updateFromRecordUi`
        // re-checks this on each update.
        m_createOrderBtn?.isEnabled = !SecType.isNullOrUnknown(m_record.secTypeObj())

        if (m_optionChainOrderOriginator) {
            val addToStrategy = view.findViewById<View>(R.id.add_to_strategy)
            addToStrategy.visibility = View.VISIBLE
            addToStrategy.setOnClickListener{
                m_fragmentListener!!.addToStrategy(m_conIdEx.toString())
                dismiss()
            }
        }

        // Only on a fresh build, including every `reinitialize`, any old performance fragment is
        // removed and a new one added. After a configuration change the child fragment manager
        // restores the existing one.
        if (savedInstanceState == null) {
            val fragment = childFragmentManager.findFragmentByTag("TAG_PERFORMANCE_DETAILS")
            if (fragment != null) {
                childFragmentManager.beginTransaction().remove(fragment).commit()
            }

            val perfFragment = ImpactOptPerfDetailFragment()
            // Signed quantity for the performance chart. A combo uses 1, and a plain contract uses
            // the leg size, negated for SELL. For example, SELL with size 3 gives -3.
            val multiplier = if (m_conIdEx.hasLegs()) 1 else if (m_mode == ImpactOptionChainSubscription.Mode.SELL) -Math.abs(m_singleLegSize) else m_singleLegSize
            perfFragment.setData(m_record, multiplier)
            childFragmentManager.beginTransaction()
                    .add(R.id.opt_performance_container, perfFragment, "TAG_PERFORMANCE_DETAILS")
                    .commit()
        }

        LinksUtils.bindFaqLink(view.findViewById(R.id.perf_infoSign), "options_profit_probability_performance_graph")
        LinksUtils.bindFaqLink(view.findViewById(R.id.infoSign), "options_greeks")
    }

    /**
     * Rebuilds the sheet in place from the current arguments and points the subscription at the
     * newly looked-up record.
     */
    private fun reinitialize() {
        initData()
        val view = requireView()
        initUI(view, null)

        val sub = getSubscription() as OptionDetailSubscription?
        if (sub != null) {
            sub.setRecord(m_record)
        }
    }

    /**
     * For a rollover the title is a fixed summary. Without a mode the record's note is shown as
     * is. Otherwise the side word is prefixed and coloured, so BUY with note "X" becomes "BUY X"
     * with only "BUY" tinted.
     */
    private fun getTitle(): CharSequence {
        if (m_rollOverOption) {
            return AndroidResources.getString(R.string.ROLLOVER_SUMMARY)
        }
        var mode: String? = null
        var color = 0
        when (m_mode ) {
            ImpactOptionChainSubscription.Mode.BUY -> {
                color = m_buyColor
                mode = AndroidResources.getString(R.string.BUY)
            }
            ImpactOptionChainSubscription.Mode.SELL -> {
                color = m_sellColor
                mode = AndroidResources.getString(R.string.SELL)
            }
            else -> {}
        }
        if (mode == null) {
            return m_record.note
        }
        val stringBuilder = mode + ' ' + (m_record.note ?: "")
        val spannableString = SpannableString(stringBuilder)
        spannableString.setSpan(ForegroundColorSpan(color), 0, mode.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        return spannableString
    }

    /**
     * Refreshes the order button, greeks, combo total, open interest, volume, volatility, price,
     * change, title and minimum investment from the current record. It returns at once when the
     * record passed in is not `m_record`.
     */
    fun updateFromRecordUi(record : Record) {
        if (m_record != record) return
        m_createOrderBtn?.isEnabled = !SecType.isNullOrUnknown(m_record.secTypeObj())
        m_greekView.bind(m_record)
        val askPrice = m_record.askPrice()
        // The total price is refreshed only while the combo total is shown, which means more than
        // one leg, and only when the ask price string reads as a number (separators removed).
        val askValue = NumberUtils.parseNumber(askPrice)
        if (m_comboTotalPriceTV.visibility == View.VISIBLE && askValue != null) {
            val parseNumber = NumberUtils.formatNumber(askValue)
            val amountWithCurrency = OrderPolicy.formatAmountWithCurrency(
                    parseNumber, m_record.currency())
            m_comboTotalPriceTV.text = AndroidResources.getFormattedString(R.string.TOTAL_PRICE, amountWithCurrency)
        }
        m_openInterestValueTV.text = m_record.openInterest()
        m_volumeTodayValueTV.text = m_record.volume()
        m_impliedVolatilityTV.text = m_record.impliedVolatility
        m_priceTV.text = OrderPolicy.formatAmountWithCurrency(
                m_record.value, m_record.currency())
        var changePercent: String? = record.changePercent()
        // CoreUtils.isNotBlank is true only for a value with text, so first() has at least one
        // character. A leading digit is taken to mean a positive value and gets a "+", so "1.2%"
        // becomes "+1.2%".
        if (CoreUtils.isNotBlank(changePercent)) {
            if (changePercent!!.first().isDigit()) {
                changePercent = "+$changePercent"
            }
            val spannableMessage = SpannableString("$changePercent ${AndroidResources.getString(R.string.TODAY_LOWERCASE)}")
            val color = if (BaseUIUtil.isNegative(changePercent)) BaseUIUtil.getThemeColor(getContext(), R.attr.negative) else BaseUIUtil.getThemeColor(getContext(), R.attr.positive)
            spannableMessage.setSpan(ForegroundColorSpan(color), 0, spannableMessage.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            m_changePercentTV.text = BaseUIUtil.forceLTRTextDirection(spannableMessage)
        }

        m_titleTV.text = getTitle()
        // Minimum investment is the contract multiplier times ask for BUY or bid otherwise. For
        // example, 100 × 1.25 = 125 in the record's currency. It is shown only when the multiplier
        // is neither zero nor the max-long value and the price parses.
        val contractMultiplier = NumberUtils.parseLongRounded(CoreUtils.sanitize(m_record.multiplier()))
        val price = if (m_mode === ImpactOptionChainSubscription.Mode.BUY) m_record.askPrice() else m_record.bidPrice()
        val parsedPrice = NumberUtils.parseNumber(CoreUtils.sanitize(price))
        if (!MessageUtils.isZeroOrMaxLong(contractMultiplier) && parsedPrice != null){
            try {
                val minInvestment = contractMultiplier * parsedPrice
                val amount = BaseUIUtil.forceLTRTextDirection(OrderPolicy.formatAmountWithCurrency(
                        NumberUtils.formatNumber(minInvestment), m_record.currency()))
                val minStr = AndroidResources.getString(R.string.MIN_INVESTMENT)
                val minPriceStr = SpannableString("$minStr $amount")
                // Bold covers only the amount that follows the label and its space.
                minPriceStr.setSpan(StyleSpan(Typeface.BOLD), minStr.length, minPriceStr.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                m_minInvestmentStampTV.visibility = View.VISIBLE
                val tip = if (m_mode === ImpactOptionChainSubscription.Mode.BUY) 'B' else 'S'
                val debitCreditTip = BaseUIUtil.getDebitCreditTip(tip, minInvestment)
                applyDebitCreditStyle(m_minInvestmentStampTV, debitCreditTip!!)
                m_minInvestmentTV.visibility = View.VISIBLE
                m_minInvestmentTV.text = minPriceStr
                m_strategyMinInvestmentStamp.visibility = View.VISIBLE
                // The strategy stamp is chosen by sign alone: a negative amount shows CREDIT,
                // anything else DEBIT.
                val debitCreditTipForStrategy = if (minInvestment < 0) BaseUIUtil.DebitCreditTip.CREDIT else BaseUIUtil.DebitCreditTip.DEBIT
                applyDebitCreditStyle(m_strategyMinInvestmentStamp, debitCreditTipForStrategy)
                m_strategyMinInvestmentTV.visibility = View.VISIBLE
                m_strategyMinInvestmentTV.text = amount
            } catch (nfe: NumberFormatException) {
                MessageUtils.logError("ImpactOptionDetailBottomSheetFragment.updateFromRecordUi can't parse string to double. multiplier: $contractMultiplier price: $parsedPrice")
            }
        } else {
            m_minInvestmentStampTV.visibility = View.GONE
            m_minInvestmentTV.visibility = View.GONE
            // The strategy pair becomes INVISIBLE rather than GONE, so it keeps its space in the
            // layout, while the single-leg pair collapses.
            m_strategyMinInvestmentStamp.visibility = View.INVISIBLE
            m_strategyMinInvestmentTV.visibility = View.INVISIBLE
        }
    }

    /**
     * Sets the label text, background and text colour together for one of the two states. Any
     * state other than DEBIT is styled as CREDIT.
     */
    private fun applyDebitCreditStyle(tView: TextView, tip: BaseUIUtil.DebitCreditTip) {
        val isDebit = tip == BaseUIUtil.DebitCreditTip.DEBIT
        if (isDebit) {
            tView.text = AndroidResources.getString(R.string.DEBIT)
            tView.setBackgroundResource(R.drawable.min_investment_debit_bg)
            tView.setTextColor(BaseUIUtil.getViewThemeColor(tView, R.attr.common_red_100))
        } else {
            tView.setBackgroundResource(R.drawable.min_investment_credit_bg)
            tView.setTextColor(BaseUIUtil.getViewThemeColor(tView, R.attr.buy_blue_100))
            tView.text = AndroidResources.getString(R.string.CREDIT)
        }
    }

    /**
     * Passes a leg record to the adapter, which updates the matching row.
     */
    fun updateLegsFromRecordUi(record : Record) {
        m_legListAdapter.refreshLeg(record)
    }

    /**
     * Fills in values that come from the underlying's record, not the option's.
     */
    fun updateUiFromUnderlyingRecord(record: Record) {
        m_ivPercentileValueTV.text = record.ivPercentile
        m_dividendView.bind(record)
    }

    /**
     * The watchlist toggle is shown only when the user's first quote page is a writable watchlist.
     * Its icon starts checked if this contract is already on that page.
     */
    private fun initAddToWatchList() {
        val page = firstQuotePage
        val filters = QuotePersistentItem(ContractDescriptor(m_conIdEx.toString()))
        if (isQuotePageAllowed(page)) {
            val listFilters = page!!.quotes as List<QuotePersistentItem>
            val contairsIn = MessageUtils.isNotEmpty(listFilters) && WatchlistUtils.containsMatch(filters, listFilters)
            m_addToWatchListIV.setImageResource(if (contairsIn) R.drawable.ic_select_checked else R.drawable.ic_select_add)
            m_addToWatchListIV.setOnClickListener { onAddToWatchlist() }
            m_addToWatchListIV.visibility = View.VISIBLE
        }
    }

    /**
     * A valid page is saved by name first, and the toggle runs only after that save succeeds. An
     * invalid page skips the save and toggles straight away.
     */
    private fun onAddToWatchlist() {
        val page = firstQuotePage
        if (!isQuotePageAllowed(page)) return
        val callback: StringCallback<Any> = object : StringCallback<Any> {
            override fun onFailure(s: String) {
                showSnackbar(AndroidResources.getString(R.string.IMPACT_ERROR_ADDING_TO_WATCHLIST))
                MessageUtils.logError("callback fail reason=$s")
            }

            override fun onResult(o: Any?) { onAddToWatchlistInt(page!!) }
        }
        if (page!!.isValid) {
            WatchlistToCcpStorageMgr.saveWatchlistByName(page.name, callback)
        } else {
            callback.onResult(null)
        }
    }

    /**
     * Rejects a missing page, a read-only page or any page type other than WATCHLIST.
     */
    private fun isQuotePageAllowed(page: QuotePagePersistentItem?): Boolean {
        return page != null && !page.isReadOnly && page.pageType == QuotePageType.WATCHLIST
    }

    /**
     * Reads the first quote page from the user config on each access. It is null when there is no
     * config or the config has no pages.
     */
    private val firstQuotePage: QuotePagePersistentItem?
        get() {
            val uc = WatchlistUtils.getUserConfig()
            val pages: List<QuotePagePersistentItem> = if (uc != null) uc.quotePages!! as List<QuotePagePersistentItem> else emptyList()
            return if (pages.isNotEmpty()) pages[0] else null
        }

    /**
     * Syncs the page, then on the UI thread looks the watchlist up again rather than reusing the
     * object from before the sync. It toggles the contract there, and after the quote pages are
     * ensured it updates the icon to match the result.
     */
    private fun onAddToWatchlistInt(page: QuotePagePersistentItem) {
        val originList = listOf(WatchlistUtils.findWatchlist(page))
        WatchlistToCcpStorageMgr.startSync(originList, Runnable {
            BaseUIUtil.runOnUiOrPlatform { ->
                val list: MutableList<QuotePagePersistentItem> = ArrayList()
                for (origin in originList) {
                    val found = WatchlistUtils.findWatchlist(origin)
                    if (found != null) list.add(found)
                }
                if (list.isNotEmpty()) {
                    val bOn = addOrRemoveQuoteToPage(list[0])
                    if (bOn != null) WatchlistUtils.getUserConfig().ensureQuotePages {
                        BaseUIUtil.runOnUiOrPlatform { -> m_addToWatchListIV.setImageResource(if (bOn) R.drawable.ic_select_checked else R.drawable.ic_select_add) }
                    }
                }
            }
        })
    }

    /**
     * Returns true when the contract was added, false when it was removed, and null when the
     * change failed. Each outcome shows its own snackbar.
     */
    private fun addOrRemoveQuoteToPage(page: QuotePagePersistentItem): Boolean? {
        val origin = QuotePersistentItem(ContractDescriptor(m_conIdEx.toString()))
        val added = WatchlistUtils.addOrRemoveItem(origin, page)
        if (added != null) {
            // force refresh row sorting
            val quotesSubscription = SubscriptionManager.getQuotesController()
            if (quotesSubscription != null) quotesSubscription.setSortRowsEnabled(true)

            val msg = AndroidResources.getString(if (added) R.string.IMPACT_ADDED_TO_WATCHLIST else R.string.IMPACT_CONTRACT_REMOVED_FROM_WATCHLIST)
            showSnackbar(msg)
        } else {
            val msg = AndroidResources.getString(R.string.IMPACT_ERROR_ADDING_TO_WATCHLIST)
            showSnackbar(msg)
        }
        return added
    }

    /**
     * Requires the fragment's view to exist and to be a ViewGroup.
     */
    private fun showSnackbar(msg: String) {
        UiHelper.showMessage(
                this.getView() as ViewGroup, msg)
    }

    /**
     * Opens order entry for a single contract built from the record's attached-order descriptor.
     * The underlying is the passed-in symbol or, if that is empty, the record's client id. The
     * side is 'S' for SELL and 'B' otherwise, and the size is the single-leg size. Nothing happens
     * unless the activity implements `RoRwSwitchContract`.
     */
    private fun order(){
        val orderType = m_record.secTypeObj()
        val client_id = if (m_underlying.isNullOrEmpty()) m_record.getClientId() else m_underlying
        val attach_order = ContractDescriptor(m_record.getAttachedOrder())
        val item = QuotePersistentItem.QuotePersistentItemBuilder(attach_order)
            .withUnderlying(client_id)
            .withSecType(orderType!!.code)
            .build()
        val param = ContractSelectedParcelable(item)
        val activity = this.activity
        if (activity is RoRwSwitchContract) {
            val side = ( if (m_mode == ImpactOptionChainSubscription.Mode.SELL ) "S" else "B").toCharArray()[0]
            val intent = Intent(activity, AppServices.instance().orderEntryActivityClass())
            intent.putExtra("sab.gt.contractdetails.data", param)
            intent.putExtra("sab.gt.act.contractdetails.orderSize", m_singleLegSize.toDouble())
            intent.putExtra("sab.gt.act.contractdetails.orderSide", side)
            intent.putExtra("sab.gt.act.contractdetails.orderOrigin", m_orderOriginator)
            RoRwSwitchLogic.startActivityWithCode(activity, intent, null)
            dismissAndClearSelection()
        }
    }
    /**
     * Opens order entry for the whole strategy as a BAG contract, using the client id or symbol as
     * both underlying and listing name. The size is the rollover size for a rollover and 0.0
     * otherwise.
     */
    private fun orderCombo(){
        val client_id = if (m_underlying.isNullOrEmpty()) m_record.getClientId() else m_underlying
        val item = QuotePersistentItem.QuotePersistentItemBuilder(m_conIdEx)
                .withUnderlying(client_id)
                .withSecType(SecType.BAG.code)
                .withListingName(client_id)
                .build()
        val param = ContractSelectedParcelable(item)
        val activity = this.activity
        if (activity is RoRwSwitchContract) {
            val side = ( if (m_mode == ImpactOptionChainSubscription.Mode.SELL ) "S" else "B").toCharArray()[0]
            val size = if (m_rollOverOption) m_rolloverSize.toDouble() else 0.0
            val intent = Intent(activity, AppServices.instance().orderEntryActivityClass())
            intent.putExtra("sab.gt.contractdetails.data", param)
            intent.putExtra("sab.gt.act.contractdetails.orderSize", size)
            intent.putExtra("sab.gt.act.contractdetails.orderSide", side)
            intent.putExtra("sab.gt.act.contractdetails.orderOrigin", m_orderOriginator)
            RoRwSwitchLogic.startActivityWithCode(activity, intent, null)
            dismissAndClearSelection()
        }
    }

    /**
     * Unlike the click handlers, this path allows the listener to be absent, in which case
     * clearing the selection is skipped.
     */
    private fun dismissAndClearSelection() {
        dismiss()
        if (m_fragmentListener != null) {
            m_fragmentListener!!.clearSelection()
        }
    }

    override fun onPrepareDialog(dialogId: Int, dialog: Dialog?, args: Bundle?): Boolean { return false }
    /**
     * Each lifecycle override runs the superclass step first and then calls the matching delegate
     * hook.
     */
    override fun onDestroy() {
        super.onDestroy()
        m_logic.releaseSubscription()
    }

    override fun onPause() {
        super.onPause()
        m_logic.onSaveState()
    }

    override fun onResume() {
        super.onResume()
        m_logic.onResumeSubscription()
    }

    override fun onStop() {
        super.onStop()
        m_logic.onDestroyHook()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        m_logic.onStopSubscription()
    }

    /**
     * `putAll` overwrites keys present in the new bundle and keeps all other keys, so a value that
     * is not resent, such as the symbol, stays from the earlier arguments.
     */
    fun reinitializeWithNewData(newArgs: Bundle) {
        requireArguments().putAll(newArgs)
        reinitialize()
    }

    /**
     * Adapter callback that forwards a leg id to the host listener, which must be set.
     */
    private fun deleteLeg(): Function1<String, Unit> {
        return { it ->
            m_fragmentListener!!.deleteLeg(it);
        }
    }

    /**
     * Adapter callback that turns the leg descriptor into its string form before handing it and
     * the new size to the listener.
     */
    private fun changeLegSize(): Function2<ContractDescriptor, Int, Unit> {
        return { legConidEx, size ->
            m_fragmentListener!!.changeLegSize(legConidEx.toString(), size)
        }
    }

    /**
     * Callbacks the host supplies through `m_fragmentListener` to change the selection or strategy
     * this sheet shows.
     */
    interface FragmentListener {
        fun deleteLeg(leghash: String?)
        fun clearSelection()
        fun changeLegSize(leghash: String?, newSize: Int)
        fun addToStrategy(leghash: String?)
    }

    override fun getFragment(): Fragment {
        return this
    }
    override fun getActivityIfSafe(): FragmentActivity? {
        return m_logic.fragmentActivity
    }

    /**
     * View lookups through the host interface always return null here. Views are found on the
     * fragment's own view instead.
     */
    override fun findViewById(id: Int): View? {
        return null
    }
}
