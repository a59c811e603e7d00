/*
 * Requests a custom selvetro snapshot once metadata arrives, using the first asset class's
 * selector and locations together with the first scanner and an empty parameter map. A nested
 * callback toasts how many contracts came back or the failure text.
 */
package app.activity.base;

import android.app.Activity;
import android.widget.Toast;

import app.scanner.ConidInstrumentGroup;
import app.scanner.SelvetroManager;

import java.util.Collections;
import java.util.List;

import app.shared.util.BaseUIUtil;

import selvetro.CustomSelvetroMetadata;
import selvetro.ScannerRequest;

import utils.StringCallback;

public class ScannerCallback implements StringCallback<CustomSelvetroMetadata> {
    private final Activity activity;

    public ScannerCallback(Activity activity) {
        this.activity = activity;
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
                // Only the first asset class and the first scanner are used, and the request
                // carries no extra parameters.
                ScannerRequest request = new ScannerRequest(assetClass.getSelector(), assetClass.getLocations(), scanners.get(0), Collections.emptyMap());
                SelvetroManager.getInstance().requestCustomSelvetroSnapshot(request, new StringCallback<ConidInstrumentGroup>() {
                    public static void showResponse(final Activity activity, ConidInstrumentGroup group) {
                        // The reported count is the size of getInstruments on the reply.
                        Toast.makeText(activity, "Response parsed successfully. Got " + group.getInstruments().size()
                                + " contracts", Toast.LENGTH_SHORT).show();
                    }

                    public static void showRequestError(final Activity activity, String message) {
                        Toast.makeText(activity, "Snapshot request failed. " + message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(String error) {
                        // Request failures carry their own prefix, separate from metadata failures
                        // handled by showError.
                        BaseUIUtil.runOnUiOrPlatform(() -> showRequestError(activity, error));
                    }

                    @Override
                    public void onResult(ConidInstrumentGroup data) {
                        handleResult(data);
                    }

                    public void handleResult(ConidInstrumentGroup result) {
                        BaseUIUtil.runOnUiOrPlatform(() -> showResponse(activity, result));
                    }
                });
            } else {
                // Both toasts in these branches are shown directly on the calling thread, unlike
                // the other paths, which go through BaseUIUtil.runOnUiOrPlatform.
                Toast.makeText(activity, "Snapshot was not requested. Custom metadata has no selvetro",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, "Snapshot was not requested. Custom metadata has no asset classes",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
