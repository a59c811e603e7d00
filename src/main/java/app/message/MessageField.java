/*
 * Describes one named, typed field of a Message2. Each subclass parses its own entry from a JSON
 * object into the message's payload and reads it back with a default. Equality depends on the
 * exact class and the name, and hashCode is the cached name hash, so fields work as payload map
 * keys and same-named fields of different kinds stay apart. Parse failures are caught and logged
 * inside each field, which lets Message2.parseFields go on to the remaining fields and leave the
 * failed field unset.
 */
package app.message;

import common.Codec;
import text.Logger;
import common.Platform;
import feature.fyi.lib.communication.FYIFields;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageField {

    public final String name;
    /**
     * Cached once, since the field is used as a map key on every payload access; the constructor
     * calls hashCode, so a null name throws there.
     */
    public final int hash;

    public MessageField(String name) {
        this.name = name;
        this.hash = name.hashCode();
    }

    public boolean isPresentIn(Message2 message) {
        return message.hasValue(this);
    }

    public abstract void parse(Message2 message, JSONObject json);

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Comparing exact classes keeps, for example, an IntegerField apart from a StringField of
        // the same name.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MessageField that = (MessageField) o;
        return name != null ? name.equals(that.name) : that.name == null;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class ObjectField extends MessageField {

        public ObjectField(String name) {
            super(name);
        }

        @Override
        public void parse(Message2 message, JSONObject json) {
            Platform.instance().logger().log("Not supported");
        }

        /**
         * Reads the DATA entry of the given envelope, not an entry named after this field, and
         * returns null when that entry is absent or is not an object.
         */
        public JSONObject getObject(JSONObject json) {
            try {
                return json.has(FYIFields.DATA.getName())
                        ? json.getJSONObject(FYIFields.DATA.getName())
                        : null;
            } catch (JSONException e) {
                return null;
            }
        }

    }

    public static class ArrayField extends MessageField {

        public ArrayField(String name) {
            super(name);
        }

        /**
         * Items are added to any array already stored, so parsing the same JSON twice gives [1, 2,
         * 1, 2] for an input of [1, 2].
         */
        @Override
        public void parse(Message2 message, JSONObject json) {
            try {
                if (json.has(getName())) {
                    JSONArray array = json.getJSONArray(getName());

                    for (int i = 0; i < array.length(); i++) {
                        Object object = array.get(i);
                        // Nested objects go to onObjectItem; other items, nested arrays included,
                        // are appended as values.
                        if (object instanceof JSONObject) {
                            JSONObject itemJson = array.getJSONObject(i);
                            message.onObjectItem(this, itemJson);
                        } else {
                            message.appendValue(this, object);
                        }
                    }
                }
            } catch (Exception e) {
                Logger logger = Platform.instance().logger();
                logger.error(e);
            }
        }

    }

    public static class IntegerField extends MessageField {

        /**
         * Matches the marker putInt treats as no value, so an unset field reads the same as an
         * absent one.
         */
        public Integer defaultValue = Integer.MAX_VALUE;

        public IntegerField(String name) {
            super(name);
        }

        @Override
        public void parse(Message2 message, JSONObject json) {
            try {
                if (json.has(getName())) {
                    // getInt throws for non-numeric text, and the catch logs it; a value of
                    // 2147483647 is read but putInt does not store it.
                    message.putInt(this, json.getInt(getName()));
                }
            } catch (Exception e) {
                Logger logger = Platform.instance().logger();
                logger.error(e);
            }
        }

        public Integer getInt(Message2 message) {
            return message.getIntOr(this, defaultValue);
        }

    }

    public static class StringField extends MessageField {

        /**
         * This twin has the same name but a different class, so putAsInt stores its value under a
         * separate key, while toJson writes both under the same name.
         */
        public volatile IntegerField integerField;
        public final Object lock = new Object();

        public StringField(String name) {
            super(name);
        }

        @Override
        public void parse(Message2 message, JSONObject json) {
            try {
                if (json.has(getName())) {
                    message.putString(this, Codec.decode(json.getString(getName())));
                }
            } catch (Exception e) {
                Logger logger = Platform.instance().logger();
                logger.error(e);
            }
        }

        public String getString(Message2 message) {
            Object value = message.getStringValue(this);
            return value instanceof String ? (String) value : null;
        }

        public String getStringOr(Message2 message, String defaultValue) {
            Object value = message.getStringValue(this);
            return value instanceof String ? (String) value : defaultValue;
        }

        /**
         * Lazily creates one IntegerField sharing this name, using double-checked locking on a
         * volatile field.
         */
        public IntegerField getIntegerField() {
            if (integerField != null) {
                return integerField;
            }

            synchronized (lock) {
                if (integerField == null) {
                    integerField = new IntegerField(getName());
                }
            }

            return integerField;
        }

    }

    public static class LongField extends MessageField {

        /**
         * Matches the marker putLong treats as no value.
         */
        public Long defaultValue = Long.MAX_VALUE;

        public LongField(String name) {
            super(name);
        }

        @Override
        public void parse(Message2 message, JSONObject json) {
            try {
                if (json.has(getName())) {
                    // A value equal to Long.MAX_VALUE is read but not stored, because putLong
                    // treats it as no value.
                    message.putLong(this, json.getLong(getName()));
                }
            } catch (Exception e) {
                Logger logger = Platform.instance().logger();
                logger.error(e);
            }
        }

        public Long getLong(Message2 message) {
            return message.getLongOr(this, defaultValue);
        }

    }

    public static class BooleanField extends MessageField {

        public boolean defaultValue;

        public BooleanField(String name) {
            super(name);
        }

        @Override
        public void parse(Message2 message, JSONObject json) {
            try {
                if (json.has(getName())) {
                    // "true" in any case gives true and "false" gives false; any other text is
                    // read as an integer, and only 1 is true, so "1" gives true and "0" false,
                    // while text that is not a number throws, is logged, and leaves the field
                    // unset.
                    String stringValue = json.getString(getName());
                    boolean value = "true".equalsIgnoreCase(stringValue)
                            || (!"false".equalsIgnoreCase(stringValue) && json.getInt(getName()) == 1);
                    message.putBoolean(this, value);
                }
            } catch (Exception e) {
                Logger logger = Platform.instance().logger();
                logger.error(e);
            }
        }

        public Boolean getBoolean(Message2 message) {
            return message.getBooleanOr(this, defaultValue);
        }

    }

}
