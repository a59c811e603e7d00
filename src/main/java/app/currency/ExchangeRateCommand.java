/*
 * Builds a "CU" message asking for the rate of base against quote. Both fields are added only when
 * both are non-blank; otherwise the message carries neither.
 */
package app.currency;

import fix.message.ApiMessage;
import fix.tag.FieldTags;
import text.CoreUtils;

public class ExchangeRateCommand extends ApiMessage {
    public ExchangeRateCommand() {
        super("CU");
    }

    public static ExchangeRateCommand create(String base, String quote) {
        ExchangeRateCommand command = new ExchangeRateCommand();
        command.init();
        if (CoreUtils.isNotBlank(base) && CoreUtils.isNotBlank(quote)) {
            command.addField(FieldTags.SYMBOL.of(base));
            command.addField(FieldTags.QUOTE.of(quote));
        }

        return command;
    }
}
