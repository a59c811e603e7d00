/*
 * Builds an outgoing version 1 message that sets one notification's READ flag, identified by ID.
 * The default type is MARK_READ; the three-argument constructor sends the same body under another
 * message type.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageType;

import app.message.Message2;
import app.message.MessageSubtype;

public class MarkReadMessage extends Message2 {
    public MarkReadMessage(String key, boolean read) {
        this(key, read, FYIMessageType.FYIMessageTypeEnum.MARK_READ);
    }

    public MarkReadMessage(String key, boolean read, MessageSubtype type) {
        super(type, 1, false);
        putString(FYIFields.ID, key);
        putBoolean(FYIFields.READ, read);
    }

    @Override
    public MessageSubtype getMessageType() {
        return getType();
    }

}
