/*
 * Resubmits an existing order at a new price. requestOrder checks the price and subscribes to the
 * order's status. When the subscription finishes, sendOrder copies the order's fields into a new
 * hidden order at that price and sends it. Status, timeout and error callbacks go to the
 * controller's messenger.
 */
package app.alrafen.ui;

import control.Control;
import control.Price;
import control.PriceRule;

import java.util.Map;

import orders.Order;
import orders.OrderListener;
import orders.OrderRulesResponse;
import orders.OrderSubscription;

public class OrderSubmitter {
    public final OrderRulesResponse orderRules;
    public final OrderEntryController controller;
    public double lastPrice = -1;

    public OrderSubmitter(OrderEntryController controller, OrderRulesResponse orderRules) {
        this.controller = controller;
        this.orderRules = orderRules;
    }

    public static OrderEntryController getController(OrderSubmitter self) { return self.controller; }

    public OrderRulesResponse getOrderRules() {
        return orderRules;
    }

    public double getLastPrice() {
        return lastPrice;
    }

    public void setLastPrice(double value) {
        lastPrice = value;
    }

    public void requestOrder(final Long orderId, final double price) {
        // An invalid price does nothing here: no refresh and no subscription.
        if (controller.isValidPrice(price)) {
            final OrderSubscription subscription = new OrderSubscription(orderId);
            controller.refresh();
            subscription.subscribe(new OrderListener() {
                @Override
                public void onStatus(Map order, Long orderId, Long conidex, String side, String sec) {
                    getController(OrderSubmitter.this).getMessenger().forwardSuccess(order, orderId, conidex, side, sec);
                }

                @Override
                public void onTimeout() {
                    getController(OrderSubmitter.this).getMessenger().notifyTimeout();
                }

                @Override
                public void onError(String message) {
                    getController(OrderSubmitter.this).getMessenger().fail(message);
                }

                // sendOrder reads the subscription's fields, so it runs from this callback.
                @Override
                public void onFinished() {
                    sendOrder(subscription, price);
                }

            }, false, 30000);
        }
    }

    /**
     * Returns null when the rule cannot parse the text, so the order gets a null stop price
     * instead of a number.
     */
    public final Double lookupPrice(String value, PriceRule priceRule) {
        Price price = priceRule.parsePrice(value);
        return price == null ? null : price.getValueObject();
    }

    public void sendOrder(OrderSubscription sub, double price) {
        PriceRule priceRule = orderRules.getPriceRuleSet();
        // Every field except the price comes from the subscription; the stop price text is parsed
        // with the rule set.
        Order mBookOrder =
                new Order(sub.getAccountId(), sub.getConidex(), sub.side(),
                        sub.getFilledQuantity(), sub.getDisplay(),
                        sub.getOrderType(),
                        price, lookupPrice(sub.getStopPrice(), priceRule), sub.getOffsetAmount(),
                        sub.getOffsetPercent(), sub.getTrailingAmount(), sub.getTimeInForce(),
                        sub.getStartTime(), sub.getEndTime(), sub.orderId(), sub.isOutsideRth(), sub.getOptionAccount(),
                        sub.getAuxField(), sub.getParentOrderId(), false, sub.getLmtPriceOffset(), sub.getTrailingAmountUnit(),
                        null, sub.isPriceManagementAlgo(), false);
        mBookOrder.setHidden(true);
        mBookOrder.setSymbol("mBook");
        Control.getInstance().sendOrderRequest(mBookOrder, controller.getMessenger());
    }
}
