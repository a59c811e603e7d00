package app.shared.activity.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * State host whose subclasses react to attach/detach of activities and fragment hosts and to the
 * start/stop of their data (startState/stopState), and that keeps tasks waiting for an activity to show them.
 */
public abstract class ActivityHost extends ActivityStateHost {

    private final List<DelayedTask> delayedTasks = new ArrayList<>();

    public ActivityHost(Activity activity) {
        super(activity);
    }

    public ActivityHost(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public ActivityHost(BaseSubscription.SubscriptionKey key, boolean register) {
        super(key, register);
    }

    /** Hook: the activity no longer shows this host (called from the unbind, so it does not unbind again). */
    @Override
    public void detachActivity(Activity activity) {
    }

    /**
     * Hook: the fragment no longer shows this host (onFragmentUnbound). The subclasses name the
     * fragment hooks this way round: attachHost drops the fragment (QuotesSubscription, ConverterActivity2),
     * detachHost takes it (ContractDetailsSubscription.attachToActivityBase, CymeRexFragmentSubscription).
     */
    public void attachHost(app.activity.base.ActivityHost host) {
    }

    /** Hook: a fragment now shows this host (onFragmentBinding). */
    public void detachHost(app.activity.base.ActivityHost host) {
    }

    @Override
    public void onActivityBinding(Activity activity) {
        // attachActivity (BaseSubscription's hook) has run just before, from bind
        runDelayedTasks();
    }

    @Override
    public void onActivityUnbound(Activity activity) {
        detachActivity(activity);
    }

    @Override
    public void onFragmentBinding(app.activity.base.ActivityHost fragment) {
        detachHost(fragment);
        runDelayedTasks();
    }

    @Override
    public void onFragmentUnbound(app.activity.base.ActivityHost fragment) {
        attachHost(fragment);
    }

    /** Gives each waiting task a chance to run, priority tasks first. */
    public void runDelayedTasks() {
        List<DelayedTask> tasks;
        synchronized (delayedTasks) {
            tasks = new ArrayList<>(delayedTasks);
        }
        for (DelayedTask task : tasks) {
            task.runWhenActive();
        }
    }

    public void cancelDelayedTasks() {
        List<DelayedTask> tasks;
        synchronized (delayedTasks) {
            tasks = new ArrayList<>(delayedTasks);
            delayedTasks.clear();
        }
        for (DelayedTask task : tasks) {
            task.onCancelled();
        }
    }

    /**
     * A task that waits until an activity is bound: runWhenActive is called at each bind (and by
     * runDelayedTasks) until the task calls complete().
     */
    public abstract class DelayedTask {
        public final boolean asPriority;

        public DelayedTask(boolean asPriority) {
            this.asPriority = asPriority;
            synchronized (delayedTasks) {
                if (asPriority) {
                    delayedTasks.add(0, this);
                } else {
                    delayedTasks.add(this);
                }
            }
        }

        public abstract void runWhenActive();

        public abstract void onCancelled();

        public void complete() {
            synchronized (delayedTasks) {
                delayedTasks.remove(this);
            }
        }

        public void cancel() {
            complete();
            onCancelled();
        }

        public boolean isPending() {
            synchronized (delayedTasks) {
                return delayedTasks.contains(this);
            }
        }
    }
}
