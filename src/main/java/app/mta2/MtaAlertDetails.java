/*
 * An alert-details request named "MtaAlertDetails". send builds a range request for MtaAlertTool's
 * default id with the given visibility flag and submits it through the base class with the
 * callback.
 */
package app.mta2;

import alerts.AlertCallback;
import alerts.AlertDetailsRequest;
import alerts.AlertRequest2;
import app.flags.MtaAlertTool;

public class MtaAlertDetails extends AlertDetailsRequest {

    public MtaAlertDetails() {
        super("MtaAlertDetails");
    }

    public void send(AlertCallback callback, boolean visibility) {
        super.submit(AlertRequest2.newRangeRequest(MtaAlertTool.getDefaultId(), visibility), callback);
    }
}
