/*
 * Runs on the UI thread when one notification changes. Each row whose wrapped notification equals
 * the updated one is refreshed through matchesFilter, using the choice flag from the settings list
 * for that type. The placeholder is taken off during the scan and appended again afterwards,
 * followed by one change event.
 */
package app.shared.fyi;

import feature.fyi.lib.model.FYINotification;
import feature.fyi.lib.model.InternedIdentifier;

import java.util.List;

public class UpdateRowRunnable implements Runnable {
    public final NotificationListener listener;
    public final FYINotification updated;
    public final List configs;

    public UpdateRowRunnable(NotificationListener listener, final FYINotification updated, List configs) {
        this.listener = listener;
        this.updated = updated;
        this.configs = configs;
    }

    @Override
    public void run() {
        FyiListTableModel.removePlaceholderRowFor(listener.model);
        for (FyiTableRow row : (Iterable<FyiTableRow>) listener.model.getItems()) {
            FYINotification n = row.getNotification().getNotification();
            InternedIdentifier type = n.getType();
            // The type check comes first, so the choice flag is looked up for every row of the
            // same type, even rows that then fail the equality check.
            if (type.equals(updated.getType())){
                boolean choiceEnabled = listener.isChoiceEnabled(type, configs);
                if (n.equals(updated)){
                    row.matchesFilter(updated, choiceEnabled);
                }
            }
        }

        FyiListTableModel.addPlaceholderRowFor(listener.model);
        listener.model.notifyDataChanged();
    }
}
