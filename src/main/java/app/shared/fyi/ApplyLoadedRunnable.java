/*
 * Runs on the UI thread to add a batch of loaded notifications to the table. It skips any
 * notification that already has a row, and it attaches the disclaimer text only to the
 * notification at the given position. Rows are inserted without per-row refreshes. The placeholder
 * row comes off first and goes back at the end, and the table gets one change event.
 */
package app.shared.fyi;

import feature.fyi.lib.model.FYINotification;

import app.shared.ui.table.TableController;

import java.util.List;

public class ApplyLoadedRunnable implements Runnable {
    public final NotificationListener listener;
    public final List notifications;
    public final String extra;
    public final int index;
    public final List configs;

    public ApplyLoadedRunnable(NotificationListener listener, List notifications, String extra, int index, List configs) {
        this.listener = listener;
        this.notifications = notifications;
        this.extra = extra;
        this.index = index;
        this.configs = configs;
    }

    @Override
    public void run() {
        FyiListTableModel.removePlaceholderRowFor(listener.model);

        // A negative index, as passed by refreshTable, never equals i, so no row gets the extra
        // text.
        for (int i = 0; i < notifications.size(); i++) {
            final FYINotification n = (FYINotification) notifications.get(i);
            if (!listener.containsRow(n)) {
                if (extra != null && i == index) {
                    listener.addNotificationRow(n, false, configs, extra);
                } else {
                    listener.addNotificationRow(n, false, configs, null);
                }
            }
        }

        // Clears the adapter's pending expand once the new rows are in, when the controller is the
        // FYI adapter.
        final TableController factory = listener.model.getListener();
        if (factory instanceof BaseFyiTableModelAdapter) {
            ((BaseFyiTableModelAdapter) factory).resetPendingExpand();
        }

        FyiListTableModel.addPlaceholderRowFor(listener.model);
        // One event covers all inserts, since each row was added with refresh set to false.
        listener.model.notifyDataChanged();
    }
}
