/*
 * Deletes an alert by submitting a cancel request under the "AlertDelete" name, declaring alert
 * id, success and text as its request fields.
 */
package alerts;

import fix.tag.FieldTags;

public class DeleteAlertCommand extends AlertRequest
{
    public DeleteAlertCommand()
    {
        super("AlertDelete");
        requestFields.add(new RequestField("alert id",  FieldTags.ALERT_ID));
        requestFields.add(new RequestField("success",   FieldTags.SUCCESS));
        requestFields.add(new RequestField("text",      FieldTags.TEXT));
    }


    public void cancelAlert(Long alertId, AlertCallback callback)
    {
        super.submit(AlertRequest2.newCancelRequest(alertId, false), callback);
    }

}
