package app.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import app.contract2.SecType;
import orders.OrderDisplayModel;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;

/**
 * Allows or disallows changes in the field based on supported attached orders.<br>
 * Limit & stop orders can be attached; <br>
 * they are allowed or disallowed using OrderRules.<br>
 *
 */
public abstract class AttachController extends OrderViewField {

    /**
     * Shared by every instance; bit 1 is PROFIT_TAKER and bit 2 is STOP_LOSS, and 0 means no
     * attach type is set.
     */
    public static int supportedMask = 0;

    public enum AttachOrderType {
        PROFIT_TAKER(1), STOP_LOSS(1 << 1);
        /**
         * Bit of this type in the supported mask.
         */
        public final int m_flag;

        private AttachOrderType(int value) {
            this.m_flag = value;
        }

        /**
         * returns whether this order type is supported by verifying the bitmask state.
         *
         * @param mask input bitmask
         * @return true if the mask has the bit of this type set, false otherwise
         */
        public boolean isSupported(int mask) {
            // Values with no bit in common give 0, so only an overlap makes this true; with mask
            // 3, both types report true.
            return (mask & m_flag) > 0;
        }
    }

    public final DropDownOrderEntry orderSource;
    public boolean attachEnabled;

    public AttachController(View parent, Activity context, DropDownOrderEntry source) {
        this(parent, context, OrderEntryBase.ValueChangeListener.NONE, source);
    }

    public AttachController(View parent, Activity context, OrderEntryBase.ValueChangeListener listener, DropDownOrderEntry source) {
        super(parent, context, listener);
        orderSource = source;
    }

    /**
     * Toggles the type's bit instead of setting it, so calling twice with the same type restores
     * the old mask. The result is the bit's new state, e.g. 0 becomes 1 and gives true for
     * PROFIT_TAKER.
     */
    public static boolean applyAttachType(AttachOrderType orderType) {
        supportedMask = supportedMask ^ orderType.m_flag;
        return orderType.isSupported(supportedMask);
    }

    @Override
    public void applyValue(Object value) {
        // The value must be an OrderDisplayModel or the cast throws ClassCastException; reset()
        // then applies the new result to the field.
        attachEnabled = shouldAttach((OrderDisplayModel) value);
        reset();
    }

    public boolean isAttachEnabled() {
        return attachEnabled;
    }

    public boolean hasFlags(int flags) {
        // Any positive value counts, so a negative int with only the sign bit set gives false.
        return flags > 0;
    }

    /** An attach type was chosen (applyAttachType set a bit): the flags decide, not the rules' order types. */
    public boolean usesOrderFlags() {
        return supportedMask != 0;
    }

    public final boolean shouldAttach(OrderDisplayModel order) {
        // Muni bonds never take attached orders, whatever the rules say.
        if (SecType.isMuniBond(orderSource.record)) {
            return false;
        }
        OrderRulesResponse rules = getRules();
        // Without rules, or when they carry price increments, attaching is refused.
        if (rules == null)
            return false;
        if (rules.hasPriceIncrements())
            return false;
        if (usesOrderFlags()) {
            // A null fill quantity falls back to the shared mask alone; otherwise the two are
            // ORed, so either source can enable attaching.
            Integer orderFlags = order.getFillQuantity();
            return hasFlags(
                orderFlags == null
                    ? supportedMask
                    : orderFlags | supportedMask);
        }
        // collect the attachable types from the order types the rules allow
        int orderSupportedTypes = 0;
        for (OrderType type : rules.getOrderTypeCache(true)) {
            if (type.getOrderType() == OrderTypeToken.LIMIT) {
                orderSupportedTypes |= AttachOrderType.PROFIT_TAKER.m_flag;
            } else if (type.getOrderType() == OrderTypeToken.STOP) {
                orderSupportedTypes |= AttachOrderType.STOP_LOSS.m_flag;
            }
        }
        // True once at least one LIMIT or STOP type is offered by the rules.
        return hasFlags(orderSupportedTypes);
    }

    @Override
    public void reset() {
        // The read-only flag follows the attach state only while the field is unlocked.
        setReadOnly(isAttachEnabled() && !isLocked());
    }
}
