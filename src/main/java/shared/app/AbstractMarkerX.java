/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package shared.app;

public abstract class AbstractMarkerX {}
