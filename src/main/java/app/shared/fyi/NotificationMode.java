package app.shared.fyi;

/**
 * The tabs of the notifications screen; the code name travels in the screen's intent.
 */
public enum NotificationMode {
    FYI("fyi"),
    BULLETIN("bulletin"),
    TWS_PUSH("tws_push");

    private final String m_codeName;

    NotificationMode(String codeName) {
        m_codeName = codeName;
    }

    public String codeName() {
        return m_codeName;
    }

    /** The mode with the given code name, or null when none has it. */
    public static NotificationMode getByCodeName(String codeName) {
        for (NotificationMode mode : values()) {
            if (mode.m_codeName.equals(codeName)) {
                return mode;
            }
        }
        return null;
    }
}
