package feature.fyi.lib.communication;

import app.message.Message2;
import app.message.MessageField;

import org.json.JSONObject;

/**
 * The fields of the notification (FYI) service's JSON messages. A message is
 * {"type": ..., "version": n, "data": {...}} with "error" / "reply" beside "data" in replies; the
 * JSON name of each field is its constant's name in lower case (one-letter names as they are).
 */
public final class FYIFields {
    private FYIFields() {
    }

    /** A text field; get / getValue read it from a message, decode parses it from a JSON object into one. */
    public static class TextField extends MessageField.StringField {
        public TextField(String name) {
            super(name);
        }

        public String get(Message2 message) {
            return getString(message);
        }

        public String getValue(Message2 message) {
            return getString(message);
        }

        public void decode(Message2 message, JSONObject source) {
            parse(message, source);
        }
    }

    public static class NumberField extends MessageField.IntegerField {
        public NumberField(String name) {
            super(name);
        }

        public Integer get(Message2 message) {
            return getInt(message);
        }
    }

    public static class FlagField extends MessageField.BooleanField {
        public FlagField(String name) {
            super(name);
        }

        public Boolean get(Message2 message) {
            return getBoolean(message);
        }
    }

    public static class ListField extends MessageField.ArrayField {
        public ListField(String name) {
            super(name);
        }
    }

    /** The object under this field's name. */
    public static class JsonField extends MessageField.ObjectField {
        public JsonField(String name) {
            super(name);
        }

        public JSONObject extract(JSONObject message) {
            return message != null ? message.optJSONObject(getName()) : null;
        }
    }

    public static final TextField ID = new TextField("id");
    public static final TextField SUBSCRIPTION_KEY = new TextField("subscription_key");
    public static final TextField SUBSCRIPTION_TYPE = new TextField("subscription_type");
    public static final TextField SUBSCRIPTION_LABEL = new TextField("subscription_label");
    public static final TextField MESSAGE = new TextField("message");
    public static final TextField MESSAGE_KEY = new TextField("message_key");
    public static final TextField INFO = new TextField("info");
    public static final TextField EXTRA = new TextField("extra");
    public static final TextField SUBTYPE = new TextField("subtype");
    public static final TextField TYPE = new TextField("type");
    public static final TextField ERROR = new TextField("error");
    public static final TextField REPLY = new TextField("reply");
    public static final TextField HTML = new TextField("html");
    public static final TextField NAME = new TextField("name");
    public static final TextField UNIQUE_ID = new TextField("unique_id");
    public static final TextField DISCLAIMER_CODE = new TextField("disclaimer_code");
    public static final TextField DISCLAIMER_ID = new TextField("disclaimer_id");
    public static final TextField DISCLAIMER_FIELD = new TextField("disclaimer_field");
    public static final TextField PRIORITY = new TextField("priority");
    public static final TextField SCHEDULE_KIND = new TextField("schedule_kind");
    public static final TextField SCHEDULE_VALUE = new TextField("schedule_value");
    public static final TextField MESSAGE_TEXT = new TextField("message_text");
    public static final TextField PROPERTY_TYPE = new TextField("property_type");
    public static final TextField PROPERTY_BOUNDS = new TextField("property_bounds");
    public static final TextField RESPONSE_FIELD = new TextField("response_field");
    public static final TextField q = new TextField("q");
    public static final TextField y = new TextField("y");
    public static final TextField a = new TextField("a");
    public static final TextField e = new TextField("e");
    public static final TextField J = new TextField("J");
    public static final TextField O = new TextField("O");
    public static final TextField l = new TextField("l");
    public static final TextField b = new TextField("b");
    public static final NumberField TIMESTAMP = new NumberField("timestamp");
    public static final NumberField BADGE_COUNT = new NumberField("badge_count");
    public static final NumberField VERSION = new NumberField("version");
    public static final NumberField s = new NumberField("s");
    public static final FlagField READ = new FlagField("read");
    public static final FlagField ALLOW_DISMISS = new FlagField("allow_dismiss");
    public static final FlagField ENABLED = new FlagField("enabled");
    public static final FlagField DEFAULT_ENABLED = new FlagField("default_enabled");
    public static final FlagField MORE = new FlagField("more");
    public static final FlagField DISMISSIBLE = new FlagField("dismissible");
    public static final FlagField MORE_AVAILABLE = new FlagField("more_available");
    public static final FlagField SUBSCRIBED = new FlagField("subscribed");
    public static final FlagField N = new FlagField("N");
    /** The enabled flag under its short name (ConfigurationMessage.setEnabled): ENABLED itself, which FyiSettingConf.applyUpdate and DeliveryPrefsMessage read (its "k"). */
    public static final FlagField k = ENABLED;
    public static final ListField ITEMS = new ListField("items");
    /** The item list under its short name (UserConfigResponse, ConfigurationListMessage): ITEMS itself, which ItemListMessage matches by identity. */
    public static final ListField i = ITEMS;
    public static final ListField G = new ListField("G");
    public static final ListField M = new ListField("M");
    public static final JsonField DATA = new JsonField("data");
    public static final JsonField PAYLOAD = new JsonField("data");
}
