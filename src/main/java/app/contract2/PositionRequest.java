/*
 * Builds an initialised "ots" API message with ORDER_REF set to the alias, added even when the
 * alias is empty or null.
 */
package app.contract2;

import fix.message.ApiMessage;
import fix.tag.FieldTags;

public class PositionRequest extends ApiMessage {
	public PositionRequest() {
		super("ots");
	}

	public static PositionRequest create(String alias) {
		PositionRequest request = new PositionRequest();
		request.init();
		request.addField(FieldTags.ORDER_REF.withValue(alias));
		return request;

	}
}
