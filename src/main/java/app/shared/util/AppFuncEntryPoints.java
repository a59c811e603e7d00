package app.shared.util;

import android.net.Uri;

/**
 *  Entry points of app functions.
 */
public enum AppFuncEntryPoints
{
    WEBAPP,
    PUSH_MSG,
    NOTIFICATION,
    /**
     * DEEP_LINK has no query value, so getEntryPoint never returns it.
     */
    DEEP_LINK;

    public static final String URI_ENTRYPOINT_PARAM = "entryPoint";

    public static final String URI_ENTRYPOINT_VALUE_WEBAPP = "webApp";
    public static final String URI_ENTRYPOINT_VALUE_PUSHMSG = "pushMsg";
    public static final String URI_ENTRYPOINT_VALUE_NOTIFICATION = "sysNotification";

    /**
     * Tries to identify and return the deep link entry point or null if could not be determined.
     */
    public static AppFuncEntryPoints getEntryPoint(Uri uri)
    {
        // A missing parameter gives null, and each equals check below is then false, so the result
        // is null. Matching is case-sensitive.
        String entryPoint = uri.getQueryParameter(URI_ENTRYPOINT_PARAM);

        if (URI_ENTRYPOINT_VALUE_NOTIFICATION.equals(entryPoint))
        {
            return AppFuncEntryPoints.NOTIFICATION;
        }

        if (URI_ENTRYPOINT_VALUE_PUSHMSG.equals(entryPoint))
        {
            return AppFuncEntryPoints.PUSH_MSG;
        }

        if (URI_ENTRYPOINT_VALUE_WEBAPP.equals(entryPoint))
        {
            return AppFuncEntryPoints.WEBAPP;
        }

        return null;
    }
}
