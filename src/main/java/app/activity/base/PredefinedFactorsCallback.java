/*
 * Uses custom selvetro metadata only as a source of a selector. When the metadata has both asset
 * classes and scanners, it requests predefined factors for the first asset class's selector
 * through SelvetroManager. It toasts the number of factors received, the failure text, or which
 * part of the metadata was missing, each through BaseUIUtil.runOnUiOrPlatform.
 */
package app.activity.base;

import android.app.Activity;
import android.widget.Toast;

import app.scanner.SelvetroManager;
import app.scanner.PredefinedFactors;
import app.scanner.SelectorRequest;

import java.util.List;

import app.shared.util.BaseUIUtil;

import selvetro.CustomSelvetroMetadata;

import utils.StringCallback;

public class PredefinedFactorsCallback implements StringCallback<CustomSelvetroMetadata> {
    private final Activity activity;

    public PredefinedFactorsCallback(Activity activity) {
        this.activity = activity;
    }

    private static void showNoSelvetro(Activity activity) {
        Toast.makeText(activity, "Predefined factors was not requested. Custom metadata has no " +
                "selvetro", Toast.LENGTH_SHORT).show();
    }

    public static void showNoAssetClasses(Activity activity) {
        Toast.makeText(activity, "Predefined factors was not requested. Custom metadata has no " +
                "asset classes", Toast.LENGTH_SHORT).show();
    }

    private static void showError(Activity activity, String message) {
        Toast.makeText(activity, "Error occurred: " + message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(String error) {
        BaseUIUtil.runOnUiOrPlatform(() -> showError(activity, error));
    }

    @Override
    public void onResult(CustomSelvetroMetadata data) {
        handleMetadata(data);
    }

    /**
     * Asset classes are checked before scanners, so metadata lacking both shows only the
     * asset-class toast.
     */
    public void handleMetadata(CustomSelvetroMetadata data) {
        List<CustomSelvetroMetadata.AssetClass> assetClasses = data.getAssetClasses();
        if (!assetClasses.isEmpty()) {
            final List<CustomSelvetroMetadata.Screener> scanners = data.getScanners();
            if (!scanners.isEmpty()) {
                CustomSelvetroMetadata.AssetClass assetClass = assetClasses.get(0);
                // Only the selector of the first asset class goes into the request; the scanners
                // were checked but are not sent.
                SelectorRequest request = new SelectorRequest(assetClass.getSelector());
                SelvetroManager.getInstance().requestPredefinedFactors(request, new StringCallback<PredefinedFactors>() {
                    public static void showResponse(Activity activity, PredefinedFactors result) {
                        // The reported count is the size of getFactors on the reply.
                        Toast.makeText(activity, "Response parsed successfully. Got " + result
                                .getFactors().size() + " factors", Toast.LENGTH_SHORT).show();
                    }

                    private static void showRequestError(Activity activity, String message) {
                        Toast.makeText(activity, "Predefined factors request failed. " +
                                message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(String error) {
                        // Request failures carry their own prefix, separate from metadata failures
                        // handled by showError.
                        BaseUIUtil.runOnUiOrPlatform(() -> showRequestError(activity, error));
                    }

                    @Override
                    public void onResult(PredefinedFactors data) {
                        handleResult(data);
                    }

                    public void handleResult(PredefinedFactors result) {
                        BaseUIUtil.runOnUiOrPlatform(() -> showResponse(activity, result));
                    }
                });
            } else {
                // Reached when the scanners list is empty.
                BaseUIUtil.runOnUiOrPlatform(() -> showNoSelvetro(activity));
            }
        } else {
            BaseUIUtil.runOnUiOrPlatform(() -> showNoAssetClasses(activity));
        }
    }
}
