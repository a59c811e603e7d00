package app.config;

import android.content.Context;
import android.content.Intent;

import app.activity.portfolio.PortfolioPageNames;

/**
 * Opens the pages of the portfolio; PlatformBridge2 holds the implementation.
 */
public interface PortfolioNavigator {
    Intent createPortfolioIntent(Context context, PortfolioPageNames name);

    boolean isPortfolioPageEnabled(PortfolioPageNames name);
}
