/*
 * Builds an intent from a context and one string; AppFacade supplies it.
 */
package app.config;

import android.content.Context;
import android.content.Intent;

public interface StringIntentProvider {
    Intent createIntent(Context context, String data);
}
