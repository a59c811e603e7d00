/*
 * Builds the "CU" lookup message. The currency field is left out for a blank key and for
 * "BASE_CURRENCY", so a base-currency lookup carries no currency. A comma-joined key from
 * requestPairsForKeys is sent as one field value.
 */
package app.currency;

import fix.message.ApiMessage;
import fix.tag.FieldTags;
import text.CoreUtils;

public class CurrencyLookupCommand extends ApiMessage {
    public CurrencyLookupCommand() {
        super("CU");
    }

    public static CurrencyLookupCommand create(String symbol) {
        CurrencyLookupCommand command = new CurrencyLookupCommand();
        command.init();
        if (CoreUtils.isNotBlank(symbol) && !CoreUtils.stringsEqual("BASE_CURRENCY", symbol)) {
            command.addField(FieldTags.CURRENCY.of(symbol));
        }

        return command;
    }
}
