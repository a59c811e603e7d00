/*
 * Debug menu actions, each exposed as an ActionHandler field that delegates to a static method.
 * Every method sends a metadata request to SelvetroManager with a callback that continues the
 * flow, then toasts right away that the request went out. That toast therefore appears before any
 * toast from the callback.
 */
package app.activity.base;

import android.app.Activity;
import android.widget.Toast;

import app.scanner.MetadataRequest;
import app.scanner.SelvetroManager;

public abstract class ScreenerRequestActions {

    /**
     * Each handler field only forwards the activity to its run method, so the method can also be
     * called directly.
     */
    public static DebugMenu.ActionHandler scannerRequest = activity -> runScannerRequest(activity);

    public static void runScannerRequest(final Activity activity) {
        SelvetroManager selvetroManager = SelvetroManager.getInstance();
        // All five actions build the same MetadataRequest(true, true, true).
        MetadataRequest r = new MetadataRequest(true, true, true);
        selvetroManager.requestCustomSelvetroMetadata(r, new ScannerCallback(activity));
        Toast.makeText(activity, "Request result for scanner", Toast.LENGTH_SHORT).show();
    }

    public static DebugMenu.ActionHandler customSelvetroRequest = activity -> runCustomSelvetroRequest(activity);

    public static void runCustomSelvetroRequest(final Activity activity) {
        SelvetroManager selvetroManager = SelvetroManager.getInstance();
        MetadataRequest r = new MetadataRequest(true, true, true);
        selvetroManager.requestCustomSelvetroMetadata(r, new CustomSelvetroCallback(activity));
        Toast.makeText(activity, "Custom selvetro metadata has requested", Toast.LENGTH_SHORT).show();
    }

    public static DebugMenu.ActionHandler predefinedSelvetroRequest = activity -> runPredefinedSelvetroRequest(activity);

    public static void runPredefinedSelvetroRequest(final Activity activity) {
        SelvetroManager selvetroManager = SelvetroManager.getInstance();
        MetadataRequest r = new MetadataRequest(true, true, true);
        // This is the only action that asks for predefined metadata; the others ask for custom
        // metadata.
        selvetroManager.requestPredefinedSelvetroMetadata(r, new PredefinedSelvetroCallback(activity));
        Toast.makeText(activity, "Predefined selvetro metadata has requested", Toast.LENGTH_SHORT).show();
    }

    public static DebugMenu.ActionHandler predefinedFactorsRequest = activity -> runPredefinedFactorsRequest(activity);

    public static void runPredefinedFactorsRequest(final Activity activity) {
        SelvetroManager selvetroManager = SelvetroManager.getInstance();
        MetadataRequest r = new MetadataRequest(true, true, true);
        // Asks for custom metadata; PredefinedFactorsCallback then sends the predefined factors
        // request itself.
        selvetroManager.requestCustomSelvetroMetadata(r, new PredefinedFactorsCallback(activity));
        Toast.makeText(activity, "Request predefined factors", Toast.LENGTH_SHORT).show();
    }

    public static DebugMenu.ActionHandler factorSnapshotRequest = activity -> runFactorSnapshotRequest(activity);

    public static void runFactorSnapshotRequest(final Activity activity) {
        SelvetroManager selvetroManager = SelvetroManager.getInstance();
        MetadataRequest r = new MetadataRequest(true, true, true);
        // Asks for custom metadata; FactorSnapshotCallback then sends the factor snapshot request
        // once the metadata arrives.
        selvetroManager.requestCustomSelvetroMetadata(r, new FactorSnapshotCallback(activity));
        Toast.makeText(activity, "Request factor snapshot", Toast.LENGTH_SHORT).show();
    }
}
