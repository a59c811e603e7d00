/*
 * Runs a debug ping loop on a background thread and shows its latency stats and status text in the
 * DebugActivity's GalmeRia fragment. startPinging resets the stats, bumps a session counter and
 * starts the thread if needed. On each loop pass while active, the thread sends a HeartbeatMessage
 * through Control and records the round trip when the reply arrives. Stats and status travel
 * through postStats and postStatus to sendStats and sendStatus, which hop to the UI thread only
 * when an activity is attached. On unsubscribe the thread is interrupted and replaced by an
 * unstarted copy that keeps its settings.
 */
package app.galmeria;

import android.app.Activity;

import fix.message.ActionContext;

import app.client.SubscriptionManager;

import app.command.ResponseHandler;

import control.Control;

import java.util.concurrent.atomic.AtomicBoolean;

import app.misc.HeartbeatMessage;

import app.activity.debug.DebugActivity;
import app.shared.activity.base.BaseSubscription;

import utils.MessageUtils;

/**
 * Registers itself with SubscriptionManager on construction and owns a ping thread, started on
 * first setInterval and replaced on unsubscribe.
 */
public class GalmeRiaSubscription extends BaseSubscription {
  public PingThread pingThread;

  public GalmeRiaSubscription() {
    super(SubscriptionManager.debugKey);

    pingThread = new PingThread();
    SubscriptionManager.addSubscription(this);
  }

  /**
   * The static post and show helpers let the ping thread and the UI runnables reach this
   * subscription and the fragment.
   */
  public static void postStats(GalmeRiaSubscription galmeRiaSubscription, PingStats stats) {
    galmeRiaSubscription.sendStats(stats);
  }

  public static void postStatus(GalmeRiaSubscription galmeRiaSubscription, String status) {
    galmeRiaSubscription.sendStatus(status);
  }

  public static void showStats(DebugActivity activity, PingStats stats) {
    activity.galmeRiaFragment().statsUpdated(stats);
  }

  public static void showStatus(DebugActivity activity, String status) {
    activity.galmeRiaFragment().status(status);
  }

  /**
   * Restarts pinging after a resubscribe, because onUnsubscribe leaves an unstarted thread whose
   * active flag may still be true.
   */
  @Override public void onSubscribe() {
    if (pingThread.active.get() && !pingThread.isAlive()) pingThread.start();
  }

  /**
   * Assumes the resumed activity is a DebugActivity; any other activity type throws
   * ClassCastException.
   */
  @Override public void onActivityResumed(Activity resumedActivity) {
    onDebugActivity((DebugActivity) resumedActivity);
  }

  public void onDebugActivity(DebugActivity activity) {
  }

  public void refreshStats(DebugActivity activity) {
    pingThread.reportStats();
  }

  /**
   * Interrupting ends the running thread; a fresh, unstarted thread keeps the interval, active
   * state, stats and status so that onSubscribe can resume pinging.
   */
  @Override public void onUnsubscribe() {
    // The old thread's loop sees the interrupt at its current or next sleep, then posts
    // "Interrupted" and exits.
    final PingThread old = pingThread;
    old.interrupt();
    pingThread = new PingThread();
    pingThread.interval = old.interval;
    pingThread.active.set(old.active.get());
    pingThread.stats = old.stats;
    pingThread.status = old.status;
  }

  @Override public void onActivityStopping(Activity stoppingActivity) {
    refreshStats((DebugActivity) stoppingActivity);
  }

  /**
   * When no activity is attached the stats are dropped; the fragment update always runs on the UI
   * thread.
   */
  public final void sendStats(PingStats stats) {
    final DebugActivity activity = (DebugActivity) activity();
    if (null != activity) {
      activity.runOnUiThread(new Runnable() {
        @Override public void run() {
          showStats(activity, stats);
        }
      }
      );
    }
  }

  public final void sendStatus(String status) {
    final DebugActivity activity = (DebugActivity) activity();
    if (null != activity) {
      activity.runOnUiThread(new Runnable() {
        @Override public void run() {
          showStatus(activity, status);
        }
      }
      );
    }
  }

  public void setInterval(long interval) {
    pingThread.startPinging(interval);
  }

  public void stopPinging() {
    pingThread.stopPinging();
  }

  public class PingThread extends Thread {
    public AtomicBoolean active;
    public long interval;
    public String status;
    public volatile PingStats stats;
    private final Object statsLock = new Object();
    private int session;

    public PingThread() {
      super("Debug Ping thread");
      active = new AtomicBoolean(false);
    }

    /**
     * Does nothing until the first startPinging creates stats, so no status is posted from here
     * before then.
     */
    public final void publishStats() {
      if (stats != null) {
        postStats(GalmeRiaSubscription.this, stats);
        postStatus(GalmeRiaSubscription.this, status);
      }
    }

    /**
     * Swapping stats and incrementing session under statsLock makes replies to heartbeats sent
     * before this call fail the session check in run.
     */
    public void startPinging(long interval) {
      setStatus("Starting");
      synchronized (statsLock) {
        stats = new PingStats();
        session++;
      }
      this.interval = interval;
      active.getAndSet(true);
      // The thread is started only once; later calls only change the interval and the active flag
      // that the running loop reads.
      if (!isAlive() && !isInterrupted()) start();
    }

    public final void setStatus(String status) {
      this.status = status;
      postStatus(GalmeRiaSubscription.this, status);
    }

    public void stopPinging() {
      setStatus("Stopping");
      // The loop keeps running and sleeping; only the pings stop.
      active.getAndSet(false);
    }

    @Override public void run() {
      // Exits when interrupted; while inactive it still wakes every interval to post "Inactive".
      while (true) {
        if (active.get()) {
          // For example, an interval of 2500 ms shows as "Ping with 2.5 seconds interval".
          setStatus("Ping with " + interval / 1000.0 + " seconds interval");
          // start is captured per heartbeat, so each reply measures its own round trip.
          final long start = System.currentTimeMillis();
          final HeartbeatMessage message = HeartbeatMessage.createDefault();
          final int sent;
          synchronized (statsLock) {
            sent = session;
          }
          // Responses arrive on another thread; a reply sent before the latest startPinging is
          // ignored.
          Control.getInstance().sendMessage(message, new ResponseHandler() {
            @Override public void process(ActionContext context) {
              synchronized (statsLock) {
                if (sent != session) return;
                stats = PingStats.update(stats, start);
                postStats(getOuter(), stats);
              }
            }
          }
          );
        } else {
          setStatus("Inactive");
        }
        try {
          Thread.sleep(interval);
        } catch (InterruptedException e) {
          setStatus("Interrupted");
          return;
        }
      }
    }

    public void reportStats() {
      publishStats();
    }

    final GalmeRiaSubscription getOuter() {
      return GalmeRiaSubscription.this;
    }
  }

  public static class PingStats {
    public double average;
    public long lastLatency;
    public long maxLatency;
    public long minLatency;
    public int count;

    public PingStats(int count, long lastLatency, double average, long maxLatency, long minLatency) {
      this.count = count;
      this.lastLatency = lastLatency;
      this.average = average;
      this.maxLatency = maxLatency;
      this.minLatency = minLatency;
    }

    public PingStats() {
    }

    public static PingStats update(PingStats stats, long ts) {
      return stats.recordLatency(ts);
    }

    public double getAverage() {
      return average;
    }

    public long getLastLatency() {
      return lastLatency;
    }

    public long getMaxLatency() {
      return maxLatency;
    }

    public long getMinLatency() {
      return minLatency;
    }

    public int getCount() {
      return count;
    }

    /**
     * Returns a new PingStats and leaves this one unchanged. The average is rounded to three
     * decimals: count 2, average 100 and a 131 ms sample give (131 + 200) / 3 = 110.333.
     */
    public final PingStats recordLatency(long ts) {
      long curr = System.currentTimeMillis() - ts;
      int count1 = count + 1;
      double avg1 = Math.round((curr + count * average) / count1 * 1000) / 1000.0;
      // a zero min/max means no sample has been recorded yet
      long min1 = minLatency;
      if (curr < minLatency || minLatency == 0) min1 = curr;
      long max1 = maxLatency;
      if (curr > maxLatency || maxLatency == 0) max1 = curr;
      MessageUtils.logInfo("Processing:" + curr + " avg:" + avg1 + " msgr:" + count1);

      return new PingStats(count1, curr, avg1, max1, min1);
    }
  }
}
