/*
 * Base one-intent factory; ExtendedIntentProvider extends it without adding members.
 */
package app.config;

import android.content.Context;
import android.content.Intent;

public interface IntentProvider {
    Intent createIntent(Context context);
}
