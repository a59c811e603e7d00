/*
 * Tracks one-cancels-another orders for a screen through a MutableStateFlow that is rebuilt from
 * OcaManager on fragment attach, subscribe, cancel and after preview data arrives. subscribe
 * refreshes that state, looks up a market data Record for each order and attaches recordCallback
 * to it. It sends the records that accepted the listener, then requests previews for orders
 * lacking ids. Preview replies are parsed from JSON, matched to an order by memo, and written into
 * that order's fields before the state is rebuilt. unsubscribe detaches the same listener from
 * every tracked record and empties the set.
 */
package app.orders.oca

import android.app.Activity

import app.contract2.ContractDetailsOpener
import app.flags.IntFlags
import app.flags.MarketDataField

import control.AllowedFeatures
import control.Control
import control.ControlProvider
import control.Record
import control.RecordListener

import impact.state.OrderPreviewTicket
import impact.state.PreviewListener
import impact.state.PreviewListenerAdapter

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import records.Updatable

import app.activity.base.ActivityHost
import trading.activity.orders.AttachedOrderType
import sab.gt.activity.orders.oca.OneCancelAnotherOrdersPreview
import app.shared.activity.base.BaseSubscription

import text.CoreUtils

import utils.CommonUtils2

class OneCancelAnotherViewModel(key: BaseSubscription.SubscriptionKey) : BaseSubscription(key) {

    /**
     * Starts with no orders, unmodified and without an event. Each rebuild assigns a copy, so
     * collectors receive a new value.
     */
    private val viewState = MutableStateFlow(OneCancelsAnotherViewState(listOf(), false, null))
    /**
     * Every record fetched in subscribe, whether or not its listener attached.
     */
    private val trackedRecords = mutableSetOf<Record>()

    private val recordCallback: ControlProvider = object : ControlProvider {
        override fun getConnection(): IntFlags {
            // The order fields are always requested. The preview fields are added only when the
            // feature check passes.
            val result = IntFlags(orderEvents)
            if (AllowedFeatures.isOneCancelsAllMktDataEnabled()) {
                result.merge(previewEvents)
            }
            return result
        }

        override fun onRecord(record: Record) {
            // Each record update reaches the current fragment only if it implements Updatable.
            super.onRecord(record)
            (currentFragment() as? Updatable)?.updateFromRecord(record)
        }
    }

    private val previewCallback: PreviewListener = object : PreviewListener {
        override fun onError(string: String?) {
            logger().err(string)
        }

        override fun onPreview(text: OrderPreviewTicket.PreviewText?) {
            logger().log(".onOrderPreviewData: $text")
            // A null preview is logged and then ignored.
            text ?: return
            // The preview title is compared with each order's memo, which bindRecordSubscriptions
            // set from sendMessage. A failed parse or a missing match makes
            // applyPreviewDescriptions return without changes.
            val oneCancelAnotherOrdersModel =
                CommonUtils2.fromJsonOrNull(text.text, OneCancelAnotherOrdersPreview::class.java)
            applyPreviewDescriptions(
                oneCancelAnotherOrdersModel,
                viewState.value.orders.firstOrNull { CoreUtils.isSameTextViewText(text.title, it.memo) })
        }
    }

    override fun detachActivity(activity: Activity) {
        // nothing to do here
    }

    override fun attachActivity(activity: Activity) {
        // nothing to do here
    }

    override fun attachFragment(fragment: ActivityHost) {
        super.attachFragment(fragment)
        // Rebuilds the state so a newly attached fragment sees the current order list.
        updateViewState()
    }

    override fun subscribe() {
        // The state is rebuilt first so the records and preview requests cover the current orders.
        updateViewState()
        val allRecords = viewState.value.orders.map { order ->
            Control.getInstance().getRecord(order.price.conidExchange())
        }
        trackedRecords.addAll(allRecords)
        // Only records whose listener registration returned true are sent, and an empty list sends
        // nothing.
        submitRecords(trackedRecords.mapNotNull { acceptIfAdded(it, recordCallback) })
        bindRecordSubscriptions()
    }

    override fun unsubscribe() {
        // Mirrors subscribe: only records that reported a removed listener are sent.
        submitRecords(trackedRecords.mapNotNull { acceptIfRemoved(it, recordCallback) })
        trackedRecords.clear()
    }

    fun getViewStateFlow(): StateFlow<OneCancelsAnotherViewState> = viewState

    fun bindRecordSubscriptions() {
        // Orders without a client id or memo get a preview request; its id is kept as the memo
        for (order in viewState.value.orders) {
            if (CoreUtils.isEmpty(order.clientOrderId) || CoreUtils.isEmpty(order.memo)) {
                val orderPreviewTicket = OrderPreviewTicket.createRequestFor(order.orderParams)
                // onPreview later finds this order by comparing the preview title with this memo.
                order.memo = Control.getInstance().sendMessage(orderPreviewTicket, PreviewListenerAdapter(previewCallback))
            }
        }
    }

    fun acceptIfAdded(record: Record, callback: RecordListener): Record? =
        record.takeIf { it.subscribeListener(callback, true) }

    fun acceptIfRemoved(record: Record, callback: RecordListener): Record? =
        record.takeIf { it.unsubscribeListener(callback, true) }

    fun clearOrdersUpdatedEvent() {
        // Clears the event on the current state object without assigning a new value, so the flow
        // emits nothing for this change.
        viewState.value.ordersUpdatedEvent = null
    }

    fun applyPreviewDescriptions(
        oneCancelAnotherOrdersModel: OneCancelAnotherOrdersPreview?,
        ocaOrder: OcaOrder?
    ) {
        oneCancelAnotherOrdersModel ?: return
        ocaOrder ?: return

        oneCancelAnotherOrdersModel.descriptions().forEach { previewDesc ->
            val descBracketType = previewDesc.bracketType ?: ""
            val descriptionKey = previewDesc.description
            val processValue = previewDesc.process

            // The bracket type decides which two order fields take the description and process
            // values. For example, a stop-loss entry with description A and process B sets
            // accountCode A and routeCode B. A type that fromString maps to null fills the client
            // and broker ids, and other types are skipped.
            when (AttachedOrderType.fromString(descBracketType)) {
                null -> {
                    ocaOrder.clientOrderId = previewDesc.description
                    ocaOrder.brokerOrderId = processValue
                }

                AttachedOrderType.STOP_LOSS -> {
                    ocaOrder.accountCode = descriptionKey
                    ocaOrder.routeCode = processValue
                }

                AttachedOrderType.PROFIT_TAKER -> {
                    ocaOrder.sourceTag = descriptionKey
                    ocaOrder.symbolCode = processValue
                }

                else -> {}
            }
        }
        // One rebuild after all descriptions, emitting a new state with a fresh
        // OrdersUpdatedEvent.
        updateViewState()
    }

    private fun updateViewState() {
        val state = viewState.value
        // Entries from the manager that are not OcaOrder are dropped. isModified is the inverse of
        // the manager's unchanged check.
        viewState.value = state.copy(
            orders = OcaManager.getInstance().getAllOrders().filterIsInstance<OcaOrder>(),
            isModified = !OcaManager.getInstance().isUnchanged(),
            ordersUpdatedEvent = OrdersUpdatedEvent()
        )
    }

    fun refreshModifiedState() {
        val state = viewState.value
        // Only the modified flag changes. The orders and the pending event are kept.
        viewState.value = state.copy(isModified = !OcaManager.getInstance().isUnchanged())
    }

    fun cancelOrder(localOrderId: String) {
        // Removal goes through OcaManager, and the view state is then reloaded from it.
        OcaManager.getInstance().removeChildOrder(localOrderId)
        updateViewState()
    }

    fun submitRecords(records: List<Record?>) {
        if (records.isNotEmpty()) {
            Control.getInstance().sendRecordList(records)
        }
    }

    fun isModified(): Boolean = viewState.value.isModified

    companion object {
        /**
         * Fields requested for every tracked record, together with the attribute set from
         * ContractDetailsOpener.
         */
        private val orderEvents = IntFlags(
            MarketDataField.FieldId14,
            MarketDataField.FieldId19,
            MarketDataField.FieldId470,
            MarketDataField.FieldId162,
            MarketDataField.FieldId478,
            MarketDataField.FieldId18,
            MarketDataField.FieldId135,
            MarketDataField.FieldId447,
        ).merge(ContractDetailsOpener.createAttributeSet())

        /**
         * Extra fields merged in only when the one-cancels-all market data feature is allowed.
         */
        private val previewEvents = IntFlags(
            MarketDataField.FieldId0,
            MarketDataField.FieldId2,
            MarketDataField.FieldId46,
            MarketDataField.FieldId48
        )
    }
}
