/*
 * A thread that registers itself with ThreadMonitor and sets running when started; interrupt
 * clears running. run always goes through runTask, and any Throwable from it is logged and then
 * passed to onError. Subclasses override runTask and onError instead of run.
 */
package app.thread;

import text.AppLog;

public class BaseWorkerThread extends Thread {
  public volatile boolean running;
  public Runnable target;

  public BaseWorkerThread(Runnable runnable, String s) {
    super(runnable, s);
    target = runnable;
  }

  /**
   * target stays null here, so the default runTask does nothing unless a subclass overrides it.
   */
  public BaseWorkerThread(String s) {
    super(s);
  }

  @Override public void interrupt() {
    running = false;
    super.interrupt();
  }

  @Override public final void run() {
    try {
      runTask();
    } catch (Throwable t) {
      AppLog.errorWithCause("Uncaught error: " + AppLog.describeError(t), t);
      onError(t);
    }
  }

  @Override public void start() {
    ThreadMonitor.getInstance().register(this);
    running = true;
    super.start();
  }

  public boolean isRunning() {
    return running;
  }

  public void onError(Throwable t) {
  }

  public void runTask() {
    Runnable task = target;
    if (task != null) {
      task.run();
    }
  }

  @Override public String toString() {
    return "ThreadDumpable[name=" + getName() + ", target=" + target + "]";
  }
}
