package l10n;

import app.compat.AndroidResources;

/**
 * Localized texts of the app's string resources (see AndroidResources).
 */
public final class L10n {

    private L10n() {
    }

    public static String get(int resId) {
        return AndroidResources.getString(resId);
    }

    public static String getString(int resId) {
        return AndroidResources.getString(resId);
    }

    public static String getFormattedString(int resId, Object... args) {
        return AndroidResources.getFormattedString(resId, args);
    }

    /** The string resource with its format arguments filled in (as getFormattedString). */
    public static String format(int resId, Object... args) {
        return getFormattedString(resId, args);
    }
}
