package app.shared.ui;

import java.util.Set;

import api.UniqueSets;

public abstract class SetHelper {
    public static Set setOf(Object o1, Object o2) {
        return UniqueSets.of(new Object[]{o1, o2});
    }
}
