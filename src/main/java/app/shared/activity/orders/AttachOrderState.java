package app.shared.activity.orders;

import control.Price;
import control.PriceRule;
import control.Record;
import control.SecurityEventType;

import java.util.List;

import orders.OrderPreset;
import orders.OrderRecord2;
import orders.OrderRules;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import app.shared.chart.ChartTraderLine;
import app.shared.chart.ChartTraderModel;
import app.shared.chart.PriceRules;

import app.study.PriceProbability;

import text.CoreUtils;

import utils.MessageUtils;

import fix.message.ApiMessage;

/**
 * State of one attached order, profit taker or stop loss, derived from a parent order. order is
 * null until createAttach succeeds, and again after it fails to find a price.
 */
@SuppressWarnings("nls")
public class AttachOrderState {

	/** profit taker (limit order); otherwise stop loss (stop order) */
	public final boolean profitTaker;

	public OrderRecord2 order;

	public boolean ready;

	public boolean failed;
	public String failureReason;
	public boolean enabled = true;

	public boolean pending;

	/** related Chart Line */
	public PriceProbability line;

	/**
	 * used to create and maintain order details
	 *
	 * @param profitTakerFlag
	 *            - profit taker
	 */
	public AttachOrderState(final boolean profitTakerFlag) {
		profitTaker = profitTakerFlag;

	}

	/**
	 * fill to the list
	 *
	 * @param list
	 *            - a list
	 */
	public void addTo(final List<AttachOrderState> list) {
		// Disabled attachments are left out of the list.
		if (enabled) {
			list.add(this);
		}
	}

	/**
	 * sets the enabled state
	 *
	 * @param enabled
	 *            - enabled
	 */
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	/** @return enabled */
	public boolean isEnabled() {
		return enabled;
	}

	public String getOrderId() {
		return order == null || order.getOrderId() == null ? null : order.getOrderId().toString();
	}

	/**
	 * creates the attached order from the parent order and the order presets
	 *
	 * @param tyod
	 *            - mark and mid prices, used if the parent order has no price
	 * @param parentOrder
	 *            - an order
	 */
	public void createAttach(final OrderRulesResponse rr,
														final Record tyod, final OrderFieldsSource parentOrder) {
		// Nothing happens without rules or a parent. An existing order is never rebuilt; order
		// must be null for a new attempt.
		if ((rr == null) || (parentOrder == null)) {
			// no ticket available or no parent order
			return;
		} else if (order != null) {
			// created already
			return;
		}

		// Placeholder message. Price, type, group and side are filled in below.
		order = new OrderRecord2(new ApiMessage("?"));

		final SecurityEventType parentSide = SecurityEventType.fromCode(parentOrder.side());
		final PriceRule rules = rr.getPriceRuleSet();
		final OrderRules rules2 = rr.getPriceIncrementRules();
		final OrderPreset preset = rules2 == null ? null : rules2.getPreset();
		final OrderPreset profitTakerPreset = preset == null ? null : preset.getProfitTaker();
		final OrderPreset stopLossPreset = preset == null ? null : preset.getStopLoss();
		final Double profitTakerLimitPrice = profitTakerPreset == null ? null : profitTakerPreset.getLimitPrice();
		final Double stopLossStopPrice = stopLossPreset == null ? null : stopLossPreset.getStopDistance();

		// calculate entry value for attached order
		String parentOrderPrice = parentOrder.getPriceText();
		final boolean hadOrderId = parentOrder.orderId() != null;
		String guessPriceText;
		Double guessPrice;
		// A parent without a price borrows one: for MIDPRICE the tyod mid price, else the mark price; for
		// MARKET and MARKET_ON_CLOSE only the mark price. The choice is also written into the parent, so
		// later calls see it as the parent's own price.
		if (CoreUtils.isEmpty(parentOrderPrice)) {
			final OrderTypeToken orderTypeToken = OrderTypeToken.fromKey(parentOrder.getOrderTypeKey());
			if ( isLimitType(orderTypeToken)) {
				guessPriceText = tyod.midPrice();
				if (!CoreUtils.isEmpty(guessPriceText)) {
					// midPrice
					parentOrder.setPriceText(guessPriceText); // side effect: Mark Price will no more be used for attached orders
					MessageUtils.logWithFlag("no parentOrderPrice; using midPrice=" + guessPriceText + " for orderTypeToken=" + orderTypeToken, true);
					parentOrderPrice = guessPriceText;
				} else {
					guessPriceText = tyod.markPrice();
					if (CoreUtils.isEmpty(guessPriceText)) {
						MessageUtils.logWarning("no parentOrderPrice; no markPrice; no midPrice for orderTypeToken=" + orderTypeToken);
					} else {
						// markPrice
						parentOrder.setPriceText(guessPriceText); // side effect: Mark Price will no more be used for attached orders
						MessageUtils.logWithFlag("no parentOrderPrice; using markPrice=" + guessPriceText + " for orderTypeToken=" + orderTypeToken, true);
						parentOrderPrice = guessPriceText;
					}
				}
			} else if (isStopType(orderTypeToken)) {
				guessPriceText = tyod.markPrice();
				if (CoreUtils.isEmpty(guessPriceText)) {
					MessageUtils.logWarning("no parentOrderPrice; no markPrice; for orderTypeToken=" + orderTypeToken);
				} else {
					// markPrice
					parentOrder.setPriceText(guessPriceText); // side effect: Mark Price will no more be used for attached orders
					MessageUtils.logWithFlag("no parentOrderPrice; using markPrice=" + guessPriceText + " for orderTypeToken=" + orderTypeToken, true);
					parentOrderPrice = guessPriceText;
				}
			} else {
				MessageUtils.logWarning("no parentOrderPrice for orderTypeToken=" + orderTypeToken);
			}
		}
		// Still no price: the midpoint of both presets is used when both are set. For example, 110
		// and 100 give 105, converted by the rules. It is stored on the parent too, or null when
		// the rules cannot convert it.
		if (CoreUtils.isEmpty(parentOrderPrice)) {
			if (!Price.isUnset(profitTakerLimitPrice) && !Price.isUnset(stopLossStopPrice)) {
				MessageUtils.logWarning("no parentOrderPrice; using mid between profitTakerLimitPrice=" + profitTakerLimitPrice + "  and stopLossStopPrice=" + stopLossStopPrice);
				// average of profit taker and stop loss price
				final Price midPrice = rules.toPriceOrNull((profitTakerLimitPrice + stopLossStopPrice) / 2.);
				guessPrice = midPrice != null ? midPrice.getValueObject() : null;
				parentOrder.setPriceText(midPrice == null ? null : midPrice.toString());
			} else {
				guessPrice = null;
			}
		} else {
			guessPrice = rules.parseBoxed(parentOrderPrice);
		}

		// drop the preset price if the parentOrder was hit and
		//   the preset price is on the "wrong" side of parentOrderPrice
		Double price = profitTaker ? profitTakerLimitPrice : stopLossStopPrice;
		// && binds tighter than ||. The preset is dropped when unset, or when the parent has an
		// order id and the preset is on the wrong side. XOR picks the comparison: a buy parent at
		// 100 with a profit-taker preset of 95 is dropped.
		if (Price.isUnset(price)
				|| hadOrderId && guessPrice != null // hit can only happen with an orderId
				&& (profitTaker^parentSide.isBuy()
				? guessPrice < price
				: price < guessPrice
				)
			) {
			price = null;
		}

		// no price yet: choose price for pending new order
		if (Price.isUnset(price) && guessPrice != null) {
			price = guessPrice(tyod, rr, parentOrder);
		}

		if (!Price.isUnset(price)) {
			// take over price of the parent order handling/precision
			final Price selectedPrice = rules.toPriceOrNull(price);
			// Rounded by the parent's rules. Null when the rules cannot represent the price.
			guessPriceText = selectedPrice == null ? null : selectedPrice.toString(); // change local only

			// store guess price
			order.setGatewayCode(guessPriceText);

			enabled = true; // do not show a dialog
			// The time-in-force field carries the order type key: LIMIT for profit taker, STOP
			// otherwise.
			final String orderType = (profitTaker ? OrderTypeToken.LIMIT : OrderTypeToken.STOP).getKey();
			order.setTimeInForce(orderType);

			// Drops the chart line built for the previous price.
			line = null;

			order.setOrderGroup("?");
            // Opposite side of the parent. BUY when the parent side has no opposite.
            SecurityEventType side = parentSide.getOpposite();
			if (side == null) {
				MessageUtils.logError("parentOrderSide is invalid to create opposite side: parentOrderSide=" + parentSide);
				side = SecurityEventType.BUY;
			}
			order.setSideCode(side.getCode());
		} else {
			MessageUtils.logError("unable to define price for attach: isProfitTaker=" + profitTaker);
			// Disabled and cleared, so a later createAttach can try again.
			enabled = false; // do not show a dialog
			order = null;
		}
	}

	/**
	 * @return an order
	 */
	public OrderRecord2 getOrder() {
		return order;
	}

	/**
	 * @return a line or null, created from an order
	 */
	public PriceProbability getLine() {
		return line;
	}

	/**
	 * sets a line
	 *
	 * @param line
	 *            - a line
	 */
	public void setLine(final PriceProbability line) {
		this.line = line;
	}

    /** sets or clears attach order failure */
	public void setFailure(boolean failureFlag, final String failureReason) {
		this.failed = failureFlag;
		this.failureReason = failureReason;
	}

	/** @return failure reason */
	public String getFailureReason() {
		return this.failureReason;
	}

	public boolean isProfitTaker() {
		return profitTaker;
	}

	/** changes the price of this order in accordance with moved line
	 * @param line - a line
	 * @param pr - a price formatter
	 */
	public void moveLine(final ChartTraderLine line, final PriceRules pr) {
		final Double newPrice = line.getEffectivePrice();
		final String newPriceText = pr.formatPrice(newPrice);

		// Requires order to be set; moving the line rewrites the price and drops the old line.
		order.setGatewayCode(newPriceText);
		this.line = null;
	}

	public final Double guessPrice(
			final Record tyod, final OrderRulesResponse rr, final OrderFieldsSource parentOrder) {
		Double guessPrice;
		final boolean parentOrderIsBuy = SecurityEventType.fromCode(parentOrder.side()).isBuy();
		// A new parent (no order id) takes its base from market data. An existing order uses its
		// own price text.
		final String guessPriceText = (parentOrder.orderId() == null) ? resolvePrice(tyod, rr) : parentOrder.getPriceText();
				final PriceRule rules = rr.getPriceRuleSet();
				final Double basePrice = rules.parseBoxed(guessPriceText);
				final double baseValue = basePrice == null ? 0. : basePrice.doubleValue();
				final String tick = rr.getPriceIncrementFor(baseValue);

				final Double tickValue = rules.parseAuto(tick).getValueObject();
				// True for a buy parent's stop loss or a sell parent's profit taker; then the
				// offset is one tick down. For example, base 100.03 and tick 0.05 give
				// rint(2000.6)=2001, so 100.05 - 0.05 = 100.00.
				boolean expectStopUpAndLimitDown = parentOrderIsBuy^profitTaker;
				double offset = !expectStopUpAndLimitDown ? tickValue : -tickValue;
				// one tick away from the base price
				guessPrice = tickValue * Math.rint(baseValue/tickValue) + offset;
				// Only the downward shift is rechecked. If the new price falls in another tick
				// range, the base is re-rounded with that tick.
				if (expectStopUpAndLimitDown) {
					// the shifted price may fall into another tick range: recompute with that tick
					String tick2 = rr.getPriceIncrementFor(guessPrice);
					if (CoreUtils.stringsEqual(tick, tick2)) {
						// ok, no adjustment required
					} else {
						Double tickValue2 = rules.parseAuto(tick2).getValueObject();
						offset = !expectStopUpAndLimitDown ? tickValue2 : -tickValue2;
						guessPrice = tickValue2 * Math.rint(baseValue/tickValue2) + offset;
					}
				}
		if (guessPrice == 0.0 && !rules.isAllowNegative()) {
			MessageUtils.logWarning("not allowed ZeroPrice: guessPrice=" + guessPrice);
			guessPrice = null; // invalid => price units not set
		}
		else if (guessPrice < 0.0 && !rules.isFractionAllowed()) {
			MessageUtils.logWarning("not allowed Negative: guessPrice=" + guessPrice);
			guessPrice = null; // invalid => price units not set
		}
		return guessPrice;
	}

	/**
	 * Tries the mark price first, then the mid price, then V2 as a plain number. The result is rounded to the
	 * tick. When nothing parses, the raw text is returned, which may be empty or null.
	 */
	public static String resolvePrice(final Record tyod,
			final OrderRulesResponse rr) {
		// handle String price values too
		final PriceRule rules = rr.getPriceRuleSet();
		Price price1 = null;
		String text = tyod.markPrice();
        if (!CoreUtils.isEmpty(text)) {
        	// markPrice
        	price1 = rules.parsePrice(text);
        } else if (!CoreUtils.isEmpty(text = tyod.midPrice())) {
        	// midPrice
        	price1 = rules.parsePrice(text);
        } else if (CoreUtils.hasText(text = tyod.getV2())) {
            try {
				double price2 = Double.parseDouble(text);
				price1 = rules.createPrice(price2);
			} catch (final NumberFormatException e) {
				// not a plain number: parse as price text
				price1  = rules.parsePrice(text);
			}
        }
        if (price1 != null) {
			final Double value = price1.getValueObject();
			if (value != null) {
				price1 = rules.toPriceOrNull(roundToTickPrice(rr, value));
			}
		}
		final String s = price1 == null ? text : price1.toString();
		return s;
	}

	public static Double roundToTickPrice(final OrderRulesResponse rr, final Double basePrice) {
		// Null price or rules give the input back unchanged.
		if (basePrice == null || rr == null) {
			return basePrice;
		} else {
			final PriceRule rules = rr.getPriceRuleSet();
			final String tick = rr.getPriceIncrementFor(basePrice);
			final double tickValue = rules.parseAuto(tick).getValue();
			// Nearest multiple of the tick, with ties to even. For example, tick 0.25 and 10.1
			// give rint(40.4)=40, so 10.0; and 10.125 gives rint(40.5)=40, so 10.0.
			final Double price = tickValue * Math.rint(basePrice/tickValue);
			return price;
		}
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(final boolean ready) {
		this.ready = ready;
	}

	public boolean isSent() {
		return !failed;
	}

	public void updatePrice(final String price) {
		final String oldPriceText = order.getGatewayCode();
		// Requires order to be set.
		order.setGatewayCode(price);
		// The line is dropped only when the price text actually changes.
		if (!CoreUtils.stringsEqual(oldPriceText, price) ) {
			line = null;
		}
	}

	public static boolean isStopType(final OrderTypeToken orderTypeToken) {
		return orderTypeToken == OrderTypeToken.MARKET || orderTypeToken == OrderTypeToken.MARKET_ON_CLOSE;
	}


	public static boolean isAttachable(final OrderTypeToken orderTypeToken) {
		return ChartTraderModel.hasLinePriceTypes(orderTypeToken) || isLimitType(orderTypeToken) || isStopType(orderTypeToken);
	}

	public static boolean isLimitType(final OrderTypeToken orderTypeToken) {
		return orderTypeToken == OrderTypeToken.MIDPRICE;
	}

	/** a change (price set by the user) that the chart has not applied to its line yet */
	public boolean changed;
	/** the attached order is a limit order (else a stop order), as its time in force key tells */
	public boolean limitOrder;
	/** the order would close with a profit (else a loss) of profitLossAmount */
	public boolean profitOrder;
	public String profitLossAmount;

	/** @return the attached order's price text (kept in the order's gateway code), or null without an order */
	public String getPriceText() {
		return order == null ? null : order.getGatewayCode();
	}

	/** sets the attached order's price; see updatePrice */
	public void setPriceText(final String price) {
		updatePrice(price);
	}

	/** @return an order and a price are set */
	public boolean isSet() {
		return order != null && !CoreUtils.isEmpty(order.getGatewayCode());
	}

	/** the user's choice to attach this order: the enabled state */
	public boolean isAttached() {
		return isEnabled();
	}

	public void setAttached(final boolean attached) {
		setEnabled(attached);
	}

	/** creates the attached order from the rules, the market data and the parent; see createAttach */
	public void apply(final OrderRulesResponse rr, final Record tyod, final OrderFieldsSource parentOrder) {
		createAttach(rr, tyod, parentOrder);
	}

	public OrderRecord2 getOrderRecord() {
		return getOrder();
	}

	public boolean isStopLoss() {
		return !profitTaker;
	}

	/** @return the probability line of this order's price */
	public PriceProbability getProbability() {
		return getLine();
	}

	public void setProbability(final PriceProbability probability) {
		setLine(probability);
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(final boolean changed) {
		this.changed = changed;
	}

	/** marks a user change that the chart applies to the order line once (see isChanged) */
	public void setActive(final boolean active) {
		changed = active;
	}

	public boolean isLimitOrder() {
		return limitOrder;
	}

	public void setLimitOrder(final boolean limitOrder) {
		this.limitOrder = limitOrder;
	}

	/** stores the profit or loss the order would make and its formatted amount */
	public void setProfitLoss(final boolean profit, final String amount) {
		profitOrder = profit;
		profitLossAmount = amount;
	}

	public boolean isProfitOrder() {
		return profitOrder;
	}

	public String getAmount() {
		return profitLossAmount;
	}

	/** a parent order type an exit strategy can be attached to */
	public static boolean isOrderTypeSupported(final OrderTypeToken orderTypeToken) {
		return isAttachable(orderTypeToken);
	}

	public static boolean isSupportedOrderType(final OrderTypeToken orderTypeToken) {
		return isAttachable(orderTypeToken);
	}

	/** the types createAttach gives an attached order: LIMIT (profit taker) or STOP (stop loss) */
	public static boolean isAttachableType(final OrderTypeToken orderTypeToken) {
		return orderTypeToken == OrderTypeToken.LIMIT || orderTypeToken == OrderTypeToken.STOP;
	}

	/** the base price of an attached order: mark or mid price rounded to the tick (see resolvePrice) */
	public static String buildAttachPrice(final Record tyod, final OrderRulesResponse rr) {
		return resolvePrice(tyod, rr);
	}

	public boolean isPending() {
		return this.pending;
	}

	public void setPending(final boolean pending) {
		this.pending = pending;
	}
}
