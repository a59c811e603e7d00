package common;

/**
 * What the FYI notification library gets from the app: its logger.
 */
public final class AppContext {

    private static final AppContext s_instance = new AppContext();

    private final TaggedLogger logger = new TaggedLogger("FYI:");

    private AppContext() {
    }

    public static AppContext getInstance() {
        return s_instance;
    }

    public TaggedLogger getLogger() {
        return logger;
    }
}
