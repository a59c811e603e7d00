/*
 * Table list fragment showing alerts through an AlertsController created in onViewCreatedGuarded.
 * The table model lives in an AlertsSubscription, which is created with the model as its first
 * parameter and found again through getModel. The config menu enables Activate, Deactivate and
 * Delete according to the list's selected row, and their actions look up that same row again and
 * work on its raw id.
 */
package sab.gt.activity.alerts;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import alerts.Alert;

import orders.list.LiveOrder;

import java.util.ArrayList;
import java.util.List;

import app.activity.base.BaseActivityController;
import app.alerts.AlertsController;
import app.alerts.AlertsTableModel;
import app.alerts.ConditionListScreen;
import app.alerts.SubscriptionCallbacks;
import app.compat.AndroidResources;
import app.subscription.AlertsSubscription;

import app.activity.base.ActivityHost;
import sab.gt.activity.main.RootContainerActivity;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.configmenu.ConfigMenuCallback;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.ui.table.TableAdapter;
import sab.gt.ui.table.TableListFragment;

import utils.MessageUtils;

public class AlertsListFragment extends TableListFragment<AlertsSubscription> implements ConditionListScreen, RootContainerActivity.RootFragment {
    /**
     * Null until the view is created; adapter, listId, pause, resume and context-item handling
     * check for that, but the other entry points assume it is set.
     */
    private AlertsController m_logic;

    @Override
    public String getTitle() {
        return AndroidResources.getString(R.string.ALERTS);
    }

    @Override
    public TableAdapter adapter() {
        // Null before onViewCreatedGuarded has run.
        return m_logic != null ? m_logic.getAdapter() : null;
    }

    @Override
    public ActivityHost fragment() {
        return this;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alerts, container, false);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {

    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        m_logic = new AlertsController(this);
        view.findViewById(R.id.addFAB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The floating button and the Create Alert menu entry both call shareAlertNames.
                m_logic.shareAlertNames();
            }
        });
        m_logic.setUpView(view);
    }

    @Override
    public int listId() {
        // Returns -1 when the controller does not exist yet.
        return m_logic != null ? m_logic.getMenuResourceId() : -1;
    }

    @Override
    public boolean supportsWideScreen() {
        return false;
    }

    @Override
    public void onPauseGuarded() {
        // Updates pause before the base pause runs and resume before the base resume runs.
        if (m_logic != null) m_logic.pauseUpdates();

        super.onPauseGuarded();
    }

    @Override
    public void onResumeGuarded() {
        if (m_logic != null) m_logic.resumeUpdates();

        super.onResumeGuarded();
    }

    @Override
    public AlertsSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // params[0] must be an AlertsTableModel; subscription(model) passes it in through
        // getOrCreateSubscription.
        return new AlertsSubscription((AlertsTableModel) params[0], key);
    }

    @Override
    public SubscriptionCallbacks subscription(AlertsTableModel model) {
        return getOrCreateSubscription(model);
    }

    @Override
    public AlertsTableModel getModel() {
        AlertsSubscription subscription = locateSubscription();
        // Null when no subscription has been located yet.
        return subscription != null ? subscription.getAlerts() : null;
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // 82 is the config menu dialog
        if (id == BaseActivityController.DIALOG_PAGE_CONFIG && dialog instanceof ConfigMenuCallback) {
            // Without a selection the position is -1, so alertNode is null and all three entries
            // are disabled; header rows, rows without an alert and alerts excluded by the
            // controller are disabled as well.
            final int position = getList().getSelectedItemPosition();

            LiveOrder alertNode = position >= 0 ? (LiveOrder) m_logic.getAdapter().getTableModel().getRow(position) : null;
            Alert alert = alertNode != null ? alertNode.getLiveOrder() : null;
            boolean canAddFromFeedback = alertNode != null && !alertNode.isHeader() && alert != null && !AlertsController.isAlertExcluded(alert);

            ConfigMenuCallback configcb = (ConfigMenuCallback) dialog;
            List<Pair<String, Boolean>> items = new ArrayList<>();
            items.add(new Pair<>(AndroidResources.getString(R.string.ACTIVATE), canAddFromFeedback && !alert.isActive()));
            items.add(new Pair<>(AndroidResources.getString(R.string.DEACTIVATE), canAddFromFeedback && alert.isActive()));
            items.add(new Pair<>(AndroidResources.getString(R.string.DELETE), canAddFromFeedback));

            configcb.onMenuItemsChanged(items);
            // True tells the caller this dialog was prepared; any other dialog gets false.
            return true;
        }

        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        m_logic.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The null check short-circuits, so without a controller the base class handles the item.
        boolean handled = m_logic != null && m_logic.onContextItemSelected(item);

        if (!handled) handled = super.onContextItemSelected(item);

        return handled;
    }

    @Override
    public List<PageConfigContext> configItemsList(){
        List<PageConfigContext> items = new ArrayList<>();

        Runnable createAlert = new Runnable() {
            @Override
            public void run() {
                m_logic.shareAlertNames();
            }
        };

        items.add(new PageConfigContext(AndroidResources.getString(R.string.CREATE_ALERT), PageConfigContext.PageConfigType.ACTION, createAlert, null, "CreateAlert"));

        Runnable activateDeactivateAlert = new Runnable() {
            @Override
            public void run() {
                // Activate and Deactivate share this action, which flips the selected alert's
                // current active flag, whichever label was chosen.
                final int position = getList().getSelectedItemPosition();
                LiveOrder alertNode = position >= 0 ? (LiveOrder) m_logic.getAdapter().getTableModel().getRow(position) : null;
                // With no row found, nothing changes and only an error with the position is
                // logged.
                if (alertNode != null) {
                    Alert alert = alertNode.getLiveOrder();
                    m_logic.updateFlag(alertNode.getRawId(), !alert.isActive());
                } else MessageUtils.logError("Failed to activate/deactivate alert since to found alert for position=" + position);
            }
        };
        items.add(new PageConfigContext(AndroidResources.getString(R.string.DEACTIVATE), PageConfigContext.PageConfigType.ACTION,
                activateDeactivateAlert, null, "Deactivate"));
        items.add(new PageConfigContext(AndroidResources.getString(R.string.ACTIVATE), PageConfigContext.PageConfigType.ACTION,
                activateDeactivateAlert, null, "Activate"));
        Runnable deleteAlert = new Runnable() {
            @Override
            public void run() {
                final int position = getList().getSelectedItemPosition();
                LiveOrder alertNode = position >= 0 ? (LiveOrder) m_logic.getAdapter().getTableModel().getRow(position) : null;
                // The selected row's raw id identifies the alert to delete.
                if (alertNode != null)
                    m_logic.deleteAlert(alertNode.getRawId());
                else MessageUtils.logError("Failed to delete alert since to found alert for position=" + position);
            }
        };
        items.add(new PageConfigContext(AndroidResources.getString(R.string.DELETE), PageConfigContext.PageConfigType.ACTION,
                deleteAlert, null, "Delete"));

        return items;
    }

}
