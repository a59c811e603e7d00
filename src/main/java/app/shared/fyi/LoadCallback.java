package app.shared.fyi;

import app.fyi.FYIManager;

import fyi.config.FyiSettingConf;
import com.raltara.ApiSession;

import feature.fyi.lib.model.FYINotification;
import feature.fyi.lib.model.IntroFyiNotification;
import feature.fyi.lib.model.InternedIdentifier;

import utils.MessageUtils;

import control.Control;

import java.util.Iterator;
import java.util.List;

/**
 * Receives the settings after a notification list update and decides which row to open before the
 * table is rebuilt.
 */
public class LoadCallback implements ApiSession {
    public final NotificationListener listener;
    public final List notifications;

    public LoadCallback(NotificationListener listener, List notifications) {
        this.listener = listener;
        this.notifications = notifications;
    }

    @Override
    public void onError(String s) {
        MessageUtils.logError(s);
    }

    @Override
    public void onDone(int i) {

    }

    @Override
    public void onResult(int totalCount, List<FyiSettingConf> confs) {
        // A pending redirect wins and is consumed once. Otherwise, only on the first load does the
        // latest unread notification get selected.
        String selectedKey = Control.getInstance().getPendingRedirect();
        if (selectedKey != null) {
            Control.getInstance().setPendingRedirect(null);
        } else {
            if (listener.model.getListener() != null) {
                // Assumes the model's controller is a BaseFyiTableModelAdapter; any other
                // controller type throws ClassCastException.
                BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) listener.model.getListener();
                if (adapter.isLoading()) {
                    selectedKey = findLatestUnreadKey(notifications);
                    adapter.setLoading(false);
                }
            }
        }

        if (selectedKey != null) {
            listener.model.setSelectedKey(selectedKey);
            listener.model.setRowState(FyiTableRow.FyiRowState.OPENED);
        }

        if (listener.model.getRowState().isOpened()){
            for (int i = notifications.size() - 1; i >= 0 ; i--) {
                FYINotification n = (FYINotification) notifications.get(i);
                if (n.getKey().equals(FyiListTableModel.peekSelectedKey(listener.model))) {
                    InternedIdentifier identifier = n.getType();
                    final FyiSettingConf conf = FYIManager.findConfig(confs, identifier.getCode());
                    // An opened row whose type is not the intro notification and has choice turned
                    // off needs its detail disclaimer first. The table is then built from
                    // ChoiceCallback instead, so this method returns before refreshTable.
                    if (identifier != IntroFyiNotification.introNotification.identifier() && !conf.isChoiceEnabled()) {
                        final FYIManager fm = FyiListTableModel.notificationManagerOf();
                        if (fm != null) {
                            fm.requestDetailAction(
                                    identifier,
                                    new ChoiceCallback(this, identifier, confs, i));
                        }
                        return;
                    }
                    break;
                }
            }
        }

        listener.refreshTable(confs, notifications);
    }

    /**
     * Returns the key of the newest unread notification, or null when there are none. If two share
     * a date, the first one in the list wins.
     */
    public final String findLatestUnreadKey(List notifications) {
        if (notifications.isEmpty()) {
            return null;
        }
        FYINotification latest = null;
        Iterator nIt = notifications.iterator();
        while (nIt.hasNext()) {
            FYINotification n = (FYINotification) nIt.next();
            if (!n.isRead() && (latest == null || n.getDate().after(latest.getDate()))) {
                latest = n;
            }
        }
        return latest != null ? latest.getKey() : null;
    }
}
