package app.shared.fyi;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import sab.gt.shared.gcm.GcmAvailability;

/**
 * The FYI settings screen (sab.gt.activity.fyi.BaseFyiSettingsFragment) as its presenter and
 * settings adapter use it. The view look-ups read the screen's own view (a fragment's requireView()).
 * It answers the FYI disclaimer dialog (onAcknowledge / onCancel of a notification code).
 */
public interface FyiFragmentCallbacks extends FyiDisclaimerFragment.DisclaimerListener {
    Activity activity();

    View requireView();

    default <T extends View> T requireViewById(int id) {
        return requireView().requireViewById(id);
    }

    default <T extends View> T findViewById(int id) {
        return requireView().findViewById(id);
    }

    ActivityResultLauncher<Intent> registerForActivityResult(ActivityResultCallback<ActivityResult> callback);

    void gcmAvailabilityUpdated(GcmAvailability availability);

    FyiSubscriptionListener fyiSubscription();

    void scrollTo(int yPos);

    /** The code of the setting to scroll to, or null. */
    String settingCodeForScroll();

    void onFyiSettings(FyiSettingsSubscriptionLogic.FyiConfigurationData configData);
}
