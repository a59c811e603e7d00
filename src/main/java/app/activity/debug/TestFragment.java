/*
 * Debug screen for trying the app's authentication dialogs and the androidx BiometricPrompt. When
 * the view is built it asks BiometricManager whether strong biometrics or the device credential
 * can be used. On success it builds the prompt; when nothing is enrolled it opens the system
 * enrollment screen instead. The auth and auth2 buttons open dialogs through AuthDialogController
 * and record which one in m_dialogOpened. That number is written to the saved state and the same
 * dialog is reopened after recreation, while each AuthCallback result sets it back to 0.
 */
package app.activity.debug;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import fingerprint.auth.AuthCallback;

import app.auth.token.AuthDialogController;

import java.util.concurrent.Executor;

import app.activity.base.BaseFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.util.RequestCodes;

import utils.MessageUtils;

public class TestFragment extends BaseFragment implements AuthCallback{

    private AuthDialogController m_manager;

    private static final String AUTH_TYPE = "auth_type";

    /**
     * Saved under AUTH_TYPE in onSaveInstanceGuarded and read back in onCreateViewGuarded to
     * reopen the matching dialog.
     */
    private int m_dialogOpened;  // 0 - no dialog opened; 1 or 2 - the dialog opened by the auth or auth2 button

    private BiometricPrompt.PromptInfo m_promptInfo;

    private BiometricPrompt m_biometricPrompt;

    private Executor m_executor;

    @Override
    public long callUid() {
        return 0;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {

    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.test, container, false);
        // Created with this fragment as the AuthCallback, so dialog results come back to
        // authSucceedWithPin, authSucceedWithFingerprint or authFailed.
        m_manager = new AuthDialogController(getActivity().getSupportFragmentManager(), this);

        // check if biometrics can be used;
        // if so, set up the biometric prompt for authentication
        BiometricManager bioAuth = BiometricManager.from(layout.getContext());
        // The same authenticator flags are used for the prompt in setupBiometry. Result codes not
        // listed below fall through with no action and leave the prompt unset.
        int result = bioAuth.canAuthenticate(BIOMETRIC_STRONG | DEVICE_CREDENTIAL);
        switch (result) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                setupBiometry();
                MessageUtils.logWarning("App can authenticate using biometrics.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                MessageUtils.logWarning("No biometric features available on this device.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                MessageUtils.logWarning("Biometric features are currently unavailable.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                // Prompts the user to create credentials that your app accepts.
                final Intent enrollIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
                enrollIntent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                        BIOMETRIC_STRONG | DEVICE_CREDENTIAL);
                // setupBiometry is not run in this case, so the biometric button does nothing
                // until the view is created again with credentials enrolled.
                startActivityForResult(enrollIntent, RequestCodes.BIOMETRIC_ENROLL);
                break;
        }

        layout.findViewById(R.id.auth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_manager.showAuthDialog();
                m_dialogOpened = 1;
            }
        });

        layout.findViewById(R.id.auth2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_manager.showAuth2Dialog();
                m_dialogOpened = 2;
            }
        });

        layout.findViewById(R.id.authBiometric).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are set only when canAuthenticate returned BIOMETRIC_SUCCESS;
                // otherwise the click is ignored.
                if (m_biometricPrompt != null && m_promptInfo != null) {
                    m_biometricPrompt.authenticate(m_promptInfo);
                }
            }
        });

        // getInt returns 0 for a missing key, so a bundle saved with no dialog open reopens
        // nothing. For example, a saved 2 reopens the auth2 dialog and keeps m_dialogOpened at 2.
        if (savedInstanceState != null) {
            int r = savedInstanceState.getInt(AUTH_TYPE);

            if (r == 1) {
                m_manager.showAuthDialog();
            } else if (r == 2) {
                m_manager.showAuth2Dialog();
            }

            m_dialogOpened = r;
        }

        return layout;
    }

    private void setupBiometry() {
        // The main-thread executor makes the callbacks below run on the UI thread, where the
        // Toasts are shown.
        m_executor = ContextCompat.getMainExecutor(getContext());
        m_biometricPrompt = new BiometricPrompt(this, m_executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Called once the prompt ends with an error, which includes the user cancelling
                // it; errString carries the system's reason.
                Toast.makeText(getContext(), "Authentication error: " + errString, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Toast.makeText(getContext(), "Authentication succeeded!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // Called for each attempt that is not recognised; the prompt stays open for
                // another try.
                Toast.makeText(getContext(), "Authentication failed", Toast.LENGTH_SHORT).show();
            }
        });

        // Built with the same authenticators as the check; DEVICE_CREDENTIAL allows no negative button text.
        m_promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric login for my app")
                .setSubtitle("Log in using your biometric credential")
                .setAllowedAuthenticators(BIOMETRIC_STRONG | DEVICE_CREDENTIAL)
                .build();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Records 0, 1 or 2 so that onCreateViewGuarded can reopen the same dialog.
        outState.putInt(AUTH_TYPE, m_dialogOpened);
    }

    @Override
    public void authSucceedWithPin(long timeoutTs) {
        Toast.makeText(getActivity(), "Pin auth succeed", Toast.LENGTH_LONG).show();
        // Resetting to 0 stops a later recreation from reopening a dialog that already finished;
        // the other two callbacks do the same.
        m_dialogOpened = 0;
    }

    @Override
    public void authSucceedWithFingerprint(long timeoutTs) {
        Toast.makeText(getActivity(), "Fingerprint auth succeed", Toast.LENGTH_LONG).show();
        m_dialogOpened = 0;
    }

    @Override
    public void authFailed(String message, long timeoutTs, boolean permissionDenied) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        m_dialogOpened = 0;
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        // The screen keeps no shared state, so it uses the empty subscription.
        return BaseSubscription.EMPTY;
    }

    @Override
    public String toString() {
        return "Authentication";
    }
}
