/*
 * Shows the live orders of one contract as a section inside a parent contract-details fragment,
 * and keeps a shared header view model and an optional order bottom sheet in step with them.
 * onAttach must build the section logic and record first, because the subscription key, the
 * subscription and the subscription manager all come from fragmentLogic(), which throws until
 * then. While the fragment is resumed, a runnable registered on the subscription's order list
 * recomputes the header counts, updates visibility and pushes fresh rows into the sheet tagged
 * "ORDER_SHEET". A click on a live order sends a recurring investment request, opens the order
 * edit screen or opens that sheet, and dialog id 12 confirms a cancel started from the sheet.
 */
package sab.gt.activity.contractdetails4.section.orders

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import app.orders.ui.BaseListState
import app.orders.ui.RecurringRow
import app.orders.ui.OrderRow as UiOrderRow

import app.contractdetails.orders.ContractJaltaVioSubscription
import app.bratalia.OrdersTable
import app.compat.AndroidResources
import app.shared.activity.base.BaseSubscription
import app.shared.activity.orders.OrderUtils
import app.shared.recurringinvestment.RecurringInvestmentManager
import app.shared.util.BaseUIUtil
import app.shared.util.ContractUiUtils

import control.Control

import orders.OrderRecord2
import orders.OrderTypeToken
import orders.list.FilteredOrdersLogic
import orders.list.OrderRow

import text.CoreUtils

import sab.gt.app.R
import app.activity.contractdetails.BottomSheetToHeaderViewModel
import app.activity.contractdetails.ContractDetailsState
import app.activity.contractdetails.ContractDetailsOrderBottomSheet
import app.activity.contractdetails.ContractDetailsOrdersTable
import app.activity.contractdetails.SubscriptionRegistry
import sab.gt.activity.contractdetails4.ContractDetails4Fragment
import sab.gt.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import trading.activity.orders.CompactOrderRowColumn
import trading.activity.orders.OrderActionsViewModel
import trading.activity.orders.PostTradeExperienceFragment
import sab.gt.activity.orders.posttrade.PostTradeExitStrategyUtil
import sab.gt.impact.contractdetails3.sections.BaseContractDetailsOrdersFragment
import sab.gt.impact.contractdetails3.sections.ContractDetailsOrderSubscription

class ContractDetails4OrdersSectionFragment : BaseContractDetailsOrdersFragment(), ContractDetails4Fragment {
    /**
     * Stays null until onAttach, so any call that reaches fragmentLogic() before attach throws
     * IllegalStateException.
     */
    private var fragLogic: ContractDetails4SectionFragLogic? = null

    // Refreshes the header order counts and the open order sheet whenever the live orders change
    private val m_extraListener = Runnable {
        val da = getOrCreateSubscription().jaltaVio
        val activeOrders: MutableList<UiOrderRow> = ArrayList()
        val it = da.items.iterator()
        while (it.hasNext()) {
            val baseRow = it.next()
            // Only UiOrderRow items that carry a non-null order are collected for the sheet; other
            // row kinds in the list are skipped.
            if (baseRow is UiOrderRow) {
                val row = baseRow
                if (row.order != null) {
                    activeOrders.add(row)
                }
            }
        }
        // m_record!! relies on onAttach having set it. Recurring investments are not in the order
        // list, so their count is added to the all and active totals but not to completed: 3
        // listed orders (1 completed, 2 active) plus 2 recurring gives counts 5, 1, 4.
        val recurrentActiveOrders = RecurringInvestmentManager.getInstance().getCurrentInvestmentsForConId(this.m_record!!.descriptorInfo.conid)
            .size
        m_headerViewModel.orderCounts.value = BottomSheetToHeaderViewModel.OrderCounts(
            ContractUiUtils.countAllOrders(da) + recurrentActiveOrders,
            ContractUiUtils.countCompletedOrders(da),
            ContractUiUtils.countActiveOrders(da) + recurrentActiveOrders
        )
        // Runs after the counts are published because handleVisibility reads orderCounts to decide
        // whether to hide the list.
        handleVisibility()
        updateOrderBottomSheetIfNeeded(activeOrders)
    }
    /**
     * Set in onCreateViewGuarded from the parent fragment's ViewModelProvider, so the header and
     * this section share one instance; handleVisibility must not run before that.
     */
    private lateinit var m_headerViewModel: BottomSheetToHeaderViewModel
    /**
     * View references are cleared in onDestroyViewGuarded so they do not outlive the view.
     */
    private var m_listContainer: View? = null
    private var m_sectionDivider: View? = null
    private var m_sectionTitle: View? = null

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?,
    ): ContractDetailsOrderSubscription {
        return ContractJaltaVioSubscription(key, fragmentLogic(), fragmentLogic().contractData)
    }

    override fun getLayoutResId(): Int {
        return R.layout.contract_details_4_orders_section
    }

    override fun createSubscriptionKeyImpl(
        cls: String,
        baseKey: BaseSubscription.SubscriptionKey?,
        i: Int,
    ): BaseSubscription.SubscriptionKey {
        // Suffixes the class name with the contract's conidExchange, as "cls_<conidExchange>", so
        // each contract gets its own subscription key.
        return super.createSubscriptionKeyImpl(
            "${cls}_${fragmentLogic().conidExchange}",
            baseKey,
            i
        )
    }

    override fun subscriptionManager(): SubscriptionRegistry? {
        return fragmentLogic().subscriptionManager
    }

    override fun onCreateViewGuarded(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View {
        val inflate: View = super.onCreateViewGuarded(layoutInflater, viewGroup, bundle)
        val parentFragment: Fragment = requireParentFragment()
        m_headerViewModel = ViewModelProvider(parentFragment).get(BottomSheetToHeaderViewModel::class.java)
        return inflate
    }

    override fun removeDivider(): Boolean {
        return true
    }

    override fun onViewCreatedGuarded(view: View, bundle: Bundle?) {
        super.onViewCreatedGuarded(view, bundle)
        m_sectionTitle = view.findViewById<View?>(R.id.section_title)
        m_sectionDivider = view.findViewById<View?>(R.id.section_divider)
        m_listContainer = view.findViewById<View?>(R.id.list_container)
        // A title mode change re-runs handleVisibility; observing with viewLifecycleOwner ties the
        // observer to the view's lifetime.
        m_headerViewModel.titleMode.observe(viewLifecycleOwner) { mode: BottomSheetToHeaderViewModel.TitleMode? -> this.handleVisibility() }
    }

    override fun onDestroyViewGuarded() {
        m_sectionTitle = null
        m_sectionDivider = null
        m_listContainer = null
        super.onDestroyViewGuarded()
    }

    override fun onResumeGuarded() {
        // The listener is added here and removed in onPauseGuarded, so order updates reach the
        // header and sheet only while resumed.
        getOrCreateSubscription().jaltaVio.addPendingAction(m_extraListener)
        val openBottomSheet: ContractDetailsOrderBottomSheet? =
            childFragmentManager.findFragmentByTag("ORDER_SHEET") as ContractDetailsOrderBottomSheet?
        val row = (getSubscription() as ContractJaltaVioSubscription?)?.row
        // A sheet restored by the child fragment manager is re-initialised from the row the
        // subscription remembered when it was opened.
        if (openBottomSheet != null && row != null) {
            initSheetFromOrder(row, openBottomSheet)
        }
        super.onResumeGuarded()
    }

    override fun onPauseGuarded() {
        getOrCreateSubscription().jaltaVio.removePendingAction(m_extraListener)
        super.onPauseGuarded()
    }

    /**
     * Acts only when the activity is available, a sheet is shown and the subscription remembers a
     * row; every row whose order id matches that row updates the sheet's order, followed by the
     * full list of non-null records.
     */
    private fun updateOrderBottomSheetIfNeeded(orders: List<UiOrderRow>) {
        if (this.activityIfSafe != null) {
            val sheet = childFragmentManager.findFragmentByTag("ORDER_SHEET")
            val orderBase =
                (this.subscription as ContractJaltaVioSubscription?)?.row
            if (sheet != null && orderBase != null) {
                for (candidate in orders) {
                    if (CoreUtils.objectsEqual(candidate.orderId(), orderBase.orderId())) {
                        val orderSheet: ContractDetailsOrderBottomSheet =
                            sheet as ContractDetailsOrderBottomSheet
                        orderSheet.updateOrder(candidate)
                        val ordersList: MutableList<OrderRecord2> = ArrayList()
                        for (order in orders) {
                            val record: OrderRecord2? = order.order
                            if (record != null) {
                                ordersList.add(record)
                            }
                        }
                        orderSheet.updateOrders(ordersList)
                    }
                }
            }
        }
    }

    /**
     * Each missing input (row, contract data, order record) is logged and the sheet is left
     * untouched. Otherwise the exit-strategy availability is built from status, whether a limit
     * price exists, the time-in-force token, the contract record, stop loss and auto-routing, and
     * the sheet receives the row, all orders, and whether that availability is AVAILABLE.
     */
    private fun initSheetFromOrder(
        row: UiOrderRow?,
        sheet: ContractDetailsOrderBottomSheet,
    ) {
        if (row == null) {
            logger().err(".initSheetFromOrder can't init Order bottom sheet due row is null")
            return
        }
        val contractData: ContractDetailsState? = this.fragLogic?.contractData
        if (contractData == null) {
            logger().err(".initSheetFromOrder can't init Order bottom sheet due CD data is null")
            return
        }
        val baseOrderRecord: OrderRecord2? = row.order
        if (baseOrderRecord == null) {
            logger().err(".initSheetFromOrder can't initialize bottom sheet. Record is null")
            return
        }
        val stopLoss = baseOrderRecord.stopLoss
        val limitPrice: Double? = baseOrderRecord.limitPrice
        val hasLimitPrice = limitPrice != null
        val tokenFromKey = OrderTypeToken.fromKey(baseOrderRecord.timeInForce)
        val orderSubmitType = row.status()
        val record = m_record
        val exitStrategyAvailability: PostTradeExperienceFragment.OrderActionItem =
            PostTradeExitStrategyUtil.buildExitStrategyAvailability(
                orderSubmitType,
                hasLimitPrice,
                tokenFromKey,
                record,
                stopLoss,
                baseOrderRecord.isAutoRouted
            )
        sheet.updateOrder(row)
        // Assumes the list logic is FilteredOrdersLogic, otherwise the cast throws; if ordersById
        // is null, updateOrders receives null.
        val v = (getOrCreateSubscription().jaltaVio.logic as FilteredOrdersLogic).orderModel
            .ordersById
        val ordersList: MutableList<OrderRecord2>? =
            v?.values?.toMutableList()
        sheet.updateOrders(ordersList)
        sheet.initOrder(
            row,
            contractData,
            exitStrategyAvailability.availability == OrderActionsViewModel.OrderActionAvailability.AVAILABLE
        )
    }

    /**
     * Rows use the compact column layout with this section's own row layout.
     */
    override fun createOrdersAdapter(ordersModel: BaseListState): OrdersTable {
        return ContractDetailsOrdersTable(
            this.activity,
            ordersModel,
            this,
            CompactOrderRowColumn(
                CompactOrderRowColumn.CompactOrderRowViewHolder.CompactOrderRowViewHolderParams()
            ),
            R.layout.contract_details_4_order_row
        )
    }

    override fun loggerName(): String {
        return "ContractDetails4OrdersSectionFragment"
    }

    fun fragmentLogic(): ContractDetails4SectionFragLogic {
        val fragmentLogic: ContractDetails4SectionFragLogic? = this.fragLogic
        if (fragmentLogic != null) {
            return fragmentLogic
        }
        throw IllegalStateException("Fragment logic was not initialized")
    }

    override fun onAttach(activity: Context) {
        // Built before super.onAttach so that anything the base class triggers during attach can
        // already read the logic and m_record; requireArguments throws if the fragment has no
        // arguments.
        val fragLogic = ContractDetails4SectionFragLogic(requireArguments(), this)
        this.m_record = fragLogic.contractData.record
        this.fragLogic = fragLogic
        super.onAttach(activity)
    }

    @Suppress("DEPRECATION")
    override fun onCreateDialog(i: Int, bundle: Bundle?, activity: Activity): Dialog? {
        // For dialog 12 with a sheet present, the sheet is flagged as showing the confirm dialog;
        // Yes removes the dialog and cancels the order, No removes it and clears the flag. Without
        // a sheet the request falls through to the base class.
        if (12 == i) {
            val bottomSheet =
                childFragmentManager.findFragmentByTag("ORDER_SHEET") as ContractDetailsOrderBottomSheet?
            if (bottomSheet != null) {
                bottomSheet.confirmCancelOrderDialogActive(true)
                return BaseUIUtil.createYesNoDialog(
                    activity,
                    AndroidResources.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER),
                    R.string.YES,
                    R.string.NO,
                    Runnable {
                        activity.removeDialog(12)
                        bottomSheet.run {
                            cancelOrder()
                        }
                    },
                    Runnable {
                        activity.removeDialog(12)
                        bottomSheet.run {
                            confirmCancelOrderDialogActive(false)
                        }
                    }
                )
            }
        }
        return super<BaseContractDetailsOrdersFragment>.onCreateDialog(i, bundle, activity)
    }

    override fun onLiveOrderClick(row: UiOrderRow) {
        val activity = this.activityIfSafe
        if (activity == null) {
            logger().err("onLiveOrderClick Error occurred. Activity is null")
            return
        }
        // Recurring rows bypass the order record path and go straight to a recurring investment
        // request by id and account.
        if (row is RecurringRow) {
            RecurringInvestmentManager.sendRecurringInvestmentRequest(
                activity,
                row.investment.investmentId,
                row.investment.accountNumber
            )
        } else {
            val record = row.order
            if (record != null) {
                // An order without an instrument key cannot be displayed, so the user gets a short
                // toast and nothing opens.
                if (CoreUtils.isEmpty(record.instrumentKey)) {
                    logger().err(".onLiveOrderClick Click on order without conidExch: $record")
                    Toast.makeText(
                        activity,
                        AndroidResources.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                // Only statuses that allow cancelling go further: cancelable records open the edit
                // screen, the rest open the bottom sheet.
                if (OrderUtils.canCancelOrder(record.statusFilter)) {
                    if (record.isCancelable) {
                        openOrderEditActivity(record, null)
                    } else if (!childFragmentManager.isStateSaved) {
                        val orderSheet =
                            ContractDetailsOrderBottomSheet()
                        initSheetFromOrder(row, orderSheet)
                        orderSheet.show(
                            childFragmentManager, "ORDER_SHEET"
                        )
                        val orderSubscription: ContractJaltaVioSubscription? =
                            this.subscription as ContractJaltaVioSubscription?
                        orderSubscription?.row = row
                    } else {
                        logger().err(".onLiveOrderClick bottom sheet dialog was not shown due childFragmentManager has been saved")
                    }
                }
            } else {
                logger().err(".onLiveOrderClick can't open order. Record is null")
            }
        }
    }

    fun handleVisibility() {
        // Outside orders mode the title, list and divider are all shown.
        if (!m_headerViewModel.isOrdersMode()) {
            BaseUIUtil.setVisibleOrGone(m_sectionTitle, true)
            BaseUIUtil.setVisibleOrGone(m_listContainer, true)
            BaseUIUtil.setVisibleOrGone(m_sectionDivider, true)
            return
        }
        BaseUIUtil.setVisibleOrGone(m_sectionTitle, false)
        val value = m_headerViewModel.orderCounts.value
        // A single order is shown as a summary in the header instead of the list
        val shouldHideOrdersList =
            value != null && value.orders == 1 && Control.getInstance()
                .allocationHolder.isEnabled
        BaseUIUtil.setVisibleOrGone(m_listContainer, !shouldHideOrdersList)
        BaseUIUtil.setVisibleOrGone(m_sectionDivider, !shouldHideOrdersList)
        // The summary is published only when the list is hidden and the subscription has at least
        // one item.
        if (!shouldHideOrdersList || getOrCreateSubscription().jaltaVio.items.isEmpty()) {
            return
        }
        m_headerViewModel.orderSummary.value =
            getOrCreateSubscription().jaltaVio.items.get(0) as OrderRow
    }
}
