/*
 * Decides whether an exit strategy action may be offered for an order, and in what state.
 * canShowExitStrategy is a plain gate over the order model, the event side and the security type.
 * buildExitStrategyAvailability runs an ordered if-else chain in which the first failing condition
 * sets the availability, the log text and an optional page message resource. It packs all three
 * into an OrderActionItem, and a null log text means no condition failed.
 */
package sab.gt.activity.orders.posttrade;

import control.AllowedFeatures;
import control.Control;
import control.Record;
import control.SecurityEventType;

import orders.OrderDisplayModel;
import orders.OrderTypeToken;

import trading.activity.orders.OrderActionsViewModel;
import trading.activity.orders.PostTradeExperienceFragment;

import sab.gt.app.R;
import app.shared.activity.orders.AttachOrderState;
import app.shared.chart.ChartTraderModel;
import sab.gt.shared.orders.OrderStatus;
import text.CoreUtils;
import app.contract2.SecType;

public abstract class PostTradeExitStrategyUtil {
    /**
     * Every listed requirement must pass. The order must allow duplicate and opposite (the display
     * model's getAllOrNone), the side buy or sell, the type neither bag nor fund, and the display
     * name blank. Any single failure returns false.
     */
    public static boolean canShowExitStrategy(
            SecurityEventType securityEventType,
            OrderDisplayModel orderDisplayModel,
            SecType selectedSecType
    ) {
        if (!orderDisplayModel.getAllOrNone()) {
            return false;
        }
        if (!securityEventType.isBuy() && !securityEventType.isSell()) {
            return false;
        }
        if (SecType.isBagType(selectedSecType)) {
            return false;
        }
        if (CoreUtils.isNotBlank(orderDisplayModel.getDisplayName())) {
            return false;
        }
        if (SecType.isFund(selectedSecType)) {
            return false;
        }
        return true;
    }

    public static PostTradeExperienceFragment.OrderActionItem buildExitStrategyAvailability(
            String status,
            boolean isCashQty,
            OrderTypeToken orderTypeToken,
            Record record,
            Number filled,
            boolean allowedForOrder
    ) {
        OrderActionsViewModel.OrderActionAvailability availability = OrderActionsViewModel.OrderActionAvailability.AVAILABLE;
        Integer exitStrategyErrorPostTradePageMessage = null;
        String exitStrategyErrorLogMsg = null;

        // This is read before any check, so record must be non-null even when allowedForOrder is
        // false; the Boolean has three states and each one takes its own branch below.
        Boolean exitStrategyAvailablePerRecord = record.exitStrategyAvailable();

        
        // The caller's veto is checked first, so it wins over every record or feature condition
        // and always gives UNAVAILABLE with the restricted message.
        if (!allowedForOrder) {
            availability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
            exitStrategyErrorLogMsg = "exit strategy not allowed for this order";
            exitStrategyErrorPostTradePageMessage = R.string.EXIT_STRATEGY_RESTRICTED_FOR_ORDER;
        }
        else if (exitStrategyAvailablePerRecord == null) {
            availability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
            exitStrategyErrorLogMsg = "unknown exitStrategyAvailable";
        }
        else if (!exitStrategyAvailablePerRecord) {
            availability = OrderActionsViewModel.OrderActionAvailability.HIDDEN;
            exitStrategyErrorLogMsg = "exitStrategy is not available per Record";
        }
        else if (Control.getInstance().getCacheManager().isExitStrategyToolEnabled()) {
            // A cancelled order blocks only when nothing filled. CANCELLED with filled null or 0.0
            // stops here, while filled 3 skips this branch, misses the later status tests and
            // reaches the chart check.
            if (CoreUtils.stringsEqual(OrderStatus.CANCELLED.getId(), status) &&
                    (null == filled || filled.doubleValue() == 0.0)){
                exitStrategyErrorLogMsg = "order is Cancelled";
                availability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                exitStrategyErrorPostTradePageMessage = R.string.EXIT_STRATEGY_ORDER_CANCELLED;
            }
            else if (CoreUtils.stringsEqual(OrderStatus.INACTIVE.getId(), status)) {
                exitStrategyErrorLogMsg = "order is Inactive";
                availability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                exitStrategyErrorPostTradePageMessage = R.string.EXIT_STRATEGY_ORDER_INACTIVE;
            }
            else if (CoreUtils.stringsEqual(OrderStatus.FILLED.getId(), status)) {
                exitStrategyErrorLogMsg = "order is Filled";
                availability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                exitStrategyErrorPostTradePageMessage = R.string.EXIT_STRATEGY_ORDER_FILLED;
            }
            else if (!ChartTraderModel.isChartTraderAvailable(record)) {
                availability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                exitStrategyErrorLogMsg = "chart is not supported for contract: sectype=" + record.getSecType() + "; record" + record;
                exitStrategyErrorPostTradePageMessage = R.string.EXIT_STRATEGY_CONTRACT_TYPE_NOT_SUPPORTED;
            }
            else if (!AttachOrderState.isOrderTypeSupported(orderTypeToken)) {
                availability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                exitStrategyErrorLogMsg = "order Type is not supported: " + orderTypeToken;
                exitStrategyErrorPostTradePageMessage = R.string.EXIT_STRATEGY_ORDER_TYPE_NOT_SUPPORTED;
            }
            else if (isCashQty) {
                availability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                exitStrategyErrorPostTradePageMessage = R.string.POSTTRADE_TOOLS_NOTSUPPORTED;
                exitStrategyErrorLogMsg = "CashQtyOrder";
            }

            // The prefix is added only when a check above failed; if all pass, the log text stays
            // null and availability stays AVAILABLE with no page message.
            if (null != exitStrategyErrorLogMsg) {
                exitStrategyErrorLogMsg = "exit strategy tool available per record but: " + exitStrategyErrorLogMsg;
            }
        }
        else {
            availability = OrderActionsViewModel.OrderActionAvailability.HIDDEN;
            exitStrategyErrorLogMsg = "AllowedFeatures: allowExitStrategy not allowed: " + AllowedFeatures.exitStrategyToolSetting;
        }

        return new PostTradeExperienceFragment.OrderActionItem(
                exitStrategyErrorLogMsg,
                exitStrategyErrorPostTradePageMessage,
                availability);
    }
}
