/*
 * Builds an unmodifiable set from varargs and throws on a null or repeated element, so every
 * argument is present exactly once.
 */
package api;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public abstract class UniqueSets {
    public static Set of(Object... elements) {
        HashSet set = new HashSet(elements.length);
        for (Object e : elements) {
            Objects.requireNonNull(e);
            // add returns false for a repeat, so of("a", "a") throws "duplicate element: a".
            if (!set.add(e)) {
                throw new IllegalArgumentException("duplicate element: " + e);
            }
        }
        return Collections.unmodifiableSet(set);
    }
}
