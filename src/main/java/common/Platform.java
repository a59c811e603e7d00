package common;

import text.AppLog;
import text.Logger;

/**
 * Gives the message layer the application's logger.
 */
public final class Platform {

    private static final Platform s_instance = new Platform();

    private Platform() {
    }

    public static Platform instance() {
        return s_instance;
    }

    public Logger logger() {
        return AppLog.getActiveLogger();
    }
}
