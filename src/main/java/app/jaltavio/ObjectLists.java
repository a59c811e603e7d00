/*
 * Wraps one object in an unmodifiable one-element list.
 */
package app.jaltavio;

import app.contract2.UnmodifiableLists;

import java.util.List;

public abstract class ObjectLists {

    public static List asList(Object item) {
        return UnmodifiableLists.toUnmodifiableList(new Object[]{item});
    }
}
