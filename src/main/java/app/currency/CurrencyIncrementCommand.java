/*
 * Builds the "CI" increment message and adds the symbol field only for a non-blank symbol, so a
 * blank key sends the command without one.
 */
package app.currency;

import fix.message.ApiMessage;
import fix.tag.FieldTags;
import text.CoreUtils;

public class CurrencyIncrementCommand extends ApiMessage {
    public CurrencyIncrementCommand() {
        super("CI");
    }

    public static CurrencyIncrementCommand create(String symbol) {
        CurrencyIncrementCommand command = new CurrencyIncrementCommand();
        command.init();
        if (CoreUtils.isNotBlank(symbol)) {
            command.addField(FieldTags.SYMBOL.of(symbol));
        }

        return command;
    }
}
