/*
 * Holds a disclaimer key with either a value from a successful reply or an error text. Key and
 * value are fixed at construction; only the error can change later.
 */
package app.disclaimer;

public class KeyValue {

    /**
     * Request key for the pending-accounts disclaimers; it carries no value.
     */
    public static KeyValue PENDING_DISCLAIMERS = new KeyValue("PEND_ACC_DISCLAIMERS");

    public final String key;
    public final String value;
    public String error;

    public KeyValue(String key) {
        this(key, null);
    }

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
    
    public String getError() {
        return error;
    }
    
    public void setError(String error) {
        this.error = error;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null parts are left out: key K with error E prints CustomString[key=K,error=E].
     */
    @Override
    public String toString() {
        return "CustomString[" +
                "key=" + key +
                (value == null ? "" : ",value=" + value) +
                (error == null ? "" : ",error=" + error) +
                ']';
    }
}
