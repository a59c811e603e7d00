/*
 * Passes a new two-element array to UnmodifiableLists.toUnmodifiableList and returns its result.
 */
package app.util.lists;

import java.util.List;

import app.contract2.UnmodifiableLists;

public abstract class ListFactory {

    public static List listOf(Object object1, Object object2) {
        return UnmodifiableLists.toUnmodifiableList(new Object[]{object1, object2});
    }
}
