package app.clicks;

/**
 * Holds a single int value that can be read and changed.
 */
public class ValueBox {

    /**
     * Public field, so callers may bypass the accessors.
     */
    public int value;

    /**
     * Creates one instance of this class with the given value
     *
     * @param value the initial value
     */
    public ValueBox(int value) {
        this.value = value;
    }

    public int getValue(){
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

}
