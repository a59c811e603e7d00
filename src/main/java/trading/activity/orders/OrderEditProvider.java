/*
 * Adapts an OrderEditFragment to the FragmentOrderEntryHost callbacks, forwarding most calls
 * straight to the fragment. Calls that need the order subscription or the entry data holder look
 * them up on the fragment each time and handle their absence: getters return null, and actions
 * either log an error or do nothing. Order preview responses are posted to the UI thread and
 * dropped if the fragment's activity is gone by the time the post runs. Field reads and writes go
 * through getOrCreateSubscription, so they have no null check.
 */
package trading.activity.orders;

import android.view.ViewGroup;

import account.AccountAnnotateData;
import account.Account;

import control.Record;

import java.util.Collection;

import messages.InvalidDataException;

import app.net.ServiceResponse;

import orders.Order;

import impact.state.OrderPreviewRequest;

import app.shared.activity.orders.FragmentOrderEntryHost;
import app.shared.activity.orders.OrderEntryDataHolder;
import app.shared.activity.orders.OrderSummaryRow;
import shared.app.BaseTwsPlatform;

import utils.MessageUtils;

public class OrderEditProvider extends FragmentOrderEntryHost {

    /**
     * The same fragment is also handed to the base constructor; every delegating method reads it.
     */
    public final OrderEditFragment fragment;

    public OrderEditProvider(OrderEditFragment activity) {
        super(activity);
        this.fragment = activity;
    }

    /**
     * Query and setter overloads for whether the cash-quantity and shares ads were shown; the
     * flags themselves are kept on the fragment.
     */
    @Override
    public boolean cashQuantityAdShown() {
        return fragment.cashQuantityAdShown();
    }

    @Override
    public boolean sharesAdShown() {
        return fragment.sharesAdShown();
    }

    @Override
    public void cashQuantityAdShown(boolean set) {
        fragment.cashQuantityAdShown(set);
    }

    @Override
    public void sharesAdShown(boolean set) {
        fragment.sharesAdShown(set);
    }

    @Override
    public String getOrderNote() {
        // Null when the fragment has no subscription yet.
        OrderEditSubscription subscription = fragment.getSubscription();
        return subscription != null ? subscription.getOrderNote() : null;
    }

    @Override
    public Account getAccount() {
        // When the data holder is absent, no account is reported.
        OrderEntryDataHolder entryDataHolder = fragment.dataHolder();
        return entryDataHolder != null ? entryDataHolder.getAccount() : null;
    }

    @Override
    public void updateAttachedOrders() {
        fragment.updateAttachedOrders();
    }

    @Override
    public boolean allowOvernightTradingSwitch() {
        // The overnight switch permission and the switch action are both decided by the fragment.
        return fragment.allowOvernightTradingSwitch();
    }

    @Override
    public void switchOvernightTrading(boolean showOvernightSession) {
        fragment.switchOvernightTrading(showOvernightSession);
    }

    @Override
    public void checkButtons() {
        fragment.checkButtons();
    }

    @Override
    public void clearFailedOrderState() {
        fragment.clearFailedOrderState();
    }

    @Override
    public void collapseOrderPreview() {
        fragment.collapseOrderPreview();
    }

    @Override
    public ViewGroup contentView() {
        return null;
    }

    @Override
    public Order createOrderRequest(boolean order, boolean request) throws InvalidDataException {
        // Any InvalidDataException from building the order comes straight from the fragment.
        return fragment.createOrderRequest(order, request);
    }

    @Override
    public void showFractionalSharesHelpDialog() {
        fragment.showFractionalSharesHelpDialog();
    }

    @Override
    public boolean hasChildOrders() {
        return fragment.hasChildOrders();
    }

    @Override
    public void invokeMidPriceHelpDialog() {
        fragment.invokeMidPriceHelpDialog();
    }

    @Override
    public boolean isBag() {
        // The bag and OCA queries are answered entirely by the fragment's own state.
        return fragment.isBag();
    }

    @Override
    public boolean isInOcaSecondaryOrderEditMode() {
        return fragment.isInOcaSecondaryOrderEditMode();
    }

    @Override
    public boolean isOCASecondaryOrder() {
        return fragment.isOCASecondaryOrder();
    }

    @Override
    public boolean isOcaValidationPreviewRequestInProcess() {
        return fragment.isOcaValidationPreviewRequestInProcess();
    }

    @Override
    public OrderEditSubscription subscription() {
        return fragment.getSubscription();
    }

    @Override
    public void refreshOrder() {
        // Looks the subscription up with locateSubscription; if none is found, the refresh is
        // skipped and only an error is logged.
        OrderEditSubscription subscription = fragment.locateSubscription();
        if (subscription != null) {
            subscription.refreshOrder();
        } else {
            MessageUtils.logError("OrderEditProvider: failed to reset Order Preview data since no order subscription available.");
        }
    }

    public final void deliverOrderPreview(OrderPreviewRequest.OrderPreviewResponse orderPreviewResponse) {
        // Runs from the task posted by onOrderPreviewData. A null from getActivityIfSafe means the
        // screen is gone, so the response is logged and discarded.
        if (fragment.getActivityIfSafe() != null) {
            fragment.onOrderPreviewData(orderPreviewResponse);
        } else {
            MessageUtils.logError("OrderPreviewData ignored: activity already destroyed: " + fragment);
        }
    }

    @Override
    public void scrollAttachIntoView() {
        OrderEntryDataHolder entryDataHolder = fragment.dataHolder();
        // With no data holder there is nothing to scroll.
        if (entryDataHolder == null) return;
        entryDataHolder.scrollAttachIntoView();
    }

    @Override
    public String localOrderId() {
        return fragment.localOrderId();
    }

    @Override
    public void onAccountsListChanged() {
        fragment.onAccountsListChanged();
    }

    @Override
    public void onOCAValidationPreviewResult(OrderPreviewRequest.OrderPreviewResponse orderPreviewResponse) {
        fragment.onOCAValidationPreviewResult(orderPreviewResponse);
    }

    @Override
    public void onOcaGroupChanged() {
        fragment.onOcaGroupChanged();
    }

    @Override
    public void onOrderPreviewData(OrderPreviewRequest.OrderPreviewResponse response) {
        // Delivery is posted to the UI thread, so the activity check in deliverOrderPreview
        // happens when the task runs, not when the data arrives.
        BaseTwsPlatform.runOnUiThread(() -> deliverOrderPreview(response));
    }

    @Override
    public void onQuantityChanged(Double amount) {
        fragment.onQuantityChanged(amount);
    }

    @Override
    public void openTradingSettingsActivity(boolean f) {
        fragment.openTradingSettingsActivity(f);
    }

    @Override
    public void openTradingSettingsOnDecisionMakerPage() {
        fragment.openTradingSettingsOnDecisionMakerPage();
    }

    @Override
    public void orderRequestFailed(String error) {
    }

    @Override
    public void requestClarification() {
        fragment.requestClarification();
    }

    @Override
    public Collection getOrderFields() {
        // Goes through getOrCreateSubscription with no null check, unlike the preview and refresh
        // calls.
        return fragment.getOrCreateSubscription().getOrderFields();
    }

    @Override
    public void requestOrderPreview() {
        // Uses the same lookup and the same logging as refreshOrder.
        OrderEditSubscription subscription = fragment.locateSubscription();
        if (subscription != null) {
            subscription.requestOrderPreview();
        } else {
            MessageUtils.logError("OrderEditProvider: failed to request Order Preview since no order subscription available.");
        }
    }

    @Override
    public void resetSliders() {
        fragment.resetSliders();
    }

    @Override
    public void setAccount(Account account) {
        // The button check runs even when there is no subscription to receive the account.
        OrderEditSubscription subscription = fragment.getSubscription();
        if (subscription != null) subscription.setAccount(account);
        fragment.checkButtons();
    }

    @Override
    public void setBuyingPowerAvailableFunds(OrderSummaryRow row) {
        fragment.setBuyingPowerAvailableFunds(row);
    }

    @Override
    public void setFieldValue(Record field, String value) {
        // Same lookup as getOrderFields, so field edits go through getOrCreateSubscription.
        fragment.getOrCreateSubscription().setFieldValue(field, value);
    }

    @Override
    public void setFundsOnHold(String funds, AccountAnnotateData annotateData) {
        fragment.setFundsOnHold(funds, annotateData);
    }

    @Override
    public void setMessageState(String message) {
        fragment.setMessageState(message);
    }

    @Override
    public void setPricePanelVisibility(boolean alert) {
        fragment.setPricePanelVisibility(alert);
    }

    @Override
    public void showBondDescriptionIfNeeded() {
        fragment.showBondDescriptionIfNeeded();
    }

    @Override
    public void showHSBCOrderDisclaimer(ServiceResponse response) {
    }

    @Override
    public void showManualOrderTimeWarningDialog(Account account) {
        fragment.showManualOrderTimeWarningDialog(account);
    }

    @Override
    public void showMidPriceHelpDialog() {
        fragment.showMidPriceHelpDialog();
    }

    @Override
    public void showPresetInfo() {
        fragment.showPresetInfo();
    }

    @Override
    public void onOvernightScheduleMissing() {
        // A missing overnight schedule is handled by the fragment's overnight banner check.
        fragment.showOvernightBannerIfNeeded();
    }

    @Override
    public void syncPageConfigMenu() {
        fragment.syncPageConfigMenu();
    }

    @Override
    public String getOrderLabel() {
        OrderEntryDataHolder entryDataHolder = fragment.dataHolder();
        // Null when no data holder is present.
        return entryDataHolder != null ? entryDataHolder.getOrderLabel() : null;
    }

    @Override
    public void updateFractionsAd() {
        fragment.updateFractionsAd();
    }

    @Override
    public void updateMainOrderFromOrderData() {
        fragment.updateMainOrderFromOrderData();
    }

    @Override
    public void updateSnapshotButton() {
        fragment.updateSnapshotButton();
    }
}
