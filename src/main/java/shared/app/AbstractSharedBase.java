/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package shared.app;

public abstract class AbstractSharedBase {

}
