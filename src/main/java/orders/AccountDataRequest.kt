package orders

import fix.message.ApiMessage
import fix.tag.FieldTags
import text.CoreUtils

class AccountDataRequest : ApiMessage("AP") {
    companion object RequestFactory {
        fun createSubscribeRequest(
            keySet: Set<String>,
            accountOrAllocId: String,
            currency: String?,
        ) = AccountDataRequest().apply {
            // Its request id is the account: a reply's request id names the account its data is for
            // (AccountRelatedDataCommand's requested account, which the ticket's funds row matches).
            addField(FieldTags.REQUEST_ID.of(accountOrAllocId))
            begin()
            addField(FieldTags.ACCOUNT_TYPE.of("A"))
            // Keys go in one field, joined with ";", e.g. {"a","b"} becomes "a;b"; set order
            // decides the order.
            addField(FieldTags.ORDER_KEYS.of(keySet.joinToString(";")))
            addField(FieldTags.ACCOUNT_ID.of(accountOrAllocId))
            // Same message type as the unsubscribe request; this flag selects which one it is.
            addField(FieldTags.UNSUBSCRIBE.of(false))

            // The currency field is added only when CoreUtils.isNotBlank returns true for it.
            if (CoreUtils.isNotBlank(currency)) {
                addField(FieldTags.CURRENCY.of(currency))
            }
        }

        /**
         * Carries only the id and the unsubscribe flag, with no keys or currency.
         */
        fun createUnsubscribeRequest(accountOrAllocId: String) = AccountDataRequest().apply {
            begin()
            addField(FieldTags.ACCOUNT_TYPE.of("A"))
            addField(FieldTags.ACCOUNT_ID.of(accountOrAllocId))
            addField(FieldTags.UNSUBSCRIBE.of(true))
        }
    }
}
