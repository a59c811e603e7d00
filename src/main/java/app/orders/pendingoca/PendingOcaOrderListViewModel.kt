/*
 * Keeps the display list for the orders of one group, fed by an OrderListManager subscription
 * filtered by the group id and account from PendingOcaArgs. Listener callbacks go through
 * BaseTwsPlatform.post, then applyOrderRecords either patches one changed order in place or
 * rebuilds the order map, refreshes the group header and publishes a new state. The screen reads
 * viewState2. Updates only arrive between subscribe and unsubscribe.
 */
package app.orders.pendingoca

import amc.table.ListState
import app.order2.OrderListManager
import app.order2.OrderListManager.OrderListListener
import app.order2.OrderListRequestParams
import app.order2.OrderRecord
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import sab.gt.activity.orders.oca.OneCancelsAnotherGroupType
import sab.gt.activity.orders.pendingOcaOrderList.PendingOcaGroup
import sab.gt.activity.orders.pendingOcaOrderList.PendingOcaOrderItem
import sab.gt.activity.orders.pendingOcaOrderList.PendingOcaPlaceholder
import app.shared.activity.base.ActivityStateHost
import app.shared.activity.base.BaseSubscription
import shared.app.BaseTwsPlatform

class PendingOcaOrderListViewModel(
    key: BaseSubscription.SubscriptionKey,
    private val params: PendingOcaArgs
) : ActivityStateHost(key), OrderListListener {

    private var ocaGroup: PendingOcaGroup? = null

    private val subscriptionManager = OrderListManager(
        accountKey = params.orderAccount,
        listener = this
    )

    /**
     * Its random id is made once per view model, so the placeholder keeps the same identity across
     * rebuilt lists.
     */
    private val placeholder = PendingOcaPlaceholder(
        itemId = UUID.randomUUID().toString()
    )

    /**
     * Insertion-ordered map from order id to display item; the main order is never stored here.
     */
    private val orderRecords = linkedMapOf<Long, PendingOcaOrderItem>()

    private val viewState = MutableStateFlow(
        PendingOcaOrderListViewState(
            itemList = emptyList(),
            listState = ListState.LOADING
        )
    )

    val viewState2: StateFlow<PendingOcaOrderListViewState> get() = viewState

    /**
     * Both listener callbacks defer their work through BaseTwsPlatform.post rather than changing
     * state directly.
     */
    override fun onError(reason: String) {
        BaseTwsPlatform.post {
            setErrorState()
        }
    }

    override fun onOrdersUpdated(
        newOrderIdToOrderRecordMap: Map<Long, OrderRecord>?,
        limitInfo: Long?,
        changedTags: List<Int>?
    ) {
        BaseTwsPlatform.post {
            // limitInfo is read as the id of the single changed order; a null map is treated as
            // empty and leads to a full rebuild.
            applyOrderRecords(
                changedOrderId = limitInfo,
                newOrderIdToOrderRecordMap = newOrderIdToOrderRecordMap ?: emptyMap()
            )
        }
    }

    override fun subscribe() {
        val requestParams = OrderListRequestParams.createOcaGroupParams(
            ocaGroupId = params.ocaGroupId,
            accountId = params.orderAccount
        )

        subscriptionManager.subscribe(requestParams)
    }

    override fun unsubscribe() {
        subscriptionManager.unsubscribe()
    }

    private fun applyOrderRecords(
        changedOrderId: Long?,
        newOrderIdToOrderRecordMap: Map<Long, OrderRecord>
    ) {
        // The order record at the same position has been replaced, update
        // the order record and move on.
        if (changedOrderId != null && newOrderIdToOrderRecordMap.values.count { it.orderId != params.mainOrderId } == orderRecords.size) {
            // The main order itself is not listed, so there is nothing to update.
            if (changedOrderId == params.mainOrderId) {
                // Returning here also skips the group type refresh and the state publish below.
                return
            }
            // Both lookups assert presence: the changed id must be in the new map and already in
            // orderRecords, or !! throws.
            val orderRecord = newOrderIdToOrderRecordMap[changedOrderId]!!
            val orderItem = orderRecords[changedOrderId]!!
            // Replacing the value under an existing key keeps its place in the linked map, along
            // with the item's id and first/last flags.
            orderRecords[changedOrderId] = PendingOcaOrderItem(
                id = orderItem.id,
                orderRecord = orderRecord,
                first = orderItem.first,
                last = orderItem.last
            )
        } else {
            // Full rebuild: clears the map and re-inserts in the incoming map's iteration order,
            // skipping the main order.
            orderRecords.clear()

            val orderIdToOrderRecordPairs = newOrderIdToOrderRecordMap.entries
            var parentOrderIndex: Int? = null

            orderIdToOrderRecordPairs.forEachIndexed { i, (orderId, orderRecord) ->
                val isParentOrder = orderRecord.orderId == params.mainOrderId

                if (isParentOrder) {
                    parentOrderIndex = i
                } else {
                    // The flags assume the main order comes first or last. Main first, as in
                    // [main, A, B]: A is first at i == 1 and B is last at i == 2. Main last, as in
                    // [A, B, main]: A is first at i == 0 and B is last at i == size - 2.
                    val first = parentOrderIndex?.let { i == 1 } ?: (i == 0)
                    val last = (i == (orderIdToOrderRecordPairs.size - 1)) || (parentOrderIndex == null && (i == (orderIdToOrderRecordPairs.size - 2)))

                    orderRecords[orderId] = PendingOcaOrderItem(
                        id = orderRecord.orderId.toString(),
                        orderRecord = orderRecord,
                        first = first,
                        last = last
                    )
                }
            }
        }

        // The group type comes from whichever record iterates first; with no records, the existing
        // header stays unchanged.
        val ocaGroupTypeString = newOrderIdToOrderRecordMap.values
            .firstOrNull()
            ?.ocaGroupType

        if (ocaGroupTypeString != null) {
            val ocaGroupType = OneCancelsAnotherGroupType.getByCodeName(ocaGroupTypeString)
            val ocaGroup = this.ocaGroup

            // The header id is created once and reused; later updates only copy in a new group
            // type.
            if (ocaGroup == null) {
                this.ocaGroup = PendingOcaGroup(
                    id = UUID.randomUUID().toString(),
                    groupType = ocaGroupType
                )
            } else if (ocaGroup.groupType != ocaGroupType) {
                this.ocaGroup = ocaGroup.copy(
                    groupType = ocaGroupType
                )
            }
        }

        // listState becomes EMPTY when no non-main orders remain, even though itemList still holds
        // the placeholder.
        viewState.value = viewState.value.copy(
            itemList = buildItemList(),
            listState = if (orderRecords.isEmpty()) ListState.EMPTY else ListState.LOADED
        )
    }

    /**
     * Only listState changes; the last itemList stays as it was.
     */
    private fun setErrorState() {
        viewState.value = viewState.value.copy(
            listState = ListState.ERROR
        )
    }

    /**
     * The order is fixed: placeholder first, then orders in map order, then the group header if
     * one exists.
     */
    private fun buildItemList(): List<Any> = buildList {
        add(placeholder)
        addAll(orderRecords.values)

        ocaGroup?.let { ocaGroup ->
            add(ocaGroup)
        }
    }
}
