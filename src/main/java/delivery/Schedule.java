package delivery;

import java.util.Objects;

/**
 * When an FYI notification is delivered: the schedule kind and its value (SCHEDULE_KIND /
 * SCHEDULE_VALUE of the notification details). A value object, used as a map key.
 */
public final class Schedule {
    public final String kind;
    public final String value;

    private Schedule(String kind, String value) {
        this.kind = kind;
        this.value = value;
    }

    public static Schedule create(String kind, String value) {
        return new Schedule(kind, value);
    }

    public String getKind() {
        return kind;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Schedule)) {
            return false;
        }
        Schedule other = (Schedule) o;
        return Objects.equals(kind, other.kind) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, value);
    }

    @Override
    public String toString() {
        return kind + ":" + value;
    }
}
