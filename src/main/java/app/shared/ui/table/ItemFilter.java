/*
 * A generic predicate: accept tells whether the argument passes.
 */
package app.shared.ui.table;

public interface ItemFilter<T> {
	boolean accept(T argument);
}
