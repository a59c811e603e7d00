/*
 * Runs on the UI thread to copy the selected flag from a settings list onto the rows already in
 * the table. Each row takes the flag from the first setting whose type equals its notification's
 * type. Rows with no matching setting keep their current flag.
 */
package app.shared.fyi;

import fyi.config.FyiSettingConf;

import feature.fyi.lib.model.InternedIdentifier;

import text.CoreUtils;

import java.util.Iterator;
import java.util.List;

public class ApplySettingsRunnable implements Runnable {
    public final NotificationListener listener;
    public final List settings;

    public ApplySettingsRunnable(NotificationListener listener, List settings) {
        this.listener = listener;
        this.settings = settings;
    }

    @Override
    public void run() {
        // Removed so the loop sees only notification rows; it is appended again after the loop so
        // it stays last.
        FyiListTableModel.removePlaceholderRowFor(listener.model);

        for (FyiTableRow row : (Iterable<FyiTableRow>) listener.model.getItems()) {
            InternedIdentifier key = row.getNotification().getType();

            Iterator setIt = settings.iterator();
            while (setIt.hasNext()) {
                final FyiSettingConf setting = (FyiSettingConf) setIt.next();
                // Uses objectsEqual, so a null row type matches a setting with a null type.
                if (CoreUtils.objectsEqual(key, setting.getType())) {
                    row.getNotification().setSelected(setting.isSelected());
                    break;
                }
            }
        }

        FyiListTableModel.addPlaceholderRowFor(listener.model);
        listener.model.notifyDataChanged();
    }
}
