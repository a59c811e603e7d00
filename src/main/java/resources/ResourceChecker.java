package resources;

import java.lang.reflect.Field;

import app.compat.AndroidResources;
import sab.gt.app.R;
import utils.MessageUtils;

/**
 * Debug check of the app's resources (DebugSettings resource check, run at platform init): every string resource
 * must resolve to a text; each one that doesn't is logged, then the count.
 */
public final class ResourceChecker {

    private ResourceChecker() {
    }

    public static void checkResources() {
        int missing = 0;
        for (Field field : R.string.class.getFields()) {
            String text;
            try {
                text = AndroidResources.getString(field.getInt(null));
            } catch (Exception e) {
                text = null;
            }
            if (text == null || text.isEmpty()) {
                missing++;
                MessageUtils.logWithFlag("ResourceChecker: string resource " + field.getName() + " has no text", true);
            }
        }
        MessageUtils.logWithFlag("ResourceChecker: " + missing + " string resources without text", true);
    }
}
