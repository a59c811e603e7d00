package shared.app;

/**
 * A one-shot timer: start(timeout, callback) runs the callback on the UI thread once the timeout
 * has passed (checked when the delay ends, on tick() and on the minute tick). Paused time does not
 * count. Subclasses: AutoLogoutMgr (connection drop / auto logout), SubscriptionManager (auto
 * unsubscribe in the background).
 */
public class Watchdog {

    private Runnable m_callback;
    private long m_timeoutMillis;
    private long m_startTime;
    private long m_pausedAt;
    private boolean m_paused;
    private final Runnable m_check = this::tick;

    /** Starts (or restarts) the timer. */
    public synchronized void start(long timeoutMillis, Runnable callback) {
        clearCallback();
        m_callback = callback;
        m_timeoutMillis = timeoutMillis;
        m_startTime = System.currentTimeMillis();
        m_paused = false;
        BaseTwsPlatform.postDelayed(m_check, Math.max(0L, timeoutMillis));
    }

    public synchronized boolean isRunning() {
        return m_callback != null;
    }

    /** Milliseconds counted since start, without paused time; 0 when not running. */
    public synchronized long getElapsed() {
        if (m_callback == null) {
            return 0L;
        }
        long now = m_paused ? m_pausedAt : System.currentTimeMillis();
        return now - m_startTime;
    }

    /** Runs the callback when the timeout has passed. */
    public void tick() {
        Runnable due = null;
        synchronized (this) {
            if (m_callback != null && !m_paused && getElapsed() >= m_timeoutMillis) {
                due = m_callback;
                m_callback = null;
            }
        }
        if (due != null) {
            due.run();
        }
    }

    public void onTimeTick() {
        tick();
    }

    /** Starts counting again from now. */
    public synchronized void resetTimer() {
        if (m_callback != null) {
            start(m_timeoutMillis, m_callback);
        }
    }

    public synchronized void pause() {
        if (!m_paused) {
            m_paused = true;
            m_pausedAt = System.currentTimeMillis();
            BaseTwsPlatform.removeCallbacks(m_check);
        }
    }

    public synchronized void resume() {
        if (m_paused) {
            m_paused = false;
            m_startTime += System.currentTimeMillis() - m_pausedAt;
            if (m_callback != null) {
                BaseTwsPlatform.postDelayed(m_check, Math.max(0L, m_timeoutMillis - getElapsed()));
            }
        }
    }

    public void stop() {
        clearCallback();
    }

    public synchronized void clearCallback() {
        m_callback = null;
        BaseTwsPlatform.removeCallbacks(m_check);
    }
}
