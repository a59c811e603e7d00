package settings;

import java.util.Objects;

/**
 * An identifier made of a type code and a display name. Two identifiers are equal when their
 * type codes are.
 */
public class NamedIdentifier {

    private final String type;
    private final String name;

    public NamedIdentifier(String type, String name) {
        this.type = type;
        this.name = name;
    }

    /** The type code. */
    public String getType() {
        return type;
    }

    /** Same as getType(): the code the server knows the identifier by. */
    public String getCode() {
        return type;
    }

    public String getId() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NamedIdentifier)) {
            return false;
        }
        return Objects.equals(type, ((NamedIdentifier) o).type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type);
    }

    @Override
    public String toString() {
        return type + (name == null || name.isEmpty() ? "" : "(" + name + ")");
    }
}
