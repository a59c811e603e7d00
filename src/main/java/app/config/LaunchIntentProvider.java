/*
 * Same shape as IntentProvider but not related to it by type, so neither can stand in for the
 * other.
 */
package app.config;

import android.content.Context;
import android.content.Intent;

public interface LaunchIntentProvider {
    Intent createIntent(Context context);
}
