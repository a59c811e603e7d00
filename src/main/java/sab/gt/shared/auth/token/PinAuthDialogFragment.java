/*
 * Confirms identity with the device lock credential through the keyguard's confirm-credential
 * screen and reports the result to the controller's AuthCallback. onCreateViewGuarded starts the
 * screen only on a fresh creation, and onActivityResultGuarded reports the outcome and always
 * dismisses.
 */
package sab.gt.shared.auth.token;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.compat.AndroidResources;

import fingerprint.auth.AuthCallback;

import res.StringIds2;

import app.shared.util.RequestCodes;

import utils.MessageUtils;

public class PinAuthDialogFragment extends TstBaseFragment {
    private void authSucceedWithPin() {
        // Reads the controller's callback directly rather than going through callback().
        AuthCallback callback = tstController().getAuthCallback();
        if (null != callback) {
            callback.authSucceedWithPin(callId());
        } else {
            MessageUtils.logError("PinAuthDialogFragment.authSucceedWithPin ignored since callback is missing");
        }
    }

    @SuppressLint("NewApi")
    private void authenticate() {
        KeyguardManager kg = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        // Without a secure lock there is no credential to confirm, so the fragment fails and
        // closes at once.
        if (kg.isKeyguardSecure()) {
            Intent intent = kg.createConfirmDeviceCredentialIntent(AndroidResources.getString(StringIds2.pin_auth_title),
                        AndroidResources.getStringWithArgs(StringIds2.pin_auth_description, "${mobileTws}"));
                startActivityForResult(intent, RequestCodes.confirmCredentialsCode);
                log("Started");
        } else {
            authFailed(AndroidResources.getString(StringIds2.keyguard_not_secure));
            log("Failed: Keyguard is not secure");
            dismiss();
        }
    }

    @Override
    public String logPrefix() { return "Pin fragment"; }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Any other outcome, such as the user backing out with RESULT_CANCELED, reports a failure
        // that lets the login continue.
        if (requestCode == RequestCodes.confirmCredentialsCode && resultCode == Activity.RESULT_OK) {
            log("Succeed");
            authSucceedWithPin();
        } else {
            log("Failed");
            authFailed(AndroidResources.getString(StringIds2.auth_failed));
        }
        dismiss();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On restore the confirm screen from the first creation is already pending, so starting it
        // again would stack a second one.
        if (null == savedInstanceState) {
            authenticate();
        }
        setCancelable(false);
        // The fragment has no view of its own; only the system screen is shown.
        return null;
    }
}
