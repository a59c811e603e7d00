package logging;

import text.AppLog;
import text.Logger;

/**
 * Gives the FYI library the application's logger.
 */
public final class Logging {

    private static final Logging s_instance = new Logging();

    private Logging() {
    }

    public static Logging getInstance() {
        return s_instance;
    }

    public Logger getLogger() {
        return AppLog.getActiveLogger();
    }
}
