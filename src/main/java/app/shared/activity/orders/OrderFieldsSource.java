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

}
