package app.contract2;

import fix.message.ApiMessage;
import fix.tag.FieldTags;

public class QuoteInfoMessage extends ApiMessage {
	/**
	 * Prepared first (request id), then the key and quote request fields are added.
	 */
	public static QuoteInfoMessage create(final String APIKEY, final String requestID) {
		QuoteInfoMessage msg = new QuoteInfoMessage();
		msg.init();
		msg.addField(FieldTags.API_KEY.make(APIKEY));
		msg.addField(FieldTags.QUOTE_REQUEST.make(requestID));
		return msg;		
	}
	
	public QuoteInfoMessage() {
		super("qi");
	}
}
