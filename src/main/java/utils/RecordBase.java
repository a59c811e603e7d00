package utils;

import java.util.List;

import fix.message.ApiMessage;

/**
 * A record over one ApiMessage that a newer message of the same key replaces. The key is read from
 * the message, or made by nextKey() when the message has none.
 */
public abstract class RecordBase implements OrderBase {

    public ApiMessage message;
    public final Long key;

    public RecordBase(ApiMessage message) {
        this.message = message;
        Long parsed = message != null ? parseKey(message) : null;
        this.key = parsed != null ? parsed : nextKey();
    }

    public abstract Long parseKey(ApiMessage msg);

    public abstract Long nextKey();

    /**
     * Returns null for empty or non-numeric input.
     */
    public static Long parseLong(String value) {
        return BaseDataRecord.parseLong(value);
    }

    public Long getKey() {
        return key;
    }

    /** The fields of the message, as FixTags. */
    public List getTags() {
        return message != null ? message.getTags() : java.util.Collections.emptyList();
    }

    public ApiMessage getMessage() {
        return message;
    }

    public void setMessage(ApiMessage message) {
        this.message = message;
    }

    /**
     * Takes the newer message of the same record.
     */
    public void mergeFrom(RecordBase rhs) {
        setMessage(rhs.getMessage());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[key=" + key + ", " + message + "]";
    }
}
