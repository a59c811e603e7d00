package control;

import java.util.LinkedHashMap;
import java.util.Map;

import utils.MessageUtils;

/**
 * Measures how long the steps of a login take: tracking starts when the startup is done and ends
 * with loginFinished (which logs the times of the steps) or loginCancelled.
 */
public final class LoginPerfTracker {

    private static final LoginPerfTracker INSTANCE = new LoginPerfTracker();

    private final Map<String, Long> m_marks = new LinkedHashMap<>();
    private long m_start;
    private boolean m_tracking;
    private boolean m_homeScreen;

    private LoginPerfTracker() {
    }

    public static LoginPerfTracker getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isTracking() {
        return m_tracking;
    }

    private synchronized void mark(String step) {
        if (m_tracking) {
            m_marks.put(step, System.currentTimeMillis() - m_start);
        }
    }

    /** The startup screens are done; the login starts now. */
    public synchronized void startupDone() {
        m_marks.clear();
        m_start = System.currentTimeMillis();
        m_tracking = true;
        m_homeScreen = false;
    }

    public void authRequested(Object authKind) {
        mark("authRequested(" + authKind + ")");
    }

    public void authResponseSent() {
        mark("authResponseSent");
    }

    public void ssoStarted() {
        mark("ssoStarted");
    }

    public void ssoFinished() {
        mark("ssoFinished");
    }

    public void logoStarted() {
        mark("logoStarted");
    }

    public void logoFinished() {
        mark("logoFinished");
    }

    public void columnsStarted() {
        mark("columnsStarted");
    }

    public void columnsFinished() {
        mark("columnsFinished");
    }

    public void homepagePreloadStarted() {
        mark("homepagePreloadStarted");
    }

    public void homepagePreloadFinished() {
        mark("homepagePreloadFinished");
    }

    /** Whether the login ended on the home screen. */
    public synchronized void setHomeScreen(boolean homeScreen) {
        m_homeScreen = homeScreen;
    }

    /** Logs the step times of this login and stops tracking. */
    public synchronized void loginFinished() {
        if (!m_tracking) {
            return;
        }
        mark("loginFinished");
        MessageUtils.logWithFlag("LoginPerfTracker: homeScreen=" + m_homeScreen + " steps(ms)=" + m_marks, true);
        m_tracking = false;
    }

    public synchronized void loginCancelled() {
        if (m_tracking) {
            MessageUtils.logWithFlag("LoginPerfTracker: login cancelled after " + (System.currentTimeMillis() - m_start) + " ms", true);
        }
        m_tracking = false;
    }
}
