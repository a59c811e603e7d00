/*
 * Single callback that is given an Android Context to initialize against.
 */
package app.startup;

import android.content.Context;

public interface ContextInitializer {
    void initialize(Context context);
}
