package app.shared.ui;

import java.util.Set;

import api.UniqueSets;

public abstract class SetHelper {
    public static Set setOf(Object o1, Object o2) {
        return UniqueSets.of(new Object[]{o1, o2});
    }

    /** A set of any number of items (the same unique set as the two-item form). */
    public static Set setOf(Object... items) {
        return UniqueSets.of(items);
    }
}
