package app.model

import fix.tag.FieldTags
import fix.message.ApiMessage

class OrderMessage private constructor() : ApiMessage("CL") {

    override val isOrderMessage: Boolean
        get() = true

    companion object {
        @JvmStatic
        fun fromOrder(order: MetaDataRecord): OrderMessage {
            val message = buildMessage(order)
            message.addField(
                FieldTags.MESSAGE_TYPE.stringField("F")
            )
            return message
        }

        @JvmStatic
        fun forRequest(): OrderMessage {
            val message = OrderMessage()
            message.initialize()
            message.addField(FieldTags.MESSAGE_TYPE.stringField("R"))
            return message
        }

        /**
         * The parameter is nullable, but a null order throws at the rank lookup before any order
         * field is added.
         */
        fun buildMessage(order: MetaDataRecord?): OrderMessage {
            val message = OrderMessage()
            message.initialize()
            // Fields are added in a fixed order (rank, symbol, exchange, currency, price, type,
            // description, source, change, start and end time); the message type comes after all
            // of them.
            message.addField(FieldTags.RANK.intField(order!!.rank))
            message.addField(FieldTags.SYMBOL.stringField(order.symbol))
            message.addField(FieldTags.EXCHANGE.stringField(order.exchange))
            message.addField(FieldTags.CURRENCY.stringField(order.currency))
            message.addField(FieldTags.PRICE.doubleField(order.price))
            message.addField(FieldTags.TYPE.stringField(order.type))
            message.addField(FieldTags.DESCRIPTION.stringField(order.description))
            message.addField(FieldTags.SOURCE.stringField(order.source))
            message.addField(FieldTags.CHANGE.doubleField(order.change))
            message.addField(FieldTags.START_TIME.intField(order.startTime))
            message.addField(FieldTags.END_TIME.intField(order.endTime))
            return message
        }

        @JvmStatic
        fun forPending(order: MetaDataRecord): OrderMessage {
            val message = buildMessage(order)
            message.addField(FieldTags.MESSAGE_TYPE.stringField("P"))
            return message
        }
    }
}
