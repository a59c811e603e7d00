/*
 * Empty abstract base type for order actions, with no members or behavior.
 */
package app.shared.activity.orders;

public abstract class OrderActionBase {
}
