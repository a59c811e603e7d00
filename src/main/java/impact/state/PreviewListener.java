/*
 * Receives the preview text for an order ticket, or an error message.
 */
package impact.state;

public interface PreviewListener {
  void onPreview(final OrderPreviewTicket.PreviewText text);

  void onError(final String s);
}
