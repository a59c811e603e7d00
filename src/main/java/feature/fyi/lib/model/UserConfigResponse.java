/*
 * Item list reply for the user configuration request: getFields returns the fixed defaultFields
 * array, and each item is parsed as an AxisLabel carrying this message's version.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;

import org.json.JSONObject;

import app.message.MessageField;

public class UserConfigResponse extends ItemListMessage {
    static final MessageField[] defaultFields = { FYIFields.q, FYIFields.i };

    public UserConfigResponse(final int id, final JSONObject response) {
        super(id, response);
    }

    @Override public MessageField[] getFields() {
        return (defaultFields);
    }

    @Override
    public NotificationData parseItem(final JSONObject response) {
        return new AxisLabel(getVersion(), response);
    }
}
