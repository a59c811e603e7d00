/*
 * Builds the outgoing order-list request as an anonymous ApiMessage subclass whose writeBody
 * serializes the captured arguments in a fixed order. The message type is "ll" when a non-blank
 * source is given and "l" otherwise. createRequest only forwards its arguments to
 * createOrderMessage.
 */
package orders;

import static text.CoreUtils.isNotBlank;
import static fix.tag.FieldTags.*;

import app.contract2.ContractDescriptor;
import fix.message.ApiMessage;
import app.flags.BitMask;

public abstract class OrderMessage extends ApiMessage {

	public static ApiMessage createOrderMessage(String instrument, ContractDescriptor instrumentKey, Long parentId, OrdersStatusFilter orderStatus,
                                                String orderFilterSrings, long seqNumber, BitMask panelFlags, String ladderRoute, String source,
                                                LiveOrderStatusFilterFlagType masks, Boolean withFlag, Integer priority, String tag, Boolean active) {
		
		
		final ApiMessage om = new OrderMessage(isNotBlank(source) ) {
			
			@Override
			public void writeBody(StringBuffer sb) {
				// The instrument is written unconditionally; every other field is written only
				// when it is present, valid or, for seqNumber, not negative.
				INSTRUMENT.write(sb, instrument);
				if (instrumentKey != null) {

					INSTRUMENT_KEY.write(sb, instrumentKey.getDescriptor());
				}
				if (parentId != null) {
					ORDER_KEY.writeNumber(sb, parentId);
				}
				// Masks become a BitMask built from flagsHolder and are sent as Base64 only when
				// BitMask.isValid accepts it; otherwise no STATUS_FLAGS field is written.
				if (masks != null) {
					BitMask uberMask = BitMask.fromRecord( masks.flagsHolder() );

					if (BitMask.isValid(uberMask)) {
						String uberMaskEnc = BitMask.toBase64 (uberMask);
						STATUS_FLAGS.write (sb, uberMaskEnc);
					}
				} 
				if (withFlag != null ) {
					WITH_FLAG.write(sb, withFlag );
				}
				if (priority != null ) {
					REQUEST_PRIORITY.writeNumber(sb, priority);
				}
				if (tag != null ) {
					TAG.write(sb, tag);
				}
				
				if (active != null ) {
					ACTIVE.write(sb, active);
				}
				
				if (orderStatus != null && orderStatus.shouldSend() ) {
					STATUS_FILTER.write(sb, orderStatus.value());
				}
				
				if (orderFilterSrings != null ) {
					ORDER_FILTER_STRINGS.write(sb, orderFilterSrings);
				}
				
				// A negative seqNumber means no sequence number: e.g. -1 omits
				// REQUEST_SEQUENCE_NUMBER, while 0 sends it.
				if (seqNumber >= 0 ) {
					REQUEST_SEQUENCE_NUMBER.writeNumber(sb, Long.valueOf(seqNumber));
				} 
				
				if (BitMask.isValid (panelFlags)) {
					PANEL_FLAGS.write(sb, BitMask.toBase64 (panelFlags));

				}
				
				if(ladderRoute != null ) {
					LADDER_ROUTE.write(sb, ladderRoute);
				}

				// A blank but non-null source is still written here, though the message type
				// chosen above is then "l".
				if(source != null ) {
					SOURCE.write(sb, source);
				}
				
				
			}
		};
		
		// The body is written from the captured arguments whenever the message is built (getBody).
		return om;
	}
	
	
	/** The order list request under the name OrderListRequestParams.toRequest uses (same 14 values, same order). */
	public static ApiMessage createRequest(String instrument, ContractDescriptor instrumentKey, Long parentId, OrdersStatusFilter orderStatus,
                                           String orderFilterSrings, long seqNumber, BitMask panelFlags, String ladderRoute, String source,
                                           LiveOrderStatusFilterFlagType masks, Boolean withFlag, Integer priority, String tag, Boolean active) {
		return createOrderMessage(instrument, instrumentKey, parentId, orderStatus, orderFilterSrings, seqNumber, panelFlags, ladderRoute,
				source, masks, withFlag, priority, tag, active);
	}

	/**
	 * The flag only chooses which of the two type strings is passed to ApiMessage.
	 */
	public OrderMessage(boolean eligible) {
		super( eligible ? "ll" : "l" );
	}


	
}
