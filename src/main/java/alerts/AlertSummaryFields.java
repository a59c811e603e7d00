/*
 * Registers a smaller tag set for alert summary records, the first eight tags of AlertFields, from
 * account through triggered, and extracts such records from a reply. Instances add themselves to
 * allFields as they are built.
 */
package alerts;

import fix.message.ActionContext;
import fix.message.MessageUtil;
import fix.tag.FieldTags;
import utils.NamedDefinitionHandler;
import utils.ObjectVector;

public class AlertSummaryFields extends NamedDefinitionHandler {
    /**
     * Declared first so the list exists before any constructor below adds to it.
     */
    public static final ObjectVector allFields = new ObjectVector();
    public static AlertSummaryFields
            accountField = new AlertSummaryFields("account", FieldTags.ACCOUNT),
            orderIdField = new AlertSummaryFields("order id", FieldTags.ORDER_ID),
            alertNameField = new AlertSummaryFields("alert name", FieldTags.ALERT_NAME),
            activatedField = new AlertSummaryFields("activated", FieldTags.ACTIVATED),
            fgColorField = new AlertSummaryFields("fg color", FieldTags.FG_COLOR),
            bgColorField = new AlertSummaryFields("bg color", FieldTags.BG_COLOR),
            timeField = new AlertSummaryFields("time", FieldTags.TIME),
            triggeredField = new AlertSummaryFields("triggered", FieldTags.TRIGGERED);

    public AlertSummaryFields(String name, FieldTags.ActionKey code) {
        super(name, code);
        allFields.add(this);
    }

    /**
     * Returns the records extract finds in the context data, shaped by allFields.
     */
    public static ObjectVector fieldsOf(ActionContext context) {
        ObjectVector fields = MessageUtil.extract(context.getData(), allFields);
        return fields;
    }
}
