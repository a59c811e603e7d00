/*
 * A worker whose runTask runs doWork and then always calls finish, even if doWork throws. finish
 * reads the FlagSet and deadline set by schedule under lock, adds the deadline as flags, then
 * calls onFinished. schedule on a thread that is not alive runs finish at once in the caller's
 * thread.
 */
package app.thread;

import text.FlagSet;

public abstract class TimedWorker extends BaseWorkerThread {

  public final Object lock = new Object();
  public volatile FlagSet callback;
  public volatile long deadline;

  public TimedWorker(String threadName) {
    super(threadName);
  }

  public abstract void doWork();

  public void onFinished() {
  }

  @Override public final void runTask() {
    try {
      doWork();
    } finally {
      finish();
    }
  }

  public final void finish() {
    FlagSet flagSet;
    synchronized (lock) {
      flagSet = callback;
    }
    if (flagSet != null) {
      flagSet.addFlags(deadline);
    }

    onFinished();
  }

  public void schedule(FlagSet timer, long deadline) {
    synchronized (lock) {
      callback = timer;
      this.deadline = deadline;
    }
    // a thread that is not running reports at once
    if (!isAlive()) {
      finish();
    }
  }
}
