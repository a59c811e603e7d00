/*
 * Declares a final class with no declared fields, constructors or methods.
 */
package app.activity.orders.orderconditions;

public final class ConditionItemRenderer {
}
