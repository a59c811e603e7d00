/*
 * Base for subscribe-type messages whose subclass supplies the field list. The JSON constructor
 * decodes those fields, and getSubtype reports the message type itself.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIMessageType;

import org.json.JSONObject;

import app.message.Message2;
import app.message.MessageField;
import app.message.MessageSubtype;

public abstract class FYIBaseMessage extends Message2 {

    public abstract MessageField[] getFields();

    public FYIBaseMessage(int tag) {
        super(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE, tag);
    }

    public FYIBaseMessage(int tag, JSONObject json) {
        super(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE, tag);
        // getFields runs here, before subclass fields are initialized, so it must not read them.
        parseFields(json, getFields());
    }

    @Override
    public MessageSubtype getSubtype() {
        return getType();
    }
}
