/*
 * Stores an order-rules response together with its type, request key, order character and record.
 * run does not apply the response itself; it posts a RulesResponseTask wrapping this handler to
 * the host's UI thread, where those fields are read.
 */
package app.shared.activity.orders;

import control.Record;

import orders.OrderRulesResponse;
import orders.OrderRulesType;

public class RulesResponseHandler implements Runnable {
	final BaseOrderSubscriptionLogic host;
	final OrderRulesResponse response;
	final OrderRulesType type;
	final String requestKey;
	final char orderChar;
	final Record record;

	RulesResponseHandler(BaseOrderSubscriptionLogic host, OrderRulesResponse response, OrderRulesType type, String requestKey, char orderChar, Record record) {
		super();
		this.host = host;
		this.response = response;
		this.type = type;
		this.requestKey = requestKey;
		this.orderChar = orderChar;
		this.record = record;
	}

	@Override
	public void run() {
		this.host.ui.runOnUiThread(new RulesResponseTask(this));
	}
}
