/*
 * Holds one message as a type, a version and a payload map keyed by MessageField. The put methods
 * store values and skip nulls or the MAX_VALUE markers; parseFields lets each field copy its own
 * entry from incoming JSON into the payload. The typed getters read values back with defaults.
 * toJson turns the payload into a flat object, and encodeWith wraps that object with the type and
 * version, which encodeToString then passes through Codec. Every serializing method logs any
 * exception and returns null rather than throwing.
 */
package app.message;

import common.Codec;
import text.Logger;
import common.Platform;
import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype;
import feature.fyi.lib.model.IJSONMessage;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Message2 implements IJSONMessage {

    public final MessageSubtype type;
    public final int version;
    public final boolean flag;

    /**
     * Keys are MessageField objects, equal by class and name, so an IntegerField and a StringField
     * with the same name are separate entries; insertion order is the order toJson visits them.
     */
    public final Map payload = new LinkedHashMap();

    public Message2(MessageSubtype type, int version) {
        this(type, version, false);
    }

    public Message2(MessageSubtype type, int version, boolean flag) {
        this.type = type;
        this.version = version;
        this.flag = flag;
    }

    /**
     * A null list stores nothing; each element must be an IJSONMessage and is stored as its own
     * toJson result, and the new array replaces any earlier one for the field.
     */
    public void putArray(MessageField.ArrayField field, List collection) {
        if (collection == null) {
            return;
        }

        JSONArray array = new JSONArray();
        for (IJSONMessage message : (List<IJSONMessage>) collection) {
            array.put(message.toJson());
        }

        payload.put(field, array);
    }

    /**
     * Stored as 1 or 0, the form getBooleanOr reads back by comparing with 1.
     */
    public void putBoolean(MessageField.BooleanField field, boolean value) {
        payload.put(field, value ? 1 : 0);
    }

    public void putInt(MessageField.IntegerField field, int value) {
        //max int means "null" and not put it
        if (value == Integer.MAX_VALUE) {
            return;
        }

        payload.put(field, value);
    }

    public void putLong(MessageField.LongField field, long value) {
        //max long means "null" and not put it
        if (value == Long.MAX_VALUE) {
            return;
        }

        payload.put(field, value);
    }

    public void putTimestamp() {
        // Seconds since the epoch, cut to an int.
        int value = (int) (System.currentTimeMillis() / 1000L);
        putInt(FYIFields.TIMESTAMP, value);
    }

    /**
     * Each field decides for itself whether its entry exists and how to read it; fields missing
     * from the JSON leave the payload as it was, so values already put stay in place.
     */
    public void parseFields(JSONObject json, MessageField[] fields) {
        for (MessageField field: fields) {
            field.parse(this, json);
        }
    }

    public MessageSubtype getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            for (Object key: payload.keySet()) {
                Object value = payload.get(key);
                // The key's string is the field's name, so when two fields share a name, for
                // instance a string field and its integer twin from putAsInt, the later entry in
                // map order overwrites the earlier one in the output.
                json.put(key.toString(), value);
            }

            return json;
        } catch (Exception e) {
            Logger logger = Platform.instance().logger();
            logger.error(e);
            return null;
        }
    }

    @Override
    public void putString(MessageField.StringField field, String value) {
        if (value == null) {
            return;
        }

        payload.put(field, value);
    }

    @Override
    public void putAsInt(MessageField.StringField field, Integer value) {
        if (value == null) {
            return;
        }

        // Stored under the string field's integer twin, which shares its name but is a different
        // key, so a value put with putString for the same field stays in the map beside it.
        payload.put(field.getIntegerField(), value);
    }

    /**
     * ArrayField.parse sends each nested object here; by default it is dropped, so a subclass that
     * wants those items must override this.
     */
    public void onObjectItem(MessageField.ArrayField field, JSONObject item) {
        //do nothing
    }

    /**
     * Builds the outer object: the encoder writes the type entry, then the version and the payload
     * from toJson go under their field names; callers get null on any failure.
     */
    public JSONObject encodeWith(EncodeTypeValue encoder) {
        try {
            JSONObject json = new JSONObject();
            encoder.encode(json, FYIFields.TYPE, type, encodeOption());
            json.put(FYIFields.VERSION.getName(), version);
            json.put(FYIFields.DATA.getName(), toJson());

            return json;
        } catch (Exception e) {
            Logger logger = Platform.instance().logger();
            logger.error(e);
            return null;
        }
    }

    public MessageSubtype getSubtype() {
        // Reads the SUBTYPE string, the empty string when it is absent, and decodes it against
        // this message's type; MessageDispatcher writes that entry into incoming data when a
        // message arrives under a subtype code.
        return FYIMessageSubtype.FYIMessageSubtypeEnum.decodeType(getType(), FYIFields.SUBTYPE.getStringOr(this, ""));
    }

    public String encodeToString(EncodeTypeValue encoder) {
        try {
            // If encodeWith returned null, calling toString on it throws, and the catch below
            // turns that into a logged error and a null result.
            return Codec.encode(encodeWith(encoder).toString());
        } catch (Exception e) {
            Logger logger = Platform.instance().logger();
            logger.error(e);
            return null;
        }
    }

    /**
     * Absent fields give Integer.MAX_VALUE, the same marker putInt uses for no value; a value
     * stored as another type fails the cast.
     */
    public int getIntValue(MessageField.IntegerField tag) {
        Integer value = (Integer) getValue(tag);
        return value != null ? value : Integer.MAX_VALUE;
    }

    public Integer getIntOr(MessageField.IntegerField field, Integer defaultValue) {
        Integer value = (Integer) getValue(field);
        return value != null ? value : defaultValue;
    }

    public Long getLongOr(MessageField.LongField field, Long defaultValue) {
        Long value = (Long) getValue(field);
        return value != null ? value : defaultValue;
    }

    public String getStringValue(MessageField.StringField field) {
        String value = (String) getValue(field);
        return value != null ? value : "";
    }

    public boolean getBooleanOr(MessageField.BooleanField field, boolean defaultValue) {
        // Booleans live in the payload as Integer 1 or 0, so only 1 reads as true.
        Integer value = (Integer) getValue(field);
        return value != null ? value == 1 : defaultValue;
    }

    public final Object getValue(MessageField field) {
        return payload.get(field);
    }

    public JSONArray getOrCreateArray(MessageField.ArrayField field) {
        JSONArray array = (JSONArray) getValue(field);
        if (array == null) {
            array = new JSONArray();
            // The new array goes into the payload at once, so later additions to the returned
            // array show up in the message.
            payload.put(field, array);
        }

        return array;
    }

    public boolean hasValue(MessageField field) {
        return payload.get(field) != null;
    }

    /**
     * An absent entry starts a new array; if a non-array value is stored under the field, the
     * value is not added and the entry is left unchanged.
     */
    public void appendValue(MessageField.ArrayField field, Object value) {
        Object array = payload.get(field);
        if (array == null) {
            array = new JSONArray();
        }

        if (array instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) array;
            jsonArray.put(value);
            payload.put(field, jsonArray);
        }
    }

    /**
     * Elements go in as they are, unlike putArray, which stores each element's toJson result; a
     * null collection stores nothing.
     */
    public void putCollection(MessageField.ArrayField field, Collection collection) {
        if (collection != null) {
            JSONArray array = new JSONArray();
            for (Object object : collection) {
                array.put(object);
            }

            payload.put(field, array);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [type " + type + ", subtype " + getSubtype() + ", version " + version + ", payload=" + payload + "]";
    }

}
