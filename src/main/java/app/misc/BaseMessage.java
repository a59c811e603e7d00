package app.misc;

import fix.message.ApiMessage;
import feature.fyi.lib.model.IJSONMessage;
import fix.tag.FieldTags;
import app.message.Message2;

public abstract class BaseMessage extends ApiMessage {

    /**
     * Shares message type "JP" with FeaturesMessage; version fills the id tag and the payload is
     * JSON-encoded.
     */
    public BaseMessage(Message2 message, String version) {
        super("JP");
        add(FieldTags.ID.value(version));
        // the request id too, which the replies come back on: the FYI requests are one stream, for one FyiCommand
        add(FieldTags.idTag.value(version));
        add(FieldTags.TYPE.value(message.getType()));
        add(FieldTags.PAYLOAD.value(message.encodeToString(IJSONMessage.EncodeTypeValue.JSON_ENCODING)));
    }
}
