/*
 * Defines what an order-entry screen exposes to its rows and panels. The screen reports its state
 * (record, account, rules, side, trading flags) and takes requests such as previews, refreshes,
 * dialogs and banners. Optional hooks default to no-ops or null, so a host implements only what it
 * uses. A few defaults forward to other host methods: setFlagMessage, onOvernightScheduleMissing
 * and bindAccount.
 */
package app.shared.activity.orders;

import account.Account;
import account.AccountAnnotateData;

import control.Record;

import impact.state.ImpactFlags;
import impact.state.OrderPreviewRequest;

import java.util.Collection;

import app.net.ServiceResponse;

import orders.OrderRulesResponse;
import orders.OrderRulesType;

import app.records.RecordListener;

public interface OrderEntryCallbacks extends OrderViewHost, OrderEntryCallbacks2, OrderEntryView2 {

    /**
     * Defaults to null, and callers must handle that.
     */
    default Collection getAvailableTypes() { return null; }
    ImpactFlags getImpactFlags();
    String getCurrency();
    Account getAccount();
    /**
     * Null by default. Only getRecordListener and getOrderRecordListener must be provided.
     */
    default RecordListener getOptionalRecordListener() { return null; }
    BaseOrderEditFragment.EUCostsDownloadManagerMediator getEuCostsDownloadManager();

    void refreshOrderState();
    RecordListener getRecordListener();

    void setAccountId(String accountId);

    void setRulesType(OrderRulesType type);
    boolean allowOvernightTradingSwitch();
    /**
     * The overloads form a setter and getter pair for whether the cash-quantity ad was shown.
     * sharesAdShown works the same way.
     */
    void cashQuantityAdShown(boolean shown);
    boolean cashQuantityAdShown();

    void checkButtons();
    void clearFailedOrderState();
    void collapseOrderPreview();

    void refreshData();
    boolean isCheckingOrder();


    OrderRulesResponse getRulesResponse();
    RecordListener getOrderRecordListener();
    Record getRecord();
    boolean hasChildOrders();

    void invokeMidPriceHelpDialog();
    boolean isBag();
    boolean isClosePosition();
    boolean isCloseSide();
    boolean isDataDelayed();
    boolean isOcaValidationPreviewRequestInProcess();
    boolean isOvernight();
    void refreshAll();

    void resetPreview();
    void onAccountsListChanged();
    void onOCAValidationPreviewResult(OrderPreviewRequest.OrderPreviewResponse response);

    void onQuantityChanged(Double newQty);
    void openTradingSettingsActivity(boolean saveDataOnStop);
    void openTradingSettingsOnDecisionMakerPage();
    String orderOrigin();

    /** The host's message state under its other name (the implementations write setMessageState). */
    default void setFlagMessage(String s) { setMessageState(s); }
    void requestClarification();
    void requestOrderPreview();
    void requestOrderPreviewWithIbkrEuCostReport();
    void requestOvernightTradingSchedule();
    default String getCaptionText() { return null; };
    void resetSliders();
    /**
     * Takes the same summary row that AccountDataSection.bindBuyingPower expects.
     */
    void setBuyingPowerAvailableFunds(OrderSummaryRow summary);

    /**
     * Carries the same arguments as AccountDataSection.bindInfo.
     */
    void setFundsOnHold (String infoHtml, AccountAnnotateData annotateData);

    void setPricePanelVisibility(boolean show);
    void sharesAdShown(boolean shown);
    boolean sharesAdShown();
    /**
     * Incoming records are ignored unless the host overrides this.
     */
    default void onRecordReceived(Record rec, String event) {}

    default void showBondDescriptionIfNeeded() {}

    default void showOvernightBannerIfNeeded() {}

    /** The overnight schedule is missing: the host shows its overnight banner if it has one. */
    default void onOvernightScheduleMissing() { showOvernightBannerIfNeeded(); }

    default RecordListener underlyingRecordListenable() { return null; }

    default String headerText() { return null; }

    default void refreshHeader() {}

    default void onOrderDataReset() {}

    default void refreshTabs() {}

    default void refreshPresets() {}
    /** Optional: the order preview has been bound and laid out (OrderPreviewExpandHeader). */
    default void onOrderPreviewShown() {}

    void showHSBCOrderDisclaimer(ServiceResponse serviceResponse);

    void showManualOrderTimeWarningDialog(Account account);


    void showMidPriceHelpDialog();

    void showPresetInfo();

    char side();
    void switchOvernightTrading(boolean showOvernightTrading);
    void syncPageConfigMenu();
    void updateFractionsAd();
    void updateSnapshotButton();

    /**
     * Redeclared from OrderViewHost: an order-entry host binds the selected account through its
     * setAccount (the name its implementations use).
     */
    @Override
    default void bindAccount(Account acc) {
        setAccount(acc);
    }

}
