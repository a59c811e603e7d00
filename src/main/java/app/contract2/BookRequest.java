/*
 * Builds an initialised "bo" API message. It carries LAST_TRADE_DATE set to the alias only when
 * the alias is non-empty.
 */
package app.contract2;

import text.CoreUtils;
import fix.message.ApiMessage;
import fix.tag.FieldTags;

public class BookRequest extends ApiMessage {
	public BookRequest() {
		super("bo");
	}

	public static BookRequest create(String alias) {
		BookRequest request = new BookRequest();
		request.init();
		if (CoreUtils.isNotEmpty(alias)) {
			request.addField(FieldTags.LAST_TRADE_DATE.withValue(alias));
		}
		return request;
	}
}
