package shared.app;

import java.util.Map;

import cookie.CookieReader;
import utils.MessageUtils;

/**
 * The app's usage events (login, sign-up, welcome screen, direct debit steps) and non-fatal
 * exceptions. There is no analytics service in this build: every event goes to the app log,
 * with its parameters; user names are masked before they are logged.
 */
public final class Analytics {

    public enum Event {
        AB_FEATURES,
        CAROUSER_INTERACTION,
        CRASH,
        DD_APPROVED,
        DD_DENIED,
        DD_ENABLED,
        DD_LINK,
        DD_PUSH,
        DD_WEBAPP,
        EXCEPTION,
        FIREBASE_NEW_TOKEN,
        LOGIN,
        LOGIN_TAPPED,
        SIGN_UP,
        SIGN_UP_TAPPED,
        WELCOME_SCREEN_OPEN
    }

    public enum Param {
        METHOD("method"),
        ERROR("error");

        private final String m_id;

        Param(String id) {
            m_id = id;
        }

        public String id() {
            return m_id;
        }
    }

    private Analytics() {
    }

    public static void logEvent(Event event) {
        MessageUtils.logWithFlag("Analytics: " + event, true);
    }

    public static void logEvent(Event event, String value) {
        MessageUtils.logWithFlag("Analytics: " + event + " = " + value, true);
    }

    public static void logEventWithParam(Event event, String value) {
        logEvent(event, value);
    }

    public static void trackEvent(Event event, String value) {
        logEvent(event, value);
    }

    public static void logEvent(Event event, Throwable error, Map params) {
        MessageUtils.logErrorWithCause("Analytics: " + event + " " + params, error);
    }

    public static void logEvent(Event event, Throwable error, String message) {
        MessageUtils.logErrorWithCause("Analytics: " + event + " " + message, error);
    }

    public static void logEvent(Event event, Throwable error, String message, Map params) {
        MessageUtils.logErrorWithCause("Analytics: " + event + " " + message + " " + params, error);
    }

    /** A non-fatal exception. */
    public static void e(Event event, Throwable error, String message) {
        logEvent(event, error, message);
    }

    /** The user name as logged with an event: masked. */
    public static String methodValue(String userName) {
        return CookieReader.maskUserName(userName);
    }

    public static String formatValue(String userName) {
        return methodValue(userName);
    }

    public static String formatParam(String userName) {
        return methodValue(userName);
    }
}
