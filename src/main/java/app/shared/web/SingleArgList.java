/*
 * Wraps one value in a list built by UnmodifiableLists from a one-element array.
 */
package app.shared.web;

import app.contract2.UnmodifiableLists;

import java.util.List;

public abstract class SingleArgList {
    public static List of(final Object arg) {
        return UnmodifiableLists.toUnmodifiableList(
                new Object[] {
                        arg
                }
        );
    }
}
