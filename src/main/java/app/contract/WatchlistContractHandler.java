/*
 * Builds a message of type "W"; create() constructs it and calls init() before returning it.
 */
package app.contract;

import fix.message.ApiMessage;

public class WatchlistContractHandler extends ApiMessage {

    public WatchlistContractHandler() {
        super("W");
    }

    public static WatchlistContractHandler create() {
        WatchlistContractHandler h = new WatchlistContractHandler();

        h.init();

        return h;
    }

}
