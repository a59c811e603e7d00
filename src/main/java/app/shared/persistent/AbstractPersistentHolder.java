/*
 * Empty abstract base type, with no fields or methods, for persistent holders.
 */
package app.shared.persistent;

public abstract class AbstractPersistentHolder {
}
