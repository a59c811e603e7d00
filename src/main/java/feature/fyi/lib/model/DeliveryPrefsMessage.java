/*
 * Models the delivery-preference exchange: a query, a response carrying preference items, and
 * update and remove messages that reuse the response's item list. A message built for sending
 * stamps its own subtype, while the JSON constructor decodes the subtype first and then parses the
 * fields named by the subclass's getFields. Item objects become DeliveryPreference instances
 * through onObjectItem. On encoding, each item appends itself as a JSON object to the ITEMS array
 * before the base encoding runs. Update and remove differ from a response only in subtype, and
 * remove also in its field list and compact items.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype;
import feature.fyi.lib.communication.FYIMessageType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import common.AppContext;
import app.message.Message2;
import app.message.MessageField;
import app.message.MessageSubtype;

public abstract class DeliveryPrefsMessage extends Message2 {

    public static final FYIMessageType.FYIMessageTypeEnum messageType = FYIMessageType.FYIMessageTypeEnum.DELIVERY_PREFS;
    public static final FYIMessageSubtype.FYIMessageSubtypeEnum querySubtype = FYIMessageSubtype.FYIMessageSubtypeEnum.DELIVERY_PREFS_QUERY;
    public static final FYIMessageSubtype.FYIMessageSubtypeEnum responseSubtype = FYIMessageSubtype.FYIMessageSubtypeEnum.DELIVERY_PREFS_RESPONSE;
    public static final FYIMessageSubtype.FYIMessageSubtypeEnum updateSubtype = FYIMessageSubtype.FYIMessageSubtypeEnum.DELIVERY_PREFS_UPDATE;
    public static final FYIMessageSubtype.FYIMessageSubtypeEnum removeSubtype = FYIMessageSubtype.FYIMessageSubtypeEnum.DELIVERY_PREFS_REMOVE;
    
    /**
     * SUBTYPE is decoded before the other fields. getFields() is a virtual call that reaches the
     * subclass before its constructor runs, which works because every override here returns a
     * static array.
     */
    public DeliveryPrefsMessage(int version, JSONObject source) {
        super(messageType, version);
        FYIFields.SUBTYPE.decode(this, source);
        parseFields(source, getFields());
    }
    
    /**
     * Outgoing messages use version 1 and carry no subtype until the subclass constructor stamps
     * one.
     */
    public DeliveryPrefsMessage() {
        super(messageType, 1);
    }
    
    /**
     * the distinction between this and {@link DeliveryMobilePreference} is that this one specifies only those fields needed
     * for the remove command.  Namely, id, uniqueid.
     */
    public static final class CompactDeliveryPreference extends DeliveryMobilePreference {
    	
    	/**
    	 * Missing keys give null here rather than the empty string that parse gets, so an item
    	 * without an id keeps a null id.
    	 */
    	public CompactDeliveryPreference(JSONObject source) {
    		this(source.optString(FYIFields.ID.getName(), null), source.optString(FYIFields.UNIQUE_ID.getName(), null));
    	}
    	
    	/**
    	 * Name is empty and enabled is false, since a removal item carries only the two
    	 * identifiers.
    	 */
    	public CompactDeliveryPreference(String id, String uniqueid) {
    		super(id, uniqueid, "", false);
    	}
    	
    	/**
    	 * Writes only id and uniqueid, leaving name and enabled out of the removal item.
    	 */
    	@Override
    	public void encodeInto(Message2 message) {
    		
    		JSONObject item = new JSONObject();
    		try {
				item.put(FYIFields.ID.getName(), getId());
				item.put(FYIFields.UNIQUE_ID.getName(), getUniqueId());
				// Each call appends one element to the message's ITEMS array.
				message.getOrCreateArray(FYIFields.ITEMS).put(item);
			} catch (JSONException e) {
				AppContext.getInstance().getLogger().err("error encoding mobile delivery preference " + e.getMessage());
			}
    	}
    	
    	@Override
    	public String toString() {
    		return "CompactDeliveryMobilePreference [id=" + getId() + ", uniqueid=" + getUniqueId() + "]";
    	}

    }

    /**
     * Base for preference items: only the enabled flag lives here, while identity, name and the
     * JSON layout belong to subclasses.
     */
    public abstract static class DeliveryPreference {

		public boolean enabled;

		/**
		 * parses to a subclass
		 */
		public static DeliveryPreference fromJson(JSONObject source) {
    		return parse(source);
    	}
    	
    	/**
    	 * parses to a subclass
    	 */
    	public static DeliveryPreference parse(JSONObject source) {
    		
        	final String id = source.optString(FYIFields.ID.getName());
        	final String uniqueid = source.optString(FYIFields.UNIQUE_ID.getName());
        	final String name = source.optString(FYIFields.NAME.getName());
        	final MessageField k = FYIFields.ENABLED;
        	// Accepts either a JSON boolean or a numeric flag. For example, {"enabled":true}
        	// passes optBoolean, while {"enabled":1} fails optBoolean but passes optInt == 1. A
        	// value of 0, a missing key or any other number gives false, and the encoder's 1/0
        	// output reads back through the second test.
        	final boolean enabled = source.optBoolean(k.getName()) || source.optInt(k.getName(), 0) == 1;
        	
    		// Always builds a DeliveryMobilePreference, whatever fields are present.
    		return new DeliveryMobilePreference(id, uniqueid, name, enabled);
    	}
    	
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		
		public abstract String getName();
    	
        public boolean isEnabled() {
			return enabled;
		}
        
        public abstract void encodeInto(Message2 message);
        
        public DeliveryPreference(boolean enabled) {
			super();
			this.enabled = enabled;
		}
    }
    
    /**
     * Full preference item whose equality and hash rest on its id.
     */
    public static class DeliveryMobilePreference extends DeliveryPreference {
        
        public String name;
        public final String id;
        public final String uniqueId;
        /**
         * Computed once from the final id or uniqueId, so it can't change while the object sits in
         * a hash-based collection.
         */
        public final int hash;
        
		public DeliveryMobilePreference(String id, String uniqueId, String name, boolean enabled) {
			super(enabled);
			this.name = name;
			this.id = id;
			this.uniqueId = uniqueId;
			// Example: id "a" gives "a".hashCode(); a null id with uniqueId "u" gives
			// "u".hashCode(); if both are null the hash is 0.
			this.hash = id != null ? id.hashCode() : uniqueId != null ? uniqueId.hashCode() : 0;
		}
        
        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object obj) {
        		    		
            // Requires an exact class match, so a CompactDeliveryPreference never equals a
            // DeliveryMobilePreference with the same id.
            boolean isEqual = obj != null && getClass() == obj.getClass();
            
	    		if (isEqual) {
	
	    			final DeliveryMobilePreference p = (DeliveryMobilePreference) obj;
	    			// Only ids are compared; uniqueId, name and enabled are ignored, and two null
	    			// ids count as equal.
	    			isEqual = id == null && p.id == null || id != null && id.equals(p.id);
	    		}
	    		
	    		return isEqual;
        }
        
        @Override
        public void encodeInto(Message2 message) {
        		            
            JSONObject item = new JSONObject();
            
            try {
				item.put(FYIFields.ID.getName(), getId());
				item.put(FYIFields.UNIQUE_ID.getName(), getUniqueId());
				item.put(FYIFields.NAME.getName(), getName());
				// Enabled is written as 1 or 0 rather than as a JSON boolean, the form that
				// parse's optInt test reads back.
				item.put(FYIFields.ENABLED.getName(), isEnabled() ? 1 : 0);
				
				message.getOrCreateArray(FYIFields.ITEMS).put(item);
				
			} catch (JSONException e) {
				// On failure the item is logged and left out of the array, and no exception
				// reaches the caller.
				AppContext.getInstance().getLogger().err("error encoding mobile delivery preference " + e.getMessage());
			}
        }
        
        
        public String getId() {
			return id;
		}
        
        public String getUniqueId() {
        		return uniqueId;
        }
    		
    		/**
    		 * uses the id hashcode, else the uniqueid hashcode
    		 * 
    		 */
    		@Override
    		public int hashCode() {
    			return hash;
    		}
    		
		@Override
		public String toString() {
			return "DeliveryMobilePreference [id=" + getId() + ", uniqueid=" + getUniqueId() + ", name=" + getName() + ", enabled=" + isEnabled() + "]";
		}
    }
    
	/**
	 * Lists the fields the JSON constructor parses. It is called from the base constructor before
	 * subclass fields are initialized, so implementations return static arrays.
	 */
	public abstract MessageField[] getFields();
    
    public static class DeliveryPrefsQuery extends DeliveryPrefsMessage {

        public DeliveryPrefsQuery() {
            super();
    		// The query subtype is stamped with FIX_ECONDING, while update and remove use
    		// JSON_ENCODING.
    		IJSONMessage.EncodeTypeValue.FIX_ECONDING.encode(this, FYIFields.SUBTYPE, querySubtype);
        }
     
        @Override
        public MessageSubtype getSubtype() {
            return querySubtype;
        }
        
        public final static MessageField[] fields = new MessageField[] {
    		FYIFields.ID, FYIFields.UNIQUE_ID
    	};
        
        @Override
        public MessageField[] getFields() {
        	return fields;
        }
    }
    
    public static class DeliveryPrefsResponse extends DeliveryPrefsMessage {

    	/**
    	 * Has no initializer, so items added through getItems while the superclass constructor is
    	 * running are not overwritten when this class's field initializers run afterwards.
    	 */
    	public List items;
    	
    	@Override
        public MessageField[] getFields() {
        	return fields;
        }
    	
    	public DeliveryPrefsResponse(int version, JSONObject source) {
            super(version, source);
        }
        
    	public DeliveryPrefsResponse() {
            super();
    		IJSONMessage.EncodeTypeValue.FIX_ECONDING.encode(this, FYIFields.SUBTYPE, responseSubtype);
        }
     
        @Override
        public MessageSubtype getSubtype() {
            return responseSubtype;
        }
        
        @Override
        public void onObjectItem(MessageField.ArrayField field, JSONObject object) {
        	
            // Each object element becomes a DeliveryMobilePreference via fromJson; the field
            // argument isn't checked.
            getItems().add(DeliveryPreference.fromJson(object));
        }
        
        @Override
        public JSONObject encodeWith(IJSONMessage.EncodeTypeValue encodeType) {
        	
        	// Items are written right before the base encoding so that the ITEMS array holds them,
        	// with one appended object per item on each call.
        	for (DeliveryPreference item : (List<DeliveryPreference>) getItems()) {
        		item.encodeInto(this);
		}
            return super.encodeWith(encodeType);
        }

        public List getItems() {
        	if (items == null) {
        		items = new ArrayList();
		}
        	return items;
        }
        
        /**
         * Appends to the current list rather than replacing it, so earlier items stay.
         */
        public void setItems(List items) {
			getItems().addAll(items);
		}
        
        @Override
        public String toString() {
            return super.toString() + ", mobile devices (" + getItems().size() + ")";
        }
        
		/**
		 * Responses read RESPONSE_FIELD and ITEMS; the subtype is decoded separately in the base
		 * constructor.
		 */
		public final static MessageField[] fields = new MessageField[] {
    		FYIFields.RESPONSE_FIELD, FYIFields.ITEMS
    	};
    }
    
    /**
     * Shares the response's items, encoding and field list, differing only in subtype.
     */
    public static class DeliveryPrefsUpdate extends DeliveryPrefsResponse {
    	
    	public DeliveryPrefsUpdate() {
    		super();
    		IJSONMessage.EncodeTypeValue.JSON_ENCODING.encode(this, FYIFields.SUBTYPE, updateSubtype);
		}
    	
    	@Override
    	public MessageSubtype getSubtype() {
    		return updateSubtype;
    	}
    	
    }

    public static class DeliveryPrefsRemove extends DeliveryPrefsResponse {
    	
    	public DeliveryPrefsRemove() {
    		super();
    		IJSONMessage.EncodeTypeValue.JSON_ENCODING.encode(this, FYIFields.SUBTYPE, removeSubtype);
		}
    	/**
    	 * Removal items are read as compact preferences holding only id and uniqueid.
    	 */
    	@Override
    	public void onObjectItem(MessageField.ArrayField field, JSONObject object) {
            getItems().add(new CompactDeliveryPreference(object));
    	}
    	
    	@Override
    	public MessageSubtype getSubtype() {
    		return removeSubtype;
    	}
    	
		/**
		 * Remove messages parse only ITEMS, without RESPONSE_FIELD.
		 */
		public final static MessageField[] fields2 = new MessageField[] {
    		FYIFields.ITEMS
    	};
		
        @Override
        public MessageField[] getFields() {
        	return fields2;
        }
    }
}
