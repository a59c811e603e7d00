package alertdata;

import alerts.AlertCallback;
import alerts.AlertInfo;
import app.mta2.MtaAlertDetails;

/**
 * Holds the MTA alert: load() requests it (the MTA range alert of the default tool), getAlert() is
 * the loaded alert, getErrorMessage() the reason of a failed load.
 */
public class AlertHolder extends MtaAlertDetails {

    public void load(AlertCallback callback, boolean visibility) {
        send(callback, visibility);
    }

    public AlertInfo getAlert() {
        return getAlertInfo();
    }
}
