package app.config;

import android.content.Context;
import android.content.Intent;

import app.trader.shared.options.OptionsUtils;

/** Factory for creating intents */
public interface IntentFactory {

    /** Create a startup intent for the given startup mode */
    Intent createStartupIntent(
            Context context, OptionsUtils.ComboWebAppStartupMode targetScreen);

    /** Create a WebApp intent */
    Intent createWebAppIntent(
            Context context,
            int accountId,
            String region,
            String transactionSource,
            String requestId,
            String openDate);
}
