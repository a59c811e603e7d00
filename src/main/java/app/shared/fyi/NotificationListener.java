/*
 * Receives FYI manager callbacks for one table model and turns each into a runnable posted with
 * runOnUi, so every table change happens on the UI thread. Loaded settings update selection flags,
 * a single notification updates matching rows, and a clear removes the placeholder. A non-empty
 * updated list is fetched in full through the manager, and LoadCallback then feeds the result back
 * through applyLoadedNotifications. An empty or null list shows the empty state. The helper
 * methods are what those runnables use to read and change rows.
 */
package app.shared.fyi;

import app.fyi.FYIManager;
import app.fyi.FyiCallback;
import app.fyi.FyiNotificationItem;

import fyi.config.FyiSettingConf;

import feature.fyi.lib.model.FYINotification;
import feature.fyi.lib.model.InternedIdentifier;

import text.CoreUtils;

import java.util.Iterator;
import java.util.List;

public class NotificationListener implements FyiCallback {

    public final FyiListTableModel model;

    public NotificationListener(FyiListTableModel model){
        this.model = model;
    }

    @Override
    public void onListLoaded(List settings) {
        model.runOnUi(new ApplySettingsRunnable(this, settings));
    }

    @Override
    public void onNotification(FYINotification n, List settings) {
        model.runOnUi(new UpdateRowRunnable(this, n, settings));
    }

    @Override
    public void onCountChanged(int n) {

    }

    @Override
    public void onClear() {
        model.runOnUi(new RefreshDoneRunnable(this));
    }

    @Override
    public void onListUpdated(List notifications) {
        // If the manager is absent, a non-empty list is dropped and the empty state isn't shown
        // either.
        if (notifications != null && !notifications.isEmpty()) {
            final FYIManager fm = FyiListTableModel.notificationManagerOf();
            if (fm != null) {
                fm.fetchAll(new LoadCallback(this, notifications));
            }
        } else {
            model.runOnUi(new ShowEmptyRunnable(this));
        }

    }

    /**
     * Returns the flag of the first setting whose type equals the identifier, or false when none
     * matches.
     */
    public final boolean isChoiceEnabled(InternedIdentifier identifier, List settings) {
        Iterator setIt = settings.iterator();
        while (setIt.hasNext()) {
            final FyiSettingConf setting = (FyiSettingConf) setIt.next();
            if (setting.getType().equals(identifier)) {
                return setting.isChoiceEnabled();
            }
        }
        return false;
    }

    /**
     * Matches on the wrapped notification with objectsEqual, so duplicates already in the table
     * are not added twice.
     */
    public final boolean containsRow(FYINotification n) {
        Iterator rowIt = model.getItems().iterator();
        while (rowIt.hasNext()) {
            if (CoreUtils.objectsEqual(((FyiTableRow) rowIt.next()).getNotification().getNotification(), n)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without a config, the row is selected, choice-enabled and not changeable. With a config that
     * isn't changeable, the row is still selected whatever the config says. Only a changeable
     * config supplies its own selected value. For example, a changeable config with selected false
     * gives a row that is unselected.
     */
    public final void addNotificationRow(FYINotification n, boolean refresh, List settings, String extra) {
        final FyiSettingConf conf = FYIManager.findConfig(settings, n.getType().getCode());
        final boolean hasConfig = conf != null;
        final boolean canChange = hasConfig ? conf.isChangeable() : false;
        final boolean isSelected = canChange ? conf.isSelected() : true;
        final boolean isChoiceEnabled = hasConfig ? conf.isChoiceEnabled() : true;
        final FyiTableRow row = new FyiTableRow(new FyiNotificationItem(n, isSelected, isChoiceEnabled, canChange), hasConfig);
        if (extra != null) {
            row.getNotification().setExtra(extra);
        }
        FyiListTableModel.insertRowSortedFor(model, row);
        if (refresh) {
            model.notifyDataChanged();
        }
    }

    /**
     * Index -1 matches no list position, so no row receives extra text.
     */
    public final void refreshTable(List settings, List notifications) {
        applyLoadedNotifications(settings, notifications, -1, null);
    }

    public final void applyLoadedNotifications(List settings, List notifications, int index, String extra) {
        model.runOnUi(new ApplyLoadedRunnable(this, notifications, extra, index, settings));
    }
}
