/*
 * Table model for the alerts list: it owns an AlertsLogic built with itself in both argument
 * positions, hands subscribing, unsubscribing and refreshing to it, and wraps each order in a
 * LiveOrder row.
 */
package app.alerts;

import android.widget.Toast;

import orders.OrderRecord2;
import orders.list.AlertsLogic;
import orders.list.LiveOrder;
import orders.list.OrderRow;

import app.orders.ui.BaseOrderRow;
import app.shared.ui.table.BaseTableAdapter;
import app.tablemodel.ListItem;
import app.config.AppServices;
import app.compat.AndroidResources;

import res.StringIds2;
import utils.OrderBase;

public class AlertsTableModel extends BaseOrderRow {
   /** The alerts list logic (subscription, rows) this model shows. */
   public final AlertsLogic rowLogic;

   public AlertsTableModel(BaseTableAdapter adapter) {
      this.rowLogic = new AlertsLogic(this, this);
   }

   public AlertsLogic getRowLogic() {
      return rowLogic;
   }

   public void subscribeAlerts() {
      rowLogic.subscribe();
   }

   public void unsubscribeAlerts() {
      rowLogic.unsubscribe();
   }

   @Override
   public String getModelName() {
      return "AlertsTableModel";
   }

   @Override
   public String getEmptyText() {
      return AndroidResources.getString(StringIds2.alerts_empty);
   }

   @Override
   public OrderRow createRow(OrderBase order, ListItem row) {
      // Both casts throw ClassCastException unless the order is an OrderRecord2 and the row an
      // OrderRow.
      return new LiveOrder((OrderRecord2)order, (OrderRow)row);
   }

   public void refreshAlerts() {
      getRowLogic().refresh();
   }
   
   @Override
   public void showError(String text) {
      // Errors appear in the current tracked activity's time slot; with no current activity they
      // fall back to a long Toast on the application context.
      SubscriptionCallbacks activity = AppServices.getActivityTracker().current();
      if (activity != null) {
         activity.getTimeSlot().show(text);
      } else {
         Toast.makeText(AppServices.app().context(), text, Toast.LENGTH_LONG).show();
      }
   }   
}
