/*
 * Builds a two-element list from its arguments, keeping their order, through UnmodifiableLists and
 * a two-element array.
 */
package app.shared.web;

import app.contract2.UnmodifiableLists;

import java.util.List;

public abstract class TwoArgList {
    public static List of(final Object fst, final Object snd) {
        return UnmodifiableLists.toUnmodifiableList(
                new Object[] {
                        fst,
                        snd
                }
        );
    }
}
