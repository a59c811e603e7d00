/*
 * Passes ApiRequest events on to a PreviewCallback, building the response objects from each
 * ActionContext.
 */
package impact.state;

import app.command.ApiRequest;
import app.strings.UiStrings;

import orders.OrderFailResponse;

import fix.message.ActionContext;

public class PreviewCallbackAdapter extends ApiRequest {

  public final PreviewCallback callback;

  public PreviewCallbackAdapter(final PreviewCallback callback) {
    this.callback = callback;
  }

  @Override
  public void dispatch(
      final ActionContext context) {
    callback.onOrderPreviewData(new OrderPreviewRequest.OrderPreviewResponse(context));
  }

  @Override
  public void onFailure(final String text,
      final ActionContext responseContext) {
    // A failed answer first reports its text with a fail response built from the context. It is
    // then still parsed and passed on as preview data.
    callback.onSuccess(text, new OrderFailResponse(responseContext));
    dispatch(responseContext);
  }

  @Override
  public void failWithMessage(final String text) {
    // With no context available, the text is reported with a null fail response.
    callback.onSuccess(text, null);
  }

  @Override
  public void reset() {
    // The callback receives the localized preview-failed text.
    callback.onFailure(UiStrings.get(UiStrings.ORDER_PREVIEW_FAILED));
  }
}
