/*
 * Declares an empty abstract class with no members or behavior.
 */
package app.shared.ui;

public abstract class PlaceholderJ2 {}
