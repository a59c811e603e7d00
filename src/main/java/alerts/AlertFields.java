/*
 * Registers the header tags of a full alert record, from account and name through notification
 * settings, and moves those values between messages. Each constructor appends the instance to
 * allFields, so the list order matches declaration order. fieldsOf extracts alert records from a
 * reply using that list, and copyFields transfers every registered tag from one message to
 * another; AlertConditions uses both to build its header.
 */
package alerts;

import fix.message.ActionContext;
import fix.message.ApiMessage;
import fix.message.MessageUtil;
import fix.tag.FieldTags;
import utils.NamedDefinitionHandler;
import utils.ObjectVector;

public class AlertFields extends NamedDefinitionHandler {
    /**
     * Must stay declared above the instances: static initializers run top to bottom, and the
     * constructors add to this list.
     */
    public static final ObjectVector allFields = new ObjectVector();
    /**
     * Two entries share the name "send message" but carry different tags, SEND_MESSAGE and
     * SEND_MESSAGE_FLAG, matching the sendMessage and sendMessageFlag fields of AlertInfo.
     */
    public static AlertFields
            accountField = new AlertFields("account", FieldTags.ACCOUNT),
            orderIdField = new AlertFields("order id", FieldTags.ORDER_ID),
            alertNameField = new AlertFields("alert name", FieldTags.ALERT_NAME),
            activatedField = new AlertFields("activated", FieldTags.ACTIVATED),
            fgColorField = new AlertFields("fg color", FieldTags.FG_COLOR),
            bgColorField = new AlertFields("bg color", FieldTags.BG_COLOR),
            timeField = new AlertFields("time", FieldTags.TIME),
            triggeredField = new AlertFields("triggered", FieldTags.TRIGGERED),
            tifField = new AlertFields("tif", FieldTags.TIF),
            expireTimeField = new AlertFields("expire time", FieldTags.EXPIRE_TIME),
            repeatableField = new AlertFields("repeatable", FieldTags.REPEATABLE),
            outsideRthField = new AlertFields("otside rth", FieldTags.OUTSIDE_RTH),
            sendMessageField = new AlertFields("send message", FieldTags.SEND_MESSAGE),
            sendMessageAltField = new AlertFields("send message", FieldTags.SEND_MESSAGE_FLAG),
            messageField = new AlertFields("message", FieldTags.MESSAGE),
            showPopupField = new AlertFields("show popup", FieldTags.SHOW_POPUP),
            playAudioField = new AlertFields("play audio", FieldTags.PLAY_AUDIO),
            alertStatusField = new AlertFields("alert status", FieldTags.ALERT_STATUS),
            notEditableField = new AlertFields("not editable", FieldTags.NOT_EDITABLE),
            conditionSizeField = new AlertFields("condition size", FieldTags.CONDITION_SIZE),
            mtaDefaultsField = new AlertFields("mta defaults", FieldTags.MTA_DEFAULTS),
            mtaBaseCurrencyValueField = new AlertFields("mta base currency value", FieldTags.MTA_BASE_CURRENCY_VALUE),
            tollIdField = new AlertFields("toll id", FieldTags.TOLL_ID),
            mtaTimezonesField = new AlertFields("mta timezones", FieldTags.MTA_TIMEZONES),
            notifyTypeField = new AlertFields("notify type", FieldTags.NOTIFY_TYPE),
            notifyDestinationField = new AlertFields("notify destination", FieldTags.NOTIFY_DESTINATION);

    public AlertFields(String name, FieldTags.ActionKey code) {
        super(name, code);
        allFields.add(this);
    }

    /**
     * Walks allFields in order; for each, looks up src by the key derived from the field's code
     * and lets the field apply that value to dst. Only registered tags are copied.
     */
    public static void copyFields(ApiMessage src, ApiMessage dst) {
        for (int i = 0; i < allFields.size(); i++) {
            NamedDefinitionHandler field = (AlertFields) allFields.get(i);
            field.applyItem(dst, src.get(FieldTags.keyOf(field.getCode())));
        }

    }

    public static ObjectVector fieldsOf(ActionContext context) {
        ObjectVector fields = MessageUtil.extract(context.getData(), allFields);
        return fields;
    }
}
