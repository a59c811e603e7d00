/*
 * Reads one contract's description out of a SettingsStore response. The constructor pulls the
 * conid and a set of named fields into this object. buildExtraData then copies every tag that
 * FieldTags recognizes into a separate ApiMessage, so values without a dedicated field still
 * travel with the object. The getters only return what the constructor stored.
 */
package app.contract2;

import java.util.Set;

import fix.message.ApiMessage;
import fix.message.SettingsStore;
import fix.tag.FieldTags;
import fix.tag.FieldTags.ActionKey;
import fix.tag.FixTag;

public class ContractDescription {
	public final int conid;
	public final SecType secType;
	public String localSymbol;
	public final String symbol;
	
	public final String description;
	public final String description2;
	public final String currency;
	public final String primaryExchange;
	public final String listingExchange;
	public final String marketDataAvailability;
	public final ApiMessage extraData;

	public ContractDescription(SettingsStore response) {
		conid = FieldTags.CONID.get(response);
		secType = SecType.fromCode(String.valueOf(FieldTags.SEC_TYPE.opt(response)));
		localSymbol = FieldTags.LOCAL_SYMBOL.opt(response);
		
		description = FieldTags.DESCRIPTION.opt(response);
		description2 = FieldTags.DESCRIPTION2.opt(response);
		listingExchange = FieldTags.LISTING_EXCHANGE.opt(response);
		marketDataAvailability = FieldTags.MARKET_DATA_AVAILABILITY.opt(response);
		
		symbol = FieldTags.SYMBOL.opt(response);
		currency = FieldTags.CURRENCY.opt(response);
		primaryExchange = FieldTags.PRIMARY_EXCHANGE.opt(response);
		
		// extraData is built from the whole response, so it also carries the tags already read
		// into the fields above.
		extraData = buildExtraData(response);
	}
	
	/**
	 * Walks every tag in the store and keeps a tag only when FieldTags.findKey knows it and the
	 * key's toField gives a non-null field. For a store with one known tag A and one unknown tag
	 * B, the result carries only A's field. An empty store gives an empty message.
	 */
	public static ApiMessage buildExtraData(SettingsStore packet) {
		ApiMessage extraData = new ApiMessage("");
		for(Integer tag : (Set<Integer>) packet.keySet()) {
			String value = packet.getValue(tag);
			ActionKey key = FieldTags.findKey(tag);
			if (key != null) {
				FixTag field = key.toField(value);
				if (field != null) {
					extraData.addField(field);
				}
			} 
		}
		return extraData;
	}

	public int getConid() {
		return conid;
	}

	public String getLocalSymbol() {
		return localSymbol;
	}
	
	public String getCurrency() {
		return currency;
	}

	public String getDescription() {
		return description;
	}

	public String getListingExchange() {
		return description2;
	}

	public String getPrimaryExchange() {
		return primaryExchange;
	}

	public ApiMessage getExtraData() {
		return extraData;
	}	
	public String getListingExchangeCode() {
		return listingExchange;
	}
	
	public String getMarketDataAvailability() {
		return marketDataAvailability;
	}
	
	public SecType getSecType() {
		return secType;
	}
	
	public String getSymbol() {
		return symbol;
	}
	
	@Override
	public String toString() {
		return "ContractDescription[conid=" + conid + ", secType=" + secType + ", symbol=" + symbol +
				", description=" + description + ", description2=" + description2 + 
				", listingExchange=" + listingExchange + ", marketDataAvailability=" + marketDataAvailability +
				"]";
	}	
}
