/*
 * Builds a list of four elements by handing them, in order, to
 * UnmodifiableLists.toUnmodifiableList.
 */
package app.activity.contractdetails;

import java.util.List;

import app.contract2.UnmodifiableLists;

public abstract class ListFactory4 {
    public static List listOf(Object e1, Object e2, Object e3, Object e4) {
        return UnmodifiableLists.toUnmodifiableList(new Object[]{e1, e2, e3, e4});
    }
}
