package app.shared.activity.orders;

/**
 * Binds the record holder to the current view and then resubscribes; this order is kept so the
 * resubscription's record feeds that view.
 */
public class ReloadRunnable implements Runnable {

    public final ReloadTask task;

    public ReloadRunnable(ReloadTask reloadTask) {
        this.task = reloadTask;
    }

    @Override
    public void run() {
        OrderSubscriptionLogic2 logic = task.owner;
        // As bindRecords: a snapshot contract feeds the snapshot view, a streaming one the order view.
        if (logic.isSnapshotMode()) {
            logic.snapshot2.setView(logic.callbacks.getSnapshotView());
        } else {
            logic.order2.setView(logic.callbacks.getOrderView());
        }
        OrderSubscriptionLogic2.accessSubscribe(task.owner);
    }

}
