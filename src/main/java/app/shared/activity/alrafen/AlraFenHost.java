package app.shared.activity.alrafen;

import app.alrafen.ui.AlraFenView;

import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.ActivityStateHost.MessageDialogState;
import app.shared.activity.base.ActivityStateHost.ProgressDialogState;

/**
 * Host that gives the book trader model its view, dialogs, close action and update time.
 */
public interface AlraFenHost {
    AlraFenView getView();

    AlraFenTableModel getTableModel();

    /**
     * Time in milliseconds; zero is written on dismiss.
     */
    long getLastUpdate();

    void setLastUpdate(long millis);

    MessageDialogState getMessageDialog();

    AlraFenPresenter.AlraFenMenu getMenu();

    Runnable getCloseAction();

    ProgressDialogState getRowPanel();

    ActivityStateHost getStateHost();

    /** Time (ms) of the user's last touch on the book; the panel holds its auto-scroll for 5 s after it. */
    long getLastInteraction();

    void setLastInteraction(long time);
}
