package com.connection.auth2;

import text.HttpError;

/**
 * Receives prompts, progress, results and errors from an authentication run.
 */
public interface AuthenticationCallback {
    void onPrompt(String message);

    void onCancel();

    void onResult(HttpError httpError);

    void clear();

    void startProgress(int progress);

    void onComplete();

    void onError(AuthenticationProtocol.AuthenticationErrorCode authenticationErrorCode);

    void onStart();
}
