/*
 * Holds a fixed key and a value that can change; it is used for filter pairs, combo entries and
 * groups throughout the scanner code.
 */
package app.rules;

/**
 * Key with a mutable value. toString() returns the value.
 */
public class KeyValue {
    public final String key;
    public String value;

    public KeyValue(String key) {
        this(key, null);
    }

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the value, not the key, so this is null when the one-argument constructor was used
     * and no value was set later.
     */
    @Override
    public String toString() {
        return value;
    }
}
