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
     * The SSO parameters (or the link) of the web app could not be had.
     *
     * @return true when the error was shown
     */
    boolean onSsoRequestFailed(int errorCode, String errorMessage);

    /** The account the web app is built for (by default the current one). */
    default account.Account getAccount() {
        return control.Control.getInstance().getCurrentAccount();
    }

    /**
     * Permits every web app unless an implementation overrides it.
     */
    default boolean isWebAppPermitted(int webAppId, String eKey) {
        return true;
    }
}
