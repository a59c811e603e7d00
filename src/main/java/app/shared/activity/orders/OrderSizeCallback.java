/*
 * Callback that receives a new order size as a double.
 */
package app.shared.activity.orders;

public interface OrderSizeCallback {
   void setOrderSize(double size);
}
