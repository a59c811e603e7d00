package fenlemex;

/**
 * The actions of the scanner storage requests ("SS", ScannerStorageRequest): the ACTION field
 * carries action(), and replies carry it back.
 */
public enum ScannerStorageAction {
    SAVE("S"),
    CLOSE("C"),
    GET("G"),
    LIST("L");

    private final String action;

    ScannerStorageAction(String action) {
        this.action = action;
    }

    public String action() {
        return action;
    }

    /** The action with the given code; null when none. */
    public static ScannerStorageAction findActionById(String id) {
        for (ScannerStorageAction value : values()) {
            if (value.action.equals(id)) {
                return value;
            }
        }
        return null;
    }
}
