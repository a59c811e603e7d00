package fields;

/**
 * One "tag=value" field of a FIX header.
 */
public class TagField {

    private final String tag;
    private final String value;

    /** Splits the text at its first '='; without one, the whole text is the tag and the value is null. */
    public TagField(String token) {
        int eq = token != null ? token.indexOf('=') : -1;
        this.tag = eq >= 0 ? token.substring(0, eq) : token;
        this.value = eq >= 0 ? token.substring(eq + 1) : null;
    }

    public String getTag() {
        return tag;
    }

    public String getValue() {
        return value;
    }

    /** The value as a number; -1 when it is missing or not a number. */
    public int toInt() {
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public String toString() {
        return tag + "=" + value;
    }
}
