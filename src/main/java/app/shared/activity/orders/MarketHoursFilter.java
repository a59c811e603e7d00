/*
 * A predicate that decides which MarketHours choices are offered, based on the data holder's order
 * type and rules response. Values other than EXTENDED and OVERNIGHT always pass.
 */
package app.shared.activity.orders;

import orders.OrderRulesResponse;
import orders.OrderType;

import sab.gt.shared.activity.orders.orderentry.MarketHours;

import utils.BulletinPredicate;

public class MarketHoursFilter implements BulletinPredicate {

    public final BaseOrderEntryDataHolder dataHolder;

    public MarketHoursFilter(BaseOrderEntryDataHolder dataHolder) {
        this.dataHolder = dataHolder;
    }

    public BaseOrderEntryDataHolder getDataHolder() {
        return dataHolder;
    }

    public boolean acceptHours(final MarketHours value) {
        boolean accept = true;
        if (value == MarketHours.EXTENDED) {
            final OrderType orderTypeInfo = getDataHolder().getOrderTypeInfo();
            // EXTENDED passes when the order type info is unknown or is an opening order.
            accept = orderTypeInfo == null || orderTypeInfo.isOpeningOrder();
        } else if (value == MarketHours.OVERNIGHT) {
            final OrderRulesResponse rules = dataHolder.getRulesResponse();
            // OVERNIGHT needs a rules response, its display-only flag and the holder's overnight
            // switch. Null rules reject it.
            accept = (rules != null) && rules.isDisplayOnly()
                    && dataHolder.allowOvernightTradingSwitch();
        }
        return accept;
    }

    @Override
    public boolean accept(Object value) {
        // A non-MarketHours value throws ClassCastException. Null reaches acceptHours and passes.
        return acceptHours((MarketHours) value);
    }
}
