/*
 * Passes ApiRequest events on to a PreviewListener. An answer becomes a PreviewText, and a failure
 * message is passed through as an error.
 */
package impact.state;

import app.command.ApiRequest;

import fix.message.ActionContext;

public class PreviewListenerAdapter extends ApiRequest {

  public final PreviewListener listener;

  public PreviewListenerAdapter(final PreviewListener listener) {
    this.listener = listener;
  }

  @Override
  public void dispatch(
      final ActionContext context) {
    listener.onPreview(new OrderPreviewTicket.PreviewText(context));
  }

  @Override
  public void failWithMessage(final String s) {
    listener.onError(s);
  }
}
