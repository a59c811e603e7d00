package threads;

import text.FlagSet;

/**
 * A worker thread whose work is given either as a Runnable or by overriding one of its work
 * methods: runTask(), doWork(), runLoop() or senderLoop(). Each of them runs the next by default,
 * and the last runs the Runnable. A completion (addCompletion) gets its bits when the work ends.
 */
public class BaseWorkerThread extends app.thread.BaseWorkerThread {

    private final Object completionLock = new Object();
    private FlagSet completion;
    private long completionBits;
    private boolean finished;

    public BaseWorkerThread(Runnable runnable, String name) {
        super(runnable, name);
    }

    public BaseWorkerThread(String name) {
        super(name);
    }

    @Override
    public void runTask() {
        try {
            doWork();
        } finally {
            complete();
        }
    }

    public void doWork() {
        runLoop();
    }

    public void runLoop() {
        senderLoop();
    }

    public void senderLoop() {
        super.runTask();
    }

    /**
     * Sets the bits on the completion once the work has ended (at once when it has already ended
     * or never started).
     */
    public void addCompletion(FlagSet callback, long bits) {
        boolean now;
        synchronized (completionLock) {
            completion = callback;
            completionBits = bits;
            now = finished || !isAlive();
        }
        if (now) {
            complete();
        }
    }

    private void complete() {
        FlagSet callback;
        long bits;
        synchronized (completionLock) {
            finished = true;
            callback = completion;
            bits = completionBits;
            completion = null;
        }
        if (callback != null) {
            callback.addFlags(bits);
        }
    }
}
