/*
 * Declares the callbacks the login flow reports to, such as connection, timeout, redirect,
 * authentication failure and completion, and the methods that send login requests out.
 * LoginResponseHandler calls onLoginComplete first for each reply. It then calls at most one of
 * onLoginInfo, onRedirect, the inherited onText, or onAuthFailure.
 */
package login;

import com.connection.auth2.MobileAuthParams;
import com.connection.connect.TextCallback;

import text.HttpError;

import fix.message.ActionContext;

import java.util.Map;

/**
 * Receiver of login progress and outgoing login requests.
 */
public interface LoginView extends TextCallback {
    void onConnected();

    void onLoginMessage(ActionContext m);

    void sendAuthMessage(byte[] s, MobileAuthParams.XYZAuthMessageType authMessageType);

    void onTimeout();

    void onUserMessage( String msg);

    void onAuthFailure(HttpError errorData);

    void onLoginInfo( AccountInfo prm);

    void sendRequest( String url, Map postParams, String requestType, Integer requestId);

    void sendSignedRequest( String url, byte[] params, Integer requestId, String signature);

    void onRedirect(String error);

    void sendMobileParams(MobileAuthParams p);

    void onWarning(String s);

    void onLoginComplete();
}
