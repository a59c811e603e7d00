/*
 * Declares an empty abstract class in this package, with no members.
 */
package app.activity.debug;

public abstract class DebugPlaceholderX {
}
