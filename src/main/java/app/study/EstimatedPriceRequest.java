/*
 * Builds an outgoing "ep" message asking for an estimated price, with the instrument symbol and an
 * exchange time encoded as fields in that order.
 */
package app.study;

import fix.tag.FieldTags;
import fix.message.ApiMessage;

public class EstimatedPriceRequest extends ApiMessage {

    public EstimatedPriceRequest() {
        super("ep");
    }

    public static EstimatedPriceRequest create(String symbol, long exchangeTime) {
        EstimatedPriceRequest r = new EstimatedPriceRequest();
        // init() must run before any addField call.
        r.init();
        r.addField(FieldTags.symbolTag.encode(symbol));
        r.addField(FieldTags.timeTag.encode(exchangeTime));
        return r;
    }
}
