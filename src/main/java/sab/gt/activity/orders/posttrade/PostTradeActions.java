package sab.gt.activity.orders.posttrade;

import control.Record;
import orders.OrderTypeToken;
import trading.activity.orders.PostTradeExperienceFragment;

/**
 * The post-trade action state of an order row outside the post-trade page (the contract details
 * order sheet): the exit strategy rules of PostTradeExitStrategyUtil for the row's values.
 */
public abstract class PostTradeActions {
    /**
     * A combo order or a child order (one with a parent id) takes no exit strategy; a cancelled
     * row counts as unfilled. The time in force is not one of the exit strategy rules.
     */
    public static PostTradeExperienceFragment.ActionState actionState(
            String status,
            boolean isCombo,
            OrderTypeToken orderType,
            Record record,
            Number parentId,
            String timeInForce
    ) {
        PostTradeExperienceFragment.OrderActionItem item = PostTradeExitStrategyUtil.buildExitStrategyAvailability(
                status, isCombo, orderType, record, null, parentId == null);
        return new PostTradeExperienceFragment.ActionState(item.getAvailability());
    }
}
