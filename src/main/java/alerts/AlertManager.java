package alerts;

import app.compat.AndroidResources;
import res.LabelKeys;
import fix.tag.FieldTags;
import utils.MessageUtils;

public class AlertManager extends AlertRequest
{
    public AlertManager()
    {
        super("SendAlert");
        requestFields.add(new RequestField("alert id",  FieldTags.ALERT_ID));
        requestFields.add(new RequestField("success",   FieldTags.SUCCESS));
        requestFields.add(new RequestField("text",      FieldTags.TEXT));
        requestFields.add(new RequestField("status",    FieldTags.STATUS));
    }

    public Long getAlertId()
    {
        return FieldTags.ALERT_ID.get(result);
    }

    /** The alert of the last send; after a reply it carries the id the server gave it. */
    public AlertInfo sentAlert;

    public void sendAlert(boolean isError, AlertInfo alert, AlertCallback callback)
    {
        sentAlert = alert;
        // Set before the request is built, so AlertRequest2 appends the alert with the flag
        // !isError.
        alert.setMerged(isError);

        String name = alert.getAlertName();
        int limit = AndroidResources.getInteger(LabelKeys.MAX_ALERT_NAME_LENGTH);
        // Names are cut only for error sends, keeping limit characters. For example, with a
        // limit of 30, a 40-character name keeps its first 30.
        if (isError && name.length() > limit)
        {
            alert.setAlertName(name.substring(0, limit));
            MessageUtils.logWarning("Alert name is too long - cutting off the end");
        }
        super.submit(AlertRequest2.newSendRequest(alert), callback);
    }

    /** Sends the alert (new or changed): sendAlert. */
    public void save(boolean isError, AlertInfo alert, AlertCallback callback)
    {
        sendAlert(isError, alert, callback);
    }

    public String getErrorText()
    {
        return getErrorMessage();
    }

    /** Sends the changed alert, its flag passed on as save does. */
    public void changeAlert(boolean active, AlertInfo alert, AlertCallback callback)
    {
        sendAlert(active, alert, callback);
    }

    /** The alert just saved, with the server's alert id when the reply carried one. */
    public AlertInfo getResultAlert()
    {
        Long id = result != null ? getAlertId() : null;
        if (sentAlert != null && id != null)
        {
            sentAlert.setAlertId(id);
        }
        return sentAlert;
    }
}
