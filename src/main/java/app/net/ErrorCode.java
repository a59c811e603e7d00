package app.net;

public class ErrorCode {

    public final String name;         // error name
    public final int    code;        // error code
    public final String status;      // error status
    public final String description; // error description

    /**
     * This is a shared sentinel with code -1 and no description.
     */
    public static ErrorCode UNKNOWN =
            new ErrorCode("FAILED_OR_UNKNOWN", -1, "FAILED_OR_UNKNOWN", null);

    public String getName() {
        return name;
    }

    /**
     * This is an identity check, so a separate instance with the same values as UNKNOWN still
     * counts as known.
     */
    public boolean isKnown() {
        return this != UNKNOWN;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return status;
    }

    public int getStatus() {
        return code;
    }

    public ErrorCode(String name, int code, String status, String description) {
        this.name = name;
        this.code = code;
        this.status = status;
        this.description = description;
    }

    // CqeManager keeps the pending portal tasks in an ErrorCode: name = the page to open,
    // code = number of tasks, status = message, description = button caption.

    public int getCount() {
        return isKnown() ? code : 0;
    }

    public boolean isPresent() {
        return isKnown();
    }

    public boolean hasPending() {
        return isKnown();
    }

    public boolean hasPendingTasks() {
        return getCount() > 0;
    }

    /** The page to open for the pending tasks. */
    public String get() {
        return name;
    }
}
