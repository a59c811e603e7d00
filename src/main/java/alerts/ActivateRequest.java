/*
 * Sends a request that switches an alert on or off; when the reply is dispatched, the alert id,
 * success and text fields are projected into result.
 */
package alerts;

import fix.tag.FieldTags;

public class ActivateRequest extends AlertRequest {

  public ActivateRequest() {
    super("AlertActivate");
    requestFields.add(new RequestField("alert id", FieldTags.ORDER_ID));
    requestFields.add(new RequestField("success", FieldTags.SUCCESS));
    requestFields.add(new RequestField("text", FieldTags.TEXT));
  }

  public void activate(Long alertId, boolean activated, AlertCallback callback) {
    super.submit(AlertRequest2.newAlertStatusRequest(alertId, activated, false), callback);
  }
}
