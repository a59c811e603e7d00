package cookie;

import resolve.ResolvedObject;

/**
 * What the shared code asks of the app that hosts it: logging, object resolution and the build switches.
 */
public interface CookieHost {
    void err(String msg, Throwable e);

    void warning(String msg);

    void warn(String msg);

    void debug(String msg);

    boolean extLogEnabled();

    ResolvedObject resolveObject(Object object);

    void log(String msg, boolean shouldFlush);

    void log(String msg);

    boolean isFeatureDisabled();

    boolean isMobileBuild();
}
