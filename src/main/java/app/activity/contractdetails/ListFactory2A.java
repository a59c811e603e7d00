/*
 * Builds a list of two elements by handing them, in order, to
 * UnmodifiableLists.toUnmodifiableList.
 */
package app.activity.contractdetails;

import java.util.List;

import app.contract2.UnmodifiableLists;

public abstract class ListFactory2A {
    public static List listOf(Object e1, Object e2) {
        return UnmodifiableLists.toUnmodifiableList(new Object[]{e1, e2});
    }
}
