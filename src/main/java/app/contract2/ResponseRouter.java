/*
 * Routes a contract search response. If any of SYMBOL, COMPANY_NAME, DESCRIPTION2 or RESULT_GROUP
 * is present, the response is parsed into a ContractSearchResult for the listener. Otherwise a
 * failed response goes to onError with its TEXT, and a successful one is only logged.
 */
package app.contract2;

import app.command.ResponseHandler;
import fix.message.ActionContext;
import fix.tag.FieldTags;
import utils.MessageUtils;

public class ResponseRouter implements ResponseHandler {
	public final ItemListener listener;
	
	public ResponseRouter(ItemListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void process(ActionContext response) {
		if (FieldTags.SYMBOL.get(response.getSettings()) != null || 
				FieldTags.COMPANY_NAME.get(response.getSettings()) != null ||
				FieldTags.DESCRIPTION2.get(response.getSettings()) != null ||
				FieldTags.RESULT_GROUP.get(response.getSettings()) != null) {
			listener.onItem(ContractSearchResult.fromResponse(response));
		} else {
			if (!FieldTags.SUCCESS.read(response.getSettings())) {
				listener.onError(FieldTags.TEXT.get(response.getSettings()));
			} else {
				MessageUtils.logWarning("Can't recognize response [" + response + "]");
			}
		}
	}

}
