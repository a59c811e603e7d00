package app.shared.activity.orders;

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

}
