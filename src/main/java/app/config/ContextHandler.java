/*
 * AppServices.TradeLaunchpad.open passes its activity here as the context.
 */
package app.config;

import android.content.Context;

public interface ContextHandler {
    void handle(Context ctx);
}
