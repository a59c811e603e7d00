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

    fun getUserInterface(): OrderMessageListener = myInterface

    fun getProvider(): OrderEntryCallbacks2 = provider

    fun getSubscription(): OrderSubscriptionLogic = orderSubscription

}
