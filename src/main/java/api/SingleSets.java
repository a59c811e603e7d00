/*
 * Wraps one value in an unmodifiable set through UniqueSets, which rejects null.
 */
package api;

import java.util.Set;

public abstract class SingleSets {
    public static Set singleton(Object value) {
        return UniqueSets.of(value);
    }
}
