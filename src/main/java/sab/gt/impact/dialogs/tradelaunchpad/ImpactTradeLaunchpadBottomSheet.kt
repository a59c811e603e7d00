/*
 * Builds the trade launchpad bottom sheet, with buy, sell, swap and options buttons, counters for
 * orders, trades, option positions and recurring investments, a symbol search field and a
 * horizontal recents list with company logos. initUI wires every control according to feature
 * flags, access rights and account state. It also registers a logo-loader listener and an
 * accessibility listener, which onDestroy and onDestroyView remove again. Logos are requested in
 * bulk on a worker thread at each resume and one record at a time in updateFromRecord, keyed by
 * conidExch in m_logoRequested. Any finished logo load redraws the recents adapter.
 */
package sab.gt.impact.dialogs.tradelaunchpad

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import app.config.AppServices
import app.uar.UarDataManager
import app.activity.portfolio.BaseTradeLaunchpadFragment
import app.activity.portfolio.RecurringInvestmentSubscription
import app.shared.activity.base.RoRwSwitchLogic
import app.shared.recurringinvestment.RecurringInvestmentManager
import app.shared.util.BaseUIUtil
import app.shared.util.AccessibilityUtils
import app.shared.util.SelectContractIntents
import sab.gt.shared.orderstrades.OrdersTradesPageType
import sab.gt.app.R
import shared.app.WorkerThreadManager
import sso.AssoAuthenticator

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton

import control.AllowedFeatures
import control.Control
import control.Record

import ixrivik.IxriVik

import sab.gt.shared.logos.CompanyLogoLoader
import sab.gt.shared.orders.swap.SwapBottomSheetDialogFragment
import sab.gt.shared.selectcontract.RedirectTarget
import app.shared.activity.base.BaseSubscription

import ssoserver.SsoAction

import uar.UserAccessRight

import utils.MessageUtils

import app.contract2.SecType

import launchpad.recent.RecentTradeLaunchpadAdapter
import launchpad.recent.ImpactTradeLaunchpadSubscription
import launchpad.RecentSpacingDecoration

import text.CoreUtils

class ImpactTradeLaunchpadBottomSheet : BaseTradeLaunchpadFragment<ImpactTradeLaunchpadSubscription>() {
    
    companion object {
        /**
         * JvmStatic lets Java callers write ImpactTradeLaunchpadBottomSheet.newInstance() without
         * going through Companion.
         */
        @JvmStatic
        fun newInstance() = ImpactTradeLaunchpadBottomSheet()
    }
    
    private var m_recentRecycler: RecyclerView? = null
    private var m_searchField: View? = null
    /**
     * Keyed by conidExch; an entry set to true means that record's logo was already requested, so
     * updateFromRecord skips it.
     */
    private val m_logoRequested: MutableMap<String, Boolean> = hashMapOf()
    /**
     * Any load notification redraws the whole recents list, whichever record it was for. While
     * m_recentsAdapter is null it does nothing.
     */
    private val m_companyLogoCallback: IxriVik.LoaderListener = IxriVik.LoaderListener { _, _ ->
        m_recentsAdapter?.notifyDataSetChanged()
        Unit
    }

    /**
     * Re-runs configureScrollButtons whenever accessibility turns on or off, so the arrows follow
     * the setting without reopening the sheet. It is added in initUI and removed in onDestroyView.
     */
    private val m_accessibiilityListener = AccessibilityManager.AccessibilityStateChangeListener { configureScrollButtons() }

    override fun layoutId(): Int = R.layout.impact_trade_launchpad_bottom_sheet_dialog

    override fun createSubscription(key: BaseSubscription.SubscriptionKey): ImpactTradeLaunchpadSubscription = ImpactTradeLaunchpadSubscription(key)
    /**
     * Returns the subscription field held by the base class and does not create one.
     */
    override fun locateSubscription(): ImpactTradeLaunchpadSubscription? = m_subscription

    // Impact-specific methods
    override fun createRecentAdapter(recentList: List<Record>, context: Context, subs: ImpactTradeLaunchpadSubscription): RecentTradeLaunchpadAdapter = RecentTradeLaunchpadAdapter(subs, context)

    /**
     * Runs on every resume, so logos are requested again each time the sheet comes back.
     */
    override fun onResume() {
        super.onResume()
        // Download all available icons after resuming, if needed
        this.downloadIcons()
    }

    /**
     * Needs the subscription to exist by resume time; the !! throws if it is null.
     */
    private fun downloadIcons() = downloadIcons(subscription!!.recentList())

    /**
     * If getWorker returns null, nothing is posted and no logo is loaded. Unlike updateFromRecord,
     * this loop does not check m_logoRequested, so every record with logo data is requested again.
     * Records with blank logo data are neither loaded nor marked.
     */
    private fun downloadIcons(recordList: List<Record>) {
        WorkerThreadManager.getWorker()?.post {
            recordList.forEach { r ->
                if (CoreUtils.isNotBlank(r.logoData())) {
                    CompanyLogoLoader.getInstance().loadLogo(r, RECENT_COMPANY_LOGO_TYPE)
                    m_logoRequested[r.conidExch()] = true
                }
            }
        }
    }

    /**
     * Configure scroll buttons based on the accessibility settings, or if Impact only is enabled
     */
    private fun configureScrollButtons() {
        // Check if they have specified accessibility in the settings
        val hasAccessibility = AccessibilityUtils.hasEnabledAccessibilityService(context)
        // Arrows are enabled when any accessibility service is on or the app runs in Impact-only
        // mode.
        val usersCanAccessArrows = hasAccessibility || AllowedFeatures.isImpactOnly()
        // Reverse to the left if RTL
        val orientation = if (BaseUIUtil.isRtlLayout()) -1 else 1
        // Set up scroll back button
        m_content.findViewById<View?>(R.id.scroll_back)?.setOnClickListener {
            val recycler = m_content.findViewById<RecyclerView>(R.id.recents_list)
            // Each tap scrolls by half the list width, and in RTL the sign flips. For example,
            // with a width of 1000 px in LTR, back scrolls by -500 and forward by +500. In RTL,
            // back scrolls by +500.
            recycler.smoothScrollBy(-orientation * (recycler.width / 2), 0)
        }
        // Set up scroll forward button
        m_content.findViewById<View?>(R.id.scroll_forward)?.setOnClickListener {
            val recycler = m_content.findViewById<RecyclerView>(R.id.recents_list)
            recycler.smoothScrollBy(orientation * (recycler.width / 2), 0)
        }
        // Show or hide the arrow buttons depending on the
        // arrow visibility setting above
        BaseUIUtil.runOnUiOrPlatform { updateScrollButtons(usersCanAccessArrows) }
    }

    /**
     * Method to update the UI elements controlling the scroll arrows
     *
     * @param visible whether or not the arrows should be viewable
     */
    private fun updateScrollButtons(visible: Boolean) {
        // Set visibility flag for forward/backwards buttons
        m_content.findViewById<View?>(R.id.scroll_back_container)?.let {
            // GONE rather than INVISIBLE, so hidden arrow containers take no space.
            it.visibility = if (visible) View.VISIBLE else View.GONE
        }
        m_content.findViewById<View?>(R.id.scroll_forward_container)?.let {
            it.visibility = if (visible) View.VISIBLE else View.GONE
        }
        // Add in offset buffer to recycler view if the arrows are visible
        val list = m_content.findViewById<RecyclerView?>(R.id.recents_list)
        list?.let {
            // The cast requires the list to sit in a ConstraintLayout; any other parent's
            // LayoutParams would throw here.
            val params = it.layoutParams as ConstraintLayout.LayoutParams;
            // Start and end margins both become impact_xl while the arrows are shown and 0 when
            // they are hidden. The top and bottom margins are kept.
            val offset = if (visible) it.resources.getDimensionPixelSize(R.dimen.impact_xl) else 0
            params.setMargins(offset, params.topMargin, offset, params.bottomMargin)
            it.setLayoutParams(params)
        }
    }

    // Open the swap order instead of the requested screen after switching to read-write
    override fun createRoRwSwitchLogic(): RoRwSwitchLogic = object : RoRwSwitchLogic(this) {
        // Ignores the intent it was given and opens the swap sheet instead, then returns true.
        override fun startActivityAfterRwSwitch(context: Activity, intent: Intent?): Boolean {
            openSwapOrder()
            return true
        }
    }

    private fun openSwapOrder() {
        // The swap sheet goes on parentFragmentManager, so it does not depend on this sheet, which
        // is dismissed first.
        dismiss()
        SwapBottomSheetDialogFragment.show(parentFragmentManager)
    }

    /**
     * Initialize UI components.
     */
    override fun initUI() {
        // Base setup runs first; every lookup below reads m_content.
        super.initUI()

        m_content.findViewById<MaterialButton>(R.id.btn_buy)?.apply {
            setButtonDrawable(
                this,
                if (AllowedFeatures.isImpactOnly()) R.drawable.ic_impact_order_buy_inverse else R.drawable.btn_impact_order_buy
            )
            setText(R.string.BUY)
            // The side passes as a character: 'B' for buy here and 'S' for sell below.
            setOnClickListener { startSearchScreenForOrder('B') }
        }

        m_content.findViewById<MaterialButton>(R.id.btn_sell)?.apply {
            setButtonDrawable(
                this,
                if (AllowedFeatures.isImpactOnly()) R.drawable.ic_impact_order_sell_inverse else R.drawable.btn_impact_order_sell
            )
            setText(R.string.SELL)
            setOnClickListener { startSearchScreenForOrder('S') }
        }
        m_content.findViewById<MaterialButton>(R.id.btn_swap)?.apply {
            // The swap button is shown only when account registration is allowed.
            visibility = if (AllowedFeatures.isAccountRegAllowed()) View.VISIBLE else View.GONE
            setButtonDrawable(
                this,
                if (AllowedFeatures.isImpactOnly()) R.drawable.ic_impact_order_buy_sell else R.drawable.btn_impact_order_swap
            )
            setText(R.string.IMPACT_SWAP)
            setOnClickListener {
                // An inactive account first goes through the read-write switch. After the switch,
                // the override of startActivityAfterRwSwitch opens the swap sheet.
                if (Control.instance().isAccountInactive) {
                    roRwSwitchLogic().startRwAsyncWithCode(null)
                } else {
                    openSwapOrder()
                }
            }
        }

        m_content.findViewById<MaterialButton>(R.id.btn_options)?.apply {
            // Hidden for omnibus accounts or when the helper feature is off; optionsEnabled below
            // uses the same test.
            visibility = if (!Control.instance().cacheManager.omnibusAccount && AllowedFeatures.isHelperFeatureEnabled()) View.VISIBLE else View.GONE
            setButtonDrawable(
                this,
                if (AllowedFeatures.isImpactOnly()) R.drawable.ic_impact_order_options else R.drawable.btn_impact_order_options
            )
            setText(R.string.OPTIONS)
            setOnClickListener {
                startActivity(
                    SelectContractIntents.requiredDerivativeIntent(
                        it.context,
                        RedirectTarget.OPTIONS, SecType.OPTIONS
                    )
                )
                // Qualified to reach the fragment, since the receiver of apply is the button.
                this@ImpactTradeLaunchpadBottomSheet.dismiss()
            }
        }

        m_content.findViewById<MaterialButton>(R.id.btn_fund_account)?.apply {
            visibility =
                if (UarDataManager.INSTANCE.hasAccessRight(UserAccessRight.FINANCIAL_INBOUND)) View.VISIBLE else View.GONE
            // Funding opens in the SSO browser with the FUND_ACCOUNT action and does not dismiss
            // the sheet.
            setOnClickListener { AssoAuthenticator.openSsoBrowser(it.context, SsoAction.FUND_ACCOUNT) }
        }

        m_content.findViewById<View>(R.id.orders_count_container)?.let {
            it.setOnClickListener { ordersAndTradesClickProcessing(OrdersTradesPageType.ORDERS) }
        }
        AccessibilityUtils.postButtonDelegate(m_content.findViewById(R.id.orders_count_container))
        m_content.findViewById<View>(R.id.trades_count_container)?.let {
            it.setOnClickListener { ordersAndTradesClickProcessing(OrdersTradesPageType.TRADES) }
        }
        AccessibilityUtils.postButtonDelegate(m_content.findViewById(R.id.trades_count_container))

        // Options
        val optionContainer = m_content.findViewById<View?>(R.id.option_count_container)
        AccessibilityUtils.postButtonDelegate(optionContainer)
        val optionsEnabled = AllowedFeatures.isHelperFeatureEnabled() && !Control.instance().cacheManager.omnibusAccount;
        if (optionsEnabled) {
            optionContainer?.setOnClickListener {
                val host: Context? = activity
                // With no host activity, only an error is logged and the sheet stays open.
                if (host != null) {
                    host.startActivity(Intent(host, AppServices.instance().optionExpirationListActivity()))
                    dismiss()
                } else {
                    logger().err("Impact Option expiration list cannot be started since activity is null.")
                }
            }
        } else {
            optionContainer?.visibility = View.GONE
            // The divider is hidden along with the options card, so no orphan separator remains.
            m_content.findViewById<View>(R.id.option_count_container_divider)?.visibility = View.GONE
        }
        // Recurring
        val recurringInvestmentContainer = m_content.findViewById<View?>(R.id.recurring_investment_container)
        AccessibilityUtils.postButtonDelegate(recurringInvestmentContainer)
        // The recurring card appears only when the recurring investment manager has accounts.
        val shouldShowRecurring = RecurringInvestmentManager.getInstance().hasAccounts()
        if(shouldShowRecurring) {
            recurringInvestmentContainer?.setOnClickListener { recurringClickProcessing() }
            updateRecurringInvestmentData()
        }else {
            // Unlike the other lookups, this one uses !!, so the layout must contain
            // recurring_investment_container.
            recurringInvestmentContainer!!.visibility = View.GONE
            m_content.findViewById<View?>(R.id.recurring_investment_container_divider)?.visibility = View.GONE
        }

        // Round the end corners of the trades card if it is the last visible card
        setContainerBackground(m_content.findViewById(R.id.trades_count_container), !optionsEnabled && !shouldShowRecurring)
        // Round the end corners of the option card if the recurring card is hidden
        setContainerBackground(optionContainer, !shouldShowRecurring)

        // Search field
        m_searchField = m_content.findViewById<View>(R.id.search_symbols_click)
        m_searchField?.setOnClickListener { startSearchScreenForContractDetails() }

        // Recents list
        m_recentRecycler = m_content.findViewById(R.id.recents_list);
        // Add extra spacing decoration to the recents list
        m_recentRecycler?.addItemDecoration(RecentSpacingDecoration())

        // Company logo manager callback added
        CompanyLogoLoader.getInstance().addListener(m_companyLogoCallback)

        // Configure, set up, and update the scroll arrows
        configureScrollButtons()
        // requireContext throws if the fragment is not attached; the listener is removed in
        // onDestroyView.
        AccessibilityUtils.addStateListener(requireContext(), m_accessibiilityListener)
    }

    /**
     * Swaps the counters and trading buttons for the fund account card. Nothing in this class
     * shows them again.
     */
    fun updateOnFundAccount() {
        m_content.findViewById<View?>(R.id.orders_trades_count_container)?.visibility = View.GONE
        m_content.findViewById<View?>(R.id.trading_buttons)?.visibility = View.GONE

        m_content.findViewById<View?>(R.id.fund_account_container)?.visibility = View.VISIBLE
    }

    override fun updateFromRecord(record: Record) {
        // boolOrDefault turns a missing entry into false, so each conidExch with logo data is
        // requested once here.
        if (CoreUtils.isNotBlank(record.logoData()) && !MessageUtils.boolOrDefault(m_logoRequested[record.conidExch()], false)) {
            CompanyLogoLoader.getInstance().loadLogo(record, RECENT_COMPANY_LOGO_TYPE)
            m_logoRequested[record.conidExch()] = true
        }
        // Base handling runs after the logo request, whatever its outcome.
        super.updateFromRecord(record)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the logo callback added in initUI, so the loader stops notifying this fragment.
        CompanyLogoLoader.getInstance().removeListener(m_companyLogoCallback)
    }

    override fun onDestroyView() {
        // Removed before super.onDestroyView, while requireContext still resolves.
        AccessibilityUtils.removeStateListener(requireContext(), m_accessibiilityListener)
        super.onDestroyView()
    }

    /**
     * The base openContractDetails runs only through the callback of prepareContractDetails. If
     * the subscription is null, nothing opens.
     */
    override fun openContractDetails(data: Record) {
        (subscription as ImpactTradeLaunchpadSubscription?)?.prepareContractDetails(data) { super.openContractDetails(data) }
    }

    private fun setButtonDrawable(button: MaterialButton, drawable: Int) {
        button.setIconResource(drawable)
    }

    /**
     * A null counters object leaves all three fields unchanged.
     */
    override fun getCounterCallback() = RecurringInvestmentSubscription.CounterCallback { counters ->
        counters ?: return@CounterCallback
        m_content.findViewById<TextView?>(R.id.trades_count)?.text = counters.tradesCount()
        m_content.findViewById<TextView?>(R.id.orders_count)?.text = counters.ordersCount()
        m_content.findViewById<TextView?>(R.id.option_pos_item_count)?.let {
            val sell = counters.sellOptionsCount() ?: ""
            val buy = counters.buyOptionsCount() ?: ""

            // A missing side prints as empty: sell 2 with buy null shows "2 / ".
            it.text = "$sell / $buy"
        }
    }

    override fun updateRecurringInvestmentData() {
        // A count of 0 hides the number and shows the plus icon. A count of 3 shows "3" and hides
        // the icon.
        var cycle = RecurringInvestmentManager.getInstance().recurringInvestmentCount
        m_content.findViewById<TextView?>(R.id.recurring_investment_item_count)?.let {
            it.visibility = if (cycle != 0) View.VISIBLE else View.GONE
            it.text = cycle.toString()
        }
        m_content.findViewById<View?>(R.id.recurring_investment_plus_icon)?.let {
            it.visibility = if (cycle == 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * Rounded end corners mark the last visible card in the row; a null view is ignored.
     */
    private fun setContainerBackground(view: View?, roundEndCorners: Boolean) {
        view?.setBackgroundResource(
            if (roundEndCorners) R.drawable.impact_card_small_end_cornered else R.drawable.impact_card_rectangle_background
        )
    }

    override fun startSearchScreenForContractDetails() {
        // Opens the plain contract selection screen, then closes the sheet.
        startActivity(SelectContractIntents.newSelectContractIntent(requireActivity()))
        dismiss()
    }

    override fun showRecentPanel(index: Int, scrollToTop: Boolean) {
        // Base behaviour runs first; only index 0 with scrollToTop also expands the sheet.
        super.showRecentPanel(index, scrollToTop)
        // Make sure sheet is expanded if user scrolls to recents
        if (scrollToTop && index == 0) {
            // Get bottom sheet
            val dialog = dialog as BottomSheetDialog
            // The cast above throws if the dialog is not a BottomSheetDialog. If the container is
            // missing, the sheet keeps its state.
            val bottomSheet = dialog.findViewById<FrameLayout?>(R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                val behavior = BottomSheetBehavior.from(bottomSheet)
                
                // STATE_EXPANDED opens the sheet to full height, so the recents list is in view.
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }
}
