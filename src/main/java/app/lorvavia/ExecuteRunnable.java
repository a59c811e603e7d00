/*
 * Reports the device registration to the server, either inline or on a new ReportToServerAction
 * thread. Each run builds a fresh client from the current platform accessor and passes along the
 * stored model id, logger and forced flag.
 */
package app.lorvavia;

import AlvoVik.IPlatformAccessor;
import AlvoVik.LorvaViaClient;

import common.TaggedLogger;

import cookie.CookieReader;

/** Reports the registration to the server, on a separate action thread when required. */
public class ExecuteRunnable implements Runnable {
    public final String modelId;
    public final TaggedLogger logger;
    public final boolean forced;

    public ExecuteRunnable( String id, TaggedLogger logger, boolean forced) {
        this.modelId = id;
        this.logger = logger;
        this.forced = forced;
    }

    @Override
    public void run() {
        final IPlatformAccessor accessor = LorvaViaModel.getApp().getPlatformAccessor();
        final LorvaViaClient reportClient = LorvaViaModel.createKeyApi(accessor);

        // On the report thread, the same client is passed as both of the action's clients.
        if (CookieReader.useReportThread()) {
            LorvaViaModel.AsyncAction action = new ReportToServerAction(this, "Report to server action", reportClient, accessor, reportClient);
            action.start();
        } else {
            LorvaViaModel.reportToServer(modelId, logger, accessor, reportClient, forced);
        }
    }
}
