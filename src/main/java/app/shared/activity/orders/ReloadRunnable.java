package app.shared.activity.orders;

/**
 * Gives the view a fresh mid-price loader and then resubscribes; this order is kept so the
 * resubscription feeds the new loader.
 */
public class ReloadRunnable implements Runnable {

    public final ReloadTask task;

    public ReloadRunnable(ReloadTask reloadTask) {
        this.task = reloadTask;
    }

    @Override
    public void run() {
        OrderSubscriptionLogic2 logic = task.owner;
        logic.orderView.setMidPriceLoader(OrderSubscriptionLogic2.getMidPriceLoaderOf(logic));
        OrderSubscriptionLogic2.accessSubscribe(task.owner);
    }

}
