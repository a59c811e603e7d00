package app.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import java.util.Collection;

import account.Account;
import app.contract.state.ContractSelectedParcelable;
import app.records.RecordListener;
import control.Record;
import impact.state.ImpactFlags;
import impact.state.OrderPreviewRequest;
import messages.InvalidDataException;
import orders.Order;
import orders.OrderRulesResponse;
import orders.OrderRulesType;

/**
 * Callbacks of an order ticket that the order logic (subscriptions, preview, rules) reports to.
 * The ones every ticket answers are abstract; the others are optional, and a ticket without the
 * feature keeps the default, which does nothing or answers that nothing is there.
 */
public interface OrderEntryCallbacks2 extends OrderEditProvider, OrderEntryView2 {

    @Override
    Activity getActivity();

    View findViewById(int viewId);

    @Override
    Order createOrderRequest(boolean handleIntent, boolean preview) throws InvalidDataException;

    void onOrderPreviewData(OrderPreviewRequest.OrderPreviewResponse response);

    void onOrderSubmitted(Activity activity, Long orderId, String errorMsg);

    void orderRequestFailed(String reason);

    void processOrderRules(OrderRulesResponse rules, char rulesType);

    void updateMainOrderFromOrderData();

    default Activity activity() {
        return getActivity();
    }

    default Account account() {
        return null;
    }

    default RecordListener snapshotListenable() { return null; }
    default RecordListener recordListenable() { return null; }
    default boolean isWaiting() { return false; }
    default ImpactFlags getOrderModel() { return null; }
    default OrderRulesResponse getOrderRules() { return null; }
    default void processIbalgoParameters() {}
    default void processIbalgoConfig() {}
    default void postTitle(String infoLabel) {}
    default void postSubtitle(String label) {}
    default void requestSecondaryRules(OrderRulesType ruleType) {}
    default void showOcaRemoveDialog() {}
    default ContractSelectedParcelable previousContractDetails() { return null; }
    default String getOrderNote() { return null; }
    default void updateAttachedOrders() {}
    default void showFractionalSharesHelpDialog() {}
    default boolean isInOcaSecondaryOrderEditMode() { return false; }
    default boolean isOCASecondaryOrder() { return false; }
    default void refreshOrder() {}
    default void scrollAttachIntoView() {}
    default String localOrderId() { return null; }
    default void onOcaGroupChanged() {}
    default Collection getOrderFields() { return null; }
    default void setAccount(Account account) {}
    default void setFieldValue(Record field, String value) {}
    default void setMessageState(String s) {}
    default String getOrderLabel() { return null; }
    default Account getSelectedAccount() { return account(); }
    default void setPrimaryRiskMessage(String message) {}
    default void setSecondaryRiskMessage(String message) {}
    default void updateEstimateLabel(String text) {}
    default boolean isEditAllowed() { return true; }
    default void onOrderPreviewClosed() {}
    default boolean isUserEditing() { return false; }
    default View getSnapshotView() { return null; }
    default View getOrderView() { return null; }
}
