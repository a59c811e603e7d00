/*
 * A key-value whose update mode is MIXED until a MODE tag changes it.
 */
package app.rules;

public class ModeKeyValue extends KeyValue {

    public UpdateMode mode = UpdateMode.MIXED;

    public ModeKeyValue(String key) {
        super(key);
    }

    public UpdateMode getMode() {
        return mode;
    }

    public void setMode(UpdateMode mode) {
        this.mode = mode;
    }
}
