package app.activity.webdriver;

import android.app.Activity;

import webdriver.WebViewUrlSpec;

public interface ActivityHost {

    /**
     * Handles an action requested by the web app.
     */
    boolean onWebAppAction(WebViewUrlSpec message7NotNull);

    Activity activity();

    /**
     * Permits every web app unless an implementation overrides it.
     */
    default boolean isWebAppPermitted(int webAppId, String eKey) {
        return true;
    }
}
