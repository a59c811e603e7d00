/*
 * Receives an order preview outcome: parsed data, a text with an optional fail response, or a
 * failure text.
 */
package impact.state;

import orders.OrderFailResponse;

public interface PreviewCallback {
  void onOrderPreviewData(final OrderPreviewRequest.OrderPreviewResponse response);

  void onSuccess(
      final String s, final OrderFailResponse response);

  void onFailure(final String s);
}
