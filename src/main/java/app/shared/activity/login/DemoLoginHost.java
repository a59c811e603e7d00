/*
 * Lets demo-login code obtain a Context and try a demo login with given credentials and UI
 * provider.
 */
package app.shared.activity.login;

import android.content.Context;

import login.UserCredentialsForDemoEmail;

public interface DemoLoginHost {
    Context context();
    boolean tryDemoLogin(UserCredentialsForDemoEmail credentials, DemoLoginLogic.UiProvider uiProvider);
}
