package app.contract2;

import fix.message.ApiMessage;
import fix.tag.FieldTags;

public class GroupMessage extends ApiMessage {
	/**
	 * The request is prepared (given its request id) before its fields are added.
	 */
	public static GroupMessage create(final String APIKEY, final String groupFilter) {
		GroupMessage msg = new GroupMessage();
		msg.init();
		msg.addField(FieldTags.API_KEY.make(APIKEY));
		msg.addField(FieldTags.GROUP_FILTER.make(groupFilter));
		return msg;		
	}
	
	public GroupMessage() {
		super("g");
	}
}
