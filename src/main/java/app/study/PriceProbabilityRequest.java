/*
 * Builds an outgoing "pp" message requesting price probabilities for a symbol at an exchange time.
 * One code field is added per element of codes, in list order.
 */
package app.study;

import java.util.List;

import fix.tag.FieldTags;
import fix.message.ApiMessage;

public class PriceProbabilityRequest extends ApiMessage {

    public PriceProbabilityRequest() {
        super("pp");
    }

    public static PriceProbabilityRequest create(String symbol, long exchangeTime, List<String> codes) {
        PriceProbabilityRequest r = new PriceProbabilityRequest();
        r.init();
        r.addField(FieldTags.symbolTag.encode(symbol));
        r.addField(FieldTags.timeTag.encode(exchangeTime));
        for (String code : codes) r.addField(FieldTags.codeTag.encode(code));
        return r;
    }
}
