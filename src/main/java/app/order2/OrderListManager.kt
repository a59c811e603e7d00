/*
 * Keeps a live map from order id to OrderRecord for one order-list subscription and reports each
 * change to an OrderListListener. Replies to subscribe reach subscribeCallback, which runs on the
 * login worker. There it either rebuilds the map from a flagged bundle or patches it from a single
 * message through processUpdate, and it halts contracts through applyOrders. unsubscribe sends a
 * matching request, and its reply or error drops the command and clears the map.
 */
package app.order2

import app.contract2.ContractDescriptor
import control.Control
import fix.tag.FieldTags
import fix.message.ApiMessage
import orders.OrderBundle
import orders.OrderReceiver
import orders.OrdersCommand
import orders.OrdersCommandLight
import text.CoreUtils
import utils.BaseLogger

class OrderListManager(
	accountKey: String?,
	private val listener: OrderListListener) {

	interface OrderListListener {
		fun onOrdersUpdated(orderIdToOrderData: Map<Long, OrderRecord>?, orderId: Long?, changedTags: List<Int>?)
		fun onError(reason: String)
	}

	/**
	 * A non-null key gets OrdersCommandLight.nextCommandId() appended once, at construction; a
	 * null key makes createSubscription build a plain OrdersCommand.
	 */
	private val accountKey = accountKey?.let { it + OrdersCommandLight.nextCommandId() }
	private var subscriptionId: String? = null
	private var subscribed: Boolean = false
	private var requestParams: OrderListRequestParams? = null
	private var orderIdToOrderData: MutableMap<Long, OrderRecord>? = null

	private val logger = BaseLogger("OrderListManager")

	/**
	 * Halts the contract of each order whose mask has bit 0 set (a null mask counts as 0), or of
	 * every order while forceUpdates is on. ConIds that CoreUtils.isZeroOrMaxInt rejects are
	 * skipped.
	 */
	private fun applyOrders(orders: List<OrderRecord>) {
		for (order in orders) {
			if (((order.widePriceAttributesMask ?: 0L) and 0x1L != 0L) || Companion.forceUpdates) {
				val conId = ContractDescriptor.parseConId(order.conIdEx)
				if (!CoreUtils.isZeroOrMaxInt(conId)) {
					Control.getInstance().haltContract(conId, order.symbol)
				}
			}
		}
	}

	private fun createSubscription(receiver: OrderReceiver?): OrdersCommandLight
	= accountKey?.let { OrdersCommandLight(receiver, it) } ?: OrdersCommand(receiver)

	/**
	 * processUpdate treats a message with one field slot, or with one non-null field, as removal
	 * of the order.
	 */
	fun hasSingleLeg(message: ApiMessage): Boolean
	= message.fields.size == 1 || message.fields.filterNotNull().count() == 1

	private val subscribeCallback: OrderReceiver = object : OrderReceiver {

		override fun onOrder(message: OrderBundle) {
			val worker = Control.getInstance().loginCallback ?: return
			worker.enqueue(fun() {

				var orders = orderIdToOrderData
				val messages = message.orders
				var orderId: Long? = null
				var changedTags: List<Int>? = null

				// A flagged bundle is a full snapshot, kept in message order; when an order id
				// repeats, processUpdate merges the later message into the earlier record.
				if (message.isFlagged) {
					orders = LinkedHashMap<Long, OrderRecord>()
					for (ipOrderMessage in messages!!) {
						val record = OrderRecord.FACTORY.fromMessage(ipOrderMessage!!)
						if (orders.containsKey(record.orderId)) {
							processUpdate(ipOrderMessage, orders)
						} else {
							orders[record.orderId] = record
						}
					}
					applyOrders(orders.values.toList())
				} else if (messages.size == 1) {
					if (orders != null) {
						val ipOrderMessage = messages[0]
						orderId = FieldTags.orderIdTag.extractOrderId(ipOrderMessage)!!
						changedTags = processUpdate(ipOrderMessage, orders)
					} else {
						logger.log("Orders update skipped, snapshot is not received yet");
					}
				}

				orderIdToOrderData = orders
				if (orders != null) listener.onOrdersUpdated(orders, orderId, changedTags)
			})
		}

		override fun onError(reason: String) {
			logger.err("Failed to get orders. Reason: " + reason)
			listener.onError(reason)
		}

	}

	/**
	 * Returns the changed tags, or null when the order was removed or newly created. For example,
	 * a one-field message for order 7 removes order 7 and returns null.
	 */
	private fun processUpdate(message: ApiMessage,
							  orders: MutableMap<Long, OrderRecord>): List<Int>? {
		val orderId = FieldTags.orderIdTag.extractOrderId(message)!!
		val storedOrder = orders.get(orderId)
		if (storedOrder == null) {
			logger.log("Update sent for order data that is not in orderIdToOrderDataMap.");
		}
		if (hasSingleLeg(message)) {
			orders.remove(orderId)
			return null
		} else {
			var changedTags: List<Int>? = null
			if (storedOrder != null) {
				val orderUpdate = storedOrder.diff(message)
				orders[orderId] = orderUpdate.newOrderRecord
				changedTags = orderUpdate.changedTags
			} else {
				val record = OrderRecord.FACTORY.fromMessage(message)
				orders[record.orderId] = record
				changedTags = null
			}
			applyOrders(listOfNotNull(orders[orderId]))
			return changedTags
		}
	}

	fun subscribe(orderListRequestParams: OrderListRequestParams) {
		if (subscribed) { return }
		subscribed = true
		val control = Control.getInstance()
		// The previous subscription id is handed to the dispatcher before the new request replaces
		// it.
		control.forwardToDispatcher(subscriptionId)
		subscriptionId = control.sendMessage(
			orderListRequestParams.toRequest(accountKey),
			createSubscription(subscribeCallback))
		requestParams = orderListRequestParams
	}

	fun unsubscribe() {
		if (!subscribed) { return }
		subscribed = false

		val control = Control.getInstance()
		control.forwardToDispatcher(subscriptionId)
		// Reuses the order action that subscribe saved in requestParams.
		val unsubscribeRequestParams = OrderListRequestParams.createUnsubscribeParams(
			this.requestParams!!.orderInfoOrderAction)
		subscriptionId = control.sendMessage(
			unsubscribeRequestParams.toRequest(accountKey),
			createSubscription(unsubscribeCallback))
		requestParams = null
	}

	private val unsubscribeCallback: OrderReceiver = object : OrderReceiver {

		override fun onOrder(message: OrderBundle) {
			clearSubscription()
		}

		override fun onError(reason: String) {
			clearSubscription()
		}

		// Runs on reply and on error alike. On the worker it empties the map and sends listeners
		// an empty map; if there is no worker, neither of these happens.
		private fun clearSubscription() {
			val control = Control.getInstance()
			control.forwardToDispatcher(subscriptionId)
			subscriptionId = null
			control.unsetCommand(createSubscription(null))

			val worker = Control.getInstance().loginCallback
			worker?.enqueue(fun() {
				orderIdToOrderData = null
				listener.onOrdersUpdated(mapOf(), null, null)
			})
		}
	}

	companion object {
		/**
		 * Shared by all instances; while it is true, applyOrders halts contracts for every order
		 * whatever its mask.
		 */
		var forceUpdates = false
	}
}
