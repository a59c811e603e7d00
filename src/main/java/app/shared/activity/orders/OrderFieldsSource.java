package app.shared.activity.orders;

import orders.OrderTypeToken;

/**
 * Read access to the order fields; only the status can be written.
 */
public interface OrderFieldsSource {

  String symbol();

  Character side();

  String account();

  String exchange();

  String status();

  /**
   * Optional; it returns null unless an implementation overrides it.
   */
  default String description() {
    return null;
  }

  boolean isEditable();

  String orderType();

  Long orderId();

  Number quantity();

  void setStatus(String name);

  /** The order's price as text (limit or stop price); AttachOrderState reads and fills it in. */
  String getPriceText();

  void setPriceText(String price);

  /** The order type key (what OrderTypeToken.fromKey reads): the order type. */
  default String getOrderTypeKey() {
    return orderType();
  }

  default Number getQuantity() {
    return quantity();
  }

  // The same fields under the names the exit-strategy screens use.

  default String getAccountId() {
    return account();
  }

  default String getAccountCode() {
    return account();
  }

  default String getAccount() {
    return account();
  }

  default Number getSize() {
    return quantity();
  }

  /** An order that is triggered by a price: a stop-type order. */
  default boolean isTriggerOrder() {
    return OrderTypeToken.isStopType(OrderTypeToken.fromKey(getOrderTypeKey()));
  }

  default String getCurrentPrice() {
    return getPriceText();
  }

  default String getInitialPrice() {
    return getPriceText();
  }

  default void setInitialPrice(String price) {
    setPriceText(price);
  }

  /** The time-in-force code of the order. */
  String getTifValue();

  /** Price of the parent the exit orders attach to: the order's own price. */
  default String getParentPrice() {
    return getPriceText();
  }

  /** The order's quantity has a fractional part (a fractional-shares order). */
  default Boolean isFractional() {
    Number qty = quantity();
    return qty != null && qty.doubleValue() % 1 != 0;
  }

  /** Average cost of the position behind the order; an order without a position has none. */
  default String getPositionAverageCost() {
    return null;
  }

}
