package app.capability;

/**
 * One key-value pair of a capability set, as it goes into the capability change message.
 */
public class CapabilityEntry {

    private final String key;
    private final String value;

    public CapabilityEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
