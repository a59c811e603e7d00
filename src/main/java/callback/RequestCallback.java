/*
 * Collects the outcome of one string request. onResult and onFailure hand the response or the
 * error message to BaseTwsPlatform.post, and the posted task stores it in a public field before
 * running onDone, so onDone can read result or error. hasError is true only for a non-empty error
 * string.
 */
package callback;

import app.net.ServiceResponse;

import shared.app.BaseTwsPlatform;

import text.CoreUtils;

import utils.MessageUtils;
import utils.StringCallback;

public class RequestCallback implements StringCallback {

    public final Runnable onDone;
    public ServiceResponse result;
    public String error;

    public RequestCallback(Runnable onDone) {
        this.onDone = onDone;
    }

    private void setResult(ServiceResponse result) {
        this.result = result;
        onDone.run();
    }

    private void setError(String error) {
        this.error = error;
        MessageUtils.logError("CQE request fail: " + error);
        onDone.run();
    }

    @Override
    public void onFailure(final String msg) {
        BaseTwsPlatform.post(() -> setError(msg));
    }

    @Override
    public void onResult(Object result) {
        // The cast throws ClassCastException if the result is not a ServiceResponse.
        deliver((ServiceResponse) result);
    }

    public ServiceResponse getResult() {
        return result;
    }

    public void deliver(final ServiceResponse serviceResponse) {
        BaseTwsPlatform.post(() -> setResult(serviceResponse));
    }

    public boolean hasError() {
        return CoreUtils.isNotEmpty(error);
    }
}
