/*
 * Drives the alerts list screen: setUpView builds the optional account choicer, attaches an
 * AlertsAdapter to the host's list with click and context-menu handling, and then obtains the
 * subscription callbacks for the adapter's model. Row clicks and the share action open the alert
 * editor activity, while context-menu choices to activate, deactivate or delete an alert go
 * through the subscription. The adapter and subscription fields are filled only by setUpView, so
 * the menu, click and share paths expect it to have run first.
 */
package app.alerts;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;

import app.activity.base.ActivityHost;
import app.config.AppServices;
import app.shared.ui.component.AccountChoicerHolder;
import app.shared.ui.table.TableAdapter;
import app.shared.util.BaseUIUtil;

import alerts.Alert;
import orders.list.LiveOrder;
import res.StyleIds;
import res.ViewIds;
import utils.MessageUtils;
import utils.OrderBase;

public class AlertsController {
   public final ConditionListScreen host;
   public SubscriptionCallbacks subscription;
   /**
    * Created only for multi-account users, so it stays null otherwise, which is why the pause and
    * resume methods check for null.
    */
   public AccountChoicerHolder panel;
   public AlertsAdapter adapter;

   public AlertsController(ConditionListScreen host) {
      this.host = host;
   }

   /**
    * Static accessors so the anonymous click listener below can reach the adapter and host
    * fragment of its enclosing controller.
    */
   public static AlertsAdapter adapterOf(AlertsController controller) {
      return controller.adapter;
   }

   public static ActivityHost getFragmentOf(AlertsController controller) {
      return controller.getFragment();
   }

   public final ActivityHost getFragment() {
      return this.host.fragment();
   }

   public TableAdapter getAdapter() {
      return this.adapter;
   }

   // True when the alert's activate/deactivate menu item must stay hidden.
   public static boolean isAlertExcluded(Alert alert) {
      // Example: override TRUE with locked TRUE gives false, so the item is offered; override null
      // with locked TRUE gives true. A null alert also gives false.
      if (alert == null) {
         return false;
      } else if (alert.getOverride() != null && alert.getOverride().booleanValue()) {
         return false;
      } else {
         return alert.getLocked() != null && alert.getLocked().booleanValue();
      }
   }

   public void pauseUpdates() {
      if (this.panel != null) {
         this.panel.onPause();
      }
   }

   public void resumeUpdates() {
      if (this.panel != null) {
         this.panel.onResume();
      }
   }

   public void setUpView(View fragmentView) {
      if (AppServices.accounts().isMultiAccount()) {
         this.panel = AccountChoicerHolder.createDefaultHolder(this.getFragment().getActivity());
         this.panel.getChoicerView().showAllocations(4L);
         this.panel.getChoicerView().updateAdapter();
         ViewGroup panelHost = (ViewGroup)fragmentView.findViewById(ViewIds.account_choicer_container);
         this.panel.addTo(panelHost);
      }

      AlertsTableModel model = this.host.getModel();
      ListView view = this.host.getList();
      this.adapter = new AlertsAdapter(this.getFragment(), model);
      view.setAdapter(this.adapter);
      view.setOnItemClickListener(this.itemClickListener);
      // Registering the list for a context menu is what makes long presses reach
      // onCreateContextMenu and onContextItemSelected.
      this.getFragment().getFragment().registerForContextMenu(view);
      BaseUIUtil.setupEmptyStateFromView(fragmentView, view, this.adapter);
      AlertsTableModel alertTableModel = this.adapter.getAlertsModel();
      // The subscription is requested for the model read back from the adapter, not for the model
      // variable taken from the host above.
      this.subscription = this.host.subscription(alertTableModel);
   }

   public int getMenuResourceId() {
      return ViewIds.alerts_menu;
   }

   public boolean onContextItemSelected(MenuItem item) {
      // Maps the chosen item to the alert under the pressed row: activate and deactivate both go
      // to updateFlag, with true only for menu_activate, and delete goes to deleteAlert. Any other
      // id returns false, so Android passes the item on to other handlers.
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
      LiveOrder order = (LiveOrder)this.adapter.getCurrentRows().getItem(info.position);
      Long id = order.getRawId();
      if (item.getItemId() != ViewIds.menu_activate && item.getItemId() != ViewIds.menu_deactivate) {
         if (item.getItemId() == ViewIds.menu_delete) {
            this.deleteAlert(id);
            return true;
         } else {
            return false;
         }
      } else {
         this.updateFlag(id, item.getItemId() == ViewIds.menu_activate);
         return true;
      }
   }

   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      menuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
      LiveOrder order = (LiveOrder)this.adapter.getCurrentRows().getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
      // Auxiliary rows get no menu items at all. For a real row, only the item opposite the
      // alert's current state is made visible, so an active alert shows deactivate, unless
      // isAlertExcluded holds.
      if (!order.isAuxiliary()) {
         this.getFragment().getActivity().getMenuInflater().inflate(StyleIds.styleId, menu);
         Alert alert = order.getLiveOrder();
         if (!isAlertExcluded(alert)) {
            MenuItem item = menu.findItem(alert.getActive() ? ViewIds.menu_deactivate : ViewIds.menu_activate);
            item.setVisible(true);
         }
      }
   }

   public void updateFlag(Long alertId, Boolean activate) {
      this.subscription.scheduleSubmit(alertId, activate, false);
   }

   public void deleteAlert(Long alertId) {
      this.subscription.getRuleSet().deleteRule(alertId, false);
   }

   public void shareAlertNames() {
      // Collects the tickers of all non-auxiliary rows in model order and opens the alert editor
      // with them as a string-list extra; with no rows the editor still opens with an empty list.
      AlertsTableModel model = this.adapter.getAlertsModel();
      AbstractCollection records = model.getItems();
      ArrayList<String> alertNames = new ArrayList<>();

      for (LiveOrder alertRecord : (AbstractCollection<LiveOrder>)records) {
         if (!alertRecord.isAuxiliary()) {
            alertNames.add(alertRecord.getTicker());
         }
      }

      Intent intent = new Intent(this.getFragment().getActivity(), AppServices.activities().alertEditorClass());
      intent.putStringArrayListExtra("sab.gt.activity.alerts.AlertNames", alertNames);
      this.getFragment().getFragment().startActivity(intent);
   }
   public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
         // Auxiliary rows are only logged; any other row opens the alert editor with its order id
         // passed as a Serializable extra.
         LiveOrder rec = (LiveOrder)adapterOf(AlertsController.this).getItem(position);
         if (rec.isAuxiliary()) {
            MessageUtils.logError("Auxiliary (fake) row is clicked in Alerts list, but there should not be any auxiliary row.");
         } else {
            OrderBase order = rec.getOrder();
            Intent intent = new Intent(getFragmentOf(AlertsController.this).getActivity(), AppServices.activities().alertEditorClass());
            intent.putExtra("sab.gt.act.order.orderId", (Serializable)order.getOrderId());
            getFragmentOf(AlertsController.this).getFragment().startActivity(intent);
         }
      }
   };   
}
