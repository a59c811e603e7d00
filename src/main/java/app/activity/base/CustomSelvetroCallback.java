/*
 * Reports the outcome of a custom selvetro metadata request as short toasts on the activity it was
 * built with. Both paths go through BaseUIUtil.runOnUiOrPlatform, and the metadata's content is
 * not read.
 */
package app.activity.base;

import android.app.Activity;
import android.widget.Toast;

import app.shared.util.BaseUIUtil;

import selvetro.CustomSelvetroMetadata;

import utils.StringCallback;

public class CustomSelvetroCallback implements StringCallback<CustomSelvetroMetadata> {
    private final Activity activity;

    public CustomSelvetroCallback(Activity activity) {
        this.activity = activity;
    }

    public static void showSuccess(Activity activity) {
        Toast.makeText(activity, "Response parsed successfully", Toast.LENGTH_SHORT).show();
    }

    private static void showError(Activity activity, String message) {
        Toast.makeText(activity, "Error occurred: " + message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(String error) {
        // The toast shows the error text after a fixed prefix.
        BaseUIUtil.runOnUiOrPlatform(() -> showError(activity, error));
    }

    @Override
    public void onResult(CustomSelvetroMetadata data) {
        handleMetadata(data);
    }

    /**
     * Only a success toast is shown.
     */
    public void handleMetadata(CustomSelvetroMetadata data) {
        BaseUIUtil.runOnUiOrPlatform(() -> showSuccess(activity));
    }
}
