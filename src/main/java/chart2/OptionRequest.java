/*
 * Builds request messages for option data. Each one is an ApiMessage created with "OD", whose
 * first field is a one-letter REQUEST_TYPE, and a static factory appends the remaining fields. The
 * constructor adds the request type before initHeader, and each factory adds its own fields after
 * construction.
 */
package chart2;

import java.util.List;

import fix.tag.FieldTags;
import text.CoreUtils;
import fix.message.ApiMessage;

public class OptionRequest extends ApiMessage {
    public OptionRequest(String requestType) {
        super("OD");
        add(FieldTags.REQUEST_TYPE.createText(requestType));
        initHeader();
    }

    public static OptionRequest createQuantitiesRequest(List<SymbolQuantity> quantities) {
        OptionRequest request = new OptionRequest("I");
        // One SYMBOL and VALUE pair is appended per entry, in list order; an empty list adds no
        // pairs.
        for (SymbolQuantity q : quantities) {
            request.add(FieldTags.SYMBOL.createText(q.getSymbol()));
            request.add(FieldTags.VALUE.createNumber(q.getQuantity()));
        }

        return request;
    }

    public static OptionRequest createContractRequest(String expirationId) {
        OptionRequest request = new OptionRequest("C");
        request.add(FieldTags.EXPIRATION_ID.createText(expirationId));
        return request;
    }

    public static OptionRequest createExpirationsRequest(String symbol, String exchange, String currentExchange) {
        OptionRequest request = new OptionRequest("E");
        request.add(FieldTags.SYMBOL.createText(symbol));
        request.add(FieldTags.EXCHANGE.createText(exchange));
        // CURRENT_EXCHANGE is left out when blank, so such a request carries only SYMBOL and
        // EXCHANGE after the type.
        if (CoreUtils.isNotBlank(currentExchange)) {
            request.add(FieldTags.CURRENT_EXCHANGE.createText(currentExchange));
        }

        return request;
    }

    public static OptionRequest createPriceRequest(String contractType, Number price) {
        OptionRequest request = new OptionRequest("P");
        // The contract type is carried in the SYMBOL field.
        request.add(FieldTags.SYMBOL.createText(contractType));
        request.add(FieldTags.VALUE.createNumber(price));

        return request;
    }

    public static OptionRequest createSubscriptionRequest(String expirationId, int d) {
        OptionRequest request = new OptionRequest("S");
        // The expiration id is carried in the SYMBOL field here, whereas createContractRequest
        // uses EXPIRATION_ID.
        request.add(FieldTags.SYMBOL.createText(expirationId));
        request.add(FieldTags.VALUE.createNumber(d));
        return request;
    }

    public static OptionRequest createRefreshRequest(String symbol) {
        OptionRequest request = new OptionRequest("R");
        request.add(FieldTags.SYMBOL.createText(symbol));
        return request;
    }
}
