/*
 * Rounds the entered minutes to a whole number, converts them to milliseconds and writes them to
 * the static AssoAuthenticator.tokenLifetimeMs. The toast converts the stored value back to
 * minutes, so the tester sees what was actually kept.
 */
package app.activity.base;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import sso.AssoAuthenticator;

import utils.NumberUtils;

/**
 * This dialog allows user or QA to change WEB_APP_ACTION SSO expiration time-out.
 */
public class SsoExpirationInput extends DebugMenu.TextInputDialog {
    public final DebugMenu debugMenu;
    public final Activity activity;

    public SsoExpirationInput(DebugMenu debugMenu, Context context, String title, String message, String timeInMinutes,
                              Activity activity) {
        // timeInMinutes is passed as the prefilled text, ahead of message, following the base
        // constructor's order.
        super(context, title, timeInMinutes, message);
        this.debugMenu = debugMenu;
        this.activity = activity;
    }

    @Override
    public void onTextEntered(String minutes) {
        // Example: "30" gives 30 × 60,000 = 1,800,000 ms, and the toast converts this back to 30.
        AssoAuthenticator.tokenLifetimeMs = TimeUnit.MINUTES.toMillis(NumberUtils.parseLongRounded(minutes));
        Toast.makeText(activity,
                String.format("Now WEB_APP_ACTION SSO expiration time-out is \"%s\" minutes. Relogin is required."
                        , TimeUnit.MILLISECONDS.toMinutes(AssoAuthenticator.tokenLifetimeMs))
                , Toast.LENGTH_SHORT).show();
    }
}
