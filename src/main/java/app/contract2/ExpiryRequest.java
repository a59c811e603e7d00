/*
 * Builds an initialised "et" API message with REQUEST_MODE set to "i" and no other added field.
 */
package app.contract2;

import fix.message.ApiMessage;
import fix.tag.FieldTags;

public class ExpiryRequest extends ApiMessage {
	public ExpiryRequest() {
		super("et");
	}

	public static ExpiryRequest create() {
		ExpiryRequest request = new ExpiryRequest();
		request.init();
		request.addField(FieldTags.REQUEST_MODE.withValue("i"));
		return request;
	}
}
