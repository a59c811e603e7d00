package utils;

import threads.BaseWorkerThread;
import java.util.Enumeration;
import java.util.Vector;

public abstract class WorkerThreadBase {
  public class WorkerThread extends BaseWorkerThread {
    public WorkerThread(String name) {
      super(name);
    }

    @Override
    public void onError(Throwable exceptionHandler) {
      onUncaughtError(this, exceptionHandler);
    }

    @Override
    public void runLoop() {
      // Exits when the thread is no longer running or when interrupted while waiting.
      while (isAlive()) {
        if (!isRunning()) {
          break;
        }

        synchronized (getLock(WorkerThreadBase.this)) {
          try {
            // Waits only while nothing is pending; a notify from enqueue wakes it.
            if (TaskQueue.getPending(getQueue(WorkerThreadBase.this)).size() == 0) {
              getLock(WorkerThreadBase.this).wait();
            }

            // The swap happens under the worker lock so enqueue cannot add to a buffer while it is
            // moved.
            getQueue(WorkerThreadBase.this).swapBuffers();
          }
          catch (InterruptedException outerException) {
            return;
          }
        }

        // Tasks run outside the worker lock, so new tasks can be enqueued while a batch runs.
        getQueue(WorkerThreadBase.this).runQueued();
      }
    }
  }

  // Double-buffered queue: tasks are added to one buffer while the other is run.
  public static class TaskQueue {
    public Vector current = new Vector();
    public Vector next = new Vector();
    public final Object lock = new Object();

    public static Vector getPending(TaskQueue taskQueue) {
      return taskQueue.current;
    }

    public void add(Runnable r) {
      current.addElement(r);
    }

    /**
     * Each task runs in turn; any task taking more than 500 ms is logged with its duration.
     */
    public final void runAll(Vector taskQueue) {
      if (!taskQueue.isEmpty()) {
        Runnable task;
        Enumeration tasks = taskQueue.elements();
        long startTime;

        try {
          while (tasks.hasMoreElements()) {
            task = (Runnable) tasks.nextElement();
            startTime = System.currentTimeMillis();
            task.run();
            long elapsed = System.currentTimeMillis() - startTime;

            if (elapsed > 500) {
              MessageUtils.logWithFlag("....Task executed in " + elapsed + " ms.... " + task, true);
            }
          }
        } finally {
          // The buffer is cleared after the tasks ran, also when a task throws.
          taskQueue.removeAllElements();
        }
      }
    }

    /**
     * Runs what was already swapped, then moves pending tasks over (under swapLock, the worker's
     * lock that enqueue and the worker thread swap under) and runs those as well.
     */
    public void drainQueue(Object swapLock) {
      runQueued();
      synchronized (swapLock) {
        swapBuffers();
      }
      runQueued();
    }

    public void runQueued() {
      synchronized (lock) {
        runAll(next);
      }
    }

    public Object getLock() {
      return lock;
    }

    public void swapBuffers() {
      Vector tmp = current;
      current = next;
      next = tmp;
    }
  }

  public TaskQueue queue = new TaskQueue();
  public final Thread workerThread;
  public final Object lock = new Object();

  public WorkerThreadBase(String workerName) {
    workerThread = new WorkerThread(workerName);
  }

  public static Object getLock(WorkerThreadBase base) {
    return base.lock;
  }

  public static TaskQueue getQueue(WorkerThreadBase base) {
    return base.queue;
  }

  public boolean isCurrentThread() {
    return workerThread == Thread.currentThread();
  }

  public void flush() {
    queue.drainQueue(lock);
  }

  /** An error a task threw on the worker thread; by default handed to onUncaughtException. */
  public void onUncaughtError(Thread thread, Throwable throwable) {
    onUncaughtException(thread, throwable);
  }

  /** Logs the error; subclasses may hand it on. */
  public void onUncaughtException(Thread thread, Throwable throwable) {
    MessageUtils.logErrorWithCause("Uncaught error on " + thread.getName(), throwable);
  }

  public void start() {
    workerThread.start();
  }

  public Object getLockObject() {
    return lock;
  }

  public Object getQueueLock() {
    return queue.getLock();
  }

  /**
   * Adding and notifying share one lock with the worker's check-and-wait, so a wake-up is not
   * lost.
   */
  public final void enqueue(Runnable runnable) {
    synchronized (this.lock) {
      this.queue.add(runnable);
      this.lock.notify();
    }
  }

  public void interruptThread() {
    workerThread.interrupt();
  }
}
