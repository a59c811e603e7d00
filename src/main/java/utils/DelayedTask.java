package utils;

import app.thread.BaseWorkerThread;

/**
 * Worker thread that sleeps delayMillis, then runs the task once or repeatedly every periodMillis.
 */
public class DelayedTask extends BaseWorkerThread {

    /**
     * Time period (in milliseconds) to wait before execution
     */
    public final long delayMillis;

    /**
     * Period (in milliseconds) between two successive executions of the task<br>
     * If {@code 0} task is executed once
     */
    public final long periodMillis;

    public final Runnable task;

    /**
     * Create an instance of <i>timer</i> thread with name provided by {@code taskName}
     */
    public DelayedTask(String taskName, long delayMillis, long periodMillis, Runnable task) {
        super(taskName);
        this.delayMillis = delayMillis;
        this.periodMillis = periodMillis;
        this.task = task;
    }

    /**
     * @see #DelayedTask(String, long, long, Runnable)
     */
    public static DelayedTask scheduleOnce(String taskName, long delayMillis, Runnable task) {
        DelayedTask delayedTask = new DelayedTask(taskName, delayMillis, 0, task);
        delayedTask.start();
        return delayedTask;
    }

    /**
     * @see #DelayedTask(String, long, long, Runnable)
     */
    public static DelayedTask schedulePeriodic(String taskName, long delayMillis, long periodMillis, Runnable task) {
        DelayedTask delayedTask = new DelayedTask(taskName, delayMillis, periodMillis, task);
        delayedTask.start();
        return delayedTask;
    }

    /** Same as scheduleOnce. */
    public static DelayedTask schedule(String taskName, long delayMillis, Runnable task) {
        return scheduleOnce(taskName, delayMillis, task);
    }

    /** Same as schedulePeriodic. */
    public static DelayedTask schedule(String taskName, long delayMillis, long periodMillis, Runnable task) {
        return schedulePeriodic(taskName, delayMillis, periodMillis, task);
    }

    /** Same as scheduleOnce. */
    public static DelayedTask runLater(String taskName, long delayMillis, Runnable task) {
        return scheduleOnce(taskName, delayMillis, task);
    }

    @Override
    public void runTask() {
        try {
            // An interrupt during the first delay ends the thread before the task ever runs.
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            if (MessageUtils.hasExtLog()) MessageUtils.logInfo("Timer " + this.getName() + " interrupted");

            // Interrupted during delay, stop execution
            return;
        }

        // Keeps looping only while the thread is alive and the base class reports it running.
        while (isAlive() && isRunning()) {
            try {
                task.run();
            } catch (Throwable e) {
                MessageUtils.logErrorWithCause("Error execution timer " + this.getName() + " task: " + AsyncLogger.describe(e), e);
            }

            // A period of 0 means run once and exit.
            if (periodMillis == 0L) {
                break;
            }

            try {
                Thread.sleep(periodMillis);
            } catch (InterruptedException e) {
                if (MessageUtils.hasExtLog()) MessageUtils.logInfo("Timer " + this.getName() + " interrupted");
                return;
            }
        }
    }

    /**
     * Cancelling works only through interruption; a task already running completes its current run
     * first.
     */
    public void cancel() {
        if (isAlive()) {
            this.interrupt();
        }
    }
}
