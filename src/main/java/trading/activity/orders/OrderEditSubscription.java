/*
 * Subscription for the order-edit screen that hands nearly all order work to one
 * OrderSubscriptionLogic2: submit, cancel, validation, preview, OCA handling, account selection
 * and side changes. That presenter is built once in the constructor from the launch parameters.
 * The class also owns an optional child-orders table, which is created lazily and started or
 * stopped as navigation and state change. It also holds an optional preview view, registered as a
 * child subscription, that follows account changes. Generic lifecycle hooks are cast to the
 * order-edit activity and fragment types and routed to the presenter and to the fragment's table
 * binding. startState and stopState pair up account updates, the presenter subscription and the
 * recurring-investment listener.
 */
package trading.activity.orders;

import account.Account;

import android.app.Activity;

import app.client.SubscriptionManager;

import app.contract2.SecType;

import control.Control;
import control.OrderEntryTelemetryManager;
import control.Record;

import app.flags.MarketDataField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.orders.ui.BaseListState;

import orders.list.FilteredOrdersLogic;

import orders.Order;
import orders.OrderRecord;
import orders.OrderRulesType;
import orders.OrderTypeToken;

import org.json.JSONObject;

import app.records.RecordHolder;

import app.activity.base.ActivityHost;
import app.activity.contractdetails.ContractOrdersEmptyState;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.orders.BaseOrderEditPresenter;
import app.shared.activity.orders.OrderBuilder;
import app.shared.activity.orders.OrderFieldPair;
import app.shared.activity.orders.OrderMessageListener;
import app.shared.activity.orders.OrderSubscriptionLogic2;
import app.shared.activity.orders.PriceCapPreset;
import app.shared.recurringinvestment.RecurringInvestmentManager;

public class OrderEditSubscription extends BaseOrderEditPresenter implements OrderMessageListener {
  /**
   * Market data field ids for the child-orders table. Each new table gets its own ArrayList copy.
   */
  public static final List CHILD_ORDER_FIELDS = Arrays.asList(Integer.valueOf(MarketDataField.FieldId14), Integer.valueOf(MarketDataField.FieldId15), Integer.valueOf(MarketDataField.FieldId16), Integer.valueOf(MarketDataField.FieldId19), Integer.valueOf(MarketDataField.FieldId48), Integer.valueOf(MarketDataField.FieldId51), Integer.valueOf(MarketDataField.FieldId565));
  public final OrderSubscriptionLogic2 presenter;
  public ContractOrdersEmptyState childOrdersTable;
  public ChartPriceSelectSubscription orderPreviewView;

  public OrderEditSubscription(BaseSubscription.SubscriptionKey key, OrderEditFragment fragment, Record initialState, char side, boolean submitButtonEnabled, boolean confirmButtonEnabled, String accNumberPattern, OrderTypeToken initialOrderType, Double dependantOp, String dependantSymbol, boolean forAmount) {
    super(key);
    // Registers with SubscriptionManager before the presenter exists, so the presenter field is
    // still null at that point.
    SubscriptionManager.addSubscription(this);
    OrderEditProvider source = new OrderEditProvider(fragment);
    OrderBuilder builder = new OrderBuilder(this, this, source);
    // Maps the constructor arguments onto the builder. With no fragment, the callback handler is
    // null.
    builder.withRecord(initialState).withCharacter(side).withFlag1(submitButtonEnabled).withFlag2(confirmButtonEnabled).withText1(accNumberPattern).withPrice(dependantOp).withOrderType(initialOrderType).withText2(dependantSymbol).withFlag3(forAmount).withCallbackHandler(fragment != null ? fragment.predefinedAccountData() : null);
    presenter = new OrderSubscriptionLogic2(builder, source);
    this.setEditFragment(presenter);
  }

  public String getOrderNote() {
    return presenter.getBuyingPowerText();
  }

  @Override
  public void onOrderRequestPrepared(Order order) {
    presenter.validateOcaOrder(order);
  }

  @Override
  public RecordHolder getDefaultOrderState() {
    return presenter.getSnapshotRecordHolder();
  }

  @Override
  public void setDefaultOrderState(RecordHolder accountSubscription) {
    presenter.setSnapshotRecordHolder(accountSubscription);
  }

  @Override
  public Account getAccount() {
    return presenter.getAccount();
  }

  /**
   * Binding is skipped while the fragment has no adapter. unbindFragmentTable follows the same
   * rule.
   */
  public final void bindFragmentTable(OrderEditFragment frg) {
    if (frg.adapter() != null) {
      frg.bindTable();
    }

  }

  public ChartPriceSelectSubscription getOrderPreviewView() {
    return this.orderPreviewView;
  }

  /**
   * Forwards the flag to the presenter's preview-hidden setting.
   */
  public void setSubmitEnabled(boolean disabledForWaitingResponse) {
    presenter.setPreviewHidden(disabledForWaitingResponse);
  }

  @Override
  public void applyOrderStatus(Long clientId, Long orderId, String status) {
    presenter.applyOrderStatus(clientId, orderId, status);
  }

  @Override
  public void requestOrderUpdate(Long clientId, Long orderId, boolean force) {
    presenter.requestOrderUpdate(clientId, orderId, force);
  }

  public void setOcaGroup(Long ocaGroupId, Long ocaType, boolean forSell) {
    presenter.setOcaGroup(ocaGroupId, ocaType, forSell);
  }

  /**
   * Child navigation on: the child orders table runs (started if it was stopped); off: it stops.
   */
  public void setChildNavigation(boolean enabled) {
    if (enabled) {
      this.closeChildOrdersIfOpen();
    } else {
      this.closeChildOrdersTable();
    }
  }

  public ContractOrdersEmptyState getChildOrdersTable() {
    return this.childOrdersTable;
  }

  /**
   * Resets the child table first, then lets the presenter tear down. It calls
   * super.releaseActivity, not this class's override, because the override routes back here.
   */
  public void detachActivity(OrderEditActivity activity) {
    BaseListState tbl = this.childOrdersTable;
    if (tbl != null) {
      tbl.reset();
    }

    presenter.onDestroy(activity);
    super.releaseActivity(activity);
  }

  public final void createChildOrdersTable(Long orderId) {
    // Creates the table only when the cache manager is enabled and no table exists yet. Later
    // calls keep the first table and ignore their orderId.
    if (Control.getInstance().getCacheManager().isEnabled() && this.childOrdersTable == null) {
      // The anonymous subclass fixes the model name and search text for this table.
      this.childOrdersTable = new ContractOrdersEmptyState(orderId, new ArrayList(CHILD_ORDER_FIELDS)) {
        @Override
        public String getModelName() {
          return "OrderSubscription.ChildOrdersTableModel";
        }

        @Override
        public String getSearchText() {
          return "oe";
        }
      };
      this.childOrdersTable.setAccount(this.getAccount());
      ((FilteredOrdersLogic) this.childOrdersTable.getLogic()).setEnabled(false);
    }

  }

  /**
   * Can return null when the cache manager is disabled.
   */
  public ContractOrdersEmptyState ensureChildOrdersTable(Long childOrdersOrderId) {
    this.createChildOrdersTable(childOrdersOrderId);
    return this.childOrdersTable;
  }

  public void setAccountLoaded(Long symbolLen, boolean recordPreviewCall) {
    presenter.selectAccount(symbolLen, recordPreviewCall);
  }

  @Override
  public void releaseActivity(Activity activity) {
    this.detachActivity((OrderEditActivity) activity);
  }

  @Override
  public Record getRecord() {
    return presenter.getRecord();
  }

  public void setContractType(SecType contractType, boolean previewScheduled, boolean rotatable) {
    presenter.setContractType(contractType, previewScheduled, rotatable);
  }

  /**
   * Acts only when the host is an OrderEditFragment whose activity is still available. It clears
   * the progress state before telling the fragment about the failure.
   */
  public final void notifyOrderStatusFailed(String msg) {
    ActivityHost fragment = this.activityHost();
    if (fragment instanceof OrderEditFragment && fragment.getActivityIfSafe() != null) {
      this.clearStateAndNotify(presenter.progressTask);
      ((OrderEditFragment) fragment).onOrderStatusRequestFailed(msg);
    }

  }

  public void setOrderSource(OrderFieldPair note) {
    presenter.changePriceCap(note, false);
  }

  public boolean supportsOrderEdit() {
    return true;
  }

  public void onTouched(OrderEntryTelemetryManager.TouchedBy touchedBy) {
    presenter.onSizeTouched(touchedBy);
  }

  public void resumeFragment(OrderEditFragment frg) {
    this.closeChildOrdersIfOpen();
    this.bindFragmentTable(frg);
  }

  public void submitOrder() {
    presenter.submit();
  }

  public void cancelOrder() {
    presenter.cancel();
  }

  public void onTouchedAgain(OrderEntryTelemetryManager.TouchedBy touchedBy) {
    presenter.onLimitTouched(touchedBy);
  }

  public void attachActivity(OrderEditActivity activity) {
    presenter.onResume(activity);
    this.unbindFragmentTable(activity.fragment());
  }

  public void onActivityPaused(OrderEditActivity activity) {
  }

  public void handleOcaStatus(Long orderId, Long ocaStatus, String prevAnswer) {
    presenter.handleOcaStatus(orderId, ocaStatus, prevAnswer);
  }

  public PriceCapPreset getOrderSubmission() {
    return presenter.getPriceCapPreset();
  }

  public boolean isOcaValidationPreviewRequestInProcess() {
    return presenter.isOcaValidationInProgress();
  }

  public void refreshOrder() {
    presenter.refresh();
  }

  @Override
  public void showOrderMessage(OrderRecord orderRecord) {
    super.showOrderMessage(orderRecord);
    presenter.refreshState();
  }

  public void validateOrder() {
    presenter.validate();
  }

  public boolean isOrderValid() {
    return presenter.isValid();
  }

  /** The order status request failed (OrderRequestController reports it through showMessage). */
  @Override
  public void showMessage(String msg) {
    // The failure is handled through postToUi rather than inline.
    this.postToUi(() -> {
      this.notifyOrderStatusFailed(msg);
    });
  }

  public void clearOrderState() {
    presenter.clear();
  }

  @Override
  public String localOrderId() {
    return presenter.getLocalOrderId();
  }

  @Override
  public String loggerName() {
    return "OrderSubscription";
  }

  @Override
  public void onOrderRules(OrderRulesType orderType, JSONObject orderRules) {
    presenter.requestSecondaryRules(orderType, orderRules);
  }

  public void setPreviewVisible(boolean previewHidden) {
    presenter.setPreviewVisible(previewHidden);
  }

  /**
   * Unlike setOrderSource, this saves the preset first and then applies it with reload set to
   * true.
   */
  public void setOrderAndReload(OrderFieldPair note) {
    presenter.savePriceCapPreset(note);
    presenter.changePriceCap(note, true);
  }

  public void setOrderPreviewView(ChartPriceSelectSubscription orderPreviewView) {
    this.orderPreviewView = orderPreviewView;
    this.addChildSubscription(orderPreviewView);
  }

  public void setConfirmEnabled(boolean kTWSVersionSupported) {
    presenter.setConfirmEnabled(kTWSVersionSupported);
  }

  public void resetOrderForm() {
    presenter.resetForm();
  }

  public void setOrderSide(char character) {
    // The side is stored before onSideChanged runs, so the handler sees the new side.
    presenter.setSide(character);
    presenter.onSideChanged();
  }

  public void requestOrderPreview() {
    presenter.requestPreviewIfNeeded(this.getOrderState());
  }

  public void resetOrderState() {
    // Clears the preview, then validation, then messages.
    presenter.clearPreview();
    presenter.resetValidation();
    presenter.resetMessages();
  }

  @Override
  public void setMessageState(String messageState) {
    super.setMessageState(messageState);
  }

  /**
   * Starts the table only if it exists and is stopped. It returns true only when this call started
   * it.
   */
  public boolean closeChildOrdersIfOpen() {
    BaseListState tbl = this.childOrdersTable;
    if (tbl != null && !tbl.isStarted()) {
      this.childOrdersTable.start();
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void initActivity(Activity activity) {
    this.attachActivity((OrderEditActivity) activity);
  }

  public void setOrderParams(Record itemRec, char side, OrderRulesType orderType) {
    presenter.setOrderParams(itemRec, side, orderType);
  }

  @Override
  public void onHostDetached(ActivityHost frg) {
    super.onHostDetached(frg);
    // The cast assumes every host passed here is an OrderEditFragment.
    this.unbindFragmentTable((OrderEditFragment) frg);
  }

  public final void unbindFragmentTable(OrderEditFragment frg) {
    if (frg.adapter() != null) {
      frg.unbindTable();
    }

  }

  @Override
  public void setAccount(Account account) {
    super.setAccount(account);
    // The preview view is optional, and it follows the account only once setOrderPreviewView has
    // set it.
    ChartPriceSelectSubscription previewView = this.orderPreviewView;
    if (previewView != null) {
      previewView.setAccount(account);
    }

  }

  @Override
  public void pauseActivity(Activity activity) {
    this.onActivityPaused((OrderEditActivity) activity);
  }

  public final void closeChildOrdersTable() {
    BaseListState tbl = this.childOrdersTable;
    // Stops the table only when it exists and is running, so repeat calls do nothing.
    if (tbl != null && tbl.isStarted()) {
      this.childOrdersTable.stop();
    }

  }

  @Override
  public void release() {
    // The presenter state is refreshed before the base class releases the subscription.
    presenter.refreshState();
    super.release();
  }

  @Override
  public void onHostAttached(ActivityHost frg) {
    OrderEditFragment fragment = (OrderEditFragment) frg;
    // Gives the presenter a fresh provider for this fragment before it attaches, and only then
    // binds the table.
    this.setFragmentSource(fragment);
    presenter.attachFragment(fragment);
    this.bindFragmentTable(fragment);
  }

  public void setFragmentSource(OrderEditFragment fragment) {
    presenter.setSource(new OrderEditProvider(fragment));
  }

  @Override
  public void startState() {
    super.startState();
    subscribeAccountUpdates();
    // The presenter's subscription (rules, market data), the pair of onUnsubscribe in stopState;
    // onSubscribe is only BaseOrderSubscriptionLogic's hook of the order status subscription.
    presenter.startSubscription();
    logger().log(".onSubscribe", true);
    RecurringInvestmentManager.getInstance().addListener(recurringListener);
  }

  @Override
  public void stopState() {
    presenter.onUnsubscribe();
    this.closeChildOrdersTable();
    unsubscribeAccountUpdates();
    logger().log(".onUnsubscribe", true);
    RecurringInvestmentManager.getInstance().removeListener(recurringListener);
    super.stopState();
  }
}
