/*
 * Builds the "CP" cash-positions message; init runs only for flag true, as sent by
 * requestPositions, and not for the refresh call.
 */
package app.currency;

import fix.message.ApiMessage;

public class CashPositionsCommand extends ApiMessage {
    public CashPositionsCommand() {
        super("CP");
    }

    public static CashPositionsCommand create(boolean flag) {
        CashPositionsCommand command = new CashPositionsCommand();
        if (flag) {
            command.init();
        }

        return command;
    }
}
