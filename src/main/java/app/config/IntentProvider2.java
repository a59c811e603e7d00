package app.config;

import android.content.Context;
import android.content.Intent;

/** Provides intents */
public interface IntentProvider2 {

    /** Create an intent for the given context */
    Intent createIntent(Context context);
}
