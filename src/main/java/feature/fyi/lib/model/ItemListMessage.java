/*
 * Base for FYI messages whose ITEMS array holds notifications. Subclasses supply parseItem to turn
 * each item object into NotificationData, and other array fields fall back to the superclass
 * handling. The item list is created lazily as a CopyOnWriteArrayList.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import app.message.MessageField;
import app.message.MessageSubtype;

public abstract class ItemListMessage extends FYIBaseMessage {
	
	public List items;
	public final static MessageField[] fields = new MessageField[] {
			FYIFields.SUBTYPE, FYIFields.ITEMS
		};
	
	/**
	 * Evaluated after the FYIBaseMessage constructor returns, so it holds whatever subtype was
	 * stored by then and never changes afterwards.
	 */
	public final MessageSubtype subtype = readSubtype();

	public List getItems() {
		if (items == null) {
			// Iterators work on a snapshot, so readers don't get ConcurrentModificationException
			// while items are being added.
			items = new CopyOnWriteArrayList();
		}
		return items;
	}
	
	// same list as getItems()
	public List getItemList(){
		return getItems();
	}
	
	@Override
	public MessageSubtype getSubtype() {
		return subtype;
	}
	
	@Override
	public MessageField[] getFields() {
		return fields;
	}
	
	public ItemListMessage(int version, JSONObject source) {
		super(version, source);
	}
	
	public abstract NotificationData parseItem(JSONObject item);

	@Override
	public void onObjectItem(MessageField.ArrayField field, JSONObject object) {
		
		// Identity comparison against the ITEMS constant.
		if (field == FYIFields.ITEMS) {
			NotificationData abstractItem = parseItem(object);
			getItems().add(abstractItem);
		}
		else {
			super.onObjectItem(field, object);
		}
	}
	
	
}
