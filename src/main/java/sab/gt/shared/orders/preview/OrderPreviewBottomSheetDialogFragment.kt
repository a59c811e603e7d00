/*
 * Shows an order preview in a bottom sheet and submits the order from it. onCreate obtains an
 * OrderEntryPresenter, either from the registry by key or a new one, and copies the fragment
 * arguments into it. onViewCreated binds the layout's views and calls onOrderPreview.
 * onOrderPreview then redraws every section from the presenter's previewResponse: balances,
 * details, clarification, cost and tax rows, errors and which screen is shown. The submit button
 * hands the presenter's order to Control. onOrderDone dismisses the sheet and routes to a status
 * sheet, an order activity or finishing the host.
 */
package sab.gt.shared.orders.preview

import app.client.SubscriptionManager
import sab.gt.impact.orders.OrderStatusBottomSheetDialogFragment
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import app.config.AppServices
import app.compat.AndroidResources
import app.contract.state.ContractSelectedParcelable
import app.activity.base.ActivityHost
import app.activity.base.FragmentDelegate
import app.activity.base.ISharedBaseActivity
import app.shared.activity.base.BaseSubscription
import app.shared.activity.orders.OrderDataParcelable
import app.shared.activity.orders.OrderRowViews
import shared.app.BaseTwsPlatform
import shared.app.CounterMgr
import app.shared.persistent.AppConfig
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.ui.component.LinkTextView
import app.shared.util.BaseUIUtil
import app.shared.util.LinksUtils
import app.shared.util.PermissionsManager

import control.AllowedFeatures
import control.Control
import control.SecurityEventType

import text.CoreUtils

import res.DimenRes
import res.LayoutIds
import res.StringIds2
import res.ViewIds

import orderentry.OrderEntryPresenter

import impact.state.OrderPreviewRequest

import orders.OrderRulesResponse
import orders.TimedLabel
import orders.parcel.OrderLabelParcel

import messages.InvalidDataException

import sab.gt.shared.orders.swap.SwapLegalDisclosuresBottomSheetFragment
import sab.gt.shared.orders.swap.SwapOrderLinksView

import utils.MessageUtils
import utils.TwsFullScreenDimBackgroundDialogFragment

class OrderPreviewBottomSheetDialogFragment : TwsBottomSheetDialogFragment(), ActivityHost {
    /**
     * Lifecycle delegate that the onAttach, onResume, onPause, onSaveInstanceState, onStop and
     * onDestroyView overrides forward to. It attaches and releases the presenter and reports the
     * activity for getActivityIfSafe.
     */
    private val m_logic = object : FragmentDelegate(this) {
        override fun shouldDetachSubscription() = true
    }
    /**
     * Stays null until getSubscription runs, which onCreate does first. onOrderPreview reads this
     * field directly, so it never creates a presenter and skips its redraw while this is null.
     */
    private var m_subscription : OrderEntryPresenter? = null
    /**
     * Set by the first createSubscriptionKey call and reused after that, so a later attach to an
     * activity does not change the key.
     */
    private var m_cachedSubscriptionKey : BaseSubscription.SubscriptionKey? = null
    private lateinit var m_contractClarificationText: TextView
    private lateinit var m_costImpactNonTaxableRow: View
    private lateinit var m_costImpactButton: View
    private lateinit var m_nonTaxableContainer: View
    private lateinit var m_loadingScreen: View
    private lateinit var m_impactSection: OrderRowViews
    /**
     * Label switches between submit_buy, submit_sell, submit_exchange and submit_swap in
     * updatePreviewDetails. It is shown only while a valid preview is on screen.
     */
    private lateinit var m_submitOrder: Button

    // swap specific
    private var m_openedFromSwapOrder = false
    private lateinit var m_content: View
    private lateinit var m_balancesDivider: View
    private lateinit var m_swapBalancesSection: View
    private lateinit var m_currentCash: TextView
    private lateinit var m_currentCashMargin: TextView
    private lateinit var m_postTradeCash: TextView
    private lateinit var m_postTradeCashMargin: TextView

    // order specific
    private lateinit var m_orderBalancesSection: View
    private lateinit var m_currentEquityWithLoan: TextView
    private lateinit var m_currentInitialMargin: TextView
    private lateinit var m_currentMaintenance: TextView
    private lateinit var m_postTradeEquityWithLoan: TextView
    private lateinit var m_postTradeInitialMargin: TextView
    private lateinit var m_postTradeMaintenance: TextView

    private lateinit var m_orderPreviewScreen: View
    private lateinit var m_orderDetail: OrderPreviewDetailView
    private lateinit var m_orderClarification: TextView
    private lateinit var m_previewErrorScreen: View
    private lateinit var m_previewErrorMessage: TextView
    private lateinit var m_closeButton: Button

    /**
     * Looked up only when the cross-currency disclosure view exists, so it stays null otherwise
     * and the delayed scroll in onOrderPreview does nothing.
     */
    private var m_scrollView: NestedScrollView? = null
    /**
     * Nullable because the inflated layout may not contain this view; every use goes through a
     * safe call.
     */
    private var m_crossCurrencyDislosure: LinkTextView? = null
    /**
     * Picks the exchange wording over the swap wording for the submit label and for the swap
     * disclaimer and legal disclosures.
     */
    private var m_isMFundExchange: Boolean = false

    override fun getActivityIfSafe(): FragmentActivity? = m_logic.fragmentActivity

    /**
     * The fast path returns the cached presenter without locking. Otherwise, inside the lock, it
     * checks the field again, asks the registry under this fragment's key, and only if nothing is
     * registered builds a new presenter. It needs the conidExchange argument, the side char and
     * Control's record for that conidEx. The result is stored so later calls return the same
     * instance.
     */
    override fun getSubscription(): OrderEntryPresenter {
        val existing = m_subscription
        if (null != existing) {
            return existing
        }
        // locate the registered subscription or create a new one from the arguments
        synchronized(this) {
            var subscription = m_subscription
            if (null == subscription) {
                subscription = locateSubscription()
                if (null == subscription) {
                    val args = requireArguments()
                    val conidEx = args.getString("sab.gt.activity.conidExchange")
                    val side = args.getChar("sab.gt.act.contractdetails.orderSide")
                    val key = createSubscriptionKey()
                    val record = Control.instance().getRecord(conidEx)
                    subscription = OrderEntryPresenter(key, record, side)
                }
                m_subscription = subscription
            }
            return subscription
        }
    }

    /**
     * Returns the existing subscription, or null if none is registered.
     */
    fun locateSubscription(): OrderEntryPresenter? {
        return SubscriptionManager.getSubscription(createSubscriptionKey()) as? OrderEntryPresenter
    }

    /**
     * The only way to show this sheet. It always uses one fixed tag, so
     * parentFragmentManager.findFragmentByTag can find it. Calling super reaches the parent
     * implementation directly, which skips the throwing overrides below.
     */
    fun show(manager: FragmentManager) {
        super.show(manager, "OrderPreviewBottomSheetDialogFragment")
    }

    fun showNow(manager: FragmentManager) {
        super.showNow(manager, "OrderPreviewBottomSheetDialogFragment")
    }

    /**
     * Overloads that take a caller-supplied tag or transaction throw, so callers cannot show the
     * sheet under a different tag.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        throw UnsupportedOperationException("Call show(manager: FragmentManager) instead.")
    }

    override fun showNow(manager: FragmentManager, tag: String?) {
        throw UnsupportedOperationException("Call showNow(manager: FragmentManager) instead.")
    }

    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        throw UnsupportedOperationException("Call show(manager: FragmentManager) instead.")
    }

    /**
     * Hides the divider and both the order and swap balance sections together, so none of them is
     * left showing on its own.
     */
    private fun hideBalances() {
        m_balancesDivider.visibility = View.GONE
        m_orderBalancesSection.visibility = View.GONE
        m_swapBalancesSection.visibility = View.GONE
    }

    /**
     * The work is posted to the UI thread, so callers on any thread can trigger a redraw. Within
     * the block, updateScreensVisibility runs after the section updates, and the old
     * preview-screen visibility is captured first so the code can detect the change.
     */
    fun onOrderPreview() {
        BaseTwsPlatform.postOnUiThread {
            val subscription = this.m_subscription
            if (null != subscription) {
                subscription.onUiUpdate()
            } else {
                MessageUtils.logInfo("OrderPreviewBottomSheetDialogFragment.onOrderPreview:skipp since subscription is missing or destroyed")
                return@postOnUiThread
            }

            // Snapshot taken before updateScreensVisibility so the block can tell whether the
            // preview screen has just turned visible.
            val visibility = m_orderPreviewScreen.visibility

            updateCashData()

            updatePreviewDetails()

            updateClarificationText()

            updateCostReportAndNonTaxableContainer()

            // The impact section is bound from the field directly. bind receives null when no
            // preview has arrived yet.
            m_impactSection.bind(m_subscription?.previewResponse)

            updateFailState()

            updateScreensVisibility()

            updateCrossCurrencyDisclosureMarginsIfNeeded()

            // Runs only on the change from hidden to VISIBLE, not on every redraw. The
            // disclosure's window position is read now, and the scroll waits 200 ms so the newly
            // shown layout is laid out first.
            m_crossCurrencyDislosure?.takeIf { visibility != m_orderPreviewScreen.visibility && m_orderPreviewScreen.visibility == View.VISIBLE }?.let {
                val currencyDisclosureCoordinates = intArrayOf(0, 0)
                it.getLocationInWindow(currencyDisclosureCoordinates)
                BaseTwsPlatform.postOnUiThreadDelayed({ m_scrollView?.scrollTo(currencyDisclosureCoordinates[0], currencyDisclosureCoordinates[1]) }, 200)
            }
        }
    }

   /**
    * Submit handler. When logged in, the presenter refreshes, supplies its own submit listener and
    * builds the order for Control.sendOrderRequest. If createOrder throws InvalidDataException,
    * the message goes to the same listener's fail, so the failure takes the normal reporting path.
    * When logged out, nothing is sent and submitInProgress is reset to false.
    */
   private fun transmitOrder() {
       val isLoggedIn = Control.instance().isLoggedIn
       val subscription = subscription

       if (isLoggedIn) {
           subscription.refresh()

           val listener = subscription.orderSubmitProcessor()

           try {
               Control.instance().sendOrderRequest(subscription.createOrder(), listener)
           } catch (e: InvalidDataException) {
               listener.fail(e.message)
           }
       } else {
           subscription.submitInProgress.set(false)
       }
   }

    /**
     * Fills the order balances from the preview. The three raw lists each hold one balance per
     * index: index 0 is the current value and index 2 is the post-trade value. For example,
     * cautions ["a","b","c"] shows "a" as current equity with loan and "c" as post-trade. All
     * sections are hidden when there is no preview, for swaps, or when any list is empty.
     */
    private fun updateCashData() {
        val preview = subscription.previewResponse

        if (null == preview) {
            hideBalances()
            return
        }

        // special handling for swaps
        if (m_openedFromSwapOrder) {
            m_balancesDivider.visibility = View.GONE
            m_swapBalancesSection.visibility = View.GONE
            m_orderBalancesSection.visibility = View.GONE
            return
        }

        // the preview's raw lists hold the ';'-split balance strings
        @Suppress("UNCHECKED_CAST") val cautions    = preview.cautions as List<String>
        @Suppress("UNCHECKED_CAST") val alerts      = preview.alerts as List<String>
        @Suppress("UNCHECKED_CAST") val reports     = preview.reports as List<String>

        if (!MessageUtils.hasEntries(cautions) || !MessageUtils.hasEntries(alerts) || !MessageUtils.hasEntries(reports)) {
            MessageUtils.logError("Order preview arrived without Balances data.")
            hideBalances()
            return
        }

        // for order, we show the order balances section
        m_balancesDivider.visibility = View.VISIBLE
        m_swapBalancesSection.visibility = View.GONE
        m_orderBalancesSection.visibility = View.VISIBLE

        // current (before simulating order)
        m_currentEquityWithLoan.text        = cautions[0]
        m_currentInitialMargin.text         = alerts[0]
        m_currentMaintenance.text           = reports[0]

        // post order
        m_postTradeEquityWithLoan.text       = cautions[2]
        m_postTradeInitialMargin.text        = alerts[2]
        m_postTradeMaintenance.text          = reports[2]
    }

    /**
     * The row is shown only when the preview's balanceNote is not blank, and the note is rendered
     * from HTML as spannable text. A null preview counts as blank and hides the row.
     */
    private fun updateClarificationText() {
        val preview = subscription.previewResponse
        val clarificationText = preview?.balanceNote

        BaseUIUtil.setVisibleOrGone(m_contractClarificationText, CoreUtils.isNotBlank(clarificationText))

        if (CoreUtils.isNotBlank(clarificationText)) {
            m_contractClarificationText.setText(BaseUIUtil.htmlToSpanned(clarificationText), TextView.BufferType.SPANNABLE)
        }
    }

    /**
     * Click listeners are attached only when their flag is true. The shared row is visible if
     * either child is. For example, a cost report with a taxable preview shows the row with only
     * the cost button. When both flags are false, the whole row is gone.
     */
    private fun updateCostReportAndNonTaxableContainer() {
        val subscription = subscription
        // Any null link in orderRules, priceIncrementRules or isCostReport counts as no cost
        // report.
        val isCostReport = subscription.orderRules?.priceIncrementRules?.isCostReport ?: false

        if (isCostReport) {
            m_costImpactButton.setOnClickListener {
                requestOrderPreviewWithIbkrCostReport()
            }
        }
        BaseUIUtil.setVisibleOrGone(m_costImpactButton, isCostReport)

        val isNonTaxable = subscription.previewResponse?.isFundSwapTaxFree() ?: false

        if (isNonTaxable) {
            m_nonTaxableContainer.setOnClickListener {
                showNonTaxableTooltip()
            }
        }
        BaseUIUtil.setVisibleOrGone(m_nonTaxableContainer, isNonTaxable)

        BaseUIUtil.setVisibleOrGone(
            m_costImpactNonTaxableRow,
            isNonTaxable || isCostReport
        )
    }

    /**
     * While the preview has no data, the cross-currency content gets top padding from
     * cross_currency_disclosure_padding. Once data is present, the top padding is 0. Left, right
     * and bottom padding are kept. Nothing changes while the preview is null or the view is
     * absent.
     */
    private fun updateCrossCurrencyDisclosureMarginsIfNeeded() {
        val preview = subscription.previewResponse
        preview?.let {
            val hasData = OrderPreviewRequest.OrderPreviewResponse.hasData(it)
            val contentView = m_content.findViewById<View?>(ViewIds.cross_currency_content)

            contentView?.setPadding(
                contentView.paddingLeft,
                if (hasData) 0 else AndroidResources.getDimensionPixels(DimenRes.cross_currency_disclosure_padding),
                contentView.paddingRight,
                contentView.paddingBottom
            )
        }
    }

    /**
     * Builds the error screen text on every redraw, even for a valid preview;
     * updateScreensVisibility decides whether it is seen. Comments come first, then errors, joined
     * by newlines. For example, comments ["x"] and errors ["y"] give "x\ny". With no messages at
     * all, the generic order_preview_failed string is used instead.
     */
    private fun updateFailState() {
        val preview = subscription.previewResponse
        val compoundMsg: String

        if (null == preview) {
            return
        }

        val allMsgs = preview.comments.toMutableList()

        if (MessageUtils.hasEntries(preview.errors)) {
            allMsgs.addAll(preview.errors)
        }

        compoundMsg = if (MessageUtils.hasEntries(allMsgs)) {
            allMsgs.joinToString("\n")
        } else {
            AndroidResources.getString(StringIds2.order_preview_failed)
        }

        // The text is linkified HTML, and the TextView has LinkMovementMethod set in
        // onViewCreated, so links in server messages can be tapped.
        m_previewErrorMessage.text = BaseUIUtil.linkifyHtml(compoundMsg)
    }

    /**
     * The swap path ignores the confirmation, which newSwapOrderPreviewInstance never supplies.
     * The order path labels the button from the confirmation's side: buy gives submit_buy, and
     * every other side gives submit_sell.
     */
    @Suppress("DEPRECATION")
    private fun updatePreviewDetails() {
        if(m_openedFromSwapOrder) {
            val actionId: Int
            val isExchange = m_isMFundExchange
            actionId = if(isExchange) StringIds2.submit_exchange else StringIds2.submit_swap
            m_submitOrder.setText(actionId)
            m_orderDetail.bindDetailedSubscription(subscription)
            m_orderClarification.visibility = View.GONE
        } else {
            val orderConfirmation = subscription.confirmation
            val side = orderConfirmation?.m_side?.code

            val sideType = SecurityEventType.fromChar(side)

            m_submitOrder.setText(
                if (sideType.isBuy) {
                    StringIds2.submit_buy
                } else {
                    StringIds2.submit_sell
                }
            )
            m_orderDetail.bindSubscription(subscription)

            val preview = subscription.previewResponse
            val orderClarification = preview?.orderSummary?.clarification

            // The order summary's clarification is shown as HTML only when present. Otherwise the
            // view is hidden so a stale clarification does not remain.
            if (null != orderClarification) {
                m_orderClarification.visibility = View.VISIBLE
                m_orderClarification.text = Html.fromHtml(orderClarification)
            } else {
                m_orderClarification.visibility = View.GONE
            }
        }
    }

    /**
     * Three states. With no preview, only the loading screen shows. With a valid preview, the
     * preview screen and submit button show. With an invalid preview, only the error screen shows,
     * whose close button dismisses the sheet. Submit is visible only in the valid state.
     */
    private fun updateScreensVisibility() {
        val preview = subscription.previewResponse

        if (null == preview) {
            m_loadingScreen.visibility = View.VISIBLE
            m_previewErrorScreen.visibility = View.GONE
            m_orderPreviewScreen.visibility = View.GONE

            m_submitOrder.visibility = View.GONE
        } else {
            m_loadingScreen.visibility = View.GONE

            if (preview.isValid) {
                m_previewErrorScreen.visibility = View.GONE
                m_orderPreviewScreen.visibility = View.VISIBLE

                m_submitOrder.visibility = View.VISIBLE

                // expand the bottom sheet to make sure all the content is visible
                (dialog as? BottomSheetDialog)?.let {
                    val bottomSheetBehavior = it.behavior
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            } else {
                m_previewErrorScreen.visibility = View.VISIBLE
                m_orderPreviewScreen.visibility = View.GONE
                m_submitOrder.visibility = View.GONE
            }
        }
    }

    fun confirmationDialog(): Dialog? = subscription.createWarningDialog()

    /**
     * Key text joins the fixed prefix, the conidExchange argument and the target conidex argument
     * with colons. For example, "A" and "B" give "OrderPreviewBottomSheetDialogFragment:A:B". When
     * attached, the key also nests the host's own key, and a host that is not an
     * ISharedBaseActivity throws on the cast.
     */
    override fun createSubscriptionKey(): BaseSubscription.SubscriptionKey {
        if(null != this.m_cachedSubscriptionKey)
            return this.m_cachedSubscriptionKey!!

        val keyText =  "OrderPreviewBottomSheetDialogFragment:${requireArguments().getString("sab.gt.activity.conidExchange")}:${requireArguments().getString("sab.gt.activity.impact.preview.target_conidex", "")}"

        this.m_cachedSubscriptionKey = if (null != activity) {
            BaseSubscription.SubscriptionKey(keyText, (activity as ISharedBaseActivity).createSubscriptionKey())
        } else {
            BaseSubscription.SubscriptionKey(keyText)
        }

        return m_cachedSubscriptionKey!!
    }

    /**
     * ActivityHost lookups search only the inflated sheet. m_content is lateinit, so a call before
     * onCreateViewGuarded throws.
     */
    override fun findViewById(id: Int): View? {
        return m_content.findViewById(id)
    }

    override fun getFragment(): Fragment {
        return this
    }

    /**
     * The pending flag is set before the permission request. When requestStoragePermissions
     * returns false, the flag is cleared and the cost-report preview is requested at once.
     * Otherwise only an error is logged, and the flag stays set for storagePermissionsChanged to
     * act on.
     */
    private fun requestOrderPreviewWithIbkrCostReport() {
        subscription.setPendingPreview(true)
        if (!PermissionsManager.requestStoragePermissions(activity as Activity)) {
            subscription.setPendingPreview(false)
            subscription.requestCostReportPreview(null)
        } else {
            MessageUtils.logError("BaseOrderEditFragment.requestOrderPreviewWithAcmeEuCostReport: no external storage permission")
        }
    }

    private fun showNonTaxableTooltip() {
        BaseUIUtil.showPopupText(
            m_nonTaxableContainer,
            AndroidResources.getFormattedString(StringIds2.non_taxable_tooltip, subscription.symbol)
        )
    }

    companion object {
        @JvmStatic
        fun newOrderPreviewInstance(bundle: Bundle) : OrderPreviewBottomSheetDialogFragment {
            val fragment = OrderPreviewBottomSheetDialogFragment()
            fragment.arguments = bundle
            return fragment
        }

        @JvmStatic
        fun newSwapOrderPreviewInstance(
            conidEx: String,
            targetConidEx: String,
            symbol: String,
            orderData: OrderDataParcelable,
            orderRules: OrderRulesResponse,
            contractDetails: ContractSelectedParcelable,
            action: Char,
            isExchange: Boolean
        ): OrderPreviewBottomSheetDialogFragment {
            val bundle = Bundle()
            bundle.putString("sab.gt.activity.conidExchange", conidEx)
            bundle.putString("sab.gt.activity.impact.preview.target_conidex", targetConidEx)
            bundle.putString("sab.gt.activity.symbol", symbol)
            bundle.putBoolean("sab.gt.act.contractdetails.orderClose", false)
            bundle.putBoolean("sab.gt.activity.impact.preview.opened_from_swap_order", true)
            bundle.putBoolean("sab.gt.mfund.exchange.disclosure.isexchange", isExchange)
            bundle.putParcelable("sab.gt.act.order.orderData", orderData)
            bundle.putParcelable("sab.gt.act.order.orderRules", TimedLabel(orderRules.rawData(), orderRules.timestamp))
            bundle.putParcelable("sab.gt.contractdetails.data", contractDetails)
            bundle.putChar("sab.gt.act.contractdetails.orderSide", action)
            bundle.putString("sab.gt.act.contractdetails.orderOrigin", "SwapPositions")

            val fragment = OrderPreviewBottomSheetDialogFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

	override fun onAttach(activity: Context) {
        super.onAttach(activity)

        m_logic.attachSubscription()
    }

    /**
     * getSubscription runs before the arguments are read, so the presenter exists when its fields
     * are assigned below. If the presenter came from the registry, these assignments overwrite its
     * values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        getSubscription()

        // obtain contract conidEx and order parameters from the arguments
        arguments?.let {
            m_openedFromSwapOrder = it.getBoolean(
                "sab.gt.activity.impact.preview.opened_from_swap_order",
                false
            )
            m_isMFundExchange = it.getBoolean("sab.gt.mfund.exchange.disclosure.isexchange", false)
            // conidExchange, order data and order rules are required. A missing one throws here.
            // the order's contract (conidEx is the swap's target, below)
            subscription.conid = it.getString("sab.gt.activity.conidExchange")!!
            subscription.symbol = it.getString("sab.gt.activity.symbol")
            subscription.orderChar = it.getChar("sab.gt.act.contractdetails.orderSide")
            subscription.setTargetConidex(it.getString("sab.gt.activity.impact.preview.target_conidex"))
            subscription.setClose(it.getBoolean("sab.gt.act.contractdetails.orderClose"))
            subscription.orderData = it.getParcelable<OrderDataParcelable>("sab.gt.act.order.orderData")!!
            // From API 33 the typed getParcelable overload is used, and older versions use the
            // deprecated untyped one. Both assert non-null, so missing order rules throw here.
            subscription.orderRules = OrderRulesResponse.fromResponse(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    it.getParcelable(
                        "sab.gt.act.order.orderRules",
                        TimedLabel::class.java
                    )!!
                else
                    @Suppress("DEPRECATION") it.getParcelable<TimedLabel>(
                        "sab.gt.act.order.orderRules"
                    )!!
            )
            subscription.selectedContract = it.getParcelable<ContractSelectedParcelable>("sab.gt.contractdetails.data")
            subscription.confirmation = it.getParcelable<OrderLabelParcel?>("sab.gt.activity.impact.preview.order_preview_header_params")
            subscription.setOrderOrigin(it.getString("sab.gt.act.contractdetails.orderOrigin"))
        }
    }

    /**
     * Only ids 13 and 16 produce a dialog, built by the presenter; every other id returns null.
     */
    override fun onCreateDialog(id: Int, savedInstanceState: Bundle?, context: Activity): Dialog? {
        return when (id) {
            13 -> {
                confirmationDialog()
            }

            16 -> {
                warningDialog()
            }

            else -> null
        }
    }

    /**
     * Inflates the sheet and keeps it as m_content for findViewById. The estimated-cash stub is
     * inflated only when the cross-currency flag argument is true, and a missing key reads as
     * false.
     */
    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(LayoutIds.order_preview_bottom_sheet, container, false)

        m_content = view

        val args = arguments

        if (null != args) {
            // show the estimated available cash label when requested
            val needToDisplayCashConsumptionAmount: Boolean =
                args.getBoolean("shared.activity.oe.cross.currency.available_cash_estimated")

            if (needToDisplayCashConsumptionAmount) {
                val viewStubCurrencyOrderAmountEstimated =
                    m_content.findViewById<ViewStub>(ViewIds.cash_estimated_stub)
                viewStubCurrencyOrderAmountEstimated.layoutResource = LayoutIds.available_cash_estimated
                viewStubCurrencyOrderAmountEstimated.inflate()
            }
        }

        return m_content
    }

    override fun onDestroyView() {
        super.onDestroyView()

        m_logic.releaseSubscription()
    }

    /**
     * The dim background fragment is found by its tag and dismissed with state loss allowed,
     * because a dismissal can come after state has been saved.
     */
    override fun onDismiss(dialog: DialogInterface) {
        ((parentFragmentManager.findFragmentByTag("TwsFullScreenDimBackgroundDialogFragment")) as? TwsFullScreenDimBackgroundDialogFragment)?.dismissAllowingStateLoss()
        // this preview is done: the next Preview of the ticket asks the server again, not the registry's old answer
        m_subscription?.cleanUp(true)

        super.onDismiss(dialog)
    }

    /**
     * Dismisses first, then writes the order id, side, conidEx and selected contract into this
     * fragment's own argument bundle and passes that bundle on. Internal-build swaps get a status
     * sheet only when postOrderStatusScreen is set. Otherwise, with that setting the order
     * activity starts and the host finishes; without it, the submit counter is increased and the
     * host finishes.
     */
    fun onOrderDone(conidEx: String?, id: Long, orderSide: Char) {
        dismiss()

        val bundle = requireArguments()
        bundle.putLong("sab.gt.act.order.orderId", id)
        bundle.putChar("sab.gt.act.contractdetails.orderSide", orderSide)
        bundle.putString("sab.gt.activity.conidExchange", conidEx)
        bundle.putParcelable("sab.gt.contractdetails.data", subscription.selectedContract)
        if (m_openedFromSwapOrder && AllowedFeatures.isInternalBuild()) {
            if (AppConfig.INSTANCE.postOrderStatusScreen) {
                val orderStatusDialog =
                    OrderStatusBottomSheetDialogFragment.newInstance(bundle)
                orderStatusDialog.show(parentFragmentManager, "")
            }
        } else {
            if (AppConfig.INSTANCE.postOrderStatusScreen) {
                val intent = Intent(context, AppServices.navigator().orderActivityClass())
                intent.putExtras(bundle)
                requireContext().startActivity(intent)
                activity?.finish()
            } else {
                CounterMgr.increaseCount(CounterMgr.CounterType.ORDER_SUBMIT)
                activity?.finish()
            }
        }
    }

    override fun onPause() {
        super.onPause()

        m_logic.onSaveState()
    }

    override fun onPrepareDialog(id: Int, dialog: Dialog, args: Bundle?): Boolean {
        return false
    }

    override fun onResultCancel() {
    }

    override fun onResume() {
        super.onResume()

        m_logic.onResumeSubscription()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        m_logic.onStopSubscription()
    }

    override fun onStop() {
        super.onStop()

        m_logic.onDestroyHook()
    }

    /**
     * Binds every lateinit view before the final onOrderPreview call, because the posted redraw
     * reads them all. Optional views such as the disclosure and scroll view are looked up with
     * nullable handling.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        m_crossCurrencyDislosure = view.findViewById(ViewIds.cross_currency_disclosure)

        m_crossCurrencyDislosure?.let {
            it.setText(BaseUIUtil.htmlToSpanned(AndroidResources.getString(StringIds2.cross_currency_disclosure)), TextView.BufferType.SPANNABLE)
            // Tapping a link in the disclosure opens the FAQ entry for automatic currency
            // conversion rather than following the raw link.
            it.linkClickCallback({
                LinksUtils.openFaqByIndex("disclosure_auto_curr_conv", StringIds2.disclosure_auto_currency_conversion)
            }, true)

            m_scrollView = m_content.findViewById(ViewIds.scroll_view)
        }

        // loading screen & order detail screen
        m_loadingScreen = view.findViewById(ViewIds.loading_screen)

        m_orderPreviewScreen = view.findViewById(ViewIds.order_preview_screen)
        m_orderDetail = view.findViewById(ViewIds.order_detail)
        m_orderClarification = view.findViewById(ViewIds.order_clarification)

        val balancesSection = view.findViewById<View?>(ViewIds.impact_section)
        m_impactSection = OrderRowViews(view, balancesSection)
        m_contractClarificationText = view.findViewById(ViewIds.contract_clarification)
        m_costImpactNonTaxableRow = view.findViewById(ViewIds.cost_impact_non_taxable_row)
        m_costImpactButton = m_costImpactNonTaxableRow.findViewById(ViewIds.cost_impact_button)
        m_nonTaxableContainer = m_costImpactNonTaxableRow.findViewById(ViewIds.non_taxable_container)

        // submit button
        m_submitOrder = view.findViewById(ViewIds.submit_order)
        m_submitOrder.setOnClickListener { transmitOrder() }

        // The swap flag was read in onCreate, so this check sees the argument value. The
        // disclaimer callback opens the legal disclosures sheet with the same exchange-or-swap
        // choice.
        if(m_openedFromSwapOrder) {
            val swapLinksView: SwapOrderLinksView = view.findViewById(ViewIds.swap_links)
            swapLinksView.bindDisclaimer(
                m_isMFundExchange,
                AllowedFeatures.isImpactOnly(),
                false
            ) {
                SwapLegalDisclosuresBottomSheetFragment.show(
                    parentFragmentManager,
                    m_isMFundExchange
                )
            }
            swapLinksView.visibility = View.VISIBLE
        }

        // balances divider
        m_balancesDivider = view.findViewById(ViewIds.balances_divider)

        // swap - specific: cash balances
        m_swapBalancesSection = view.findViewById(ViewIds.swap_balances_section)
        // These swap cash views are bound even though updateCashData keeps the swap section
        // hidden.
        m_currentCash               = m_swapBalancesSection.findViewById(ViewIds.current_cash)
        m_currentCashMargin         = m_swapBalancesSection.findViewById(ViewIds.current_cash_margin)
        m_postTradeCash             = m_swapBalancesSection.findViewById(ViewIds.post_trade_cash)
        m_postTradeCashMargin       = m_swapBalancesSection.findViewById(ViewIds.post_trade_cash_margin)

        m_orderBalancesSection = view.findViewById(ViewIds.order_balances_section)
        m_currentEquityWithLoan     = m_orderBalancesSection.findViewById(ViewIds.current_equity_with_loan)
        m_currentInitialMargin      = m_orderBalancesSection.findViewById(ViewIds.current_initial_margin)
        m_currentMaintenance        = m_orderBalancesSection.findViewById(ViewIds.current_maintenance)
        m_postTradeEquityWithLoan   = m_orderBalancesSection.findViewById(ViewIds.post_trade_equity_with_loan)
        m_postTradeInitialMargin    = m_orderBalancesSection.findViewById(ViewIds.post_trade_initial_margin)
        m_postTradeMaintenance      = m_orderBalancesSection.findViewById(ViewIds.post_trade_maintenance)

        m_previewErrorScreen = view.findViewById(ViewIds.preview_error_screen)
        val errorTextView = m_previewErrorScreen.findViewById<TextView>(ViewIds.preview_error_message)
        errorTextView.movementMethod = LinkMovementMethod.getInstance()
        m_previewErrorMessage = errorTextView
        m_closeButton = m_previewErrorScreen.findViewById(ViewIds.close_button)
        m_closeButton.setOnClickListener { dismiss() }
        BaseUIUtil.setHeaderText(m_content.findViewById(ViewIds.header_title))


        // Draws the first state from whatever preview the presenter already holds. With none yet,
        // this shows the loading screen.
        onOrderPreview()
    }

    /**
     * Runs the task on the UI thread through the fragment delegate.
     *
     * @param task Code to run on UI thread
     */
    fun runOnUiThread(task: Runnable): Boolean =
            m_logic.runOnUiThreadSafely(task)

    /**
     * Retries the cost-report request only when permission was granted and a request is still
     * pending. The retry is posted to the UI thread.
     */
    override fun storagePermissionsChanged(isGranted: Boolean) {
        super.storagePermissionsChanged(isGranted)
        if(isGranted && subscription.isPendingPreview()) {
            BaseTwsPlatform.postOnUiThread {
                requestOrderPreviewWithIbkrCostReport()
            }
        }
    }

    fun warningDialog(): Dialog? = subscription.createErrorDialog()
}
