package feature.fyi.lib.model;

import app.message.Message2;
import app.message.MessageField;
import app.message.MessageSubtype;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message of the notification (FYI) service that can be written as JSON.
 */
public interface IJSONMessage {

    /**
     * How a type or subtype is written into a message: FIX encoding as its number (fixValue),
     * JSON encoding as its name (jsonValue).
     */
    enum EncodeTypeValue {
        FIX_ECONDING,
        JSON_ENCODING;

        /** Puts the value into the message's payload under the field. */
        public void encode(IJSONMessage message, MessageField.StringField field, MessageSubtype value) {
            if (value == null) {
                return;
            }
            if (this == FIX_ECONDING) {
                message.putAsInt(field, value.fixValue());
            } else {
                message.putString(field, value.jsonValue());
            }
        }

        /** Writes the value into a JSON object; asText writes a FIX code as text. */
        public void encode(JSONObject json, MessageField field, MessageSubtype value, boolean asText) throws JSONException {
            if (value == null) {
                return;
            }
            if (this == FIX_ECONDING) {
                if (asText) {
                    json.put(field.getName(), String.valueOf(value.fixValue()));
                } else {
                    json.put(field.getName(), value.fixValue());
                }
            } else {
                json.put(field.getName(), value.jsonValue());
            }
        }
    }

    JSONObject toJson();

    void putString(MessageField.StringField field, String value);

    void putAsInt(MessageField.StringField field, Integer value);

    /** Whether the type is written as text under FIX encoding. */
    default boolean encodeOption() {
        return false;
    }

    /** The type of the message. */
    default MessageSubtype getMessageType() {
        return this instanceof Message2 ? ((Message2) this).getType() : null;
    }

    /**
     * The subtype in the message's SUBTYPE field (as parsed, or as put with putAsInt), decoded
     * under the message's type; NONE when there is none.
     */
    default MessageSubtype readSubtype() {
        if (!(this instanceof Message2)) {
            return FYIMessageSubtype.FYIMessageSubtypeEnum.NONE;
        }
        Message2 message = (Message2) this;
        Object value = message.getValue(FYIFields.SUBTYPE);
        if (value == null) {
            value = message.getValue(FYIFields.SUBTYPE.getIntegerField());
        }
        return FYIMessageSubtype.FYIMessageSubtypeEnum.decodeType(message.getType(), value != null ? value.toString() : "");
    }
}
