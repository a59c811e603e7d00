/*
 * Builds messages of type z whose contract tag holds the given code; createWithFlag also adds
 * account and flag fields.
 */
package fix.message;

import fix.tag.FieldTags;

public class SimpleFixMessage extends ApiMessage {

	public static SimpleFixMessage createBasic() {
		return new SimpleFixMessage("J");
	}

	public static SimpleFixMessage createWithFlag(String accountCode, boolean flag) {
		SimpleFixMessage message = new SimpleFixMessage("D");
		message.addField(FieldTags.ACCOUNT.createTag(accountCode));
		message.addField(FieldTags.FLAG.createTag(flag));
		return message;
	}
	
	public static SimpleFixMessage createDefault() {
		return createWithFlag("ccp", true);
	}

	public SimpleFixMessage(String fixType) {
		// The argument becomes the contract value, not the type, so createBasic gives a type z
		// message with contract J.
		super("z");
		addField(FieldTags.contractTag.createTag(fixType));
	}

}
