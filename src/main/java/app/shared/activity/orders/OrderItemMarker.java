/*
 * An empty abstract base with no members; subclasses share only this type.
 */
package app.shared.activity.orders;

public abstract class OrderItemMarker {
}
