package form;

import app.compat.AndroidResources;

/**
 * The texts of a form's fields and labels, read from the app's string resources.
 */
public class FormManager {

    public static String getString(int resId) {
        return AndroidResources.getString(resId);
    }

    /** The string with its placeholders filled in with the given values. */
    public static String getFormattedString(int resId, Object... args) {
        return AndroidResources.getFormattedString(resId, args);
    }
}
