package feature.fyi.lib.communication;

import app.message.MessageSubtype;

/**
 * The types of the notification (FYI) service's JSON messages. A message carries its type in the
 * TYPE field either as the FIX code (fixValue, a number) or as the JSON name (jsonValue).
 */
public final class FYIMessageType {
    private FYIMessageType() {
    }

    public enum FYIMessageTypeEnum implements MessageSubtype {
        NONE(0, "none"),
        SUBSCRIBE(1, "subscribe"),
        SUBSCRIBE_NS(2, "subscribe_ns"),
        NOTIFICATION(3, "notification"),
        UPDATE(4, "update"),
        BADGE_NUMBER(5, "badge"),
        MARK_READ(6, "mark_read"),
        HTML(7, "html"),
        HTMLR(8, "htmlr"),
        DISCLAIMER(9, "disclaimer"),
        DELIVERY_PREFS(10, "delivery_prefs");

        private final int fixValue;
        private final String jsonValue;

        FYIMessageTypeEnum(int fixValue, String jsonValue) {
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

        /** The type written as its JSON name or its FIX code; null when none matches (or NONE). */
        public static FYIMessageTypeEnum decodeType(String value) {
            if (value == null) {
                return null;
            }
            for (FYIMessageTypeEnum type : values()) {
                if (type != NONE && (type.jsonValue.equalsIgnoreCase(value) || String.valueOf(type.fixValue).equals(value))) {
                    return type;
                }
            }
            return null;
        }
    }
}
