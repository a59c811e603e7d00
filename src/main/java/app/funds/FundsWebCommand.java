/*
 * Wraps a conidex into a custom extra payload tagged "1".
 */
package app.funds;

import webapp.section.CustomExtraPayload;

public class FundsWebCommand extends CustomExtraPayload {

    public FundsWebCommand(String conidex) {
        super("1", conidex);
    }

}
