/*
 * Forwards a detailed JSON report to the service's telemetry as an "ext_report_event" with no
 * timestamp.
 */
package control;

import org.json.JSONObject;

abstract public class ExtReportBase extends TelemetryManager {

    public void sendExtReportEvent(final JSONObject detailedReport) {
        final TelemetryManager2 telemetryManager = getService().getTelemetry();
        telemetryManager.enqueueOrSend(
                "ext_report_event",
                null,
                detailedReport);
    }
}
