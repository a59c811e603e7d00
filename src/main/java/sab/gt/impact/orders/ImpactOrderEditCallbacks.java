/*
 * Adapts the order-edit fragment to the FragmentOrderEntryHost contract that the shared order
 * builder and editor call back into. Most data and UI hooks forward straight to the fragment, and
 * the subscription hooks reach it through the fragment's getSubscription. Hooks for features this
 * ticket does not use are empty or return false or null: presets, tabs, previews, ads, mid-price
 * help, trading settings and reject handling. The subscription builds a new instance in its
 * constructor and again on each attachFragment call, so the editor talks to whichever fragment was
 * attached last.
 */
package sab.gt.impact.orders;

import account.Account;
import account.AccountAnnotateData;

import android.view.ViewGroup;

import messages.InvalidDataException;

import impact.state.OrderPreviewRequest;

import orders.Order;

import app.shared.activity.orders.FragmentOrderEntryHost;
import sab.gt.shared.activity.orders.orderentry.Oe2OrderType;
import app.shared.activity.orders.OrderSummaryRow;

import app.net.ServiceResponse;
import app.records.RecordListener;

public class ImpactOrderEditCallbacks extends FragmentOrderEntryHost {

    /**
     * Target of every forwarding call. It is fixed at construction, so a different fragment needs
     * a new callbacks object.
     */
    public final ImpactOrderEditFragment fragment;

    public ImpactOrderEditCallbacks(final ImpactOrderEditFragment fragment) {
        super(fragment);
        this.fragment = fragment;
    }

    @Override
    public Account account() {
        return fragment.account();
    }

    @Override
    public void showOvernightBannerIfNeeded() {
        fragment.showOvernightBannerIfNeeded();
    }

    @Override
    public Order createOrderRequest(boolean checkOnly, boolean collectWarnings) throws InvalidDataException {
        return fragment.createOrderRequest();
    }

    @Override
    public void setAccount(Account account) {
        // The account change goes to the subscription, not the fragment, and is dropped if the
        // fragment has no subscription yet.
        final ImpactOrderSubscription subscription = fragment.getSubscription();
        if (subscription != null) {
            subscription.setAccount(account);
        }
    }

    @Override
    public boolean allowOvernightTradingSwitch() {
        return fragment.allowOvernightTradingSwitch();
    }

    @Override
    public void clearFailedOrderState() {
        fragment.clearFailedOrderState();
    }

    @Override
    public RecordListener underlyingRecordListenable() {
        return fragment.underlyingRecordListenable();
    }

    @Override
    public String headerText() {
        // No header text is provided, which matches the empty refreshHeader below.
        return null;
    }

    @Override
    public void refreshHeader() {

    }

    @Override
    public boolean isOcaValidationPreviewRequestInProcess() {
        return false;
    }

    @Override
    public void onOrderDataReset() {
    }

    @Override
    public boolean isBag() {
        return fragment.isBag();
    }

    @Override
    public void resetSliders() {
        fragment.resetSliders();
    }

    @Override
    public boolean hasChildOrders() {
        return false;
    }

    @Override
    public void collapseOrderPreview() {

    }

    @Override
    public void requestClarification() {
        fragment.requestClarification();
    }

    @Override
    public void cashQuantityAdShown(boolean shown) {

    }

    @Override
    public void sharesAdShown(boolean shown) {

    }

    @Override
    public boolean cashQuantityAdShown() {
        return false;
    }

    @Override
    public boolean sharesAdShown() {
        return false;
    }

    @Override
    public ViewGroup contentView() {
        return null;
    }

    @Override
    public ImpactOrderSubscription subscription() {
        return fragment.getSubscription();
    }

    @Override
    public void updateSnapshotButton() {
        fragment.updateSnapshotButton();
    }

    @Override
    public void setBuyingPowerAvailableFunds(OrderSummaryRow currBuyingPower) {
        fragment.setBuyingPowerAvailableFunds(currBuyingPower);
    }

    @Override
    public void setFundsOnHold(String orderID, AccountAnnotateData orderHoldingFunds) {
        fragment.setFundsOnHold(orderID, orderHoldingFunds);
    }

    @Override
    public void refreshTabs() {

    }

    @Override
    public void refreshPresets() {

    }

    @Override
    public void showManualOrderTimeWarningDialog(Account account) {

    }

    @Override
    public void checkButtons() {
        fragment.checkButtons();
    }

    /**
     * Reject reasons are not acted on by this host.
     */
    @Override
    public void orderRequestFailed(String reject) {

    }

    @Override
    public void updateFractionsAd() {
    }

    @Override
    public void setMessageState(String disclaimerMessage) {
    }

    @Override
    public void onAccountsListChanged() {
    }

    @Override
    public void onQuantityChanged(Double newQuantity) {
        fragment.onQuantityChanged(newQuantity);
    }

    @Override
    public void updateMainOrderFromOrderData() {
        fragment.updateMainOrderFromOrderData();
    }

    /**
     * Order preview requests and preview results are both ignored by this host.
     */
    @Override
    public void requestOrderPreview() {

    }

    @Override
    public void showPresetInfo() {

    }

    @Override
    public void setPricePanelVisibility(boolean visible) {

    }

    @Override
    public void syncPageConfigMenu() {

    }

    @Override
    public void onOCAValidationPreviewResult(OrderPreviewRequest.OrderPreviewResponse result) {

    }

    @Override
    public void invokeMidPriceHelpDialog() {

    }

    @Override
    public void showMidPriceHelpDialog() {

    }

    @Override
    public void onOrderPreviewData(OrderPreviewRequest.OrderPreviewResponse orderPreviewResponse) {

    }

    /**
     * Public helpers outside the overridden contract; each one passes straight through to the
     * fragment.
     */
    public boolean isOrderStatusMode() {
        return fragment.isOrderStatusMode();
    }

    public String getPartitionId() {
        return fragment.partitionId();
    }

    @Override
    public void openTradingSettingsActivity(boolean showOrderPreview) {

    }

    public void refreshTotalEstimate() {
        fragment.refreshTotalEstimate();
    }

    @Override
    public void showHSBCOrderDisclaimer(ServiceResponse serviceResponse) {
        fragment.showHSBCOrderDisclaimer(serviceResponse);
    }

    public void refreshEstimateLabel(String estimate) {
        fragment.refreshEstimateLabel(estimate);
    }

    public String getContractDescription() {
        return fragment.contractDescription();
    }

    @Override
    public void switchOvernightTrading(boolean enabled) {
        fragment.switchOvernightTrading(enabled);
    }

    @Override
    public void openTradingSettingsOnDecisionMakerPage() {

    }

    public void refreshOrderTypeDecoration(Oe2OrderType orderTypeDecoration) {
        fragment.refreshOrderTypeDecoration(orderTypeDecoration);
    }
}
