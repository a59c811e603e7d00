/*
 * Single-method callback, taking no arguments, that asks for contact orders to be updated.
 */
package app.shared.activity.orders;

public interface ContactOrdersListener {

  void updateContactOrders();
}
