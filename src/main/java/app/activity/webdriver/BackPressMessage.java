/*
 * Immutable pairing of a message string with a Type; the one-argument constructor uses NORMAL.
 * Both fields are public and also have getters.
 */
package app.activity.webdriver;

public class BackPressMessage {

    public enum Type {
        NORMAL,

        DONT_WAIT_RESPONSE 
    }

    public final String message;

    public final Type type;

    public BackPressMessage(String message) {
        this(message, Type.NORMAL);
    }

    public BackPressMessage(String message, Type type) {
        this.message = message;
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public Type getType() {
        return type;
    }
}
