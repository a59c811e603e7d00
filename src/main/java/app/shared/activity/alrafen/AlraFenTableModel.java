/*
 * Connects AlraFenLogic to the screen; the logic is built with this object as its view, and each
 * callback becomes a call on the host's row progress panel, confirm menu, message dialog or view.
 * Starting or reloading shows the progress panel and clears it at once if the logic already has
 * order rules; showLoading also clears it. A Canceled failure schedules a resubscription on a
 * Timer. An AtomicBoolean lets only one resubscription be pending at a time, and when it runs it
 * asks the state host to resubscribe everything.
 */
package app.shared.activity.alrafen;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import app.alrafen.ui.AlraFenAdapter;
import app.alrafen.ui.AlraFenView;

import app.order.OrderViewModel;

import shared.app.BaseTwsPlatform;
import app.shared.ui.table.RecordTableModel;

import style.StyleSpec;

import utils.BaseLogger;
import utils.StringVector;

/**
 * Table model that drives AlraFenLogic and turns its callbacks into host dialog and view calls.
 */
public class AlraFenTableModel extends RecordTableModel implements app.order.AlraFenView {
    /**
     * Passed to the message dialog when the screen should stay open, so the dialog always gets a
     * non-null action.
     */
    private static final Runnable noOpAction = () -> noOp();

    public static void noOp() {
    }

    private final AlraFenHost host;
    private final AlraFenLogic logic;

    /**
     * True from scheduling until the timer task has posted its reset, so repeated Canceled
     * failures in that window are ignored.
     */
    private final AtomicBoolean resubscribing = new AtomicBoolean();
    private final BaseLogger logger = new BaseLogger("AlraFenTableModel");
    /**
     * Kept after the first schedule so later failures wait longer; cancelResubscribe drops it, and
     * the next failure again waits 500 ms.
     */
    private Timer resetTimer;

    public AlraFenTableModel(AlraFenHost host, String initialUnderlyingConidEx) {
        super(null);
        this.host = host;
        this.logic = new AlraFenLogic(initialUnderlyingConidEx, this, this);
    }

    @Override
    public void refreshRows(int[] tableRows) {
        // The listener must be a AlraFenAdapter or this cast throws.
        AlraFenAdapter adapter = (AlraFenAdapter) getListener();
        if (adapter != null) {
            adapter.notifyRowsChanged(tableRows);
        }
    }

    @Override
    public String getModelName() {
        return "AlraFenTableModel";
    }

    @Override
    public void onClose() {
        // The progress panel stays up until refreshTable clears the row panel's state.
        host.getRowPanel().showProgress();
        logic.start();
        if (logic.getOrderRules() != null) {
            refreshTable();
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        logic.close();
    }

    @Override
    public void showFailure(AlraFenLogic.FailReason reason) {
        // Other failure reasons are ignored here.
        if (reason == AlraFenLogic.FailReason.Canceled) {
            host.getStateHost().setMessageShown(false);
            BaseTwsPlatform.runLater(() -> scheduleResubscribe());
        }
    }

    @Override
    public Context getHostContext() {
        AlraFenView btView = host.getView();
        return btView != null ? btView.getActivity() : null;
    }

    @Override
    public void showLoading() {
        refreshTable();
    }

    @Override
    public OrderViewModel createOrderModel(StyleSpec rowStyle) {
        return new OrderViewModel(rowStyle);
    }

    @Override
    public void showMessage(String message, StringVector rows) {
        host.getMenu().showRows(message, rows);
    }

    public void cancelResubscribe() {
        this.resubscribing.set(false);
        if (this.resetTimer != null) {
            this.resetTimer.cancel();
            this.resetTimer = null;
        }
    }

    public final void scheduleResubscribe() {
        Timer timer = this.resetTimer;
        logger.log(String.format("Cancelled request %s", timer == null ? "first time" : "repeatable"), true);
        // For example, the first Canceled failure waits 500 ms; once a timer exists, each later
        // one waits 3000 ms.
        long delay = (timer == null) ? 500 : 3000;
        if (timer == null) {
            timer = new Timer();
        }

        if (!resubscribing.getAndSet(true)) {
            timer.schedule(new TimerTask() {
                public final void clearResubscribing() {
                    resubscribing.set(false);
                }

                @Override
                public void run() {
                    // Runs on the timer thread, so the actual resubscribe and the flag reset are
                    // both posted back through runLater.
                    resubscribe();
                    BaseTwsPlatform.runLater(() -> clearResubscribing());
                    logger.log("Resubscribed after Cancelled request error.", true);
                }
            }, delay);
        } else {
            logger.log("Ignored next Cancelled error since already running.", true);
        }
        this.resetTimer = timer;
    }

    public final void refreshTable() {
        host.getStateHost().clearStateAndNotify(host.getRowPanel());
    }


    public final void refreshSubscriptions() {
        host.getStateHost().resubscribeAll();
    }

    @Override
    public void recenterTable(int center) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                AlraFenView btView = host.getView();
                if (btView != null) {
                    btView.recenterTable(center);
                }
            }
        });
    }


    @Override
    public void showError(String message) {
        boolean close = true;
        AlraFenView btView = host.getView();
        // The screen closes unless a view exists and says it should stay open on error.
        if (btView != null && !btView.closeScreenWhenError()) {
            close = false;
        }
        host.getMessageDialog().showWith(message, close ? host.getCloseAction() : noOpAction);
    }


    @Override
    public void dismiss() {
        host.setLastUpdate(0);
    }

    public AlraFenLogic getLogic() {
        return logic;
    }

    public final void resubscribe() {
        BaseTwsPlatform.runLater(() -> refreshSubscriptions());
    }

    public void reloadTable() {
        host.getRowPanel().showProgress();
        logic.reload();
        // Same sequence as onClose, but it reloads the logic instead of starting it.
        if (logic.getOrderRules() != null) {
            refreshTable();
        }
    }

}
