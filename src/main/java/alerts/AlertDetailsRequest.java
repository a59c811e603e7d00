/*
 * Fetches one alert's details; on reply, dispatch records whether the header carries the exists
 * tag and rebuilds alertInfo before the base class notifies the callback.
 */
package alerts;

import fix.message.ActionContext;
import fix.tag.FieldTags;

public class AlertDetailsRequest extends AlertRequest {

    public boolean exists;
    public AlertInfo alertInfo;

    public AlertDetailsRequest() {
        this("AlertDetails");
    }

    public AlertDetailsRequest(String s) {
        super(s);
        alertInfo = null;
    }

    @Override
    public void dispatch(ActionContext context) {
        exists = FieldTags.EXISTS.find(context.getHeader()) != null;
        // Built before super.dispatch so alertInfo is ready when callback.onSuccess runs.
        alertInfo = new AlertInfo(new AlertConditions(context));
        super.dispatch(context);
    }

    public AlertInfo getAlertInfo() {
        return alertInfo;
    }

    public String getErrorText() {
        return getErrorMessage();
    }

    public void sendRequest(Long alertId, AlertCallback callback, boolean demoAlert) {
        super.submit(AlertRequest2.newDetailRequest(alertId, demoAlert), callback);
    }

    public void send() {
        // Sends with a null id and no callback, so neither success nor failure is reported to
        // anyone.
        sendRequest(null, null, false);
    }
}
