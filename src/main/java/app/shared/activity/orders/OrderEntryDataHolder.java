package app.shared.activity.orders;

import java.util.List;

import account.Account;
import account.AllocationMethods;
import app.compat.AndroidResources;
import app.contract2.SecType;
import orders.AlgoConfig;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.RoutingSpec;
import res.StringIds;

/**
 * Data holder of the full order ticket: the entry fields of BaseOrderEntryDataHolder plus the
 * helpers its fields share.
 */
public abstract class OrderEntryDataHolder extends BaseOrderEntryDataHolder {

    public static final String QUANTITY_FORMAT = AndroidResources.getString(StringIds.quantity_format);

    public OrderEntryDataHolder(OrderEntryCallbacks2 callbacks) {
        super(callbacks);
    }

    /**
     * The algo preset with the given name, or null when none of the presets has it.
     */
    public static AlgoConfig.Algo findPresetByName(List presets, String name) {
        if (presets == null || name == null) {
            return null;
        }
        for (Object preset : presets) {
            AlgoConfig.Algo algo = (AlgoConfig.Algo) preset;
            if (name.equals(algo.getAlgoName())) {
                return algo;
            }
        }
        return null;
    }

    /** The order type of the ticket (the type info of the base holder). */
    public OrderType getOrderType() {
        return getOrderTypeInfo();
    }

    /** Id of the ticket's account, or null without one. */
    public String getAccountId() {
        Account account = getAccount();
        return account != null ? account.getAccountId() : null;
    }

    public boolean hasEditorFocus() {
        return isEditorFocused();
    }

    // The state of the full ticket that its fields read and change; the concrete holder keeps it.

    public abstract boolean isEditorFocused();

    public abstract SecType getAccountInfo();

    public abstract AlgoConfig.Algo getOrderEntry();

    public abstract String getOrderLabel();

    public abstract List<OrderType> getAvailableOrderTypes();

    public abstract AllocationMethods getAllocationMethod();

    public abstract Double getSizeMultiplier();

    public abstract Double getMaxSize();

    public abstract double getEstimateBase();

    public abstract Double getLimitPrice();

    public abstract Double getStopPrice();

    public abstract Double getTriggerPrice();

    public abstract Double getPriceCap();

    public abstract Double getReferencePrice();

    public abstract CharSequence formatPreviewText(OrderRulesResponse rules, boolean withQuantity, boolean withPrice);

    public abstract boolean hidesPriceItems();

    public abstract boolean hasPriceParam();

    public abstract boolean isPriceParamLocked();

    public abstract boolean isAlgoOrCrypto();

    public abstract boolean isAlgoSlotType();

    public abstract boolean isAllocationSupported();

    public abstract boolean isAttachOrderType();

    public abstract boolean isCashOrder();

    public abstract boolean isCashQuantityType();

    public abstract boolean isEnabled();

    public abstract boolean isOrderDone();

    public abstract boolean isPercentOrderType();

    public abstract boolean isPriceCapType();

    public abstract boolean isStockOrderType();

    /** True while the order is for the overnight trading session. */
    public abstract boolean isOvernightSession();

    public abstract void applyDropDownMode(OrderTypeDropDownMode mode, boolean animate, boolean notify);

    public abstract void applyEnteredValue(double value);

    public abstract void setAmount(double amount);

    public abstract void toggleQuantityMode();

    public abstract void updateRouting(boolean wasOvernight, RoutingSpec tif);

    public abstract void markCashAdShown();

    public abstract void markEdited();

    public abstract void onAccountChanged();

    public abstract void onQuantityRulesUpdated();

    public abstract void onWheelEditorClosed();

    public abstract void refreshFields();

    public abstract void scrollAttachIntoView();

    /** The other side of an order: sell for buy and buy for sell. */
    public static char oppositeSide(char side) {
        return side == 'B' ? 'S' : 'B';
    }
}
