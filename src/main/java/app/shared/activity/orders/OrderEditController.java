/*
 * Subscription logic for editing an existing order. Once the held order's status is done or
 * cancelled, it drops rules responses and rules errors with a log warning. Algo callbacks reach
 * the preview host only after the algo list is non-empty. Received rules go to the preview host
 * and set done, but only while the entry holder has an activity.
 */
package app.shared.activity.orders;

import control.Record;

import orders.OrderDisplayModel;
import orders.OrderRulesResponse;
import orders.OrderRulesType;

import sab.gt.shared.orders.OrderStatus;

import text.CoreUtils;

public abstract class OrderEditController extends BaseOrderSubscriptionLogic {

    /**
     * Taken from the builder's subscription; its activity gates onRulesReceived.
     */
    public final OrderSubscriptionLogic entryHolder;
    public Double limitPrice;
    public boolean done;
    public OrderDisplayModel order;

    public OrderEditController(final OrderBuilder builder) {
        super(builder);
        entryHolder = builder.getSubscription();
    }

    public OrderDisplayModel getOrder() {
        return order;
    }

    public void setOrder(final OrderDisplayModel order) {
        this.order = order;
    }

    @Override
    public void postRulesResponse(final OrderRulesResponse rules,
                                     final OrderRulesType orderType, final String tag1, final char tag,final Record record) {
        // Rules arriving after the order is done or cancelled are logged and not applied.
        if (!isOrderDone()) {
            super.postRulesResponse(rules, orderType, tag1, tag,record);
        } else {
            log.warning("Order done: handleOrderRules ignored");
        }
    }

    public void setLimitPrice(final Double limitPrice) {
        this.limitPrice = limitPrice;
    }

    @Override
    public void showRulesError(final OrderRulesType orderType, final String errorMessage) {
        if (!isOrderDone()) {
            super.showRulesError(orderType, errorMessage);
        } else {
            log.warning(String.format("Order done:handleOrderRulesFail \"%s\" ignored", errorMessage));
        }
    }

    public boolean isDone() {
        return done;
    }

    @Override
    public void onAlgoListUpdated() {
        // Algo config and parameter updates are forwarded only once the algo list has arrived.
        if (!getAlgoConfigList().isEmpty()) {
            getPreviewHostInstance().processIbalgoConfig();
        }
    }

    @Override
    public void onAlgoUpdated() {
        if (!getAlgoConfigList().isEmpty()) {
            getPreviewHostInstance().processIbalgoParameters();
        }
    }

    @Override
    public void onRulesReceived(final OrderRulesResponse rules, final char tag) {
        if (entryHolder.activity() != null) {
            getPreviewHostInstance().processOrderRules(rules,tag);
            // Set only after the rules reach the preview host. Without an activity the rules are
            // dropped and done stays false.
            done = true;
        }
    }

    public final boolean isOrderDone() {
        final OrderDisplayModel order = getOrder();
        // A null order counts as not done. The status is judged from the text of the order's
        // reference.
        return order != null && OrderStatus.doneOrCancelled(CoreUtils.toText(order.getReference()));
    }
}
