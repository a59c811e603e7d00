/*
 * Holds a key, an optional value and an enabled flag, all public and mutable. The shorter
 * constructors set value to null and enabled to false, and only enabled has a setter.
 */
package utils;

public class TaggedValue {
    public String key;
    public String value;
    public boolean enabled;

    public TaggedValue(String key) {
        this(key, null, false);
    }

    public TaggedValue(String key, String value) {
        this(key, value, false);
    }

    public TaggedValue(String key, String value, boolean enabled) {
        this.key = key;
        this.value = value;
        this.enabled = enabled;
    }

    public String getValue() {
        return this.value;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getKey() {
        return this.key;
    }
}
