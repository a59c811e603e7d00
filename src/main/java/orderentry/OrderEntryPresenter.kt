/*
 * Builds an order from the entered form data and the chosen contract, gets it previewed, and
 * passes preview and submit results to whichever OrderPreviewBottomSheetDialogFragment is current.
 * One OrderBuilder is shared by this presenter and the nested PreviewPresenter. startState asks
 * that presenter for a preview; the builder's callbacks then call createOrder, which hands off to
 * OrderFactory. Preview data comes back through PreviewPresenter to onOrderPreviewData, which
 * stores it and tells the fragment. orderSubmitProcessor sets the busy flag and refreshView clears
 * it; applyOrderStatus reports the resulting order id to the fragment through SubmitCallback.
 */
package orderentry

import account.Account
import android.app.Activity
import android.view.View
import app.contract.state.ContractSelectedParcelable
import control.Control
import control.Record
import orders.Order
import orders.OrderRulesResponse
import orders.parcel.OrderLabelParcel
import impact.state.OrderPreviewRequest.OrderPreviewResponse
import app.shared.activity.base.ActivityStateHost
import app.shared.activity.base.BaseSubscription
import app.shared.activity.orders.BaseOrderSubscriptionLogic
import app.shared.activity.orders.OrderBuilder
import app.shared.activity.orders.OrderDataParcelable
import app.shared.activity.orders.OrderEntryCallbacks2
import app.shared.activity.orders.OrderMessageListener
import app.shared.activity.orders.OrderSubscriptionLogic
import app.shared.activity.orders.OrderSubmitCallback
import sab.gt.shared.orders.preview.OrderPreviewBottomSheetDialogFragment
import text.CoreUtils
import java.util.concurrent.atomic.AtomicBoolean

class OrderEntryPresenter(
        key: BaseSubscription.SubscriptionKey,
        record: Record,
        side: Char): OrderSubscriptionLogic(key), OrderMessageListener {
    var conid: String? = null
    var strategy: String? = null
    /**
     * Must be set before a SubmitCallback runs, because onActivity reads it with !!.
     */
    var orderChar: Char? = null
    var conidEx: String? = null
    var isFlagged: Boolean = false
    var orderRules: OrderRulesResponse? = null
    /**
     * Must be set before createOrder is called; it is read with !! there.
     */
    var orderData: OrderDataParcelable? = null;
    var selectedContract: ContractSelectedParcelable? = null
    var previewResponse: OrderPreviewResponse? = null
    var requestedOrderId: Long? = null
    var orderNote: String? = null
    var symbol: String? = null
    private var m_close: Boolean = false
    private var m_orderOrigin: String? = null

    val previewFragment: OrderPreviewBottomSheetDialogFragment?
        get() = currentFragment() as? OrderPreviewBottomSheetDialogFragment

    /**
     * The same object that submitInProgress returns, so both names share one flag.
     */
    val busy: AtomicBoolean = AtomicBoolean(false)

    /** Set while an order request is out; cleared when its outcome refreshes the view. */
    val submitInProgress: AtomicBoolean
        get() = busy
    var confirmation: OrderLabelParcel? = null
    /**
     * Property initializers run in declaration order, so this must stay above previewPresenter,
     * which is built from it.
     */
    var builder = OrderBuilder(this, this, createCallbacks()).withRecord(record).withCharacter(side)

    /**
     * Only getActivity, onOrderPreviewData and createOrderRequest do any work; the other callbacks
     * return null or do nothing.
     */
    private fun createCallbacks(): OrderEntryCallbacks2 = object : OrderEntryCallbacks2 {
        override fun findViewById(id: Int): View? {
            return null
        }

        override fun getActivity(): Activity {
            return this@OrderEntryPresenter.activity()
        }

        override fun processOrderRules(response: OrderRulesResponse, rulesType: Char) {
            // ignored
        }

        override fun onOrderPreviewData(response: OrderPreviewResponse) {
            previewResponse = response
            previewFragment?.onOrderPreview()
        }

        override fun updateMainOrderFromOrderData() {

        }

        override fun orderRequestFailed(message: String?) {

        }

        // Both flags are ignored, so preview, confirm and submit all get an order built the same
        // way.
        override fun createOrderRequest(isPreview: Boolean, isConfirm: Boolean): Order?{
            return createOrder()
        }

        override fun onOrderSubmitted(activity: Activity, orderId: Long?, message: String?) {

        }

    }

    /**
     * Both refresh and close re-request the initial rules through previewPresenter.
     */
    override fun onRefresh() {
        previewPresenter.requestInitialRules()
    }

    override fun onClose() {
        previewPresenter.requestInitialRules()
    }

    val isOrderAllowed: Boolean?
        get() = record?.isFlagged

    /** The contract the swap order goes to: a swap's preview has one (hasConidEx), an order's preview none. */
    fun setTargetConidex(targetConidex: String?) {
        conidEx = targetConidex
    }

    fun setClose(close: Boolean) {
        m_close = close
    }

    fun isClose(): Boolean = m_close

    /** Sent with the order as its origin. */
    fun setOrderOrigin(orderOrigin: String?) {
        m_orderOrigin = orderOrigin
    }

    /** The listener of an order request: marks the submit as in progress. */
    fun orderSubmitProcessor(): OrderSubmitCallback {
        submitInProgress.set(true)
        return orderUi
    }

    /** Called on the UI thread when the preview has arrived: the loading hour-glass is done. */
    fun onUiUpdate() {
        clearStateAndNotify(loadingState)
    }

    override fun getAccount(): Account? {
        return Control.instance().account()
    }

    override fun createOrderPreviewRequest(): Order? {
        return createOrder()
    }

    override fun applyOrderStatus(orderId: Long?, filledQty: Long?, orderStatus: String?) {
        // A null id is stored as -1.
        requestedOrderId = orderId ?: -1
        // The fragment is told once the activity is available, in SubmitCallback.onActivity.
        SubmitCallback(orderId).startAction()
    }

    override fun requestOrderUpdate(newOrderId: Long?, avgFilledPrice: Long?, isMutualFund: Boolean) {

    }

    override fun supportsCostReport(): Boolean {
        return true
    }

    override fun clearFailedOrderState() {
    }

    fun createOrder(): Order {
        val o:Order
        // Null or blank conidEx counts as no swap target.
        if (hasConidEx()) {
            // conid is passed as createSwapOrder's symbol argument.
            o = OrderFactory.createSwapOrder(orderData!!, conid, conidEx)
        } else {
            // builder.character is the side given through withCharacter; it must be non-null.
            o = OrderFactory.createOrder(orderData!!, conid, builder.character!!, isFlagged)
        }
        o.setComment(orderNote)
        // The origin is set only when one was given; otherwise the order keeps whatever create
        // gave it.
        m_orderOrigin?.let { o.setOrigin(it) }
        return o
    }

    //region SubmitCallback
    inner class SubmitCallback(private val orderId: Long?) : ActivityStateHost.ActivityActionState() {

        override fun onActivity(activity: Activity) {
            // A null orderId is reported as -1, the same value applyOrderStatus stores.
            previewFragment?.onOrderDone(conid, orderId ?: -1,  orderChar!!)
        }

    }
    // endregion

    override fun refreshView() {
        // every submit outcome ends with refreshView (OrderSubmitCallback)
        submitInProgress.set(false)
    }

    override fun skipsPreviewOnFailure(): Boolean {
        return true
    }

    class PreviewPresenter(builder: OrderBuilder) : BaseOrderSubscriptionLogic(builder) {

        override fun handlePreviewData(response: OrderPreviewResponse) {
            previewHost.onOrderPreviewData(response)
        }


    }

    /**
     * Wraps the same builder, so previews use this presenter's callbacks.
     */
    val previewPresenter: BaseOrderSubscriptionLogic = PreviewPresenter(builder)

    override fun getRecord(): Record? {
        return previewPresenter.record
    }

    override fun startState() {
        super.startState()
        // Preview is requested after the base state starts; the presenter has no order state (a new
        // order), so it is always requested.
        previewPresenter.requestPreviewIfNeeded(orderState)

    }

    fun hasConidEx():Boolean {

        return CoreUtils.isNotBlank(conidEx)
    }

    companion object
}
