package orders;

import app.contract2.ContractDescriptor;

import fix.message.ActionContext;
import fix.message.ApiMessage;
import fix.tag.FieldTags;

/**
 * An order cancel request (message type "F", as the FIX order cancel request) and its reply. The
 * request cancels one order (orderId), or, with no order id (or -1), every order of the account,
 * optionally only those of one contract. The reply carries the order id, a message text and the
 * list of orders that could not be cancelled (FAILURE_REASON).
 */
public class OrderError extends ApiMessage {

	public static final String TYPE = "F";

	public OrderError() {
		super(TYPE);
	}

	/** The reply's fields as an OrderError. */
	public OrderError(ActionContext reply) {
		super(TYPE);
		mergeFrom(reply);
	}

	public static OrderError create(String accountCode, Long orderId, ContractDescriptor contract, Long manualCancelTime) {
		OrderError request = new OrderError();
		request.init();
		if (accountCode != null)
			request.add(FieldTags.ACCOUNT.of(accountCode));
		request.add(FieldTags.ORDER_ID.ofLong(orderId != null ? orderId : Long.valueOf(-1L)));
		if (contract != null && contract.getDescriptor() != null)
			request.add(FieldTags.CONID_EX.of(contract.getDescriptor()));
		if (manualCancelTime != null)
			request.add(FieldTags.MANUAL_ORDER_CANCEL_TIME.of(manualCancelTime));
		return request;
	}

	/** Copies every field of the reply. */
	public final void mergeFrom(ActionContext reply) {
		fix.message.SettingsStore fields = reply.getFields();
		for (Object key : fields.keySet()) {
			int tag = ((Integer) key).intValue();
			for (Object value : fields.getList(tag))
				add(FieldTags.keyFor(tag).parseValue((String) value));
		}
	}

	public Long getOrderId() {
		return FieldTags.ORDER_ID.get(this);
	}

	public String getMessage() {
		return FieldTags.TEXT.get(this);
	}

	/** The orders that could not be cancelled, as the server lists them; null when all were. */
	public String getFailureList() {
		return FieldTags.FAILURE_REASON.get(this);
	}
}
