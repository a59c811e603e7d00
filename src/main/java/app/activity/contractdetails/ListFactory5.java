/*
 * Builds a list of five elements by handing them, in the given order, to
 * UnmodifiableLists.toUnmodifiableList.
 */
package app.activity.contractdetails;

import java.util.List;

import app.contract2.UnmodifiableLists;

public abstract class ListFactory5 {
    public static List listOf(Object e1, Object e2, Object e3, Object e4, Object e5) {
        return UnmodifiableLists.toUnmodifiableList(new Object[]{e1, e2, e3, e4, e5});
    }
}
