package alerts;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import fix.message.ActionContext;
import fix.message.ApiMessage;
import fix.message.MessageUtil;
import fix.message.SettingsStore;
import fix.tag.FieldTags;
import fix.tag.FixTag;
import orders.OrderFields2;
import utils.MessageUtils;
import utils.NamedDefinitionHandler;

/**
 * The alerts of an alert list reply, one message per alert, split as the order list replies are
 * (OrderFields2.parseOrders): value n of every tag belongs to alert n.
 */
public final class AlertResult {
    private AlertResult() {
    }

    /** The alerts of the reply; empty when it carries no alert ids. */
    @SuppressWarnings("unchecked")
    public static List<ApiMessage> parse(ActionContext context) {
        List<ApiMessage> alerts = new ArrayList<>();
        if (MessageUtils.isEmptyCollection(MessageUtil.getFieldValues(FieldTags.ALERT_ID.getName(), context.getMessage()))) {
            return alerts;
        }
        SettingsStore fields = MessageUtil.parseFieldMap(context.getMessage());
        for (Integer tag : (Set<Integer>) fields.keySet()) {
            List<String> values = (List<String>) fields.get(tag);
            if (values == null) {
                continue;
            }
            for (int n = 0; n < values.size(); n++) {
                if (alerts.size() < n + 1) {
                    alerts.add(new ApiMessage(""));
                }
                FixTag item = parseValue(tag, values.get(n));
                if (item != null) {
                    alerts.get(n).addField(item);
                }
            }
        }
        return alerts;
    }

    /** The field for the value, looked up as the order list does: registered fields, action keys, string fields. */
    private static FixTag parseValue(Integer tag, String value) {
        NamedDefinitionHandler registered = OrderFields2.tagsByCode.get(tag);
        if (registered != null) {
            return registered.findItem(value);
        }
        FieldTags.ActionKey key = FieldTags.getActionKey(tag);
        if (key != null) {
            return key.parseValue(value);
        }
        FieldTags.StringField field = FieldTags.getStringField(tag);
        return field != null ? field.parseValue(value) : null;
    }
}
