/*
 * Installs a static postCheckAction on the inherited MiscUrlChecker hook. When it runs, it does
 * nothing unless the current activity is a BaseMainLoginActivity, and then calls initUseSsl on
 * that activity.
 */
package app.client;

import android.app.Activity;

import app.config.AppServices;
import sab.gt.activity.login.BaseMainLoginActivity;
import shared.app.MiscUrlChecker;

public abstract class LoginSslInitializer extends MiscUrlChecker {
    public static void installSslInitializer() {
        postCheckAction =
                new Runnable() {
                    public void run() {
                        final Activity activity = AppServices.currentActivity();
                        if (activity instanceof BaseMainLoginActivity) {
                            // runOnUiThread makes initUseSsl run on the main thread, whichever
                            // thread runs postCheckAction.
                            activity.runOnUiThread(
                                    new Runnable() {
                                        public void run() {
                                            ((BaseMainLoginActivity) activity).initUseSsl();
                                        }
                                    });
                        }
                    }
                };

    }
}
