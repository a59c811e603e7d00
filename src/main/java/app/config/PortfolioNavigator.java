package app.config;

import android.content.Context;
import android.content.Intent;

import app.activity.portfolio.PortfolioPageNames;

/**
 * Check isPageAvailable before asking for that page's intent.
 */
public interface PortfolioNavigator {
    boolean isPageAvailable(PortfolioPageNames target);
    Intent createPageIntent(Context from,
                            PortfolioPageNames target);
}
