package app.shared.activity.orders;

import orders.OrderTypeToken;

/**
 * How a crypto order is entered for its order type and side: a market buy is entered as a cash
 * amount (the amount control is shown), every other crypto order as a quantity (the amount
 * control is hidden).
 */
public enum CryptoDisplayRule {

    AMOUNT(true, ControlState.ENABLED),
    QUANTITY(false, ControlState.HIDDEN);

    /** The state of the amount control. */
    public enum ControlState {ENABLED, HIDDEN}

    private final boolean amountMode;
    private final ControlState amountState;

    CryptoDisplayRule(boolean amountMode, ControlState amountState) {
        this.amountMode = amountMode;
        this.amountState = amountState;
    }

    public static CryptoDisplayRule getByOrderTypeAndSide(OrderTypeToken orderType, char side) {
        return orderType == OrderTypeToken.MARKET && side == 'B' ? AMOUNT : QUANTITY;
    }

    /** A missing state counts as hidden. */
    public static boolean isHidden(ControlState state) {
        return state == null || state == ControlState.HIDDEN;
    }

    public boolean isAmountMode() {
        return amountMode;
    }

    public ControlState getAmountState() {
        return amountState;
    }
}
