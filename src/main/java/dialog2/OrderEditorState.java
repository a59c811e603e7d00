package dialog2;

import account.Account;

import app.contract2.SecType;

import control.Record;

import orders.OrderDisplay;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.OrderType;

import app.shared.activity.orders.CryptoDisplayRule;
import sab.gt.shared.activity.orders.orderentry.Oe2EditorType;

/**
 * Contract between the order editor and its host; it exposes order, account and mode state and
 * accepts editor-type and submit-state changes.
 */
public interface OrderEditorState {
    boolean isAvailable();

    SecType getContractType();

    boolean allowOvernightTradingSwitch();

    boolean isPreset();

    Account getAccount();

    boolean isMarketable();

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

    /**
     * Boxed, so a missing limit price can be null instead of zero.
     */
    Double getLimitValue();

    boolean isReadOnlyMode();

    OrderDisplay.OrderDisplayAdapter getDisplayAdapter();

    boolean isPreviewing();

    String orderOrigin();

    boolean isDirty();

    OrderTypeToken getOrderTypeToken();

    /**
     * Applies editability and editor type together, so the two are always set in one call.
     */
    void applyState(boolean orderEditable, Oe2EditorType editorType);

    Record record();

    boolean isValid();

    char side();

    void refresh();

    /**
     * Switching and updating the editor type are separate entry points; callers pick the one
     * matching their flow.
     */
    void switchEditorType(Oe2EditorType type);

    CryptoDisplayRule getCryptoRule();

    boolean isQuantityLocked();

    void updateEditorType(Oe2EditorType type);

    void setOvernight(boolean overnight);
}
