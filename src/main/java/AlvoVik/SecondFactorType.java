package AlvoVik;

/**
 * The second factor the user proves the activation with: a code sent by SMS, a code card
 * ("bingo" grid), a code from a software or hardware token, the authenticator app's code (IBKEYa /
 * IBKEYi, answering the text challenge) or a challenge/response card (SWCR). getType() is the type's code as the
 * server sends it (also used as the key of the second factor display names).
 */
public enum SecondFactorType {
    SMS("SMS"),
    BINGO("BINGO"),
    SWTK("SWTK"),
    IBTK("IBTK"),
    IBKEYa("IBKEYa"),
    IBKEYi("IBKEYi"),
    SWCR("SWCR");

    private final String type;

    SecondFactorType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The type with the given code (case ignored), or null. */
    public static SecondFactorType fromString(String type) {
        if (type == null) {
            return null;
        }
        for (SecondFactorType value : values()) {
            if (value.type.equalsIgnoreCase(type)) {
                return value;
            }
        }
        return null;
    }
}
