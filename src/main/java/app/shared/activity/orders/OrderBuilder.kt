package app.shared.activity.orders

import control.Record
import orders.OrderTypeToken

/**
 * This class is a container that we use for managing different states
 * and properties of an order; setters return the builder for chaining.
 */
class OrderBuilder (
    private val orderSubscription: OrderSubscriptionLogic,
    private val myInterface: OrderMessageListener,
    private val provider: OrderEntryCallbacks2,
) {
    /**
     * Every field stays null until its with-method is called, and each setter replaces the
     * previous value.
     */
    var orderType: OrderTypeToken? = null
        private set
    var price: Double? = null
        private set
    var record: Record? = null
        private set
    var character: Char? = null
        private set
    var flag1: Boolean? = null
        private set
    var flag2: Boolean? = null
        private set
    var text1: String? = null
        private set
    var flag3: Boolean? = null
        private set
    var text2: String? = null
        private set
    var callbackHandler: LinkRouter? = null
        private set
    /** Where the ticket was opened from; the presenter sends it as the order's origin. */
    var orderOrigin: String? = null
        private set
    /** The combo (conidEx) the order was opened for, when it was opened from a combo. */
    var peggedTo: String? = null
        private set

    /** The record key of the contract (Record.getRecordKey), null before a record is set. */
    val recordKey: String?
        get() = record?.getRecordKey()

    fun withOrderType(value: OrderTypeToken?): OrderBuilder {
        orderType = value
        return this
    }

    fun withPrice(value: Double?): OrderBuilder {
        price = value
        return this
    }

    fun withRecord(v: Record): OrderBuilder {
        record = v
        return this
    }

    /**
     * Unlike the nullable setters, the character, record and flags can only be set, never cleared
     * back to null.
     */
    fun withCharacter(value: Char): OrderBuilder {
        character = value
        return this
    }

    fun withFlag1(value: Boolean): OrderBuilder {
        flag1 = value
        return this
    }

    fun withFlag2(value: Boolean): OrderBuilder {
        flag2 = value
        return this
    }

    fun withText1(value: String?): OrderBuilder {
        text1 = value
        return this
    }

    fun withFlag3(value: Boolean): OrderBuilder {
        flag3 = value
        return this
    }

    fun withText2(value: String?): OrderBuilder {
        text2 = value
        return this
    }

    fun withCallbackHandler(value: LinkRouter?): OrderBuilder {
        callbackHandler = value
        return this
    }

    /** Close position: the CLS flag the rules requests send (flag1). */
    fun withAllowOvernightTrading(value: Boolean): OrderBuilder = withFlag1(value)

    fun withPeggedTo(value: String?): OrderBuilder {
        peggedTo = value
        return this
    }

    /** The origin of the ticket (ImpactOrderSubscription passes the order-origin extra). */
    fun withBasisType(value: String?): OrderBuilder {
        orderOrigin = value
        return this
    }

    fun getUserInterface(): OrderMessageListener = myInterface

    fun getProvider(): OrderEntryCallbacks2 = provider

    fun getSubscription(): OrderSubscriptionLogic = orderSubscription

}
