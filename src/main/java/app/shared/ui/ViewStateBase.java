/*
 * Declares an empty abstract class with no fields and no methods.
 */
package app.shared.ui;

public abstract class ViewStateBase {}
