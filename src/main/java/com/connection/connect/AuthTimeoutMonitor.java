/*
 * Measures how long a connection spends between activation and auth finish, leaving out paused
 * time, and can fire onAuthTimeout from a timer. Each activation carries a source id (0 none, 1
 * unsolicited, 2 connection thread). A higher id replaces a lower one, and an equal or lower id is
 * ignored unless forced. Only source 1 schedules a Timer fuse; for source 2 the caller polls
 * isTimedOut. pause and resume move elapsed time into idleMillis and cancel or reschedule the fuse
 * with the time left, while the subclass supplies the timeout length and the timeout action.
 */
package com.connection.connect;

import text.Logger;

import java.util.Timer;
import java.util.TimerTask;

public abstract class AuthTimeoutMonitor
{
    /**
     * Source id of the current activation: 0 when inactive, 1 unsolicited and 2 connection thread,
     * as describeSource names them.
     */
    public int activeSource = 0;
    /**
     * Wall-clock start of the current activation; deactivateFor sets it to 0, which makes
     * isTimedOut return false.
     */
    public long startedAt;
    /**
     * Timestamp at which the monitor was paused, 0 when not paused
     */
    public long pausedAt;
    /**
     * Total time spent paused since activation
     */
    public long idleMillis;
    /**
     * Allowed active time in milliseconds, copied from the policy at each activation.
     */
    public long timeoutMillis;
    /**
     * Set after each activateUnsolicited call and cleared by every activation, so a later
     * unsolicited call forces a restart unless another activation cleared it in between.
     */
    public boolean activatedOnce;
    /**
     * Current fuse timer, or null; each scheduleFuse creates a new timer thread named AuthTimeout.
     */
    public Timer timer;

    public final Logger logger;

    public AuthTimeoutMonitor (Logger logger)
    {
        this.logger = logger;
    }

    public abstract ConnectionController getReconnectPolicy();
    public abstract void onAuthTimeout();

    public synchronized void activate ()
    {
        activateWith (2, false);
    }

    /**
     * The callers in this class (activate, resetTimeout and activateUnsolicited) hold the monitor
     * lock. Example: with activeSource 2, activateWith(1, false) is skipped, while activateWith(2,
     * true) restarts the count and keeps source 2.
     */
    public final void activateWith (int activationId, boolean force)
    {

        ConnectionController controller = getReconnectPolicy();

        // The policy's getMaxRetries value is used directly as the timeout length in milliseconds;
        // zero or less disables activation.
        int allowedDuration = controller.getMaxRetries();

        if (allowedDuration <= 0)
        {
            logger.log ("AuthTimeoutMonitor: activate skipped, no timeout specified", true);
            return;
        }

        if (activationId <= activeSource && !force)
        {
            logger.log ("AuthTimeoutMonitor: activate skipped, already activated", true);
            return;
        }

        // Any earlier fuse is cancelled before the counters restart so it cannot fire against the
        // new activation.
        cancelFuse ();

        startedAt = System.currentTimeMillis();
        pausedAt = 0;
        idleMillis = 0;
        // A forced call with a lower id restarts the count but leaves the higher source in place.
        if (activationId > activeSource)
        {
            activeSource = activationId;
        }
        timeoutMillis = allowedDuration;
        activatedOnce = false;

        scheduleFuse (timeoutMillis);

        logger.log ("AuthTimeoutMonitor: activate with timeout=" + Integer.toString (allowedDuration)
                    + " (incoming: " + describeSource (activationId) + ", result: " + describeSource (activeSource) + ")",
                    true);
    }

    /** An active monitor starts its count again (time spent in another app does not count). */
    public synchronized void resetTimeout()
    {
        // Forcing with the current source restarts from now with idle time cleared; an inactive
        // monitor stays inactive.
        if (activeSource > 0)
        {
            activateWith (activeSource, true);
        }
    }

    /**
     * Every call after the first one forces a new activation
     */
    public synchronized void activateUnsolicited()
    {
        // activateWith clears activatedOnce, so the flag is set afterwards; the first call
        // competes normally by source id, and later ones force.
        activateWith (1, activatedOnce);
        activatedOnce = true;
    }

    public synchronized void cancelFuse()
    {
        if (timer != null)
        {
            logger.log("AuthTimeoutMonitor: cancel scheduled disconnect fuse");
            // Timer.cancel ends the timer thread, but it does not stop a task that is already
            // running.
            timer.cancel();
            this.timer = null;
        }
    }

    public void deactivate()
    {
        deactivateFor (0);
    }

    /**
     * Id 0 clears any activation, while 1 or 2 clears only when it matches activeSource, so a
     * connection-thread deactivate cannot end an unsolicited activation.
     */
    public final synchronized void deactivateFor (int cancelActivationId)
    {
        // Cancel for whatever was active or only if given param was registered active
        if (cancelActivationId == 0 || activeSource == cancelActivationId)
        {
            startedAt = 0;
            pausedAt = 0;
            idleMillis = 0;
            activeSource = 0;

            cancelFuse();

            logger.log ("AuthTimeoutMonitor: deactivate " + describeSource (cancelActivationId), true);
        }
        else
        {
            logger.log ("AuthTimeoutMonitor: deactivate skipped", true);
        }
    }

    public void deactivateConnectionThread()
    {
        deactivateFor(2);
    }

    public void deactivateUnsolicited()
    {
        deactivateFor(1);
    }

    public final synchronized long getActiveMillis()
    {
        long currentTime = System.currentTimeMillis();
        // Example: started at 1000, now 9000, idleMillis 2000 and paused since 8000 gives 9000 -
        // 1000 - 3000 = 5000 active ms; the open pause counts without being folded into
        // idleMillis.
        long accumulatedIdle = idleMillis + (pausedAt > 0 ? (currentTime - pausedAt) : 0);
        long actualDuration = currentTime - startedAt - accumulatedIdle;
        return actualDuration;
    }

    public synchronized boolean isTimedOut()
    {
        // An inactive monitor (startedAt 0) never reports a timeout.
        return startedAt > 0 && getActiveMillis() > timeoutMillis;
    }

    public final String describeSource (int cancelActivationId)
    {
        return (cancelActivationId == 2 ? "ConnectionThread" : (cancelActivationId == 1 ? "Unsolicited" : ""));
    }

    public synchronized void pause()
    {
        // Repeated pause calls keep the first pause time.
        if (pausedAt == 0)
        {
            pausedAt = System.currentTimeMillis();
        }

        cancelFuse();

        // Example: timeoutMillis 30000 with 12000 active ms logs remaining 18000; an overrun logs
        // 0.
        long remainingMillis = (timeoutMillis < getActiveMillis()) ? 0 : timeoutMillis - getActiveMillis();
        logger.log ("AuthTimeoutMonitor: pause (remaining " + remainingMillis + ")", true);
    }

    public synchronized void resume()
    {
        // resume without a preceding pause does nothing, so no fuse is rescheduled.
        if (pausedAt == 0)
        {
            return;
        }

        idleMillis += (System.currentTimeMillis() - pausedAt);
        pausedAt = 0;

        long remainingMillis = (timeoutMillis < getActiveMillis())
                               ? 0
                               : timeoutMillis - getActiveMillis();
        // A remaining time of 0 makes the fuse fire at once; only source 1 actually gets a fuse.
        scheduleFuse (remainingMillis);
        logger.log ("AuthTimeoutMonitor: resume (idle " + idleMillis + ", remaining " + remainingMillis + ")", true);
    }

    public final void scheduleFuse (long count)
    {
        // Connection-thread activations (source 2) rely on polling isTimedOut instead of a timer.
        if (activeSource != 1)
        {
            return;
        }

        cancelFuse();

        logger.log ("AuthTimeoutMonitor: schedule disconnect fuse in " + count);

        timer = new Timer ("AuthTimeout");
        timer.schedule (new TimerTask()
        {

            @Override
            public void run()
            {
                // Runs on the AuthTimeout timer thread, not on the thread that scheduled it.
                onAuthTimeout();
            }
        }, count);
    }
}
