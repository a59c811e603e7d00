/*
 * Turns a contract details response into a ContractDetails for the listener. A response counts as
 * a reply when it reports success or carries a symbol, and it must then also carry a company name;
 * otherwise it is only logged as a warning. Any other response goes to onError with its TEXT
 * value.
 */
package app.contract2;

import app.command.ResponseHandler;
import fix.message.ActionContext;
import fix.tag.FieldTags;
import text.CoreUtils;
import utils.MessageUtils;

public class ContractDetailsHandler implements ResponseHandler {
	public final UpdateListener listener;
	
	public ContractDetailsHandler(UpdateListener listener) {
		this.listener = listener;
	}

	@Override
	public void process(ActionContext response) {
		String data = FieldTags.COMPANY_NAME.get(response.getSettings());
		String symbol = FieldTags.SYMBOL.get(response.getSettings());
		if (FieldTags.SUCCESS.read(response.getSettings()) || !CoreUtils.isEmpty(symbol)) {
			if (data != null) {
				ContractDetails details = ContractDetails.fromResponse(response);
				listener.onUpdate(details);
			} else {
				MessageUtils.logWarning("can't recognize response [" + response  +"]");
			}
		} else {
			listener.onError(FieldTags.TEXT.get(response.getSettings()));
		}
	}
}
