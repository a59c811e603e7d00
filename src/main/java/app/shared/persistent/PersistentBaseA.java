/*
 * Declares an empty abstract base class with no members or behavior.
 */
package app.shared.persistent;

public abstract class PersistentBaseA {
}
