/*
 * Keeps a connection alive with heartbeats. The thread loop sleeps, then measures how long ago the
 * control's server time was. When at least pingInterval ms have passed, it arms a pong timer and
 * sends a heartbeat. The HeartbeatListener sent with each heartbeat cancels the timer when a
 * response arrives. If the timer fires first, onPongTimeout interrupts this thread and, unless the
 * stream reader is stopped, reports a missed ping to the control. pongTimer is shared across
 * threads and read or replaced under lock.
 */
package app.misc;

import app.command.ResponseHandler;
import app.command.ResponseTag;
import threads.BaseWorkerThread;
import com.connection.connect.StreamReader;
import control.Control;
import utils.DelayedTask;
import utils.MessageUtils;
import utils.StringHelper;
import fix.message.ActionContext;

public class PingThread extends BaseWorkerThread {

    public final long pingInterval;
    public final long pongTimeout;
    /**
     * Pending pong timer, or null.
     */
    public DelayedTask pongTimer;
    public final Object lock = new Object();

    public PingThread(long pingInterval, long pongTimeout, String threadName) {
        super(threadName);
        this.pingInterval = pingInterval;
        this.pongTimeout = pongTimeout;
    }

    /**
     * Interrupts only a live thread, but cancels the pending pong timer in either case.
     */
    public void destroy() {
        MessageUtils.logWarning("destroying PingThread");
        if (isAlive()) {
            interrupt();
        } else {
            MessageUtils.logWarning(" pingThread is not alive");
        }
        cancelPongWaiter();
    }

    @Override
    public void doWork() {
        if (MessageUtils.hasExtLog()) {
            MessageUtils.logInfo("PingThread Started");
        }
        long sleepTime = pingInterval;
        // The sleep length adapts to recent traffic. For example, with pingInterval 30000 and the
        // last message 12000 ms ago, the next sleep is 18000 ms; at 30000 ms or more a ping goes
        // out and the next sleep is the full interval. The loop ends when a sleep is interrupted.
        while (isAlive() && isRunning() && waitInterval(sleepTime)) {
            long timeFromLast = System.currentTimeMillis() - Control.getInstance().getServerTime();
            if (timeFromLast >= pingInterval) {
                String logInfo = StringHelper.concat3("PingThread  last message was received ",
                        Long.toString(timeFromLast), "ms ago, - sending ping");
                MessageUtils.logWarning(logInfo);
                schedulePong(pongTimeout);
                sendPing();
                sleepTime = pingInterval;
            } else {
                sleepTime = pingInterval - timeFromLast;
            }
        }
        if (MessageUtils.hasExtLog()) {
            MessageUtils.logInfo("PingThread Terminated");
        }
    }

    public class HeartbeatListener implements ResponseHandler, ResponseTag {
        @Override
        public void process(ActionContext context) {
            MessageUtils.logWarning("heartbeat response: " + context);
            PingThread.stopPongTimer(PingThread.this);
        }

    }

    public static void stopPongTimer(PingThread pingThread) {
        pingThread.cancelPongWaiter();
    }

    /**
     * Cancels any live timer first, so at most one timer set by this method is pending.
     */
    public final void schedulePong(final long pongTimeout) {
        cancelPongWaiter();
        synchronized (lock) {
            pongTimer = DelayedTask.schedule("pong waiter",
                    pongTimeout,
                    () -> onPongTimeout(pongTimeout)
            );
        }
    }

    /**
     * Runs on the timer's thread. isAlive here refers to this PingThread, not to the timer.
     */
    public final void onPongTimeout(long pongTimeout) {
        if (isAlive()) {
            synchronized (lock) {
                pongTimer = null;
            }
            MessageUtils.logError(StringHelper.concat3("no ping response received from server in ",
                    Long.toString(pongTimeout), " ms. Dropping connection..."));
            // Ends the ping loop, because the interrupted sleep makes waitInterval return false.
            interrupt();
            if (!StreamReader.isStopped()) {
                Control.getInstance().handleMissedPing();
            }
        } else {
            MessageUtils.logWarning("pongTimer is not alive");
        }
    }

    public final void sendPing() {
        HeartbeatMessage message = HeartbeatMessage.createDefault();
        HeartbeatListener callback = new HeartbeatListener();
        Control.getInstance().sendMessage(message, callback);
    }

    /**
     * Catching InterruptedException clears the interrupt flag, so it is set again. The false
     * return stops doWork.
     */
    public boolean waitInterval(long sleepTime) {
        try {
            Thread.sleep(sleepTime);
            return true;
        } catch (InterruptedException ex) {
            if (MessageUtils.hasExtLog()) {
                MessageUtils.logInfo("PingThread Interrupted");
            }
            this.interrupt();
            return false;
        }
    }

    /**
     * Pings right away unless a live pong timer is already waiting. The timer is read under lock,
     * but its liveness is checked outside the lock.
     */
    public void ensurePongScheduled() {
        Thread timer;
        synchronized (lock) {
            timer = this.pongTimer;
        }
        if (timer == null || !timer.isAlive()) {
            schedulePong(pongTimeout);
            sendPing();
        }
    }

    /**
     * The field is cleared under lock and the timer is interrupted outside it. A timer that is no
     * longer alive is left in the field as is.
     */
    public final void cancelPongWaiter() {
        Thread toStop = null;
        synchronized (lock) {
            if ((pongTimer != null) && (pongTimer.isAlive())) {
                toStop = pongTimer;
                pongTimer = null;
            }
        }
        if (toStop != null) {
            try {
                toStop.interrupt();
                MessageUtils.logWarning(" interrupted pongTimer");
            } catch (Throwable ex) {
                MessageUtils.logErrorWithCause("Error:", ex);
            }
        }
    }
}
