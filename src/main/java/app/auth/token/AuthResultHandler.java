/*
 * Carries the UI context, incoming token list and dialog settings for one authentication attempt,
 * and hands the final result to a subclass through deliver. Title and message are kept encrypted
 * by the setters and decrypted only when buildAuthResult assembles UserCredentials. notifyResult
 * and deliverTokens both end in deliver; deliverTokens may first hop to a worker thread, and
 * onCancel delivers UserCredentials.NULL_CREDENTIALS instead.
 */
package app.auth.token;

import androidx.fragment.app.FragmentActivity;

import com.connection.auth2.LoadedTokenDataList;

import login.UserCredentials;

import cookie.CookieReader;

import shared.app.WorkerThreadManager;

public abstract class AuthResultHandler {
    public boolean retryable;
    public final LoadedTokenDataList tokenList;
    public final FragmentActivity activity;
    public boolean enabled;
    public String titleText;
    public String messageText;

    /**
     * Wraps a new list built from copyTokenList, so the credentials do not hold the caller's list
     * object. It then reverses the encryption applied by setTitleText and setMessageText.
     */
    public final UserCredentials buildAuthResult(LoadedTokenDataList copyTokenList) {
        LoadedTokenDataList tokenList = new LoadedTokenDataList(copyTokenList);
        return new UserCredentials(UserCredentials.decryptField(titleText), UserCredentials.decryptField(messageText), tokenList, enabled, retryable);
    }

    public abstract void deliver(UserCredentials credentials);

    public AuthResultHandler(LoadedTokenDataList tokenList, FragmentActivity activity) {
        // A null list is replaced with an empty one, so getTokenList never returns null to callers
        // such as TstAuthCallback.
        this.tokenList = tokenList != null ? tokenList : new LoadedTokenDataList();
        this.activity = activity;
    }

    /**
     * Copies the master's token list, activity, enabled flag and already-encrypted texts;
     * retryable is left at its default.
     */
    public AuthResultHandler(AuthResultHandler master) {
        this.tokenList = master.getTokenList();
        this.activity = master.getActivity();
        this.enabled = master.enabled;
        this.titleText = master.titleText;
        this.messageText = master.messageText;
    }

    public LoadedTokenDataList getTokenList() {
        return tokenList;
    }

    public final void notifyResult(LoadedTokenDataList copyTokenList) {
        deliver(buildAuthResult(copyTokenList));
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTitleText(String text) {
        // Stored in encrypted form; buildAuthResult decrypts it, so other code reading titleText
        // directly sees the encrypted value.
        this.titleText = UserCredentials.encryptField(text);
    }

    public void setMessageText(String text) {
        this.messageText = UserCredentials.encryptField(text);
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public void onCancel() {
        deliver(UserCredentials.NULL_CREDENTIALS);
    }


    /**
     * When cookies are enabled and a worker exists, the result is posted to that worker; otherwise
     * deliver runs synchronously on the caller's thread.
     */
    public void deliverTokens(LoadedTokenDataList list) {
        WorkerThreadManager.Worker workerThreadManager = WorkerThreadManager.getWorker();
        if (CookieReader.isEnabled() && workerThreadManager != null) {
            workerThreadManager.post(() -> notifyResult(list));
        } else {
            deliver(buildAuthResult(list));
        }
    }

}
