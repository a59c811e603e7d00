/*
 * Wraps an alert reply: header values from the first alert record are copied onto this message,
 * and the separate condition records are kept in conditions.
 */
package alerts;

import fix.message.ActionContext;
import fix.message.ApiMessage;
import utils.ObjectVector;

public class AlertConditions extends ApiMessage {

    public final ObjectVector conditions = new ObjectVector();

    public AlertConditions(ActionContext context) {
        super("?");
        ObjectVector allAlertFields = AlertFields.fieldsOf(context);
        // With no alert record, header values stay unset and conditions stays empty.
        if (allAlertFields != null && allAlertFields.size() > 0) {
            AlertFields.copyFields((ApiMessage) allAlertFields.get(0), this);
            ObjectVector fields = AlertConditionField.conditionsOf(context);
            conditions.copyFrom(fields);
        }
    }

    public ObjectVector getConditions() {
        return conditions;
    }
}
