/*
 * Waits for two allocation data feeds, global models and groups/profiles, and calls the subclass's
 * onAllocationReady once both flags are set. Each feed is signalled by a runnable handed to the
 * AllocationDataRequestManager. subscribe clears both flags, starts a one-shot snooze timer that
 * forces both flags on after the delay, then registers the runnables. notifyIfReady cancels the
 * timer if both feeds arrive first, and unsubscribe cancels the timer and removes both runnables.
 * The start/request/register and stop/cancel/unregister names are aliases for these two calls.
 */
package account;

import shared.app.BaseTwsPlatform;

import control.Control;

import utils.DelayedTask;
import utils.MessageUtils;

/**
 * Waits for the global models and the groups/profiles allocation data, then calls
 * {@link #onAllocationReady()}. If no response comes within the snooze delay, both
 * are treated as ready.
 */
abstract public class AccountAllocationListener {

    /**
     * Part of every log message, timer name and runnable toString, so output from different
     * listeners can be told apart.
     */
    public final String subscriptionName;

    /**
     * Set only through the private setters. subscribe clears it; the global models runnable or the
     * snooze task sets it, and subscribe sets it at once when global models are unsupported.
     */
    public boolean globalModelsReady;
    public boolean groupsReady;

    /**
     * Registered for GLOBAL_MODELS. It is kept in a final field so unsubscribe passes the very
     * same object to unSubscribe.
     */
    public final Runnable globalModelsRunnable = new Runnable () {
        @Override
        public void run() {
            setGlobalModelsReady(true);
            checkReady();
        }

        @Override
        public String toString() {
            // Includes the subscription name so each listener's runnable prints distinctly.
            return "AllocationDataGlobalModelsProfileListener.globalModelListener:" + subscriptionName;
        }
    };

    /**
     * Registered for GROUPS_PROFILES on every subscribe, whether or not global models are
     * supported.
     */
    public final Runnable groupsRunnable = new Runnable () {
        @Override
        public void run() {
            setGroupsReady(true);
            checkReady();
        }

        @Override
        public String toString() {

            return "AllocationDataGlobalModelsProfileListener.groupsAndProfilesListener:" + subscriptionName;
        }
    };

    public AccountAllocationListener (String subscriptionName) {

        this.subscriptionName = subscriptionName;
    }

    private void setGlobalModelsReady(boolean globalModelsReady) {

        this.globalModelsReady = globalModelsReady;
    }

    private void setGroupsReady(boolean groupsReady) {

        this.groupsReady = groupsReady;
    }

    private void checkReady() {
        notifyIfReady();
    }

    /**
     * Once both flags are true, every call cancels the timer and calls onAllocationReady again.
     * Only subscribe clears the flags, so a later run of either runnable repeats the notification.
     */
    public final void notifyIfReady ()
    {
        if (globalModelsReady && groupsReady)
        {
            // snoozer stays null until the first subscribe.
            if (null != snoozer) {
                snoozer.cancel ();
            }
            onAllocationReady ();
        }
    }

    public boolean isGlobalModelsReady() {
        return globalModelsReady;
    }

    public boolean isGroupsReady() {
        return groupsReady;
    }

    public abstract void onAllocationReady ();

    /**
     * Delay handed to DelayedTask.scheduleOnce before the fallback treats both halves as ready.
     */
    private static final int SNOOZE = 1000;

    /**
     * Timer from the most recent subscribe. notifyIfReady and unsubscribe cancel it.
     */
    public DelayedTask snoozer;

    public void subscribe ()
    {
        // Flags are cleared before the timer and the subscriptions start, so a new subscribe
        // always waits for fresh answers.
        setGlobalModelsReady(false);
        setGroupsReady(false);

        // Scheduled before the subscriptions, so any readiness reached from here on finds a timer
        // for notifyIfReady to cancel.
        snoozer = DelayedTask.scheduleOnce(
                "AllocationDataGlobalModelsProfileListener-" + subscriptionName + "-" + "Alloc-Snoozer",
                SNOOZE,
                new Runnable () {
                    @Override
                    public void run () {

                        MessageUtils.logError(
                                "AllocationDataGlobalModelsProfileListener.subscribe-" + subscriptionName +
                                " stopped Allocation listening since no response back too long notifying");

                        // The flag changes and the readiness check go through BaseTwsPlatform.post
                        // instead of running directly inside the timer callback.
                        BaseTwsPlatform.post(new Runnable () {
                            @Override
                            public void run() {
                                setGlobalModelsReady(true);
                                setGroupsReady(true);
                                checkReady();
                            }
                        });
                    }
                });

        AllocationDataRequestManager manager = getControl().getAllocationHolder().getRequestManager();

        // Without global model support, that half is marked ready without calling checkReady.
        // Readiness then hinges on the groups callback or the timer.
        if (getControl().getSubscriptionStore().supportsGlobalModels()) {
            manager.subscribeGlobal(AllocationDataRequestManager.RequestType.GLOBAL_MODELS, globalModelsRunnable);
        } else  {
            setGlobalModelsReady(true);
        }

        manager.subscribeGlobal(AllocationDataRequestManager.RequestType.GROUPS_PROFILES, groupsRunnable);
    }

    public void unsubscribe ()
    {
        // Both flags are left as they are; only subscribe resets them.
        if (null != snoozer) {
            snoozer.cancel();
        }

        final AllocationDataRequestManager manager = getControl().getAllocationHolder().getRequestManager();
        manager.unSubscribe(globalModelsRunnable);
        manager.unSubscribe(groupsRunnable);
    }

    // The names the order screens and allocation dialogs use.

    public void start() {
        subscribe();
    }

    public void request() {
        subscribe();
    }

    public void register() {
        subscribe();
    }

    public void stop() {
        unsubscribe();
    }

    public void cancel() {
        unsubscribe();
    }

    public void unregister() {
        unsubscribe();
    }

    /** The global models half has arrived. */
    public boolean isFirstPartLoaded() {
        return isGlobalModelsReady();
    }

    /** The groups and profiles half has arrived. */
    public boolean isSecondPartLoaded() {
        return isGroupsReady();
    }

    /**
     * Static lookup of the Control instance, which supplies the allocation holder and the
     * subscription store.
     */
    public static Control getControl() {
        return Control.getInstance();
    }
}
