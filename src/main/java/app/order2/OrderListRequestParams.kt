/*
 * Describes an order-list request and turns it into an ApiMessage through
 * OrderMessage.createRequest. Three factories build preset instances. Two are for an OCA group and
 * differ only in their info flags and market-data field set; the third ends a subscription and
 * keeps only its order action. equals, hashCode and toString are written out by hand over all
 * thirteen properties, so any new property must be added to each of them and to toRequest.
 */
package app.order2

import app.contract2.ContractDescriptor
import app.flags.BitMask
import app.flags.MarketDataField
import control.Control
import fix.message.ApiMessage
import orders.LiveOrderStatusFilterFlagType
import orders.OrderMessage
import orders.OrdersStatusFilter

class OrderListRequestParams(val accountId: String,
							 val conIdEx: ContractDescriptor?,
							 val parentOrderId: Long?,
							 val orderStatusFilter: OrdersStatusFilter?,
							 val symbol: String?,
							 val orderInfoFlags: Long,
							 val unlimitedMarketDataFlags: BitMask,
							 val orderInfoOrderAction: String,
							 val liveOrderStatusFilterFlagType: LiveOrderStatusFilterFlagType?,
							 val includeOcaGroupItems: Boolean?,
							 val orderListResultLimit: Int?,
							 val ocaGroupId: String?,
							 val includeOcaGroupAttachedOrders: Boolean?
	) {


	companion object {

		/**
		 * Returns the current account's id, or an empty id when Control has no current account.
		 */
		private fun getDefaultAccountId(): String {
			val account = Control.getInstance().currentAccount
			return account?.accountId ?: ""
		}

		/**
		 * Builds a request for one OCA group with status filter ALL, the primary market-data
		 * fields and includeOcaGroupAttachedOrders set to false. A null accountId falls back to
		 * the current account.
		 */
		fun createOcaGroupParams(ocaGroupId: String,
								 accountId: String?): OrderListRequestParams {
			return OrderListRequestParams(
				accountId = accountId ?: getDefaultAccountId(),
				conIdEx = null,
				parentOrderId = null,
				orderStatusFilter = OrdersStatusFilter.ALL,
				symbol = null,
				orderInfoFlags = 562949953422657L,
				unlimitedMarketDataFlags = BitMask.createFromBits(MarketDataField.primaryFieldIds),
				orderInfoOrderAction = "c\u001eo",
				liveOrderStatusFilterFlagType = null,
				includeOcaGroupItems = null,
				orderListResultLimit = null,
				ocaGroupId = ocaGroupId,
				includeOcaGroupAttachedOrders = false)
		}

		@JvmStatic
		fun createOcaGroupFillParams(ocaGroupId: String,
								 accountId: String?): OrderListRequestParams {
			return OrderListRequestParams(
				accountId = accountId ?: getDefaultAccountId(),
				conIdEx = null,
				parentOrderId = null,
				orderStatusFilter = OrdersStatusFilter.ALL,
				symbol = null,
				orderInfoFlags = 4609716136073759000L,
				unlimitedMarketDataFlags = BitMask.createFromBits(MarketDataField.secondaryFieldIds),
				orderInfoOrderAction = "c\u001eo",
				liveOrderStatusFilterFlagType = null,
				includeOcaGroupItems = null,
				orderListResultLimit = null,
				ocaGroupId = ocaGroupId,
				includeOcaGroupAttachedOrders = false)
		}

		/**
		 * Builds the request that OrderListManager.unsubscribe sends: status NONE, flags -1 and
		 * BitMask.UNSUBSCRIBE. Only the order action is carried over from the subscription.
		 */
		fun createUnsubscribeParams(orderInfoOrderAction: String): OrderListRequestParams {
			return OrderListRequestParams(
				accountId = "",
				conIdEx = null,
				parentOrderId = null,
				orderStatusFilter = OrdersStatusFilter.NONE,
				symbol = null,
				orderInfoFlags = -1,
				unlimitedMarketDataFlags = BitMask.UNSUBSCRIBE,
				orderInfoOrderAction = orderInfoOrderAction,
				liveOrderStatusFilterFlagType = null,
				includeOcaGroupItems = null,
				orderListResultLimit = null,
				ocaGroupId = null,
				includeOcaGroupAttachedOrders = null)
		}

	}

	/**
	 * The arguments are positional, so their order must match createRequest. accountKey is passed
	 * in rather than stored, which is why equals and hashCode ignore it.
	 */
	fun toRequest(accountKey: String?): ApiMessage
	= OrderMessage.createRequest(
		accountId,
		conIdEx,
		parentOrderId,
		orderStatusFilter,
		symbol,
		orderInfoFlags,
		unlimitedMarketDataFlags,
		orderInfoOrderAction,
		accountKey,
		liveOrderStatusFilterFlagType,
		includeOcaGroupItems,
		orderListResultLimit,
		ocaGroupId,
		includeOcaGroupAttachedOrders
	)

	/**
	 * Compares all thirteen properties the way a data class would, so two instances that differ
	 * only in one nullable field being null or set are unequal.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is OrderListRequestParams) return false
		if (accountId != other.accountId) return false
		if (conIdEx != other.conIdEx) return false
		if (parentOrderId != other.parentOrderId) return false
		if (orderStatusFilter != other.orderStatusFilter) return false
		if (symbol != other.symbol) return false
		if (orderInfoFlags != other.orderInfoFlags) return false
		if (unlimitedMarketDataFlags != other.unlimitedMarketDataFlags) return false
		if (orderInfoOrderAction != other.orderInfoOrderAction) return false
		if (liveOrderStatusFilterFlagType != other.liveOrderStatusFilterFlagType) return false
		if (includeOcaGroupItems != other.includeOcaGroupItems) return false
		if (orderListResultLimit != other.orderListResultLimit) return false
		if (ocaGroupId != other.ocaGroupId) return false
		if (includeOcaGroupAttachedOrders != other.includeOcaGroupAttachedOrders) return false
		return true
	}

	/**
	 * Folds each property, in the same order equals uses, as result = 31 * result + hash, with
	 * null adding 0. For example, starting from a running value r, a null ocaGroupId gives 31r,
	 * and a false includeOcaGroupAttachedOrders then gives 961r + 1237.
	 */
	override fun hashCode(): Int {
		var result = accountId.hashCode()
		result = 31 * result + (conIdEx?.hashCode() ?: 0)
		result = 31 * result + (parentOrderId?.hashCode() ?: 0)
		result = 31 * result + (orderStatusFilter?.hashCode() ?: 0)
		result = 31 * result + (symbol?.hashCode() ?: 0)
		result = 31 * result + orderInfoFlags.hashCode()
		result = 31 * result + unlimitedMarketDataFlags.hashCode()
		result = 31 * result + orderInfoOrderAction.hashCode()
		result = 31 * result + (liveOrderStatusFilterFlagType?.hashCode() ?: 0)
		result = 31 * result + (includeOcaGroupItems?.hashCode() ?: 0)
		result = 31 * result + (orderListResultLimit?.hashCode() ?: 0)
		result = 31 * result + (ocaGroupId?.hashCode() ?: 0)
		result = 31 * result + (includeOcaGroupAttachedOrders?.hashCode() ?: 0)
		return result
	}

	/**
	 * Lists every property in declaration order, in the form a data class would produce.
	 */
	override fun toString(): String {
		return "OrderListRequestParams(accountId=$accountId, conIdEx=$conIdEx, parentOrderId=$parentOrderId, orderStatusFilter=$orderStatusFilter, symbol=$symbol, orderInfoFlags=$orderInfoFlags, unlimitedMarketDataFlags=$unlimitedMarketDataFlags, orderInfoOrderAction=$orderInfoOrderAction, liveOrderStatusFilterFlagType=$liveOrderStatusFilterFlagType, includeOcaGroupItems=$includeOcaGroupItems, orderListResultLimit=$orderListResultLimit, ocaGroupId=$ocaGroupId, includeOcaGroupAttachedOrders=$includeOcaGroupAttachedOrders)"
	}
}
