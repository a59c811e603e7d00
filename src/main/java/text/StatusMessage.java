/*
 * Holds a numeric code with its message text, compared by value.
 */
package text;

public class StatusMessage {
    public final int code;
    public final String message;

    public StatusMessage(int errorCode, String errorMessage) {
        this.code = errorCode;
        this.message = errorMessage;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object otherObject) {
        // The exact class must match, so a subclass such as HttpError never equals a plain
        // StatusMessage with the same code and text.
        if (otherObject != null && getClass() == otherObject.getClass()) {
            StatusMessage other = (StatusMessage) otherObject;
            return this.code == other.code && CoreUtils.stringsEqual(this.message, other.message);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null message hashes as 0, so equal objects get equal hashes.
        return code ^ (message == null ? 0 : message.hashCode());
    }

    @Override
    public String toString() {
        return message;
    }

    /** A status that carries a text asks for the notifications (FYI) to be shown; a bare count does not. */
    public boolean isFyiRequested() {
        // A zero or negative code never requests FYI, whatever the text.
        return code > 0 && CoreUtils.isNotBlank(message);
    }
}
