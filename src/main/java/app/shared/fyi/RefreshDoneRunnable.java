package app.shared.fyi;

/**
 * Runs on the UI thread after a clear. It removes the placeholder and doesn't add it back.
 */
public class RefreshDoneRunnable implements Runnable {
    public final NotificationListener listener;

    public RefreshDoneRunnable(NotificationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        FyiListTableModel.removePlaceholderRowFor(listener.model);
        listener.model.notifyDataChanged();
    }
}
