/*
 * Declares an abstract class with no fields, methods or constructors.
 */
package app.shared.util;

public abstract class EmptyHolder16
{
}
