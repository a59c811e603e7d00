/*
 * Declares an empty abstract class that has no fields, constructors or methods.
 */
package shared.app;

public abstract class AbstractHolder {}
