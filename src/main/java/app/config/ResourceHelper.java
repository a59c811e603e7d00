/*
 * Declares a Context-based availability check and a lookup of resource ids by name.
 */
package app.config;

import android.content.Context;

/** Helper for resource operations */
public interface ResourceHelper {

    boolean isAvailable(Context context);

    int getResourceId(String resourceName, Context context);
}
