/*
 * Shows the outcome of a placed order and offers the follow-up actions: cancel, modify, view
 * trades, recurring investment and done. Order data comes from a PostTradeExperienceSubscription.
 * updateOrderData turns it into m_subscribeState, the status icon, texts and button visibility.
 * orderRequestFailed and onResumeGuarded both go through applyFailStateIfNeeded, which replaces
 * the screen with an error state. Navigation and dismissal use m_provider, so it must be set
 * before any button is tapped. Cancelling takes two steps: the cancel button opens dialog 12, and
 * confirming it runs cancelOrder through a ManualCancelHandler.
 */
package sab.gt.impact.orders.posttrade

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import app.activity.base.BaseActivity
import app.compat.AndroidResources
import app.shared.activity.base.BaseSubscription
import app.shared.activity.orders.ManualCancelHandler
import app.shared.activity.orders.OrderActivityBase
import app.shared.recurringinvestment.RecurringInvestmentManager

import account.Account
import control.Record
import dialog2.ConfirmDialog
import orders.OrdersListener
import posttrade.PostTradeExperienceSubscription
import sab.gt.activity.customereffortscore.BaseGarsaNorScoreBottomSheet
import sab.gt.app.R
import sab.gt.shared.orders.OrderStatus
import text.CoreUtils
import trading.activity.orders.BasePostTradeExperienceFragment
import utils.MessageUtils

class ImpactPostTradeExperienceFragment: BasePostTradeExperienceFragment<PostTradeExperienceSubscription>() {
    private lateinit var m_modifyOrder: View
    private lateinit var m_cancelOrder: View
    private lateinit var m_done: View
    private lateinit var m_transactionHistory: View
    private lateinit var m_recurringInvestment: View
    private lateinit var m_recurringInvestmentText: TextView
    private lateinit var m_recurringInvestmentNextOccurrence: TextView
    private lateinit var m_orderStatusDescription: TextView
    private lateinit var m_orderDescription: TextView
    private lateinit var m_sizeAndFills: TextView
    /**
     * Read from the fragment arguments in onViewCreatedGuarded; when true, both view setup and
     * updateOrderData keep the modify button hidden.
     */
    private var m_openedFromSwap = false

    /**
     * Supplies the hosting activity and the onDismiss callback; the button handlers do nothing
     * while it is null.
     */
    var m_provider: ActivityHost? = null

    /**
     * m_provider must be set before this is called, because a null result cannot be cast to the
     * non-null BaseActivity type.
     */
    override fun activity(): BaseActivity<*> { return m_provider?.activity() as BaseActivity<*> }
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.impact_post_trade_experience_fragment,container,false)
    }
    override fun onCreateDialog(id: Int, dialogData: Bundle?, activity: Activity): Dialog? {
        return when (id) {
            // Dialog 12 is the cancel confirmation opened by the cancel button; confirming runs
            // cancelOrder, and any other id goes to the base class.
            12 -> ConfirmDialog(activity, 12) { cancelOrder() }
            else -> super.onCreateDialog(id, dialogData, activity)
        }
    }

    override fun displayCESIfNeeded() {
        // The bottom sheet is hosted in this fragment's child fragment manager and is checked
        // against a fixed trigger id.
        BaseGarsaNorScoreBottomSheet.showIfTriggerMatches("367669969", childFragmentManager)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        getOrCreateSubscription(arguments)

        m_cancelOrder = view.findViewById(R.id.cancel_order)!!
        m_cancelOrder.setOnClickListener {
            showDialog(12)
        }

        // getBoolean returns false for a missing key, and the elvis operator covers null
        // arguments.
        m_openedFromSwap = arguments?.getBoolean("sab.gt.activity.impact.preview.opened_from_swap_order") ?: false
        m_modifyOrder = view.findViewById(R.id.modify_order)!!
        if (m_openedFromSwap) {
            m_modifyOrder.visibility = View.GONE
        } else {
            m_modifyOrder = view.findViewById(R.id.modify_order)!!
            m_modifyOrder.setOnClickListener {
                m_provider?.let {
                    // The provider is dismissed first, then the modify-order intent is started
                    // from its activity with the order-status-mode extra set to false.
                    it.onDismiss()
                    val intent = createModifyOrderIntent()
                        .putExtra("impact.orderedit.orderstatus_mode", false)
                    it.activity().startActivity(intent)
                }
            }
        }

        m_transactionHistory = view.findViewById(R.id.transaction_history)!!
        m_transactionHistory.setOnClickListener {
            // Nothing happens when there is no provider or it has no activity.
            m_provider?.activity()?.let {
                it.startActivity(createViewTradesIntent())
            }
        }

        m_recurringInvestment = view.findViewById(R.id.recurring_investment)!!
        m_recurringInvestmentText = view.findViewById(R.id.recurring_investment_text)!!
        m_recurringInvestmentNextOccurrence = view.findViewById(R.id.recurring_investment_next_occurrence)!!

        m_done = view.findViewById(R.id.done)!!
        m_done.setOnClickListener { m_provider?.onDismiss() }

        m_orderStatusDescription = view.findViewById(R.id.order_status_description)!!
        m_orderDescription = view.findViewById(R.id.order_description)!!
        m_sizeAndFills = view.findViewById(R.id.order_fill_quantity)!!
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // On every resume, the error layout is applied again if m_subscribeState is FAILED;
        // otherwise the views are left as they are.
        applyFailStateIfNeeded()
    }

    override fun loggerName() = "ImpactPostTradeExperienceFragment"

    /**
     * Returns true only when a subscription exists and reports the order as cancellable; otherwise
     * it logs why, including the order's reference, and returns false.
     */
    override fun cancelIsAllowed(): Boolean {
        val subscription = getSubscription()
        if (subscription != null) {
            if (subscription.isCancellable()) {
                return true
            } else {
                val orderDisplayModel = subscription.getOrder()
                MessageUtils.logWarning("cancel is NOT allowed: orderStatus=" + orderDisplayModel?.reference)
            }
        } else {
            MessageUtils.logWarning("cancel is NOT allowed: null subscription")
        }
        return false
    }

    override fun cancelStarted() {
        // Closes the subscription when a cancel begins; a null subscription is skipped.
        val subscription = getSubscription() as OrderActivityBase?
        subscription?.onClose()
    }

    override fun cancelOrderProcessor(): OrdersListener? { return getSubscription() }
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): PostTradeExperienceSubscription {
        // The incoming key is ignored and a new one comes from createSubscriptionKey. The first
        // extra value, if any, must be a Bundle, and an empty Bundle is used when there are no
        // extras.
        return PostTradeExperienceSubscription(createSubscriptionKey(), if (extraData.isNotEmpty()) extraData[0] as Bundle else Bundle())
    }

    private fun cancelOrder() {
        val handler = ManualCancelHandler(this)
        val subscription = getSubscription()
        val order = subscription?.getOrder()
        // Comparing with true also handles a null subscription or order. The order's allocation
        // must be an Account for the handler.
        if (order?.hasSource() == true) {
            handler.handleCancel(order.allocation as Account)
        } else {
            MessageUtils.logError("PostTradeExperienceFragment.cancelOrder failed: no activity or order data is missing")
        }
    }

    /**
     * For example, with the reference equal to the FILLED id, the icon is FILLED, trade history is
     * shown and modify is hidden. With PENDING_CANCEL, the order counts as cancelling: the icon is
     * CANCELLED and modify is hidden. The cancel button's visibility depends only on
     * OrderStatus.isOpen.
     */
    fun updateOrderData() {
        val subscription = getSubscription()
        val order = subscription?.getOrder()
        if (order?.hasSource() == true) {
            // Any order with a source moves the state to SUCCEEDED, even if the request had
            // earlier been marked FAILED.
            m_subscribeState = OrderStatusRequest.SUCCEEDED
            val orderStatus = CoreUtils.toText(order.reference)
            val isFilled = CoreUtils.stringsEqual(OrderStatus.FILLED.id, orderStatus)
            val isCancelled = CoreUtils.stringsEqual(OrderStatus.CANCELLED.id, orderStatus)
            val isCancelling = isCancelled || CoreUtils.stringsEqual(OrderStatus.PENDING_CANCEL.id, orderStatus)
            updateOrderStatusIcon(if (isFilled) OrderIconStatus.FILLED else if (isCancelling) OrderIconStatus.CANCELLED else OrderIconStatus.SUBMITTED)
            val note = CoreUtils.toText(order.note)
            // A non-blank order note takes priority over the generic "has status" text.
            if (CoreUtils.isNotBlank(note)) {
                m_orderStatusDescription.text = note
            } else {
                m_orderStatusDescription.text = String.format(AndroidResources.getString(R.string.ORDER_HAS_STATUS), orderStatus)
            }
            // Falls back to the sanitized symbol when the sanitized raw symbol is empty.
            var rawSymbol = CoreUtils.sanitize(order.rawSymbol)
            if (CoreUtils.isEmpty(rawSymbol)) {
                rawSymbol = CoreUtils.sanitize(order.symbol)
            }
            m_orderDescription.text = rawSymbol
            m_sizeAndFills.text = CoreUtils.toText(order.hedge)

            m_cancelOrder.visibility = if (OrderStatus.isOpen(orderStatus)) View.VISIBLE else View.GONE
            m_transactionHistory.visibility = if (isFilled) View.VISIBLE else View.GONE
            m_modifyOrder.visibility = if (m_openedFromSwap || isCancelling || isFilled) View.GONE else View.VISIBLE
        } else {
            // With no order data, an earlier failure keeps the failed icon, so a later empty
            // update cannot return the screen to loading.
            if (m_subscribeState == OrderStatusRequest.FAILED) {
                updateOrderStatusIcon(OrderIconStatus.FAILED)
            } else {
                m_subscribeState = OrderStatusRequest.SUBSCRIBED
                updateOrderStatusIcon(OrderIconStatus.LOADING)
            }
        }
    }

    private fun applyFailStateIfNeeded() {
        if (m_subscribeState == OrderStatusRequest.FAILED) {
            updateOrderStatusIcon(OrderIconStatus.FAILED)
            // Hides every order detail and action, leaving only the error text and the icon.
            m_orderStatusDescription.setText(R.string.ERR_ORDER_SUBMIT)
            m_orderDescription.visibility = View.GONE
            m_sizeAndFills.visibility = View.GONE
            m_cancelOrder.visibility = View.GONE
            m_modifyOrder.visibility = View.GONE
            m_transactionHistory.visibility = View.GONE
        }
    }

    override fun updateRecurringInvestment(record: Record?) {
        val showRecurringInvestment = showRecurringInvestment(record)
        m_recurringInvestment.visibility = if (showRecurringInvestment) View.VISIBLE else View.GONE
        // Visibility is always updated. The label, next date and click listener are set only when
        // there is a record and the manager has loaded data; otherwise the previous values stay.
        if (record != null && !RecurringInvestmentManager.getInstance().isLoadingOrEmpty) {
            // The text reads "manage" when an active investment exists for the record's contract
            // id, and "create" otherwise. The next-occurrence line is shown only in the "manage"
            // case.
            val recurringInvestment = RecurringInvestmentManager.getInstance().getEarliestActiveInvestment(record.contract.conId)
            m_recurringInvestmentText.text = AndroidResources.getString(if (recurringInvestment != null) R.string.RI_MANAGE else R.string.RI_CREATE_V2)
            m_recurringInvestmentNextOccurrence.visibility = if (recurringInvestment != null) View.VISIBLE else View.GONE
            m_recurringInvestmentNextOccurrence.text = RecurringInvestmentManager.formatNextMaturityDate(recurringInvestment)
            m_recurringInvestment.setOnClickListener { createOrModifyRecurringInvestment() }
        }
    }

    override fun updateFromRecord(record: Record) {
        super.updateFromRecord(record)
        // Refreshes the recurring-investment row after the base class handles each record.
        updateRecurringInvestment(record)
    }

    fun orderRequestFailed() {
        // The state must be set first, because applyFailStateIfNeeded changes the views only when
        // it is FAILED.
        m_subscribeState = OrderStatusRequest.FAILED
        applyFailStateIfNeeded()
    }

    companion object {
        /**
         * Returns a new instance with no arguments and no provider; m_provider is a public var
         * that the caller can assign.
         */
        fun create(): ImpactPostTradeExperienceFragment {
            return ImpactPostTradeExperienceFragment()
        }
    }
}
