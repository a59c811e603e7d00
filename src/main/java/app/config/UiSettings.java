package app.config;

import android.content.Context;

import app.shared.persistent.AppConfig;

/**
 * The app-wide choices AppServices.settings() hands out (alert condition picker, dismissed banners, the
 * themed context), kept in the app's preferences the way AppConfig stores its values.
 */
public class UiSettings {
    private static final String PRICE_CONDITION_ONLY = "PRICE_CONDITION_ONLY";
    private static final String DISMISSED_BANNER = "DISMISSED_BANNER_";

    /** Only price conditions are offered: the alert's condition type picker is skipped. */
    public boolean isPriceConditionOnly() {
        return AppConfig.instance.getBoolean(PRICE_CONDITION_ONLY, false);
    }

    /** Remembers that the banner was closed for good. */
    public void dismissBanner(String bannerId) {
        AppConfig.instance.putBoolean(DISMISSED_BANNER + bannerId, true);
    }

    public boolean isBannerDismissed(String bannerId) {
        return AppConfig.instance.getBoolean(DISMISSED_BANNER + bannerId, false);
    }

    /** The themed context (the activity in front, else the application) the theme name is read from. */
    public Context getTheme() {
        return AppServices.getActivityContext();
    }
}
