/*
 * Gives the order controller its rules, price and transmission by forwarding each call to an
 * OrderSubmitter. The submitter is built in the constructor with this object and the rules, after
 * the superclass constructor returns.
 */
package alrafen;

import app.alrafen.ui.OrderEntryController;
import app.alrafen.ui.OrderSubmitter;

import orders.OrderRulesResponse;

import app.shared.activity.base.BaseSubscription;

public class OrderRulesSubscription extends AlraFenBase implements OrderEntryController {


  @Override
  public OrderRulesResponse getOrderRules() {
    return ruleHelper.getOrderRules();
  }

  @Override
  public void setPrice(double price) {
    ruleHelper.setLastPrice(price);
  }

  @Override
  public void transmitOrder(Long preOrderId, double lastPrice) {
    // The pre-order id and price go unchanged to requestOrder.
    ruleHelper.requestOrder(preOrderId, lastPrice);
  }

  public final OrderSubmitter ruleHelper;

  public OrderRulesSubscription(BaseSubscription.SubscriptionKey key, OrderRulesResponse orderRules) {
    super(key);
    ruleHelper = new OrderSubmitter(this, orderRules);
  }

  @Override
  public double getPrice() {
    return ruleHelper.getLastPrice();
  }
}
