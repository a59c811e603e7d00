/*
 * Wraps a single object in a one-element unmodifiable list.
 */
package app.shared.ui.table;

import app.contract2.UnmodifiableLists;

import java.util.List;

public abstract class ListWrap {
    public static List asList(Object object) {
        return UnmodifiableLists.toUnmodifiableList(new Object[]{object});
    }
}
