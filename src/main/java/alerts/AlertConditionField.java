/*
 * Registers the tags that make up one alert condition record and pulls those records out of an
 * incoming reply. Each instance adds itself to allFields on construction, and conditionsOf hands
 * that list to MessageUtil.extract.
 */
package alerts;

import fix.message.ActionContext;
import fix.message.MessageUtil;
import fix.tag.FieldTags;
import utils.NamedDefinitionHandler;
import utils.ObjectVector;

public class AlertConditionField extends NamedDefinitionHandler {
    /**
     * Declared before the instances so the list already exists when each constructor adds to it;
     * entries follow declaration order.
     */
    public static final ObjectVector allFields = new ObjectVector();
    public static AlertConditionField
            typeField = new AlertConditionField("type", FieldTags.CONDITION_TYPE),
            conidExField = new AlertConditionField("conid Ex", FieldTags.CONID_EX),
            contractDescriptionField = new AlertConditionField("contract description", FieldTags.CONTRACT_DESCRIPTION),
            operatorField = new AlertConditionField("operator", FieldTags.OPERATOR),
            triggerMethodField = new AlertConditionField("trigger method", FieldTags.TRIGGER_METHOD),
            valueField = new AlertConditionField("value", FieldTags.VALUE),
            logicBindField = new AlertConditionField("logic bind", FieldTags.LOGIC_BIND),
            timeZoneField = new AlertConditionField("time zone", FieldTags.TIME_ZONE);

    public AlertConditionField(String name, FieldTags.ActionKey code) {
        super(name, code);
        allFields.add(this);
    }

    /**
     * Returns whatever extract yields for the context data; AlertConditions copies this into its
     * conditions list.
     */
    public static ObjectVector conditionsOf(ActionContext context) {
        ObjectVector conditions = MessageUtil.extract(context.getData(), allFields);
        return conditions;
    }
}
