/*
 * Builds the "OP" order preview message from an Order and reads its text answer. createRequestFor
 * runs init before the order serializes itself into the message. PreviewText takes the title and
 * preview data straight from the response body.
 */
package impact.state;

import orders.Order;
import orders.OrderSubmitMessage;

import fix.message.ActionContext;
import fix.message.ApiMessage;
import fix.message.SettingsStore;

import fix.tag.FieldTags;

public class OrderPreviewTicket extends OrderSubmitMessage {

  public OrderPreviewTicket() {
    super("OP");
  }

  public static ApiMessage createRequestFor(final Order order) {
    final OrderPreviewTicket message = new OrderPreviewTicket();
    message.init();
    order.serialize(message);
    return message;
  }

  public static class PreviewText {

    public final String title;
    public final String text;

    public PreviewText(final ActionContext responseContext) {
      final SettingsStore settings = responseContext.getBody();

      this.title = FieldTags.TITLE.get(settings);
      this.text = FieldTags.PREVIEW_DATA.get(settings);
    }

    public String getText() {
      return text;
    }

    public String getTitle() {
      return title;
    }

    @Override
    public String toString() {
      // Prints an empty string rather than "null" when no preview data arrived.
      return text == null ? "" : text;
    }
  }
}
