/*
 * Builds order messages of one API message kind, passed to the base class as "CL", in three
 * variants that differ in the message type field. fromOrder and forPending copy an order record's
 * fields and then add type "F" or "P", while forRequest adds only type "R". Every factory creates
 * the message through the private constructor and calls initialize before adding any field.
 */
package app.model

import fix.tag.FieldTags
import fix.message.ApiMessage

class OrderMessage private constructor() : ApiMessage("CL") {

    override fun isOrderMessage(): Boolean = true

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

        fun buildMessage(order: MetaDataRecord?): OrderMessage {
            val message = OrderMessage()
            message.initialize()
            // Fields are added in a fixed order (rank, symbol, exchange, currency, price, type,
            // description, source, change, start and end time); the message type comes after all
            // of them.
            // The values come through MetaDataRecord's getters (its fields hold other values).
            message.addField(FieldTags.RANK.intField(order!!.getRank()))
            message.addField(FieldTags.SYMBOL.stringField(order.getSymbol()))
            message.addField(FieldTags.EXCHANGE.stringField(order.getExchange()))
            message.addField(FieldTags.CURRENCY.stringField(order.getCurrency()))
            message.addField(FieldTags.PRICE.doubleField(order.getPrice()))
            message.addField(FieldTags.TYPE.stringField(order.getType()))
            message.addField(FieldTags.DESCRIPTION.stringField(order.getDescription()))
            message.addField(FieldTags.SOURCE.stringField(order.getSource()))
            message.addField(FieldTags.CHANGE.doubleField(order.getChange()))
            // A null start or end time stays null through the safe call and is passed to intField
            // as null.
            message.addField(FieldTags.START_TIME.intField(order.getStartTime()?.toInt()))
            message.addField(FieldTags.END_TIME.intField(order.getEndTime()?.toInt()))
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
