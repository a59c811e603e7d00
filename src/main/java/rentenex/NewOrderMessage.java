/*
 * Builds the "j" order request: exchange symbol, base64 flags, size, then a date or an account, an
 * optional timestamp, and an order flag that is always true.
 */
package rentenex;

import fix.message.ApiMessage;
import app.flags.BitMask;
import fix.tag.FieldTags;
import text.CoreUtils;
import utils.MessageUtils;

public class NewOrderMessage extends ApiMessage {

    public NewOrderMessage() {
        super("j");
    }

    public static ApiMessage create(String symbol, BitMask flags, int quantity, String accountParam,
                                             String date, long timestamp) {

        ApiMessage orderRequest = new NewOrderMessage();
        orderRequest.initFields();
        orderRequest.add(FieldTags.EXCHANGE.withValue(symbol));
        orderRequest.add(FieldTags.FLAGS.withValue(BitMask.toBase64(flags)));
        orderRequest.add(FieldTags.SIZE.withValue(quantity));

        // Date and account exclude each other: a non-empty date wins and drops the account, and
        // with both empty neither field is sent.
        if (CoreUtils.isNotEmpty(date)) {
            orderRequest.add(FieldTags.DATE.withValue(date));
        } else if (CoreUtils.isNotEmpty(accountParam)) {
            orderRequest.add(FieldTags.ACCOUNT.withValue(accountParam));
        }

        if (!MessageUtils.isZeroOrMaxLong(timestamp)) {
            orderRequest.add(FieldTags.TIMESTAMP.withValue(timestamp));
        }

        orderRequest.add(FieldTags.ORDER_FLAG.withValue(true));

        return orderRequest;
    }

}
