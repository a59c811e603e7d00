/*
 * Edit-screen variant of AlertActivityBase2 that loads alert details through its own
 * AlertDetailsRequest and reports to the hosting OrderScreen: after a save it calls
 * alertSubmitted, and a loaded alert goes to updateFromAlertInfo.
 */
package app.alerts;

import android.app.Activity;

import alerts.AlertDetailsRequest;
import alerts.AlertInfo;

import res.StringIds2;

import app.shared.activity.base.ActivityStateHost;

public class AlertEditActivity2 extends AlertActivityBase2 {
    public final AlertDetailsRequest alertInfo = new AlertDetailsRequest();

    public AlertEditActivity2(ActivityStateHost host) {
        super(host);
    }

    @Override
    public AlertDetailsRequest getAlertRepository() {
        return alertInfo;
    }

    @Override
    public int getLayoutId() {
        return 59;
    }

    @Override
    public int getErrorMessageId() {
        return StringIds2.loadFailed;
    }

    @Override
    public void refreshAfterSave() {
        ((OrderScreen) getActivity()).alertSubmitted();
    }

    @Override
    public void onAlertLoaded(AlertInfo alert) {
        Activity host = getActivity();
        // The activity may be null or of another type, so both are checked before the cast.
        if (host != null && host instanceof OrderScreen) {
            ((OrderScreen) host).updateFromAlertInfo(alert);
        }
    }
}
