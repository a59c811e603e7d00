package dialog;

import android.app.Activity;
import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import res.StringIds2;

import sab.gt.shared.auth.biometric.IbBiometricManager;

/**
 * The reconnect security dialog of the settings (dialog 129, ConfigPreferenceHandler): tells which check guards a
 * reconnect on this device (biometry, the device PIN, or none), as the preference's summary does.
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    public static Dialog create(Activity activity) {
        final int message;
        if (IbBiometricManager.isAnyAuthAvailable()) {
            message = IbBiometricManager.isBiometryAvailable()
                    ? StringIds2.RECONNECT_BIOMETRIC_SUMMARY
                    : StringIds2.RECONNECT_PIN_SUMMARY;
        } else {
            message = StringIds2.RECONNECT_DISABLED_SUMMARY;
        }
        return new AlertDialog.Builder(activity)
                .setTitle(StringIds2.RECONNECT_SECURITY_TITLE)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
