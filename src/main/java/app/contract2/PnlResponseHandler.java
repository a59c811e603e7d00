/*
 * Passes a successful PnL response to the listener as a parsed PnlResult. A failed response goes
 * to onError with its TEXT. A JSON payload that can't be parsed is logged and reported through
 * onError with null.
 */
package app.contract2;

import org.json.JSONException;

import app.command.ResponseHandler;
import fix.message.ActionContext;
import fix.tag.FieldTags;
import utils.MessageUtils;

public class PnlResponseHandler implements ResponseHandler {
	public final HolderListener listener;
	
	public PnlResponseHandler(HolderListener listener) {
		this.listener = listener;
	}
	@Override
	public void process(ActionContext response) {
		if (FieldTags.SUCCESS.read(response.getSettings())) {
			try {
				PnlResult result = PnlResult.parse(response);
				listener.onHolder(result);
			} catch (JSONException e) {
				MessageUtils.logErrorWithCause("Pnl computation message process failed: ", e);
				listener.onError(null);
			}
		} else {
			listener.onError(FieldTags.TEXT.get(response.getSettings()));
		}
	}
}
