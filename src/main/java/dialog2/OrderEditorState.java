/*
 * Declares the state an order-entry editor reads and drives: the contract type, account, order
 * rules, order type, time in force and price it works with, a set of mode and availability flags,
 * and calls that apply state to, enable, focus, switch or step individual editors named by an
 * Oe2EditorType. Only two members have bodies, and both are defaults that forward to another
 * member of this interface.
 */
package dialog2;

import account.Account;

import android.view.View;

import app.contract2.SecType;

import control.Record;

import orders.OrderDisplayModel;
import orders.TimeInForce;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.OrderType;

import app.shared.activity.orders.CryptoDisplayRule;
import app.shared.activity.orders.OrderEntryCallbacks;
import sab.gt.shared.activity.orders.orderentry.Oe2EditorType;

public interface OrderEditorState {
    boolean isAvailable();

    SecType getContractType();

    boolean allowOvernightTradingSwitch();

    boolean isPreset();

    Account getAccount();

    boolean isMarketable();

    /**
     * getOrderRules and currentRules both return an OrderRulesResponse, and nothing here ties them
     * together, so each implementation decides whether they return the same object.
     */
    OrderRulesResponse getOrderRules();

    boolean isEditable();

    Record getRecordOrSnapshot();

    OrderType getOrderType();

    void setSubmitting(boolean submitting);

    boolean isClosePosition();

    boolean isCloseSide();

    boolean isNewOrder();

    boolean isOvernight();

    boolean isFractional();

    Double getLimitValue();

    /**
     * Forwards to isReadOnly, so an implementation only has to define read-only state there and
     * both calls then agree unless this default is overridden.
     */
    default boolean isReadOnlyMode() {
        return isReadOnly();
    }

    /**
     * getDisplayAdapter and getAppliedRules both return an OrderDisplayAdapter, and the interface
     * does not require them to be the same instance.
     */
    OrderDisplayModel.OrderDisplayAdapter getDisplayAdapter();

    boolean isPreviewing();

    String orderOrigin();

    boolean isDirty();

    OrderTypeToken getOrderTypeToken();

    void applyState(boolean orderEditable, Oe2EditorType editorType);

    Record record();

    boolean isValid();

    char side();

    void refresh();

    void switchEditorType(Oe2EditorType type);

    /**
     * Forwards to getCryptoDisplayRule, so both accessors give the same rule unless this default
     * is overridden.
     */
    default CryptoDisplayRule getCryptoRule() {
        return getCryptoDisplayRule();
    }

    boolean isQuantityLocked();

    void updateEditorType(Oe2EditorType type);

    void setOvernight(boolean overnight);

    /** True while the quantity is entered as a cash amount. */
    boolean isCashMode();

    void setAmountMode(boolean amountMode);

    /** Quantity step of the contract; null when the rules give none. */
    Double getIncrement();

    boolean hasPrecision();

    /** Prepares the order-type list before it is shown. */
    void prepare();

    boolean isRefreshPending();

    boolean isLocked();

    boolean isZeroAllowed();

    void setDecimalMode(boolean decimalMode, Oe2EditorType editorType);

    boolean allowsCustomTif();

    boolean isVisible();

    void onEditorFocused(Oe2EditorType editorType);

    void onEditorStepped(Oe2EditorType editorType);

    boolean isLabelAlwaysEnabled();

    /** Shows or hides the amount row and lays out the views around it. */
    void configureAmount(boolean visible, View amountRow);

    boolean isMarketType();

    boolean isLimitType();

    boolean isLimitTypeSelected();

    boolean isStopTypeSelected();

    TimeInForce getTimeInForce();

    OrderRulesResponse currentRules();

    OrderDisplayModel.OrderDisplayAdapter getAppliedRules();

    /** The order price the editors resolve from the record and the entered values. */
    Double resolvePrice();

    boolean canSubmit();

    boolean isOrderStatusMode();

    OrderEntryCallbacks getRecordHost();

    void enableEditor(boolean enabled, Oe2EditorType editorType);

    void requestNextEditor();

    void showOrderParameterEditorDialogIfNotShown(Oe2EditorType focus);

    void onValueChangedByField(Oe2EditorType field);

    void switchAmountMode(boolean amountMode);

    /**
     * Backs the isReadOnlyMode default above.
     */
    boolean isReadOnly();

    CryptoDisplayRule getCryptoDisplayRule();
}
