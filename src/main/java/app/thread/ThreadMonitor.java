/*
 * Tracks started threads through weak references in a Vector guarded by lock, so being tracked
 * does not keep a thread from being collected. register adds an entry, logs a dump of the tracked
 * threads when the process's active thread count reaches threshold, and prunes entries once more
 * than 25 are held.
 */
package app.thread;

import java.lang.ref.WeakReference;
import java.util.Vector;

import text.AppLog;

public class ThreadMonitor {

  public final static ThreadMonitor instance = new ThreadMonitor();
  public final Object lock = new Object();
  public int threshold = 127;
  public final Vector threads = new Vector();

  public static ThreadMonitor getInstance() {
    return instance;
  }

  public final void dumpAll() {
    final WeakReference[] container;
    final int threadCount;

    synchronized (lock) {
      threadCount = threads.size();
      container = new WeakReference[threadCount];
      // The references are copied under the lock so the dump can walk a fixed snapshot. When
      // register calls this method it already holds the lock, and Java monitors are reentrant.
      threads.copyInto(container);
    }

    StringBuilder builder = new StringBuilder("....Threads dump(");
    builder.append(Thread.activeCount()).append("");

    for (int i = 0; i < threadCount; i++) {
      // The reference may already be cleared by collection, so null entries are skipped.
      Thread t = (Thread) container[i].get();
      if (t != null) {
        appendThreadInfo(t, builder);
      }
    }

    AppLog.warning(builder.toString());
  }

  public final void appendThreadInfo(Thread t, StringBuilder builder) {
    builder.append(t.getName()).append(" ").append(t.isAlive() ? "alive" : "dead")
        .append(" ").append(t.getPriority()).append("\n");
  }


  public void register(Thread newThread) {
    synchronized (lock) {
      threads.addElement(new WeakReference(newThread));

      if (Thread.activeCount() >= threshold) {
        dumpAll();
      }
      // drop collected or finished threads once the list grows
      if (threads.size() > 25) {
        for (int i = 0; i < threads.size(); i++) {
          WeakReference entry = (WeakReference)threads.elementAt(i);
          Thread checkbg = (Thread)entry.get();
          if (checkbg == null
              || !checkbg.isAlive()) {
            threads.removeElementAt(i);
            // Stepping back rechecks slot i, which now holds the element that followed the removed
            // one.
            i--;
          }
        }
      }
    }
  }

  /**
   * A byte caps the threshold at 127, the default. A value of 0 or below makes every register call
   * dump.
   */
  public void setThreshold(byte threadCountThreshold) {
    this.threshold = threadCountThreshold;
  }
}
