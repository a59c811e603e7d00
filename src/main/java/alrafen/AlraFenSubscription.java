/*
 * Connects the order entry screen to the order logic helper, which is built once per subscription
 * with this object in both callback roles. The lifecycle overrides cast the incoming activity to
 * AlraFenOrderEntryActivity before ordering helper and superclass steps. Setting up an activity
 * stores its selected values and saves the helper's entries. Market data is paused in stopState
 * and resumed in startState and setUpdatesEnabled.
 */
package alrafen;

import account.Account;

import android.app.Activity;

import app.contract2.SecType;

import control.Record;

import app.alrafen.ui.AlraFenOrderLogic;
import app.alrafen.ui.OrderEntryContext;
import app.alrafen.ui.SavedOrderRule;

import orders.Order;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import app.records.RecordHolder;

import sab.gt.activity.alrafen.AlraFenOrderEntryActivity;
import app.shared.activity.base.BaseSubscription;

/**
 * Subscription for the order entry screen; nearly every call is handed to the AlraFenOrderLogic
 * helper.
 */
public class AlraFenSubscription extends AlraFenBase implements OrderEntryContext {

  public final AlraFenOrderLogic helper;

  public AlraFenSubscription(BaseSubscription.SubscriptionKey key, SecType secType, String contractID,
      String exchange, char mode, boolean value, Record rec, OrderRulesResponse orderRules) {
    super(key);
    // The helper receives this object twice, along with the contract, side, record and rules.
    helper = new AlraFenOrderLogic(this, this, secType, contractID, exchange, mode, value, rec,
        orderRules);
  }

  public void setAlerts(RecordHolder recordHolder) {
    helper.setRecordSubscription(recordHolder);
  }

  @Override
  public Account getAccount() {
    return helper.getAccount();
  }

  public RecordHolder getPreviewCallback() {
    return helper.getRecordSubscription();
  }

  /**
   * Each preview request is a LIMIT order whose id is the current time in milliseconds as text.
   */
  @Override
  public Order createOrderPreviewRequest() {
    String orderId = Long.toString(System.currentTimeMillis());
    return helper.buildBaseOrder(OrderTypeToken.LIMIT, orderId);
  }

  @Override
  public void setUpActivity(Activity activity) {
    attachAlraFen((AlraFenOrderEntryActivity) activity);
  }

  /**
   * A null activity skips storing selected values, but the helper's entries are saved and the
   * superclass setup runs in every case.
   */
  public void attachAlraFen(AlraFenOrderEntryActivity activity) {
    if (activity != null) {
      activity.storeSelectedValues();
    }
    SavedOrderRule.saveRules(helper.getEntries());
    super.setUpActivity(activity);
  }

  @Override
  public Record getRecord() {
    return helper.getRecord();
  }

  @Override
  public OrderRulesResponse getOrderRules() {
    return helper.getOrderRules();
  }

  public void setPrice(double price) {
    helper.setLastPrice(price);

  }

  public void selectAccount(Account account) {
    helper.setAccount(account);
  }


  public SavedOrderRule getChooserState() {
    return helper.getContractEntry();
  }

  public void applyOrderAction(int orderActionEditor, boolean trigger) {
    helper.requestAction(orderActionEditor, trigger);
  }

  /**
   * The helper binds its snapshot listener to the incoming activity before the superclass
   * attachActivity.
   */
  public void attachOrderEntry(AlraFenOrderEntryActivity activity) {
    helper.bindSnapshotListener(activity);
    super.attachActivity(activity);
  }

  @Override
  public void attachActivity(Activity activity) {
    attachOrderEntry((AlraFenOrderEntryActivity) activity);
  }

  /**
   * The superclass detachActivity runs before the helper detaches from the same activity.
   */
  public void bindActivity(AlraFenOrderEntryActivity hostActivity) {
    super.detachActivity(hostActivity);
    helper.detach(hostActivity);
  }

  /**
   * Returns whatever helper.startSubscription reports; the presenter uses it to decide whether to
   * clear the price panel.
   */
  public boolean isCostReportShown() {
    return helper.startSubscription();
  }

  @Override
  public void detachActivity(Activity activity) {
    bindActivity((AlraFenOrderEntryActivity) activity);
  }

  public void refreshOrderState() {
    helper.subscribe();
  }

  @Override
  public boolean supportsCostReport() {
    return true;
  }

  @Override
  public void startState() {
    // The superclass starts before market data resumes; stopState pauses first, the reverse order.
    super.startState();
    helper.resumeSubscription();
  }

  /** The contract's market data updates stop while the presenter replaces its record holder, then resume. */
  public void setUpdatesEnabled(boolean enabled) {
    if (enabled) {
      helper.resumeSubscription();
    } else {
      helper.pauseSubscription();
    }
  }

  public double getPriceValue() {
    return helper.getLastPrice();
  }

  @Override
  public void stopState() {
    helper.pauseSubscription();
    super.stopState();
  }

}
