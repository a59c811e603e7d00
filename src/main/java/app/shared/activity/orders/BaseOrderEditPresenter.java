/*
 * Presenter for an order-edit screen that links the subscription lifecycle to an edit fragment
 * held in editFragment. Almost every method forwards to that fragment; while it is unset, they do
 * nothing or return null. The presenter owns two order-rules loaders, which exist only when a
 * feature flag is on, plus an overnight-schedule loader created on demand. startState restarts
 * these loaders and stopState clears them. Its account and recurring-investment listeners move
 * their work onto the UI thread before touching the fragment. The account listener is registered
 * and removed only through subscribeAccountUpdates and unsubscribeAccountUpdates.
 */
package app.shared.activity.orders;

import control.AllowedFeatures;
import control.Control;
import control.OrderTicket;
import control.Record;

import app.records.RecordHolder;

import java.util.Collection;

import messages.InvalidDataException;

import orders.Order;
import orders.OrderDisplayModel;
import orders.OrderRulesResponse;
import orders.OrdersListener;

import trading.activity.orders.OvernightTradingScheduleResponse;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import shared.app.BaseTwsPlatform;
import app.shared.recurringinvestment.RecurringInvestmentListener;
import account.Account;
import account.AccountChangeListener;

import impact.state.ImpactFlags;

public abstract class BaseOrderEditPresenter extends OrderSubscriptionLogic {
   /**
    * Null until setEditFragment is called. Every forwarding method checks it first.
    */
   public OrderSubscriptionLogic2 editFragment;
   /**
    * Both pollers are created only when the order-conditions setting is enabled. Otherwise they
    * stay null, which is why startState, stopState and the getters can yield or skip null.
    */
   public OrderRulesLoader primaryPoller;
   public OrderRulesLoader secondaryPoller;
   /**
    * Created by the first requestTradingSchedule call that finds a record.
    */
   public OvernightScheduleLoader scheduleLoader;
   public Runnable pendingAction;
   /**
    * Account refreshes are posted through runOnUi, so the fragment is touched only on the UI
    * thread. The fragment is read again at that point, because it may have changed or been cleared
    * since the refresh.
    */
   public final AccountChangeListener accountListener = new AccountChangeListener() {
      @Override
      public void onRefresh() {
         BaseTwsPlatform.runOnUi(this::notifyFragment);
      }

      public final void notifyFragment() {
         if(getEditFragment(BaseOrderEditPresenter.this) != null) {
            getEditFragment(BaseOrderEditPresenter.this).onAccountsListChanged();
         }

      }
   };
   /**
    * Follows the same UI-thread pattern, but reads getFragment() cast to BaseOrderEditFragment
    * rather than editFragment.
    */
   public RecurringInvestmentListener recurringListener = new RecurringInvestmentListener() {
      private void updateAds() {
         BaseOrderEditFragment fragment = (BaseOrderEditFragment)BaseOrderEditPresenter.this.getFragment();
         if(fragment != null) {
            fragment.updateRecurringInvestmentAds(BaseOrderEditPresenter.this.getRecord());
         }

      }

      @Override
      public void onChanged() {
         BaseTwsPlatform.runOnUi(() -> {
            this.updateAds();
         });
      }
   };

   public BaseOrderEditPresenter(BaseSubscription.SubscriptionKey key) {
      super(key);
      if(AllowedFeatures.orderConditionsSetting.isEnabled(true)) {
         this.primaryPoller = new OrderRulesLoader();
         this.secondaryPoller = new OrderRulesLoader();
      }

   }

   /**
    * Static accessor that the anonymous account listener uses to reach the enclosing presenter's
    * fragment.
    */
   public static OrderSubscriptionLogic2 getEditFragment(BaseOrderEditPresenter presenter) {
      return presenter.editFragment;
   }

   /**
    * Asks the fragment for its initial rules, exactly as onClose does.
    */
   public void onRefresh() {
      if(this.editFragment != null) {
         this.editFragment.requestInitialRules();
      }

   }

   public void setOrderSize(double size) {
      if(this.editFragment != null) {
         this.editFragment.updateOrderSize(size);
      }

   }

   public void onOrderRequestPrepared(Order order) {
   }

   /**
    * Does nothing without a record. The first call creates the loader for the record's contract
    * key, with onScheduleReceived as its callback. Later calls do not create a new loader; they
    * run applyScheduleUpdate at once.
    */
   public void requestTradingSchedule() {
      OrderTicket ticket = this.getRecord();
      if(ticket != null) {
         if(this.scheduleLoader == null) {
            this.scheduleLoader = new OvernightScheduleLoader((response) -> {
               this.onScheduleReceived(response);
            }, ticket.getContractKey());
         } else {
            this.applyScheduleUpdate();
         }

      }
   }

   public void resetFragment() {
      if(this.editFragment != null) {
         this.editFragment.runPresetLoader();
      }

   }

   public void refreshFragmentUi() {
      if(this.editFragment != null) {
         this.editFragment.runPreferenceLoader();
      }

   }

   /**
    * Subclasses store and supply the default order state through this abstract getter and its
    * setter.
    */
   public abstract RecordHolder getDefaultOrderState();

   public ImpactFlags getOrderModel() {
      return this.editFragment != null?this.editFragment.getStats():null;
   }

   public abstract void setDefaultOrderState(RecordHolder state);

   public OvernightTradingScheduleResponse getTradingSchedule() {
      return this.scheduleLoader != null?this.scheduleLoader.getSchedule():null;
   }

   public void subscribeAccountUpdates() {
      Control.getInstance().addAccountListener(this.accountListener);
   }

   public void setControlsEnabled(boolean enabled) {
      // Requires both an activity and a fragment before changing the snapshot state.
      if(this.activity() != null && this.editFragment != null) {
         this.editFragment.setSnapshotEnabled(enabled);
      }

   }

   public void onClose() {
      if(this.editFragment != null) {
         this.editFragment.requestInitialRules();
      }

   }

   public boolean isFragmentReady() {
      return this.editFragment != null && this.editFragment.isSnapshotEnabled();
   }

   public void updateOrderState(RecordHolder state) {
      if(this.editFragment != null) {
         this.editFragment.setOrderRecordHolder(state);
      }

   }

   public void previewOrderRequest(Order order) {
      if(this.editFragment != null) {
         this.editFragment.requestCostReport(order, this.getMessenger());
      }

   }

   public void unsubscribeAccountUpdates() {
      Control.getInstance().removeAccountListener(this.accountListener);
   }

   public RecordHolder getCurrentOrderState() {
      return this.editFragment != null?this.editFragment.getOrderRecordHolder():null;
   }

   public boolean isOrderPending() {
      return this.editFragment != null && this.editFragment.isActionPending();
   }

   @Override
   public Order createOrderPreviewRequest() throws InvalidDataException {
      // Returns null when there is no fragment or the fragment has no preview host.
      OrderEditProvider provider = null;
      if(this.editFragment != null) {
         provider = this.editFragment.getPreviewHostInstance();
      }

      return provider != null?provider.createOrderRequest(false, false):null;
   }

   @Override
   public void refreshView() {
      // Only disables the fragment's snapshot. It does not rebuild any views.
      if(this.editFragment != null) {
         this.editFragment.setSnapshotEnabled(false);
      }

   }

   @Override
   public OrderDisplayModel getOrderState() {
      return this.editFragment != null?this.editFragment.getOrderState():null;
   }

   @Override
   public void onPlatformSubscribed(ActivityStateHost.ActivityState state) {
      // The state is read before super.onPlatformSubscribed runs, so the check sees the state from
      // before this subscription. The snapshot button is refreshed only after super has run.
      if(this.getCurrentState() instanceof ActivityStateHost.MessageDialogState && this.editFragment != null) {
         this.editFragment.resetSliders();
      }

      super.onPlatformSubscribed(state);
      if(this.editFragment != null) {
         this.editFragment.updateSnapshotButton();
      }

   }

   @Override
   public void clearFailedOrderState() {
      if(this.editFragment != null) {
         // Sliders are reset before the fragment clears its failed order state.
         this.editFragment.resetSliders();
         this.editFragment.clearFailedOrderState();
      }

   }

   public OrderRulesResponse getOrderRules() {
      return this.editFragment != null?this.editFragment.getCurrentOrderRules():null;
   }

   public void setOrderLoading(boolean loading) {
      if(this.editFragment != null) {
         this.editFragment.setPreviewCollapsed(loading);
      }

   }

   public void setEditFragment(OrderSubscriptionLogic2 fragment) {
      this.editFragment = fragment;
   }

   /**
    * The response is not used. applyScheduleUpdate reaches the provider through the fragment
    * instead.
    */
   public final void onScheduleReceived(OvernightTradingScheduleResponse response) {
      this.applyScheduleUpdate();
   }

   public void requestOrderPreviewWithIbkrEuCostReport() {
      this.requestCostReportPreview(this.getOrderState());
   }

   public final void applyScheduleUpdate() {
      // Calls onOvernightScheduleMissing on the preview host's provider, and skips the call when
      // there is no fragment or no provider.
      OrderEditProvider provider = null;
      if(this.editFragment != null) {
         provider = this.editFragment.getPreviewHostInstance();
      }

      if(provider != null) {
         provider.onOvernightScheduleMissing();
      }

   }

   public Runnable getPendingAction() {
      return this.pendingAction;
   }

   public void setPendingAction(Runnable action) {
      this.pendingAction = action;
   }

   public Collection getOrderFields() {
      return this.editFragment != null?this.editFragment.getAlgoConfigList():null;
   }

   public OrderSummaryRow getOrderSummary() {
      return this.editFragment != null?this.editFragment.getFundsState():null;
   }

   public void setAccount(Account account) {
      if(this.editFragment != null) {
         this.editFragment.selectAccount(account);
      }

   }

   public OrdersListener getOrderConfig() {
      return this.editFragment != null?this.editFragment.getCancelListener():null;
   }

   /** The loader of the main order's rules, which the conditions controller follows. */
   public OrderRulesLoader getRulesLoader() {
      // Same object as getPrimaryPoller, so it is null when the conditions feature is off.
      return primaryPoller;
   }

   public OrderRulesLoader getPrimaryPoller() {
      return this.primaryPoller;
   }

   public void setFieldValue(Record record, String value) {
      if(this.editFragment != null) {
         // Forwards the record and value to the fragment's startCostReport.
         this.editFragment.startCostReport(record, value);
      }

   }

   @Override
   public void startState() {
      // The rules loaders ask again for what they track (requeue); the overnight schedule is loaded again.
      if(this.primaryPoller != null) {
         this.primaryPoller.requeue();
      }

      if(this.secondaryPoller != null) {
         this.secondaryPoller.requeue();
      }

      // scheduleLoader exists only after requestTradingSchedule has found a record once.
      if(this.scheduleLoader != null) {
         this.scheduleLoader.load();
      }

   }

   public OrderRulesLoader getSecondaryPoller() {
      return this.secondaryPoller;
   }

   @Override
   public void stopState() {
      // The pending action is dropped first, so no queued action outlives the stop.
      // super.stopState runs last, after both loaders are cleared.
      this.pendingAction = null;
      // A pending conditions event of the loaders is dropped (clearState).
      if(this.primaryPoller != null) {
         this.primaryPoller.clearState();
      }

      if(this.secondaryPoller != null) {
         this.secondaryPoller.clearState();
      }

      super.stopState();
   }

   public Long getOrderId() {
      return this.editFragment != null?this.editFragment.getOrderId():null;
   }
}
