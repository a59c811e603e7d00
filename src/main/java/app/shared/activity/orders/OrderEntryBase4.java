/*
 * Empty abstract base class with no members or behaviour.
 */
package app.shared.activity.orders;

public abstract class OrderEntryBase4 {
}
