/*
 * Shows one order in a compact row inside a bottom sheet and offers modify, cancel and
 * exit-strategy actions for it. The host feeds it through initOrder, updateOrder and updateOrders.
 * initOrder can run before the view exists, so the row and the exit button's visibility are
 * applied both there and in onCreateViewGuarded. Cancelling goes through ManualCancelHandler,
 * which calls back into this sheet as its CancelHost: cancelStarted shows a progress dialog, and
 * the listener from cancelOrderProcessor removes it, shows any error and closes the sheet. When
 * the order has linked orders, a warning dialog comes first, and its fragment result decides
 * whether cancelOrder runs.
 */
package app.activity.contractdetails

import account.AllocationDataHolder
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import app.compat.AndroidResources
import dialog.TwsDialogFragmentParams
import app.orders.ui.OrderRow
import orders.OrderError
import orders.OrderRecord2
import orders.OrdersListener
import app.activity.base.BaseActivity
import app.activity.contractdetails2.ContractDetailsActivity2
import sab.gt.activity.futuredelivery.DeliveryIntentActivity
import trading.activity.orders.CompactOrderRowColumn.CompactOrderRowViewHolder
import trading.activity.orders.CompactOrderRowColumn.CompactOrderRowViewHolder.CompactOrderRowViewHolderParams
import trading.activity.orders.CompactOrderRowColumn.CompactOrderRowViewHolder.CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel
import trading.activity.orders.ExitStrategyActivity
import trading.activity.orders.OrderUiHelper
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.shared.activity.base.RoRwSwitchLogic
import app.shared.activity.orders.BaseOrderEditFragment
import app.shared.activity.orders.ManualCancelHandler
import app.shared.activity.orders.ManualCancelTimeDialog
import app.shared.activity.orders.OrderUtils
import sab.gt.shared.orders.OrderStatus
import app.shared.ui.AlertDialogFragment
import app.shared.ui.ProgressDialogFragment
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.util.BaseUIUtil
import app.shared.util.RequestCodes
import text.CoreUtils
import utils.AppState
import utils.dialog.TwsDialogFragment

class ContractDetailsOrderBottomSheet : TwsBottomSheetDialogFragment(), ManualCancelHandler.CancelHost {

    /**
     * The progress tag lets onAttach find the progress dialog again in childFragmentManager after
     * the fragment is recreated.
     */
    private val progressTag = "PROGRESS"
    private val alertTag = "ALERT"

    private var m_compactOrderRowViewHolder: CompactOrderRowViewHolder? = null
    private var m_exitStrategy: LinearLayout? = null
    private var m_orderRow: OrderRow? = null
    /**
     * Set only by updateOrders and read only when cancelling, to check for linked orders; it stays
     * null until the host supplies it.
     */
    private var m_orderDataRecordList: List<OrderRecord2>? = null
    private var m_progressDialog: ProgressDialogFragment? = null
    private var m_cdData : ContractDetailsState? = null
    /**
     * Null until initOrder runs; onCreateViewGuarded applies the visibility only when a value
     * exists, so otherwise the layout's own visibility stays.
     */
    private var m_showExitTool: Boolean? = null
    /**
     * Tracks whether the legacy confirm dialog with id 12 is open, so updateOrder can remove it
     * when it closes the sheet.
     */
    private var m_confirmCancelOrderDialogActive = false

    /**
     * Throws if called before initOrder has stored a row.
     */
    override fun orderId(): Long = m_orderRow!!.orderId()

    /**
     * Both callbacks end with dismiss(), so the sheet closes after every cancel outcome, whether
     * or not an alert could be shown.
     */
    override fun cancelOrderProcessor(): OrdersListener =
        object : OrdersListener {
            override fun onResponse(orderError: OrderError?) {
                if (m_progressDialog != null && m_progressDialog!!.isAdded) {
                    m_progressDialog!!.dismiss()
                }
                if (activity != null) {

                    // An alert appears only when the error carries a message; otherwise the sheet
                    // simply closes.
                    if (CoreUtils.isNotBlank(orderError?.message)) {

                        // Show Dialog
                        val dialog = AlertDialogFragment()
                        dialog.arguments = AlertDialogFragment.createFragmentBundle(
                            0,
                            null,
                            orderError!!.message,
                            AndroidResources.string(R.string.OK),
                            null
                        )
                        // The alert goes to the activity's fragment manager, not this sheet's
                        // child manager, so it can stay on screen after the sheet closes.
                        dialog.show(
                            (activity as AppCompatActivity).supportFragmentManager,
                            alertTag
                        )
                    }

                }
                dismiss()
            }

            // Handles a plain error string the same way onResponse handles an OrderError.
            override fun onError(error: String?) {
                if (m_progressDialog != null) {
                    m_progressDialog!!.dismiss()
                }
                if (activity != null) {

                    if (CoreUtils.isNotBlank(error)) {

                        // Show Dialog
                        val dialog = AlertDialogFragment()
                        dialog.arguments = AlertDialogFragment.createFragmentBundle(
                            0,
                            null,
                            error,
                            AndroidResources.string(R.string.OK),
                            null
                        )
                        dialog.show(
                            (activity as AppCompatActivity).supportFragmentManager,
                            alertTag
                        )
                    }

                }
                dismiss()
            }
        }

    /**
     * Without an attached activity nothing is shown and the failure is only logged, so
     * m_progressDialog keeps whatever it held before.
     */
    override fun cancelStarted() {
        if (activity != null) {
            m_progressDialog = ProgressDialogFragment().also {
                it.init(false, null)
            }
            m_progressDialog!!.show(this.childFragmentManager, progressTag)
        } else {

            logger().err(".cancelStarted can't show progress dialog due fragment is not attached")

        }
    }

    /**
     * Cleared again by cancelOrder and by updateOrder when it closes the sheet.
     */
    fun confirmCancelOrderDialogActive(active: Boolean){
        m_confirmCancelOrderDialogActive = active
    }

    override fun dialogDismissListener(): DialogInterface.OnDismissListener? = null

    /**
     * The row's exchange field is what gets checked here; updateOrder compares the same field
     * against OrderStatus ids.
     */
    override fun cancelIsAllowed(): Boolean = OrderStatus.cancellationAllowed(m_orderRow!!.exchange)

    /**
     * Restores links after recreation: it picks up the progress dialog from the child manager and
     * hands any manual-cancel-time dialog found in the activity to a new ManualCancelHandler bound
     * to this sheet.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        m_progressDialog =
            childFragmentManager.findFragmentByTag(progressTag) as ProgressDialogFragment?

        // Search cancel order by time dialog
        (activity()?.supportFragmentManager
            ?.findFragmentByTag("manualCancelTimeTag") as ManualCancelTimeDialog?)
            ?.let {
                ManualCancelHandler(this).attachDialog(it)
            }
    }

    /**
     * If the view is not built yet, the holder and m_exitStrategy are null, and the stored values
     * are applied later in onCreateViewGuarded.
     */
    fun initOrder(orderRow: OrderRow, cdData: ContractDetailsState,  showExitTool: Boolean) {
        m_orderRow = orderRow
        m_compactOrderRowViewHolder?.updateValue(orderRow)
        m_cdData = cdData
        m_showExitTool = showExitTool
        m_exitStrategy?.apply{BaseUIUtil.setVisibleOrGone(this, showExitTool)}
    }

    override fun loggerName(): String {
        return "ContractDetailsOrderBottomSheet"
    }

    override fun negativeCalBack(): Runnable? {
        return null
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.cd_order_bottom_sheet, null)

        val orderRowView = view.findViewById<View>(R.id.order_row)
        // The compact holder hides grouping lines, filled text and the separator so the single row
        // fits the sheet.
        m_compactOrderRowViewHolder =
            CompactOrderRowViewHolder(
                orderRowView, CompactOrderRowViewHolderParams(
                    skipChildShift = true,
                    groupingLineVisibilityLevel = GroupingLineVisibilityLevel.HIDE_ALL,
                    showFilledText = false,
                    showSeparator = false
                )
            )

        val modifyOrder = view.findViewById<LinearLayout>(R.id.modify_order)
        val cancelOrder = view.findViewById<LinearLayout>(R.id.cancel_order)
        m_exitStrategy = view.findViewById(R.id.exit_strategy)

        // When the order is already known, the row is filled in and, for delivery intents, both
        // button labels switch to the intent wording.
        m_orderRow
            ?.let { orderRow ->
                m_compactOrderRowViewHolder
                    ?.updateValue(orderRow)

                val order = orderRow.order
                if (order != null && order.isDeliveryIntent()) {
                    modifyOrder.findViewById<TextView>(R.id.modify_text).setText(R.string.MODIFY_INTENT)
                    cancelOrder.findViewById<TextView>(R.id.cancel_text).setText(R.string.CANCEL_INTENT)
                }
            }

        // On click listener for modify order button
        modifyOrder.setOnClickListener {
            // The early returns below skip the dismiss() at the end, so a missing record or
            // activity leaves the sheet open; every other path closes it.
            m_orderRow?.let { orderRow ->
                val rec = orderRow.order
                if (rec == null) {
                    logger().err(
                        "modifyOrder.setOnClickListener click listener: can't process event. Record is null"
                    )
                    return@setOnClickListener
                } else {
                    val activity: FragmentActivity? = activity
                    if (activity == null) {
                        logger().err(
                            "modifyOrder.setOnClickListener click listener: can't process event. Activity is null"
                        )
                        return@setOnClickListener
                    } else {
                        // An order without an instrumentKey cannot be opened, so the user gets a
                        // toast and the sheet still closes.
                        if (CoreUtils.isEmpty(rec.instrumentKey)) {
                            logger().err("modifyOrder.setOnClickListener Click on order without conidExch: $rec")
                            Toast.makeText(
                                activity,
                                R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER,
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {

                            // ContractDetailsActivity2 handles delivery intents itself, and a
                            // ContractDetailsHost opens DeliveryIntentActivity with this screen's
                            // record and launch args. Any other activity type does nothing here.
                            if (rec.isDeliveryIntent()) {
                                if (activity is ContractDetailsActivity2){
                                    activity.onDeliveryIntent()
                                } else if (activity is ContractDetailsHost){
                                    ContractDetailsActUtils.startActivityForRecord(
                                        activity,
                                        m_cdData?.record,
                                        m_cdData?.launchArgs,
                                        DeliveryIntentActivity::class.java,
                                        null
                                    )
                                }
                            } else if (OrderUtils.canCancelOrder(rec.getStatusFilter())) {
                                // For a regular order, the editor opens only when
                                // OrderUtils.canCancelOrder accepts the order's status filter.
                                val intent: Intent =
                                    BaseOrderEditFragment.getStartIntent(activity, rec, true, null)
                                roRwSwitchLogic().startRwAsync(intent)
                            }
                        }
                    }
                }
            }
            dismiss()
        }

        // On click listener for cancel order button
        cancelOrder.setOnClickListener {
            // The sheet is not dismissed on this path, so it stays open under the warning or
            // confirm dialog.
            val act = activity
            if (act == null) {
                return@setOnClickListener  // pointless to proceed.
            } else {
                m_orderRow?.let {
                    // The block receives a context from RoRwSwitchLogic and casts it to Activity
                    // for the legacy dialog call.
                    RoRwSwitchLogic.startIfAuthorizedWithProvider(act, null) { context ->

                        val hasLinkedOrder =
                            OrderUiHelper.hasLinkedOrder(m_orderDataRecordList, it.order)

                        // With linked orders, the warning dialog is shown, and the tag check keeps
                        // a second tap from stacking another copy. Otherwise the legacy dialog 12
                        // opens with the order key under "sab.gt.act.order.orderId".
                        if (hasLinkedOrder){
                            // Show one-cancels-all-warning
                            if ((childFragmentManager.findFragmentByTag(OCA_CANCEL_WARNING_DIALOG_TAG) == null)) {
                                val dlp = TwsDialogFragmentParams.createDefault()
                                val dialog = TwsDialogFragment.create(dlp)
                                dialog.show(childFragmentManager, OCA_CANCEL_WARNING_DIALOG_TAG)
                            }
                        } else {
                            (context as Activity).showDialog(
                                12,
                                bundleOf("sab.gt.act.order.orderId" to it.order?.key)
                            )
                        }

                    }
                }
            }
        }

        // Applies the flag only if initOrder ran before the view was built.
        m_showExitTool?.let { BaseUIUtil.setVisibleOrGone(m_exitStrategy!!, it) }

        // The layout must contain exit_strategy, because this is dereferenced without a check.
        m_exitStrategy!!.setOnClickListener {
            val act = activity
            if (act == null) {
                return@setOnClickListener // pointless to proceed.
            } else {
                m_orderRow?.let {
                    // Starts ExitStrategyActivity with the row's char code, the order id and the
                    // launch args, and expects a result under REQUEST_EXIT_STRATEGY.
                    RoRwSwitchLogic.startIfAuthorizedWithProvider(act, null) {ctx->
                        val cr = it.charCode
                        val intent = ExitStrategyActivity.createIntent(ctx as Context, cr)
                        intent.putExtra("sab.gt.act.order.orderId", orderId())
                        intent.putExtra(
                            "sab.gt.contractdetails.data",
                            m_cdData?.launchArgs
                        )
                        (ctx as Activity).startActivityForResult(intent, RequestCodes.REQUEST_EXIT_STRATEGY)
                    }
                    // Runs only when an order row exists.
                    dismiss()
                }
            }
        }

        // A result code of 1 from the warning dialog goes ahead with the cancel; any other value
        // leaves the order untouched.
        childFragmentManager.setFragmentResultListener(
            OCA_CANCEL_WARNING_DIALOG_TAG,
            this
        ) { _, bundle ->
            val which = bundle.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE")

            if (which == 1){
                cancelOrder()
            }
        }

        return view
    }

    /**
     * Looks up the account from the row's descriptor and hands it to ManualCancelHandler, which
     * then calls back cancelStarted and cancelOrderProcessor on this sheet. This requires
     * initOrder to have run.
     */
    fun cancelOrder() {
        ManualCancelHandler(this)
            .handleCancel(
                AllocationDataHolder.findAccountByIdOrName(
                    m_orderRow!!.descriptor
                )
            )

        confirmCancelOrderDialogActive(false)
    }

    /**
     * Returns null when the host is not a BaseActivity.
     */
    override fun activity(): BaseActivity<out BaseSubscription>? {
        return activity as? BaseActivity<out BaseSubscription>
    }

    /**
     * Because && binds tighter than ||, the row updates when the network is connected and online,
     * or when the order is neither filled nor cancelled. For example, if the app is offline and
     * the row's exchange equals FILLED.id, both sides are false, so the sheet closes instead.
     */
    fun updateOrder(row: OrderRow) {
        val networkState = AppState.networkState

        val isFillOrCanceled =
            row.exchange == OrderStatus.CANCELLED.id || row.exchange == OrderStatus.FILLED.id

        if (networkState.isConnected && networkState.isOnline || !isFillOrCanceled) {
            m_orderRow = row
            m_compactOrderRowViewHolder?.updateValue(row)
        } else if (!isStateSaved) {
            dismiss()
            if (m_confirmCancelOrderDialogActive){
                activity?.removeDialog(12)
                confirmCancelOrderDialogActive(false)
            }
        }
    }

    /**
     * Only the reference is stored; it is read later when the cancel button checks for linked
     * orders.
     */
    fun updateOrders(list: List<OrderRecord2>?) {
        m_orderDataRecordList = list
    }

    companion object {

        const val TAG = "ORDER_SHEET"
        /**
         * The same string serves as the warning dialog's fragment tag and as the result key the
         * sheet listens on.
         */
        const val OCA_CANCEL_WARNING_DIALOG_TAG = "OCA_CANCEL_WARNING_DIALOG_TAG"
    }
}
