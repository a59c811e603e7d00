/*
 * Wraps a list of DisclaimerItem objects under three subtypes: request, response and read mark.
 * The factory methods build outgoing messages from lists of InternedIdentifier, wrapping each one
 * as an item that holds its code. The JSON constructor parses SUBTYPE, ITEMS and TIMESTAMP, then
 * derives the subtype and read flag from the parsed data. On encoding, the current item list is
 * written into ITEMS before the base encoding runs.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype;
import feature.fyi.lib.communication.FYIMessageType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import app.message.Message2;
import app.message.MessageField;
import app.message.MessageSubtype;

/**
 * disclaimer request, response or read-mark message carrying a list of disclaimer items
 */
public class DisclaimerMessage extends Message2 {
	
	public final static FYIMessageType.FYIMessageTypeEnum messageType = FYIMessageType.FYIMessageTypeEnum.DISCLAIMER;
	
	public final MessageSubtype subtype;
	
	/**
	 * True only for MARK_DISCLAIMER_READ; both constructors set it.
	 */
	public final boolean markedRead;
	
	public final static MessageField[] fields = new MessageField[] {
		FYIFields.SUBTYPE, FYIFields.ITEMS, FYIFields.TIMESTAMP
	};
	
	public List items;
	
	/**
	 * Builds a new list on each call, mapping every item to the identifier interned from its code.
	 */
	public List getDisclaimers() {
		List disclaimers = new ArrayList();
		
		for (DisclaimerItem item : (List<DisclaimerItem>) getItems()) {
				disclaimers.add(item.getIdentifier());
		}
		return disclaimers;
	}
	
	public final void addItem(DisclaimerItem item) {
		getItems().add(item);
	}
	
	/**
	 * Uses FIX_ECONDING and adds no timestamp, unlike createRead.
	 */
	public static DisclaimerMessage createRequest(List disclaimers) {
		
		return create(FYIMessageSubtype.FYIMessageSubtypeEnum.REQUEST_DISCLAIMER, disclaimers);
	}

	public static DisclaimerMessage createResponse() {
		
		// Starts empty with JSON_ENCODING; items are added afterwards with addItem.
		return new DisclaimerMessage(FYIMessageSubtype.FYIMessageSubtypeEnum.RESPONSE_DISCLAIMER, IJSONMessage.EncodeTypeValue.JSON_ENCODING);
	}
	
	public static DisclaimerMessage createRead(List disclaimers) {
		
		DisclaimerMessage message = new DisclaimerMessage(FYIMessageSubtype.FYIMessageSubtypeEnum.MARK_DISCLAIMER_READ, IJSONMessage.EncodeTypeValue.FIX_ECONDING);
		// Of the factory methods, only the read mark carries a timestamp.
		message.putTimestamp();
		
		for (Iterator iterator = disclaimers.iterator(); iterator.hasNext();) {
			// Elements must be InternedIdentifier or the cast throws ClassCastException; an empty
			// list yields a message with no items.
			message.addItem(new DisclaimerItem((InternedIdentifier) iterator.next()));
		}
		
		return message;
	}
	
	public static DisclaimerMessage create(FYIMessageSubtype.FYIMessageSubtypeEnum type, List disclaimers) {
		
		DisclaimerMessage message = new DisclaimerMessage(type, IJSONMessage.EncodeTypeValue.FIX_ECONDING);
		
		for (Iterator iterator = disclaimers.iterator(); iterator.hasNext();) {
			message.addItem(new DisclaimerItem((InternedIdentifier) iterator.next()));
		}
		
		return message;
	}
	
	public DisclaimerMessage(FYIMessageSubtype.FYIMessageSubtypeEnum subtype, IJSONMessage.EncodeTypeValue encode) {
		super(messageType, 1);
		encode.encode(this, FYIFields.SUBTYPE, subtype);
		this.subtype = subtype;
		markedRead = subtype == FYIMessageSubtype.FYIMessageSubtypeEnum.MARK_DISCLAIMER_READ;
	}
	
	public DisclaimerMessage(int version, JSONObject source) {
		super(messageType, version);
		parseFields(source, fields);
		// The subtype is read only after parseFields, so it reflects the decoded SUBTYPE.
		subtype = readSubtype();
		markedRead = readSubtype() == FYIMessageSubtype.FYIMessageSubtypeEnum.MARK_DISCLAIMER_READ;
	}
	
	@Override
	public MessageSubtype getSubtype() {
		return subtype;
	}
	
	@Override
	public void onObjectItem(MessageField.ArrayField field, JSONObject object) {
		addItem(new DisclaimerItem(object));
	}
	
	@Override
	public JSONObject encodeWith(IJSONMessage.EncodeTypeValue encodeType) {
		// Rewrites ITEMS from the current list on every encode.
		putArray(FYIFields.ITEMS, getItems());
        return super.encodeWith(encodeType);
    }
	
	public List getItems() {
    	if (items == null) {
    		items = new ArrayList();
    	}
    	return items;
    }
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + " [size=" + getItems().size() + "]";
	}
	
}
