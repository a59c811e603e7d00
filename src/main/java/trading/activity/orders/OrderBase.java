/*
 * Declares an abstract class with no declared fields, constructors or methods.
 */
package trading.activity.orders;

public abstract class OrderBase {
}
