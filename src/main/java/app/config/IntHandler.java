/*
 * Receives a context and an int log level; AppFacade.getIntHandler supplies it.
 */
package app.config;

import android.content.Context;

public interface IntHandler {
    void handle(Context ctx, int logLevel);
}
