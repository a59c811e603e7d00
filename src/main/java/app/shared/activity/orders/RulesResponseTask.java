/*
 * Applies an order-rules response on the UI thread after checking that it still matches the host's
 * current state. First it tags the response with its type, clears the host's request id and logs
 * the reply. Attached, order-type-change and price-cap types fold the response's price increment
 * rules into the host's existing rules. Any other type replaces the host's rules with the
 * response. The host is then notified, and the stored record may be applied again.
 */
package app.shared.activity.orders;

import orders.OrderRules;
import orders.OrderRulesType;

import text.Logger;

import utils.MessageUtils;

public class RulesResponseTask implements Runnable {
	private final RulesResponseHandler h;

	public RulesResponseTask(RulesResponseHandler handler) {
		this.h = handler;
	}

	@Override
	public void run() {
		h.response.setOrderRulesType(h.type);
		BaseOrderSubscriptionLogic.setRequestId(h.host, null);
		final Logger logger = BaseOrderSubscriptionLogic.log;
		logger.log("RequestRules OK. conidEx=" + h.requestKey + "; Response: " + h.response, true);
		// A non-secondary type always passes; a secondary one is applied only while the UI state
		// equals the host's retry action, and otherwise only the warning below is logged.
		if (!OrderRulesType.secondary(h.type) || h.host.ui.currentState() == BaseOrderSubscriptionLogic.getRetryAction(h.host)) {
			// A reply whose order character or key no longer matches the host's current values is
			// dropped without any log message, so an old reply is not applied to a different order
			// or contract.
			if (h.orderChar == BaseOrderSubscriptionLogic.getOrderChar(h.host)) {
				if (h.requestKey.equals((h.host.getRecord().conidEx()))) {
					if (null != BaseOrderSubscriptionLogic.getOrderRulesOf(h.host)) {
						BaseOrderSubscriptionLogic.getOrderRulesOf(h.host).setOrderRulesType(h.type);
					}
					if (OrderRulesType.attached(h.type)) {
						OrderRules.applyAttach(h.type, null != BaseOrderSubscriptionLogic.getOrderRulesOf(h.host) ? BaseOrderSubscriptionLogic.getOrderRulesOf(h.host).getPriceIncrementRules() : null, h.response.getPriceIncrementRules());
					} else if (OrderRulesType.ORDER_TYPE_CHANGE == h.type) {
						BaseOrderSubscriptionLogic.getOrderRulesOf(h.host).setOrderTypes(h.response.getOrderTypes());
						OrderRules.merge(null != BaseOrderSubscriptionLogic.getOrderRulesOf(h.host) ? BaseOrderSubscriptionLogic.getOrderRulesOf(h.host).getPriceIncrementRules() : null, h.response.getPriceIncrementRules());
						h.host.onOrderRulesUpdated(h.response);
					} else if (OrderRulesType.priceCapChange(h.type)) {
						OrderRules.merge(null != BaseOrderSubscriptionLogic.getOrderRulesOf(h.host) ? BaseOrderSubscriptionLogic.getOrderRulesOf(h.host).getPriceIncrementRules() : null, h.response.getPriceIncrementRules());
					} else {
						final Double price = h.host.context.getPrice();
						// The default limit conversion runs only for INITIAL_LIMIT, and only when
						// the context price is not null, zero or the maximum value.
						if (OrderRulesType.INITIAL_LIMIT.equals(h.type) && !MessageUtils.isNullOrZeroOrMax(price))
							OrderRules.convertToDefaultLimitOrderWithInitialPrice(h.response.getPriceIncrementRules(), price, h.response);
						BaseOrderSubscriptionLogic.setOrderRulesOf(h.host, h.response);
						h.host.onOrderRulesUpdated(h.response);
					}
					h.host.postRulesUpdate(h.type);
					h.host.onRulesReceived(BaseOrderSubscriptionLogic.getOrderRulesOf(h.host), BaseOrderSubscriptionLogic.getOrderChar(h.host));
					if (h.host.shouldRequestRules(BaseOrderSubscriptionLogic.getOrderRulesOf(h.host), h.type)) {
						BaseOrderSubscriptionLogic.applyRecord(h.host, h.record);
					}
				}
			}
		} else {
			logger.warning("Ignoring Secondary Order Rules response as user has closed hourglass state.");
		}
	}
}
