/*
 * Empty abstract class with no members or behavior of its own.
 */
package app.shared.ui;

public abstract class EmptyMarker {}
