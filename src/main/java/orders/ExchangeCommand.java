/*
 * Builds "EX" request messages: create adds the exchange name field, and createWithFlag also adds
 * an exchange flag set to true.
 */
package orders;

import fix.tag.FieldTags;
import fix.message.ApiMessage;

public class ExchangeCommand extends ApiMessage {
    public ExchangeCommand() {
        super("EX");
        this.initialize();
    }

    public static ExchangeCommand create(String name) {
        ExchangeCommand command = new ExchangeCommand();
        command.addField(FieldTags.EXCHANGE_NAME.withValue(name));
        return command;
    }

    public static ExchangeCommand createWithFlag(String name) {
        ExchangeCommand command = ExchangeCommand.create(name);
        command.addField(FieldTags.EXCHANGE_FLAG.withFlag(true));
        return command;
    }
}
