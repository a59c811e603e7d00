/*
 * Parses an HTMLR reply into an ID and an HTML string. When ITEMS holds a non-empty array, both
 * fields are read from its first element; otherwise they are read from the object itself.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageType;

import logging.Logging;
import app.message.Message2;
import app.message.MessageField;
import app.message.MessageSubtype;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HtmlReplyMessage extends Message2 {

    public static final MessageField[] fields = {FYIFields.ID, FYIFields.HTML};

    public HtmlReplyMessage(JSONObject message) {
        super(FYIMessageType.FYIMessageTypeEnum.HTMLR, 1);
        try {
            // Stays null when ITEMS is absent, which selects the top-level parse below.
            JSONArray arr = null;
            if (message.has(FYIFields.ITEMS.getName()))
                arr = message.getJSONArray(FYIFields.ITEMS.getName());

            // the reply fields come from the first item when an item array is present
            if (arr != null && arr.length() > 0) {
                // Only element 0 is used; any further items are ignored.
                JSONObject payload = arr.getJSONObject(0);
                parseFields(payload, fields);
            } else {
                parseFields(message, fields);
            }
        } catch (JSONException e) {
            // A malformed ITEMS value, such as a non-array, is logged and the top-level object is
            // parsed as a fallback, so construction does not fail on it.
            Logging.getInstance().getLogger().err("Error parsing: " + e.getMessage());
            parseFields(message, fields);
        }
    }

    /* Returns the html */
    public String getHtml() {
        // Returns whatever parseFields stored for HTML, or the getter's result when the field was
        // absent.
        return getStringValue(FYIFields.HTML);
    }

    @Override
    public MessageSubtype getMessageType() {
        return getType();
    }
}
