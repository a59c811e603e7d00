package utils;

/**
 * The app's version as reported to the back end services.
 */
public final class BuildInfo {

    private static final BuildInfo s_instance = new BuildInfo();

    private BuildInfo() {
    }

    public static BuildInfo instance() {
        return s_instance;
    }

    public String version() {
        return DebugSettings.getInstance().getAppVersion();
    }

    public String versionName() {
        return DebugSettings.getInstance().getAppVersion();
    }
}
