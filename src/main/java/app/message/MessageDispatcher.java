/*
 * Routes incoming JSON messages to handlers registered by message type. dispatch reads the version
 * and the type text, decodes the type, and when that fails, decodes it as a subtype, then uses the
 * subtype's parent type and records the subtype in the message's data. It then calls the matching
 * handler. Every failing step, including a thrown exception, logs the problem and calls onError
 * with the source, so subclasses see each rejected message in one place. A type must be registered
 * before messages of that type can reach a handler.
 */
package app.message;

import text.Logger;
import common.Platform;
import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype;
import feature.fyi.lib.communication.FYIMessageType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class MessageDispatcher {

    public static Logger getLogger() {
        return Platform.instance().logger();
    }

    public interface MessageHandler {
        boolean handle(JSONObject message, int version, Object source);
    }

    /**
     * Lookups in dispatch use the decoded FYIMessageTypeEnum value, so handlers must be registered
     * under those values to be found.
     */
    public final Map handlers = new HashMap();

    public void dispatch(JSONObject json, Object source) {
        try {
            // The version is checked first, so a message without one is rejected before its type
            // is read.
            if (!json.has(FYIFields.VERSION.getName())) {
                String message = "json message handler, message doesn't have a version " + json;
                getLogger().log(message);
                onError(message, source);
                return;
            }

            int version = json.getInt(FYIFields.VERSION.getName());
            // getString throws when the type entry is missing, and the catch below reports it
            // through onError.
            String fixType = json.getString(FYIFields.TYPE.getName());

            FYIMessageType.FYIMessageTypeEnum messageType = null;
            if (fixType != null) {
                messageType = FYIMessageType.FYIMessageTypeEnum.decodeType(fixType);
            }

            if (messageType == null && fixType != null) {
                FYIMessageSubtype.FYIMessageSubtypeEnum subtype = FYIMessageSubtype.FYIMessageSubtypeEnum.decodeFromFixType(fixType);
                if (subtype != null) {
                    messageType = (FYIMessageType.FYIMessageTypeEnum) subtype.parentType();
                    JSONObject jsonObj = FYIFields.DATA.getObject(json);
                    if (jsonObj != null) {
                        // Writing the subtype into the data object lets Message2.getSubtype
                        // recover it later, since the message itself is now handled under the
                        // parent type.
                        jsonObj.put(FYIFields.SUBTYPE.getName(), subtype.jsonValue());
                    }
                }
            }

            if (messageType == null) {
                String message = "json message handler, empty message type received " + json;
                getLogger().log(message);
                onError(message, source);
                return;
            }

            MessageHandler handler = (MessageHandler) handlers.get(messageType);
            if (handler == null) {
                String message = "json message handler, unknown type received: " + fixType + ", message " + json;
                getLogger().log(message);
                onError(message, source);
                return;
            }

            handler.handle(json, version, source);
        } catch (Exception e) {
            getLogger().error(e);
            // The exception's message can be null, and it is passed on as it is.
            onError(e.getMessage(), source);
        }
    }

    /**
     * Registering a type again replaces its earlier handler.
     */
    public void register(MessageSubtype type, MessageHandler handler) {
        getLogger().debug("json message handler, registering processor type " + type.jsonValue() + "/" + handler.getClass());

        handlers.put(type, handler);
    }

    public abstract void onError(String message, Object source);

}
