/*
 * Builds a "dp" request whose body holds the API key, the token and, only when a UID is given, a
 * UID field. These are written by an anonymous subclass's writeBody rather than added with
 * addField.
 */
package app.contract2;

import fix.message.ApiMessage;
import fix.tag.FieldTags;

public abstract class DpMessage extends ApiMessage {
	
	public static ApiMessage create(final String APIKEY, final String password, final String UID) {	
		ApiMessage action = new DpMessage() {
			@Override
			public void writeBody(final StringBuffer target) {
				FieldTags.API_KEY.write(target, APIKEY);
				FieldTags.TOKEN.write(target, password);
				
				if(UID != null)
					FieldTags.UID.write(target, UID);
			}
		};			
		// Prepared (request id) after construction; the body is written by writeBody.
		action.init();
		return action;
	}
	
	public DpMessage() {
		super("dp");
	}
}
