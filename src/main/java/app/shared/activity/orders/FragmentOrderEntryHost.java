/*
 * Implements OrderEntryCallbacks on top of a BaseOrderEditFragment, so order fields reach the
 * ticket through one object. Calls go straight to the fragment, to its presenter (the fragment's
 * subscription cast to BaseOrderEditPresenter), or to the fragment's data holder. Where they check
 * for it, presenter-based methods return null or false, or do nothing, while no presenter exists.
 * getOrderRules instead asks the fragment to get or create the subscription. Title and subtitle
 * changes are posted to the UI thread.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import account.Account;
import account.AllocationDataHolder;

import control.Record;

import app.contract.state.ContractSelectedParcelable;

import impact.state.ImpactFlags;

import app.records.RecordListener;

import orders.OrderRulesResponse;
import orders.OrderRulesType;

import shared.app.BaseTwsPlatform;

public abstract class FragmentOrderEntryHost implements OrderEntryCallbacks {

  /**
   * Set once in the constructor; every forwarded call goes through it.
   */
  public final BaseOrderEditFragment editFragment;

  public FragmentOrderEntryHost(BaseOrderEditFragment fragment) {
    editFragment = fragment;
  }

  public BaseOrderEditFragment getFragment() {
    return editFragment;
  }

  @Override
  public Record getRecord() {
    return editFragment.record();
  }

  @Override
  public Record getRecordOrSnapshot() {
    return editFragment.getRecordOrSnapshot();
  }

  @Override
  public RecordListener snapshotListenable() {
    return editFragment.snapshotListenable();
  }

  @Override
  public boolean isWaiting() {
    BaseOrderEditPresenter subscription =
        (BaseOrderEditPresenter)editFragment.getSubscription();
    // No presenter means not waiting.
    return subscription != null &&
        subscription.isWaiting();
  }

  @Override
  public ImpactFlags getOrderModel() {
    BaseOrderEditPresenter presenter = getPresenter();
    return presenter != null
        ? presenter.getOrderModel()
        : null;
  }

  public BaseOrderEditPresenter getPresenter() {
    // A subscription of another type makes this cast throw ClassCastException; null passes through
    // as null.
    return (BaseOrderEditPresenter) editFragment.getSubscription();
  }

  /**
   * subscription, getEntryController and getEntryHost all return this same presenter.
   */
  public BaseOrderEditPresenter subscription() {
    return getPresenter();
  }

  /** The presenter that loads the order rules of this ticket. */
  public BaseOrderEditPresenter getEntryController() {
    return getPresenter();
  }

  public BaseOrderEditPresenter getEntryHost() {
    return getPresenter();
  }

  @Override
  public OrderRulesResponse getOrderRules() {
    // Unlike the other presenter calls, this one asks for the subscription to be created and has
    // no null check.
    return ((BaseOrderEditPresenter)editFragment.getOrCreateSubscription())
        .getOrderRules();
  }

  @Override
  public RecordListener recordListenable() {
    // The fragment itself is the record listener; getRecordListener and getOrderRecordListener
    // return it too.
    return editFragment;
  }

  // The OrderEntryCallbacks members below forward to the fragment and its presenter too.

  /** The fragment takes the record updates. */
  @Override
  public RecordListener getRecordListener() {
    return recordListenable();
  }

  @Override
  public RecordListener getOrderRecordListener() {
    return recordListenable();
  }

  @Override
  public OrderRulesResponse getRulesResponse() {
    return getOrderRules();
  }

  @Override
  public ImpactFlags getImpactFlags() {
    return getOrderModel();
  }

  /** The ticket contract's currency. */
  @Override
  public String getCurrency() {
    Record record = getRecord();
    // Null when the fragment has no record.
    return record != null ? record.getCurrency() : null;
  }

  @Override
  public Account getAccount() {
    BaseOrderEditPresenter presenter = getPresenter();
    return presenter != null ? presenter.getAccount() : null;
  }

  /** Selects the account with this id. */
  @Override
  public void setAccountId(String accountId) {
    BaseOrderEditPresenter presenter = getPresenter();
    if (presenter != null) {
      // The id is looked up through AllocationDataHolder and applied only when a presenter exists.
      presenter.setAccount(AllocationDataHolder.findAccount(accountId));
    }
  }

  /** Requests the rules of this type. */
  @Override
  public void setRulesType(OrderRulesType type) {
    BaseOrderEditPresenter presenter = getPresenter();
    // Both the presenter and its editFragment must be present, otherwise the request is dropped.
    if (presenter != null && presenter.editFragment != null) {
      presenter.editFragment.requestRulesForType(type);
    }
  }

  /** An order action (submit, cancel) is under way. */
  @Override
  public boolean isCheckingOrder() {
    BaseOrderEditPresenter presenter = getPresenter();
    return presenter != null && presenter.isOrderPending();
  }

  @Override
  public void resetPreview() {
    BaseOrderEditPresenter presenter = getPresenter();
    if (presenter != null && presenter.editFragment != null) {
      // Same guard as setRulesType: no presenter or fragment, no clearing.
      presenter.editFragment.clearPreview();
    }
  }

  /** The order's done state is read again from the presenter's order. */
  @Override
  public void refreshOrderState() {
    editFragment.checkOrderIsDone();
  }

  @Override
  public void refreshData() {
    editFragment.dataHolder().onRefresh();
  }

  @Override
  public void refreshAll() {
    refreshData();
    refreshOrderState();
  }

  @Override
  public void onOrderSubmitted(Activity activity, Long effectiveOrderId,
      String errorMsg) {
    editFragment.onOrderSubmitted(activity, effectiveOrderId, errorMsg);
  }

  @Override
  public void processOrderRules(OrderRulesResponse rules, char rulesType) {
    editFragment.processOrderRules(rules, rulesType);
  }

  @Override
  public void processIbalgoParameters() {
    editFragment.processIbalgoParameters();
  }

  @Override
  public void processIbalgoConfig() {
    editFragment.processIbalgoConfig();
  }

  @Override
  public void requestOvernightTradingSchedule() {
    editFragment.requestOvernightTradingSchedule();
  }

  @Override
  public void requestOrderPreviewWithIbkrEuCostReport() {
    editFragment.requestOrderPreviewWithIbkrEuCostReport();
  }

  @Override
  public ActivityResultLauncher registerForActivityResult(ActivityResultCallback callback) {
    // Wraps the callback with the StartActivityForResult contract, so the launcher takes an
    // Intent. AndroidX throws if a fragment registers once it is past its created state, so call
    // this during setup.
    return editFragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), callback);
  }

  public final void applyTitle(String infoLabel) {
    BaseOrderEntryDataHolder dataHolder = editFragment.dataHolder();
    // Skipped while the fragment has no data holder.
    if(dataHolder != null) dataHolder.setTitle(infoLabel);
  }

  public final void applySubtitle(String warningLabel) {
    BaseOrderEntryDataHolder dataHolder = editFragment.dataHolder();
    if(dataHolder != null) dataHolder.setSubtitle(warningLabel);
  }

  @Override
  public void postTitle(String infoLabel) {
    // Posted to the UI thread; the data holder is read when the task runs, not when it is posted.
    BaseTwsPlatform.runOnUiThread(() -> applyTitle(infoLabel));
  }

  @Override
  public void postSubtitle(String label) {
    BaseTwsPlatform.runOnUiThread(() -> applySubtitle(label));
  }

  @Override
  public void requestSecondaryRules(OrderRulesType ruleType) {
    // Always passes false as the second argument.
    editFragment.requestSecondaryRules(ruleType, false);
  }

  @Override
  public void showOcaRemoveDialog() {
    editFragment.showOcaRemoveDialog();
  }

  @Override
  public boolean isCloseSide() {
    return editFragment.isCloseSide();
  }

  @Override
  public boolean isOvernight() {
    return editFragment.isOvernight();
  }

  @Override
  public void showOrderConditionsRemoveDialog() {
    editFragment.showOrderConditionsRemoveDialog();
  }

  @Override
  public char side() {
    return editFragment.side();
  }

  @Override
  public boolean isClosePosition() {
    return editFragment.isClosePosition();
  }

  @Override
  public boolean isDataDelayed() {
    return editFragment.isDataDelayed();
  }

  public boolean isEditMode() {
    return editFragment.isEditMode();
  }

  @Override
  public Activity getActivity() {
    return editFragment.getActivity();
  }

  @Override
  public Activity getActivityIfSafe() {
    return editFragment.getActivityIfSafe();
  }

  @Override
  public BaseOrderEditFragment.EUCostsDownloadManagerMediator getEuCostsDownloadManager() {
    return editFragment.downloadManagerMediator();
  }

  @Override
  public void showAccountNotSelectedDialog() {
    editFragment.showAccountNotSelectedDialog();
  }

  @Override
  public String orderOrigin() {
    return editFragment.orderOrigin();
  }

  @Override
  public View findViewById(int viewId) {
    return editFragment.findViewById(viewId);
  }

  @Override
  public ContractSelectedParcelable previousContractDetails() {
    // Returns null with no fragment, no arguments, or nothing stored under the key. A stored value
    // of another type makes the cast throw.
    BaseOrderEditFragment fragment = getFragment();
    if(fragment != null) {
      Bundle arguments = fragment.getArguments();
      if(arguments != null) {
        return (ContractSelectedParcelable)arguments.getParcelable("sab.gt.contractdetails.data.previous");
      }
    }
    return null;
  }
}
