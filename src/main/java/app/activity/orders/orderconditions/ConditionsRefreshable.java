/*
 * Single-method contract through which a caller asks an implementer to refresh itself.
 */
package app.activity.orders.orderconditions;

public interface ConditionsRefreshable {

    void refresh();
}
