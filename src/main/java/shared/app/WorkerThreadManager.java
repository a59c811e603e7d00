package shared.app;

import utils.MessageUtils;
import utils.WorkerThreadBase;

/**
 * Owns the one background worker of the app: initWorker starts it (from TwsPlatform.initPlatform),
 * getWorker returns it for posting tasks, shutdownWorker stops it at teardown. Tasks run in the
 * order they were posted.
 */
public final class WorkerThreadManager {

    /** The worker thread; post and execute both queue the task. */
    public static class Worker extends WorkerThreadBase {
        public Worker(String name) {
            super(name);
        }

        public void post(Runnable task) {
            enqueue(task);
        }

        public void execute(Runnable task) {
            enqueue(task);
        }

        @Override
        public void onUncaughtError(Thread thread, Throwable throwable) {
            MessageUtils.logErrorWithCause("Worker thread error in " + thread.getName() + ": " + throwable, throwable);
        }
    }

    private static final WorkerThreadManager INSTANCE = new WorkerThreadManager();
    private static volatile Worker s_worker;

    private WorkerThreadManager() {
    }

    public static WorkerThreadManager getInstance() {
        return INSTANCE;
    }

    public static synchronized void initWorker() {
        if (s_worker == null) {
            s_worker = new Worker("aTws worker");
            s_worker.start();
        }
    }

    /** The worker; started on first use if initWorker has not run yet. */
    public static Worker getWorker() {
        Worker worker = s_worker;
        if (worker == null) {
            initWorker();
            worker = s_worker;
        }
        return worker;
    }

    public static void postToWorker(Runnable task) {
        getWorker().post(task);
    }

    /** Static form used by some callers; same as postToWorker. */
    public static void post(Runnable task) {
        getWorker().post(task);
    }

    public static synchronized void shutdownWorker() {
        if (s_worker != null) {
            s_worker.interruptThread();
            s_worker = null;
        }
    }

    /** The worker thread was started and not shut down. */
    public synchronized boolean isActive() {
        return s_worker != null;
    }
}
