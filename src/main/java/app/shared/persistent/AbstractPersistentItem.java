/*
 * Declares an empty abstract class with no fields, methods or explicit constructors.
 */
package app.shared.persistent;

public abstract class AbstractPersistentItem {
}
