/*
 * Declares what the hosting app provides to these handlers: the current activity, posting work to
 * the UI thread, login, auth and demo-mail callbacks, progress UI and login state queries. The
 * async handlers use activity() and postToUi to defer showing until a posted runnable runs.
 */
package shared.app;

import android.app.Activity;

import app.auth.token.AuthCodeHolder;
import app.notify.NotifyManager;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.login.AuthHost;
import login.SessionController;
import login.UserCredentials;

public interface HostCallbacks extends SessionController
{
    Activity activity();

    void postToUi(Runnable r);

    UserDemoMailConfirmation.State getDemoMailState(String act);

    void onDemoMailState(UserDemoMailConfirmation confirmation);

    ActivityStateHost.AbstractState getState();

    AuthHost getAuthHost();

    void onAuthCodeReceived(AuthCodeHolder result);

    NotifyManager getWebViewManagerInstance();

    void showContactUsPin();

    boolean isActive();

    void onLoginSucceeded(UserCredentials credentials);

    void showProgressMessage(String progressMessage);

    void onB2fRoClick();

    UserCredentials getLoginInfo();

    /** The credentials of a session restored without the login screen (demo). */
    void onLoginRestored(UserCredentials credentials);

    boolean isMainScreenShown();

    boolean isLoginSuccess();

    boolean isLoginProgressActive();

    /** The user's platform settings (auto reconnect, notification permission). */
    default BaseTwsPlatform.PlatformSettings getSettings() {
        // By default returns the settings of the BaseTwsPlatform singleton.
        return BaseTwsPlatform.getInstance().getSettings();
    }
}
