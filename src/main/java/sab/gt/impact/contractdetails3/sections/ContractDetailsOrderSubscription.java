/*
 * Keeps a live order list for one contract on the contract details screen and ties the list's
 * lifetime to the hosting screen. The constructor builds the list from the record's contract
 * descriptor and a copy of the fixed field list, narrows it with a status filter, and then
 * registers itself with SubscriptionManager. onStart starts the list and adds the
 * recurring-investment listener, onStop undoes both, and onDetach releases the list. Fragment bind
 * and unbind callbacks attach or detach the orders table of a BaseContractDetailsOrdersFragment.
 * Recurring-investment changes re-filter the current items and redraw them.
 */
package sab.gt.impact.contractdetails3.sections;

import androidx.fragment.app.Fragment;

import app.client.SubscriptionManager;

import app.compat.AndroidResources;

import app.contract2.ContractDescriptor;

import control.Record;

import app.flags.MarketDataField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import orders.list.FilteredOrdersLogic;

import orders.OrdersStatusFilter;

import app.orders.ui.RefreshableList;

import app.activity.base.ActivityHost;
import app.activity.contractdetails.ContractDetailsState;
import app.activity.contractdetails.RecurringInvestmentRowList;
import sab.gt.app.R;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import app.shared.recurringinvestment.RecurringInvestmentListener;
import app.shared.recurringinvestment.RecurringInvestmentManager;

/**
 * This class represents the subscription for order data.
 */
public class ContractDetailsOrderSubscription extends ActivityStateHost {

   /**
    * Market data fields requested for each order row. The constructor passes a new ArrayList copy
    * of them, so the table model never holds this fixed-size Arrays.asList view.
    */
   public static final List<Integer> LIVE_ORDER_FIELDS = Arrays.asList(MarketDataField.FieldId14,
         MarketDataField.FieldId18,
         MarketDataField.FieldId15,
         MarketDataField.FieldId16,
         MarketDataField.FieldId19,
         MarketDataField.FieldId48,
         MarketDataField.FieldId51,
         MarketDataField.FieldId565
   );

   /**
    * Created once in the constructor and read by the listener, the lifecycle callbacks and
    * getJaltaVio. It is set before onStart can add the listener that uses it.
    */
   public final RefreshableList jaltaVio;

   //Listener for the changes of the recurring investment statuses.
   public final RecurringInvestmentListener refreshListener = new RecurringInvestmentListener() {
      @Override
      public void onChanged() {
         // The refresh is routed through runOnUi, so the re-filter and redraw run on the UI thread
         // rather than on the thread that sends the notice.
         jaltaVio.runOnUi(this::refreshOrders);
      }

      public final void refreshOrders() {
         ((FilteredOrdersLogic)jaltaVio.getLogic()).refreshWith(jaltaVio.getItems());
         jaltaVio.refreshAll();
      }
   };

   public ContractDetailsOrderSubscription(BaseSubscription.SubscriptionKey key, Record record, ContractDetailsState storedState) {
      super(key);
      // createJaltaVio is public and not final, so an override can supply a different list. The
      // cast on the next line requires that its logic still be a FilteredOrdersLogic.
      jaltaVio = createJaltaVio(record, new ArrayList<>(LIVE_ORDER_FIELDS), storedState);
      ((FilteredOrdersLogic)jaltaVio.getLogic()).setStatusFilter(OrdersStatusFilter.buildSpecificFilter());
      // Registration comes last, after the list and its status filter are in place.
      SubscriptionManager.addSubscription(this);
   }


   /**
    * Orders table model that carries the stored screen state, so that each row list it creates
    * receives that state.
    */
   class ContractDetails3OrdersTableModel extends RefreshableList {

      private final ContractDetailsState storedState;

      ContractDetails3OrdersTableModel(final ContractDescriptor contract,
         final List<Integer> fields,
         ContractDetailsState storedState) {
         super(contract, fields);
         this.storedState = storedState;
      }

      @Override
      public String getModelName() {
         return "ContractDetailsOrderSubscription.ContractJaltaVioTableModel";
      }

      @Override
      public String getEmptyText() {
         return AndroidResources.getString(R.string.NO_ORDERS);
      }

      @Override public long getServiceRequestType() {
         // Adds fixed bits to the parent's request flags without dropping any of them.
         return super.getServiceRequestType() | 0x1800000L;
      }

      @Override public String getTag() {
         return "cd";
      }

      @Override
      public FilteredOrdersLogic createModel(final ContractDescriptor conid,
         final List fields, final int id) {
         // This model is passed as both of the first two arguments, together with the widened
         // request flags from getServiceRequestType, the tag "cd" and the stored state given at
         // construction.
         return new RecurringInvestmentRowList(this, this, conid, getServiceRequestType(), fields, id, getRequestTag(), getTag(), storedState);
      }
   }

   public RefreshableList createJaltaVio(Record record, List<Integer> fields, ContractDetailsState storedState) {
      return new ContractDetails3OrdersTableModel(record.contractDescriptor(), fields, storedState);
   }

   public RefreshableList getJaltaVio() {
      return jaltaVio;
   }

   @Override
   public void onDetach(ActivityHost host) {
      // The order list is released before the base class detaches.
      jaltaVio.release();
      super.onDetach(host);
   }

   @Override
   public String loggerName() {
      return "ContractDetailsOrderSubscription";
   }

   @Override
   public void onFragmentUnbound(ActivityHost fragment) {
      Fragment f = fragment.getFragment();
      // Only an orders fragment has a table to unbind. The unbind happens only when its adapter
      // already exists, and before the base unbind runs.
      if (f instanceof BaseContractDetailsOrdersFragment) {
         BaseContractDetailsOrdersFragment ordersFragment = (BaseContractDetailsOrdersFragment)f;
         if (ordersFragment.adapter() != null) {
            ordersFragment.unbindTable();
         }
      }
      super.onFragmentUnbound(fragment);
   }

   @Override
   public void onFragmentBinding(final ActivityHost fragment) {
      super.onFragmentBinding(fragment);
      final Fragment f = fragment.getFragment();
      // Mirrors onFragmentUnbound in reverse order: the base binding runs first, and then the
      // table is bound if the fragment has an adapter.
      if (f instanceof BaseContractDetailsOrdersFragment) {
         BaseContractDetailsOrdersFragment ordersFragment = (BaseContractDetailsOrdersFragment)f;
         if (ordersFragment.adapter() != null) {
            ordersFragment.bindTable();
         }
      }
   }

   @Override
   public void onStart() {
      // The isStarted checks mean repeated onStart or onStop calls never start or stop the list
      // twice.
      if (!jaltaVio.isStarted()) {
         jaltaVio.start();
      }
      // The listener is added on each start and removed on each stop, so recurring-investment
      // changes refresh the list only while the screen is started.
      RecurringInvestmentManager.getInstance().addListener(refreshListener);
   }

   @Override
   public void onStop() {
      if (jaltaVio.isStarted()) {
         jaltaVio.stop();
      }
      RecurringInvestmentManager.getInstance().removeListener(refreshListener);
   }
}
