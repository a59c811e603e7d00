/*
 * Represents one entry of a disclaimer message, keyed by a disclaimer code. When built from an
 * InternedIdentifier for sending, it stores only the code; when built from JSON, it parses the
 * code, field and id. Its identifier is re-interned from the stored code on every call.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageType;

import org.json.JSONObject;

import app.message.Message2;
import app.message.MessageField;
import app.message.MessageSubtype;

public final class DisclaimerItem extends Message2 {
	
	public final static FYIMessageType.FYIMessageTypeEnum messageType = FYIMessageType.FYIMessageTypeEnum.NONE;
	
	public final static MessageField[] fields = new MessageField[] {
		FYIFields.DISCLAIMER_CODE, FYIFields.DISCLAIMER_FIELD, FYIFields.DISCLAIMER_ID
	};
	
	public DisclaimerItem(InternedIdentifier disclaimerInterned) {
		super(messageType, 0);
		putString(FYIFields.DISCLAIMER_CODE, disclaimerInterned.getCode());
	}
	
	public DisclaimerItem(JSONObject message) {
		super(messageType, 0);
		parseFields(message, fields);
	}
	
	@Override
	public MessageSubtype getSubtype() {
		// Has no subtype of its own, so it reports its message type, NONE.
		return getType();
	}
	
	public String getId() {
		return FYIFields.DISCLAIMER_ID.getValue(this);
	}
	
	public InternedIdentifier getIdentifier() {
		return InternedIdentifier.intern(FYIFields.DISCLAIMER_CODE.getValue(this));
	}

	/** The notification type this item is the disclaimer of (its code's identifier, as FYIManager.findDisclaimer compares it). */
	public InternedIdentifier getDisclaimer() {
		return getIdentifier();
	}
}
