/*
 * Wraps an ApiMessage holding one order and reads each order field from it through FieldTags, with
 * defaults for absent flags and numbers. Only the sequence number, the linked-order flags, the
 * override id and the cached account are stored outside the message. mergeFrom swaps in a newer
 * message but keeps the previous sequence number when the newer one has none. Identity and hashing
 * come from the record key, which parseKey reads from ORDER_KEY.
 */
package orders;

import static text.CoreUtils.isEmpty;
import static text.CoreUtils.nextRandomLong;
import static utils.MessageUtils.boolOrDefault;
import static utils.MessageUtils.isZeroOrMaxLong;
import static fix.tag.FieldTags.*;

import control.Control;
import control.AccountState;
import control.Record;
import control.SecurityEventType;

import trading.activity.orders.AttachedOrderType;

import app.strings.UiStrings;
import utils.RecordBase;
import utils.StringHelper;
import app.contract2.ContractDescriptor;
import fix.message.ApiMessage;

public class OrderRecord2 extends RecordBase {

	public OrderLinkFlags linkedOrder = null;
	
	/**
	 * Parsed once from SEQUENCE_NUMBER in the constructor; later message changes do not update it,
	 * except through mergeFrom.
	 */
	public Long sequenceNumber;
	
	public String resolvedAccount;
	
	public String overrideId;

	public OrderRecord2(ApiMessage message) {
		super(message);
		// A null message leaves the sequence number null, so hasSequenceNumber returns false.
		this.sequenceNumber = (this.message == null) ? null : parseLong(SEQUENCE_NUMBER.get(this.message));
	}

	public String getInstrument() {
		return INSTRUMENT.get(message);
	}

	public String getInstrumentKey() {
		return INSTRUMENT_KEY.get(message);
	}


	public String getDisplayQuantity() {
		return DISPLAY_QUANTITY.get(message);
	}

	/**
	 * An absent AUTO_ROUTED field counts as true. isRouted also defaults to true, while
	 * isCancelable defaults to false.
	 */
	public boolean isAutoRouted() {
		return boolOrDefault (AUTO_ROUTED.getObject(message), true);
	}
	
	public boolean isRouted() {
		return boolOrDefault(ROUTED.getObject(message), true);
	}

	public String getOrderInfo() {
		return ORDER_INFO.get(message);
	}

	public String getOrderFilterStrings() {
		return ORDER_FILTER_STRINGS.get(message);
	}

	public boolean isCancelable() {
		return boolOrDefault(CANCELABLE.getObject(message), false);
	}

	public String getDestination() {
		return DESTINATION.get(message);
	}
	
	public String getRouteCode() {
		return ROUTE_CODE.get(message);
	}
	
	/**
	 * Setters write into the wrapped message itself, so the value shows through the matching
	 * getter and to anyone sharing that message.
	 */
	public void setGatewayCode(String gateway) {
		message.put( GATEWAY_CODE.entry(gateway));
	}

	public String getGatewayCode() {
		return GATEWAY_CODE.get(message);
	}

	public String getExpiry() {
		return EXPIRY.get(message);
	}

	public Character getSideCode() {
		return SIDE_CODE.getObject(message);
	}

	public void setSideCode(Character code) {
		message.put( SIDE_CODE.entry(code));
	}

	public Long getSequenceNumber() {
		return sequenceNumber;
	}

	public boolean hasSequenceNumber() {
		return sequenceNumber != null;
	}

	public String getFeeCode() {
		return FEE_CODE.get(message);
	}




	public boolean isFlagged() {
		// An absent ORDER_FLAGS counts as 0 and so as not flagged.
		Long flags = ORDER_FLAGS.getObject(message);
		if (flags == null) {
			flags = 0L;
		}		
		// When isZeroOrMaxLong holds, the bit test is skipped. Otherwise flags 5 give 5 & 1 = 1,
		// flagged, and flags 4 give 0, not flagged.
		if (!isZeroOrMaxLong(flags. longValue()) ) {
			// the lowest bit marks a flagged order
			final long checkFlag = (flags.longValue() & 1L );
			return (checkFlag != 0L);
		}
		else {
			return false;
		}
		
	}
	

	public AttachedOrderType getAttachedOrderType() {
		String id = ATTACHED_ORDER_TYPE.get(message);
		if (id == null) {
			return null;
		}
		return AttachedOrderType.getById(id);
	}

	
	public String getTag() {
		return TAG.get(message);
	}





	public String getOrderLabel() {
		String lbl =  ORDER_LABEL.get(message);
		// The fallback flagged label is used only when the order is flagged and has no label of
		// its own; a set label always wins.
		if (isFlagged() && isEmpty(lbl) ) {
			return UiStrings.get (UiStrings.FLAGGED_ORDER_LABEL);
		}
		else return lbl;
	}
	
	public int getPriority() {
		return PRIORITY.get(message);
	}

	public String getStatusFilter() {
		return STATUS_FILTER.get(message);
	}

	public boolean isDeliveryIntent() {
		
		// The side code doubles as a SecurityEventType code; isDelivery returns this same answer.
		final SecurityEventType e = SecurityEventType.fromCode(getSideCode() );
		return e.isDeliveryIntent();
	}

	public String getRootOrderId() {
		return ROOT_ORDER_ID.get(message);
	}

	/** Id of the parent order (PARENT_ORDER_ID), or null for a top-level order. */
	public Long getParentId() {
		return (message == null) ? null : parseLong(PARENT_ORDER_ID.get(message));
	}

	@Override
	public Long parseKey(ApiMessage msg) {
		return ORDER_KEY.getObject(msg);
	}
	
	@Override
	public Long nextKey() {
		return nextRandomLong();
	}

	public String getAccountId() {
		return ACCOUNT_ID.get(message);
	}

	public String getAccountName() {
		return ACCOUNT_NAME.get(message);
	}

	public String getCryptoVenue() {
		// Record.cryptoPaxosFlag is a static switch, so when it is set every record reports this
		// fixed venue and ignores the message field. getPlatform works the same way with
		// Record.paxosFlag.
		if (Record.cryptoPaxosFlag) {
			return "CRYPTO_PAXOS";
		}
		else {
			return CRYPTO_VENUE.get(message);
		}
	}

	public String getPlatform() {
		if (Record.paxosFlag) {
			return "PaXoS";
		}
		else {
			return PLATFORM.get(message);
		}
	}

	public String getPriceSource() {
		return PRICE_SOURCE.get(message);
	}
	
	public String getTradingCurrency() {
		return TRADING_CURRENCY.get(message);
	}

	public String getCustomField() {
		return CUSTOM_FIELD.get(message);
	}

	public String getPortfolio() {
		return PORTFOLIO.get(message);
	}

	public String getMarket() {
		return MARKET.get(message);
	}

	public String getCountry() {
		return COUNTRY.get(message);
	}

	public String getBookName() {
		return BOOK_NAME.get(message);
	}

	public String getSecurityType() {
		return SECURITY_TYPE.get(message);
	}

	public String getAlgoCode() {
		return ALGO_CODE.get(message);
	}

	public String getOrderSource() {
		return ORDER_SOURCE.get(message);
	}
	
	public String getStrategyName() {
		return STRATEGY_NAME.get(message);
	}

	public String getPortfolioCode() {
		return PORTFOLIO_CODE.get(message);
	}

	public String getOrderGroup() {
		return ORDER_GROUP.get(message);
	}

	public void setOrderGroup(String code) {
		message.put( ORDER_GROUP.entry(code));
	}

	
	public Number getTotalQuantity() {
		return TOTAL_QUANTITY.getObject(message);
	}

	public String getLegId() {
		return LEG_ID.get(message);
	}

	public Number getStopLoss() {
		return STOP_LOSS.getObject(message);
	}

	
	public Double getLimitPrice() {
		final Number v = LIMIT_PRICE.getObject(message);
		// Converts any Number type to Double and keeps null for an absent price.
		return v != null ? v.doubleValue() : null;
	}

	
	public String getTimeInForce() {
		return TIME_IN_FORCE.get(message);
	}
	
	public void setTimeInForce(String tif) {
		message.put( TIME_IN_FORCE.entry(tif) );
	}

	public String getNotes() {
		return NOTES.get(message); 
	}

	/**
	 * The symbol comes from the instrument key and is null when there is no key.
	 * AccountState.pickValid then chooses between it and the exchange code.
	 */
	public String getDisplayName() {
		ContractDescriptor descriptor = parseInstrumentKey();
		String symbol = descriptor != null ? descriptor.getSymbol() : null;
		return AccountState.pickValid(symbol, getExchangeCode() ); 
	}
	
	public String getBaseCurrency() {
		return BASE_CURRENCY.get(message); 
	}


	public OrderLinkFlags getLinkedOrder() {
		return linkedOrder;
	}

	public void setLinkedOrder(OrderLinkFlags linkedOrder) {
		this.linkedOrder = linkedOrder;
	}


	public ContractDescriptor parseInstrumentKey() {
		String instrumentKey = INSTRUMENT_KEY.get(message);
		if (!isEmpty(instrumentKey)) {
			return new ContractDescriptor(instrumentKey);
		}
		else return null;
	}

	public String getExchangeCode() {
		return EXCHANGE_CODE.get(message);
	}
	
	@Override
	public void mergeFrom(RecordBase rhs) {
		Long seqNumber = ((OrderRecord2)rhs).getSequenceNumber();
		if (seqNumber != null) {
			this.sequenceNumber = seqNumber;
		}
		setMessage(rhs.getMessage());
	}
	
	public String getOverrideId() {
		return overrideId;
	}
	
	public int getContractMultiplier() {
		Integer result = CONTRACT_MULTIPLIER.getObject(message);
		// An absent multiplier reads as 0.
		return result != null ? result.intValue() : 0;
	}

	/**
	 * Reads any field by its numeric tag and returns null when there is no message.
	 */
	public String getFieldAt(final int tag) {
		return (message != null) ? message.getField(tag ) : null;
	}	
	
	public void setOverrideId(String overrideId) {
		this.overrideId = overrideId;
	}
	
	
	
	public String resolveAccount() {
		// resolved once and cached
		if (Control.getInstance().getCacheManager().isDisabled()) {
			return StringHelper.extractShortDescription(getMarket(), TRADING_CURRENCY.get(message));
		}
		// An empty result is not kept, so it is derived again on the next call.
		if (isEmpty(resolvedAccount)) {
			this.resolvedAccount = StringHelper.extractShortDescription(getMarket(), TRADING_CURRENCY.get(message));
		}
		return resolvedAccount;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		OrderRecord2 other = (OrderRecord2) obj;
		// Two records are equal when their keys match, whatever their messages hold; hashCode
		// follows the same key.
		return getKey().equals(other.getKey()); 
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

	public Long getOrderId() {
		return ORDER_ID.get(message);
	}

	/** The record's key (the order key). */
	public Long getId() {
		return getKey();
	}

	public String getOrderType() {
		return ORDER_TYPE.get(message);
	}

	public String getOrderStatus() {
		return ORDER_STATUS.get(message);
	}

	public String getOrderTime() {
		return ORDER_TIME.get(message);
	}

	public String getLocateCode() {
		return LOCATE_CODE.get(message);
	}

	public String getCounterparty() {
		return COUNTERPARTY.get(message);
	}

	public ContractDescriptor getContractDescriptor() {
		return parseInstrumentKey();
	}

	public Double getPrice() {
		return PRICE.get(message);
	}

	/** The first and second price of an order type with a price pair. */
	public String getPrimaryPrice() {
		return PRIMARY_PRICE.get(message);
	}

	public String getSecondaryPrice() {
		return SECONDARY_PRICE.get(message);
	}

	/** FIX AvgPx (6): the average fill price. */
	public String getAvgFillPrice() {
		return AVG_PRICE.get(message);
	}

	/** FIX LastPx (31): the price of the last fill. */
	public String getLastFillPrice() {
		return LAST_PRICE.get(message);
	}

	/** The price color code (BaseUIUtil.applyPriceColor); 0 when absent. */
	public int getColorCode() {
		Integer code = COLOR_CODE.get(message);
		return code != null ? code : 0;
	}

	public boolean isHighlighted() {
		return boolOrDefault(HIGHLIGHTED.get(message), false);
	}

	public boolean isDelivery() {
		return isDeliveryIntent();
	}

}
