/*
 * Toasts the outcome of a predefined selvetro metadata request on the activity it was built with.
 * Success and failure both go through BaseUIUtil.runOnUiOrPlatform, and a failure shows the error
 * text after a fixed prefix.
 */
package app.activity.base;

import android.app.Activity;
import android.widget.Toast;

import app.scanner.PredefinedSelvetro;

import app.shared.util.BaseUIUtil;

import utils.StringCallback;

/**
 * Confirms that the predefined selvetro reply parsed; the data is not used.
 */
public class PredefinedSelvetroCallback implements StringCallback<PredefinedSelvetro> {
    private final Activity activity;

    public PredefinedSelvetroCallback(Activity activity) {
        this.activity = activity;
    }

    private static void showSuccess(Activity activity) {
        Toast.makeText(activity, "Response parsed successfully", Toast.LENGTH_SHORT).show();
    }

    private static void showError(Activity activity, String message) {
        Toast.makeText(activity, "Error occurred: " + message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(String error) {
        BaseUIUtil.runOnUiOrPlatform(() -> showError(activity, error));
    }

    @Override
    public void onResult(PredefinedSelvetro data) {
        handleResponse(data);
    }

    /**
     * Shows the same fixed success text for any reply.
     */
    public void handleResponse(PredefinedSelvetro data) {
        BaseUIUtil.runOnUiOrPlatform(() -> showSuccess(activity));
    }
}
