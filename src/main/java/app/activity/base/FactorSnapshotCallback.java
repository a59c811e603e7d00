/*
 * Turns custom selvetro metadata into a factor snapshot request. If the metadata has asset classes
 * and scanners, it takes the first asset class, finds its filter with id AVGVOLUME_USD and sends a
 * FactorRequest through SelvetroManager. Each missing piece ends in its own toast instead of a
 * request. A nested callback reports how many instruments came back or the failure text, all
 * through BaseUIUtil.runOnUiOrPlatform.
 */
package app.activity.base;

import android.app.Activity;
import android.widget.Toast;

import app.scanner.FactorSnapshot;
import app.scanner.SelvetroManager;

import java.util.List;
import java.util.Map;

import app.shared.util.BaseUIUtil;

import selvetro.CustomSelvetroMetadata;
import selvetro.FactorRequest;

import utils.StringCallback;

public class FactorSnapshotCallback implements StringCallback<CustomSelvetroMetadata> {
    private final Activity activity;

    public FactorSnapshotCallback(Activity activity) {
        this.activity = activity;
    }

    /**
     * Exact, case-sensitive match on the id; a null id gives false because the literal is the
     * receiver.
     */
    public static boolean isAvgVolumeFilter(CustomSelvetroMetadata.Filter2 filter) {
        return "AVGVOLUME_USD".equals(filter.getId());
    }

    private static void showFilterNotFound(Activity activity) {
        Toast.makeText(activity, "Factor snapshot was not requested. Filter not found",
                Toast.LENGTH_SHORT).show();
    }

    public static void showNoSelvetro(Activity activity) {
        Toast.makeText(activity, "Factor snapshot was not requested. Custom metadata has no " +
                "selvetro", Toast.LENGTH_SHORT).show();
    }

    public static void showNoAssetClasses(Activity activity) {
        Toast.makeText(activity, "Factor snapshot was not requested. Custom metadata has no " +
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
     * Checks run in this order: no asset classes, then no scanners, then no matching filter, each
     * with its own toast. The scanners list is only checked for emptiness and is not sent in the
     * request.
     */
    public void handleMetadata(CustomSelvetroMetadata data) {
        List<CustomSelvetroMetadata.AssetClass> assetClasses = data.getAssetClasses();
        if (!assetClasses.isEmpty()) {
            final List<CustomSelvetroMetadata.Screener> scanners = data.getScanners();
            if (!scanners.isEmpty()) {
                // Only the first asset class is used; any others are ignored.
                CustomSelvetroMetadata.AssetClass assetClass = assetClasses.get(0);
                final List<CustomSelvetroMetadata.Filter2> filters = assetClass.getFilters();
                // Takes the first matching filter in list order, or null if none match.
                CustomSelvetroMetadata.Filter2 filter = filters.stream().filter(f -> isAvgVolumeFilter(f)).findFirst().orElse(null);
                if (filter != null) {
                    // Each map holds one entry: the found filter mapped to the string 100000, and
                    // price mapped to -1.
                    Map<CustomSelvetroMetadata.Filter2, String> stringMap = SingleEntryMaps.singletonMap(filter, "100000");
                    Map<String, Integer> integerMap = SingleEntryMapUtil.singletonMap("price", -1);
                    // Selector and locations come from the same first asset class the filter was
                    // taken from.
                    FactorRequest factorRequest = new FactorRequest(assetClass.getSelector(), assetClass.getLocations(), stringMap, integerMap);
                    SelvetroManager.getInstance().requestFactorSnapshot(factorRequest, new StringCallback<FactorSnapshot>() {
                        public static void showResponse(Activity activity, FactorSnapshot data) {
                            // The reported count is the size of getFactorSnapshots on the reply.
                            Toast.makeText(activity, "Response parsed successfully. Got " + data
                                    .getFactorSnapshots().size() + " instruments", Toast.LENGTH_SHORT)
                                    .show();
                        }

                        private static void showRequestError(Activity activity, String message) {
                            Toast.makeText(activity, "Factor snapshot request failed. " +
                                    message, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(String error) {
                            // Request failures show the error after their own prefix, which tells
                            // them apart from metadata failures.
                            BaseUIUtil.runOnUiOrPlatform(() -> showRequestError(activity, error));
                        }

                        @Override
                        public void onResult(FactorSnapshot data) {
                            handleResult(data);
                        }

                        public void handleResult(FactorSnapshot result) {
                            BaseUIUtil.runOnUiOrPlatform(() -> showResponse(activity, result));
                        }
                    });
                } else {
                    BaseUIUtil.runOnUiOrPlatform(() -> showFilterNotFound(activity));
                }
            } else {
                // Reached when the scanners list is empty.
                BaseUIUtil.runOnUiOrPlatform(() -> showNoSelvetro(activity));
            }
        } else {
            BaseUIUtil.runOnUiOrPlatform(() -> showNoAssetClasses(activity));
        }
    }
}
