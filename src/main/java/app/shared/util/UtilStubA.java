/*
 * Declares an empty abstract class in this package, with no members.
 */
package app.shared.util;

public abstract class UtilStubA {
}
