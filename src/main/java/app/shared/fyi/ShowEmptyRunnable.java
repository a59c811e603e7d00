package app.shared.fyi;

/**
 * Runs on the UI thread when the update list is empty and switches the table to its empty state.
 */
public class ShowEmptyRunnable implements Runnable {
    public final NotificationListener listener;

    public ShowEmptyRunnable(NotificationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.model.applyEmptyStatus(FyiListTableModel.EmptyStatus.NO_NOTIFICATIONS);
        listener.model.notifyDataChanged();
    }
}
