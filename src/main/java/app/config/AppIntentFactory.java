package app.config;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the core entry intents from a caller context.
 */
public interface AppIntentFactory {
    Intent createLoginIntent(Context from);
    Intent createHomeIntent(Context from);
    Intent createSettingsIntent(Context from);
    Intent createAboutIntent(Context from);
}
