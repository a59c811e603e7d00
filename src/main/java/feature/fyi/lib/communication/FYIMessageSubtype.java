package feature.fyi.lib.communication;

import app.message.MessageSubtype;

/**
 * The subtypes of the notification (FYI) service's messages, each under its parent type. A
 * subtype is sent in the SUBTYPE field as its FIX code or its JSON name; a message may also carry
 * a subtype's FIX code as its TYPE (MessageDispatcher then takes the parent type).
 */
public final class FYIMessageSubtype {
    private FYIMessageSubtype() {
    }

    public enum FYIMessageSubtypeEnum implements MessageSubtype {
        NONE(FYIMessageType.FYIMessageTypeEnum.NONE, 0, ""),
        START_SUBSCRIPTION(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE, 101, "start"),
        STOP_SUBSCRIPTION(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE, 102, "stop"),
        GET_MORE_NOTIFICATIONS(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE, 103, "more"),
        META_CONFIGURATION(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE, 104, "meta_config"),
        USER_CONFIGURATION_REQUEST(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE, 105, "user_config"),
        USER_TYPE_CONFIGURATION_REQUEST(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE, 106, "user_type_config"),
        SET_CONFIGURATION(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE, 107, "set_config"),
        SET_CONFIGURATION_LIST(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE, 108, "set_config_list"),
        REQUEST_DISCLAIMER(FYIMessageType.FYIMessageTypeEnum.DISCLAIMER, 201, "request"),
        RESPONSE_DISCLAIMER(FYIMessageType.FYIMessageTypeEnum.DISCLAIMER, 202, "response"),
        MARK_DISCLAIMER_READ(FYIMessageType.FYIMessageTypeEnum.DISCLAIMER, 203, "mark_read"),
        DELIVERY_PREFS_QUERY(FYIMessageType.FYIMessageTypeEnum.DELIVERY_PREFS, 301, "query"),
        DELIVERY_PREFS_RESPONSE(FYIMessageType.FYIMessageTypeEnum.DELIVERY_PREFS, 302, "response"),
        DELIVERY_PREFS_UPDATE(FYIMessageType.FYIMessageTypeEnum.DELIVERY_PREFS, 303, "update"),
        DELIVERY_PREFS_REMOVE(FYIMessageType.FYIMessageTypeEnum.DELIVERY_PREFS, 304, "remove");

        private final FYIMessageType.FYIMessageTypeEnum parent;
        private final int fixValue;
        private final String jsonValue;

        FYIMessageSubtypeEnum(FYIMessageType.FYIMessageTypeEnum parent, int fixValue, String jsonValue) {
            this.parent = parent;
            this.fixValue = fixValue;
            this.jsonValue = jsonValue;
        }

        @Override
        public int fixValue() {
            return fixValue;
        }

        @Override
        public String jsonValue() {
            return jsonValue;
        }

        public MessageSubtype parentType() {
            return parent;
        }

        /** The subtype of the given type written as its JSON name or FIX code; NONE when none matches. */
        public static FYIMessageSubtypeEnum decodeType(MessageSubtype type, String value) {
            if (value != null && !value.isEmpty()) {
                for (FYIMessageSubtypeEnum subtype : values()) {
                    if (subtype != NONE && subtype.parent == type
                            && (subtype.jsonValue.equalsIgnoreCase(value) || String.valueOf(subtype.fixValue).equals(value))) {
                        return subtype;
                    }
                }
            }
            return NONE;
        }

        /** The subtype whose FIX code is the given text; null when none. */
        public static FYIMessageSubtypeEnum decodeFromFixType(String value) {
            for (FYIMessageSubtypeEnum subtype : values()) {
                if (subtype != NONE && String.valueOf(subtype.fixValue).equals(value)) {
                    return subtype;
                }
            }
            return null;
        }
    }
}
