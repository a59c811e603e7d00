/*
 * Builds intents from a context for the lens web apps and their settings screens. The
 * get…StartIntent defaults only forward to the create methods, so implementers supply the four
 * abstract ones.
 */
package app.config;

import android.content.Context;
import android.content.Intent;

/**
 * Intents of the lens web apps; PlatformBridge2 holds the implementation.
 */
public interface AppIntentFactory {
    Intent createImpLensIntent(Context context);

    Intent createLensSettingsImpactIntent(Context context);

    Intent createSolvaLixIntent(Context context);

    Intent createLensSettingsFinIntent(Context context);

    /** The names callers use. */
    default Intent getImpLensStartIntent(Context context) {
        return createImpLensIntent(context);
    }

    default Intent getSolvaLixStartIntent(Context context) {
        return createSolvaLixIntent(context);
    }

    default Intent getImpLensSettingStartIntent(Context context) {
        return createLensSettingsImpactIntent(context);
    }
}
