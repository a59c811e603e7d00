/*
 * Builds an intent from a context and two strings; AppFacade supplies the instance.
 */
package app.config;

import android.content.Context;
import android.content.Intent;

public interface TwoArgIntentProvider {
    Intent createIntent(Context context, String arg1, String arg2);
}
