package delivery;

/**
 * The delivery priority of an FYI notification (the PRIORITY field of the notification details),
 * kept as the server sends it.
 */
public final class Priority {
    public final String value;

    private Priority(String value) {
        this.value = value;
    }

    public static Priority parse(String value) {
        return new Priority(value);
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Priority && value.equals(((Priority) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
