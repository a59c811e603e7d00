/*
 * API message of type "et" carrying the given value in its DATA field.
 */
package webdriver;

import fix.message.ApiMessage;

import fix.tag.FieldTags;

public class TagMessage extends ApiMessage {

	public TagMessage(String value) {
		super("et");
		init();
		add(FieldTags.DATA.withValue(value));
	}
}
