/*
 * Builds an outgoing HTML request of type HTML, version 1, whose body holds only the requested ID.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageType;

import app.message.Message2;
import app.message.MessageField;
import app.message.MessageSubtype;

public class HtmlMessage extends Message2 {

    /**
     * Lists the single field this message carries.
     */
    public static final MessageField[] fields = {FYIFields.ID};

    public HtmlMessage(String id) {
        super(FYIMessageType.FYIMessageTypeEnum.HTML, 1, false);

        putString(FYIFields.ID, id);
    }

    @Override
    public MessageSubtype getMessageType() {
        return getType();
    }
}
