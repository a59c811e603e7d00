/*
 * Holds one incoming ApiMessage together with a key and an optional numeric id taken from it.
 * Subclasses supply key extraction, random key creation and merging. The constructor fixes source
 * and key once, while numericId stays changeable through setNumericId.
 */
package utils;

import fix.tag.FieldTags;
import java.util.List;
import text.CoreUtils;
import fix.message.ApiMessage;

/**
 * Holds one data record, single <code>ApiMessage</code> instance
 */
public abstract class BaseDataRecord {

    public final ApiMessage source;
    public final Object key;
    public Long numericId;

    public BaseDataRecord(ApiMessage message) {
        this(message, null);
    }

    /**
     * extractKey and createRandomKey run inside this constructor, before any subclass field
     * initializers have run.
     */
    public BaseDataRecord(ApiMessage message, Object initialKey) {
        this.source = message;

        Object initialKeyData = initialKey;
        // A non-null message always replaces initialKey with extractKey's result, so initialKey
        // counts only when message is null; a null result then falls back to createRandomKey.
        if (message != null) {
            initialKeyData = extractKey(message);
        }
        if (initialKeyData == null) {
            MessageUtils.logInfo("BaseDataRecord key was not initialized from messages or incoming id. Random key will be used");
        }

        this.key = initialKeyData == null ? createRandomKey() : initialKeyData;

        String idStr = message != null ? FieldTags.idTag.extractTag(message) : null;
        // Ids that contain '-' are skipped, so "42" gives 42 while "-5" gives null; other
        // non-numeric text is logged by parseLong and also gives null.
        this.numericId = CoreUtils.isNotEmpty(idStr) && idStr.indexOf('-') == -1 ? parseLong(idStr) : null;
    }

    public static Long parseLong(String value) {
        Long numberValue = null;
        try {
            if (CoreUtils.isNotEmpty(value)) {
                numberValue = new Long(Long.parseLong(value));
            }
        } catch (NumberFormatException e) {
            MessageUtils.logError("Unable to convert string to long: " + value);
        }

        return numberValue;
    }

    public Long getNumericId() {
        return numericId;
    }

    public abstract Object extractKey(ApiMessage apiMessage);

    public Object getKey() {
        return key;
    }

    /**
     * Merges the incoming record into this one.
     *
     * @param incoming item to merge with
     */
    public abstract void merge(BaseDataRecord incoming);

    /**
     * The origin incoming message
     *
     * @return initial message, may be {@code null}
     */
    public ApiMessage getSource() {
        return source;
    }

    public void setNumericId(Long id) {
        this.numericId = id;
    }

    public abstract Object createRandomKey();

    /**
     * Needs a non-null source.
     */
    public List getItems() {
        return source.getFields();
    }

    public String toString() {
        return "BaseDataRecord[" + source + "]";
    }
}
