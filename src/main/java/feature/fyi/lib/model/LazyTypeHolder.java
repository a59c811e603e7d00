/*
 * Wraps a type name and resolves it to its interned identifier on the first getType call via
 * InternedIdentifier.lookup; a lookup that finds nothing leaves the field null, so later calls try
 * again. The identifier constructor stores its argument, or EMPTY for null.
 */
package feature.fyi.lib.model;

public class LazyTypeHolder {
    private final String typeName;
    private InternedIdentifier type;

    public LazyTypeHolder(final InternedIdentifier type) {
        this.type = type == null ? InternedIdentifier.EMPTY : type;
        this.typeName = this.type.getType() == null ? "" : this.type.getType();
    }

    public LazyTypeHolder(final String type) {
        this.typeName = type == null ? "" : type;
    }

    public InternedIdentifier getType() {
        if (type == null) {
            synchronized (typeName) {
                if (type == null) {
                    type = InternedIdentifier.lookup(typeName);
                }
            }
        }

        return type;
    }

    /** The resolved identifier (same as getType()). */
    public InternedIdentifier identifier() {
        return getType();
    }

    public String toString() {
        return (type != null) ? type.toString() : typeName;
    }
}
