/*
 * Empty abstract class with no members, usable only as a common supertype.
 */
package orders;

public abstract class OrderCallbackBase {
}
