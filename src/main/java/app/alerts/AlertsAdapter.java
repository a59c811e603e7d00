/*
 * Binds the alerts table model to list rows: the constructor supplies the alert_row layout and a
 * new ConditionTable, and getAlertsModel casts the adapter's table model back to AlertsTableModel.
 */
package app.alerts;

import app.activity.base.ActivityHost;
import app.shared.ui.table.RecordTableModel;
import app.shared.ui.table.TableAdapter;

import res.LayoutIds;

public class AlertsAdapter extends TableAdapter {
   public AlertsAdapter(ActivityHost fragment, AlertsTableModel model) {
      super(fragment, model, LayoutIds.alert_row, new ConditionTable());
   }

   @Override
   public RecordTableModel createTableModel(TableAdapter self) {
      return new AlertsTableModel(this);
   }

   public AlertsTableModel getAlertsModel() {
      return (AlertsTableModel)this.getTableModel();
   }
}
