package feature.fyi.lib.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import settings.NamedIdentifier;

/**
 * Identifier with a label, interned so that one instance exists per type.
 */
public class InternedIdentifier extends NamedIdentifier {
    /**
     * This instance is never entered in INSTANCES, so lookup does not return it.
     */
    public static final InternedIdentifier EMPTY = new InternedIdentifier("", "", "");
    private final String label;
    private static final Map INSTANCES = Collections.synchronizedMap(new HashMap());

    /**
     * The interning map is keyed by type only.
     */
    protected InternedIdentifier(final String type, final String name, final String label) {
        super(type, name);
        this.label = label;
    }

    public static InternedIdentifier lookup(final String identifier) {
        return (InternedIdentifier) INSTANCES.get(identifier);
    }

    /**
     * Interning is by type alone: a second call with the same type and a different name or label
     * returns the first instance unchanged.
     */
    public static InternedIdentifier getOrCreate(final String type, final String name, final String label) {
        final String key = type;
        // The first read goes through the synchronized map; the read is repeated under the lock
        // before inserting.
        InternedIdentifier identifier = (InternedIdentifier) INSTANCES.get(key);

        if (identifier == null) {
            synchronized (INSTANCES) {
                identifier = (InternedIdentifier) INSTANCES.get(key);

                if (identifier == null) {
                    identifier = new InternedIdentifier(type, name, label);
                    INSTANCES.put(key, identifier);
                }
            }
        }

        return identifier;
    }

    /** The identifier of a code alone (name = code, no label). */
    public static InternedIdentifier intern(final String code) {
        return getOrCreate(code, code, "");
    }

    public String getLabel() {
        return label;
    }
}
