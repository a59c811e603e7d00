/*
 * Declares an abstract class with no fields, methods or nested types.
 */
package app.shared.util;

public abstract class AlgoHost {

}
