/*
 * Builds the "k" query for a client id, with request-type flags and a text; it reports itself
 * private and masks its log text.
 */
package rentenex;

import fix.message.ApiMessage;
import app.flags.BitMask;
import app.flags.IntFlags;
import fix.tag.FieldTags;

public class QueryMessage extends ApiMessage {

    public QueryMessage() {
        super("k");
    }

    @Override
    public String logText(String logMessage) {
        return maskedText(logMessage);
    }

    @Override
    public boolean isPrivate() {
        return true;
    }

    public static ApiMessage create(String clientId, String errorText, IntFlags requestTypes) {
        ApiMessage orderRequest = new QueryMessage();
        orderRequest.initFields();
        orderRequest.add(FieldTags.UNIQUE_KEY.withValue(clientId));
        // IntFlags go through a BitMask and are sent as its base64 text, as in NewOrderMessage.
        orderRequest.add(FieldTags.FLAGS.withValue(BitMask.toBase64(BitMask.fromRecord(requestTypes))));
        orderRequest.add(FieldTags.COMMISSION.withValue(errorText));
        return orderRequest;
    }
}
