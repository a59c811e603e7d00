/*
 * Runs a fingerprint check in a dialog that cannot be dismissed by back press or outside touch,
 * and reports the outcome to an AuthCallback. onCreateGuarded builds the handler, the fingerprint
 * manager wrapper and the internal result callback. onResume then schedules authenticate after a
 * short delay, and onPause cancels the running session through its cancellation signal. Results
 * arrive in the internal callback, which passes success or failure on to callback() and dismisses
 * the dialog while it is resumed. m_canceledByUser is shared by the Cancel button and the error
 * handler, and tells a user cancel apart from a system cancel, which gets one delayed retry.
 */
package sab.gt.shared.auth.token;

import static android.hardware.fingerprint.FingerprintManager.FINGERPRINT_ERROR_CANCELED;
import static android.hardware.fingerprint.FingerprintManager.FINGERPRINT_ERROR_LOCKOUT;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.os.CancellationSignal;

import app.compat.AndroidResources;

import control.LoginTelemetryBase;

import fingerprint.auth.AuthCallback;
import fingerprint.auth.FingerprintChecks;
import fingerprint.auth.FingerprintManagerWrapper;

import javax.crypto.Cipher;

import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import app.shared.util.PermissionsManager;

import utils.MessageUtils;

public class FingerprintAuthDialogFragment extends TstBaseFragment {
    /**
     * Milliseconds to wait before restarting authentication after a cancel error that the user did
     * not cause.
     */
    public static final int FINGERPRINT_BUSY_RETRY_TIMEOUT = 500;
    /**
     * Milliseconds between onResume and the start of authentication, so a quick pause can skip the
     * start entirely.
     */
    public static final int USE_FINGERPRINT_DELAY = 200;
    private static final String FINGERPRINT_PERMISSION = Manifest.permission.USE_FINGERPRINT;
    /**
     * Replaced on each session start so that cancel() always targets the current session; it stays
     * null until the first start succeeds.
     */
    private CancellationSignal m_cancellationSignal;
    private FingerprintManagerWrapper m_fingerPrintManager;
    /**
     * One instance is built in onCreateGuarded and reused for every session, so its counters carry
     * over across retries and restarts.
     */
    private FingerprintManagerWrapper.FingerprintCallback m_intCallback;
    private TextView m_text;
    private AuthCallback m_callback;
    private Handler m_handler;
    private boolean m_canceledByUser = false; // set when the Cancel button is clicked; prevents the retry

    /**
     * When fingerprint use is unavailable, or the wrapper could not be created, this asks for the
     * permission instead, and a granted result calls back into here. Otherwise a session starts
     * only if hardware is present and a fingerprint is enrolled.
     */
    private void authenticate() {
        log(FingerprintAuthDialogFragment.class.getSimpleName() + ".authenticate()");
        Context ctx = getContext();
        if (!FingerprintChecks.isFingerprintAvailable(ctx) || (m_fingerPrintManager == null)) {
            requestPermissionForFingerprint();
        } else {
            boolean nativeHardwareDetected = FingerprintChecks.isHardwareDetected(ctx, m_fingerPrintManager);
            boolean hasNativeEnrolledFingerprint = FingerprintChecks.hasEnrolledFingerprint(ctx, m_fingerPrintManager);
            if (nativeHardwareDetected && hasNativeEnrolledFingerprint) {
                try {
                    // The crypto object holds no cipher, and onAuthenticationSucceeded ignores the
                    // result, so the scan serves only as a pass or fail signal.
                    FingerprintManagerWrapper.CryptoObject cryptoObject = new FingerprintManagerWrapper.CryptoObject((Cipher) null);
                    m_cancellationSignal = new CancellationSignal();
                    m_fingerPrintManager.authenticate(cryptoObject, 0 /* flags */, m_cancellationSignal, m_intCallback, null);
                    log("Started");
                } catch (Exception ex) {
                    log().err("Failed!", ex);
                    // A failure to start is reported with shouldContinue true, so the login may go
                    // on by another means.
                    authFailed(AndroidResources.getString(StringIds2.auth_failed));
                }
            } else {
                final String errMsg = "unable to start authenticate() nativeHardwareDetected=" + nativeHardwareDetected + "; hasNativeEnrolledFingerprint=" + hasNativeEnrolledFingerprint;
                MessageUtils.logError(errMsg);
                // Unlike the permission path, this path also closes the dialog after reporting.
                authFailed("unable to start authenticate");
                dismiss();
            }
        }
    }

    /**
     * If no session was started, no error callback will ever arrive, so a cancel failure is
     * reported here with shouldContinue false, which stops the login.
     */
    private void cancel() {
        if (null != m_cancellationSignal) {
            m_cancellationSignal.cancel();
        } else {
            MessageUtils.logError(FingerprintAuthDialogFragment.class.getSimpleName() + ".cancel() is called, but " + "m_cancellationSignal is null. Authentication was not started. Logging out.");
            authFailed(AndroidResources.getString(StringIds2.fingerprint_auth_canceled), false);
        }
    }

    private void requestPermissionForFingerprint() {
        if (shouldShowRequestPermissionRationale(FINGERPRINT_PERMISSION)) {
            Toast.makeText(getContext(), AndroidResources.getString(StringIds2.fingerprint_permission_rationale), Toast.LENGTH_LONG).show();
        }
        // This request code must match the one checked in onRequestPermissionsResult, or a grant
        // will not restart authentication.
        requestPermissions(new String[] { FINGERPRINT_PERMISSION }, PermissionsManager.writeStorageCode);
    }

    @Override
    public AuthCallback callback() {
        // A callback set through setFingerprintAuthCallback takes precedence over the one from the
        // shared controller.
        return m_callback == null ? super.callback() : m_callback;
    }

    private void showHelpMsg(String msg) {
        // m_text stays null until onCreateDialog has inflated the layout.
        if (null != m_text) {
            m_text.setText(msg);
        }
    }

    @Override
    public String logPrefix() { return "Fingerprint fragment"; }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams") View view = inflater.inflate(LayoutIds.fingerprint_dialog, null);
        m_text = view.findViewById(ViewIds.fingerprint_status_text);
        // The Cancel button sets the user flag before calling cancel(), so the resulting cancel
        // error is reported as a failure rather than retried.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(StringIds2.fingerprint_dialog_title).setNegativeButton(StringIds2.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_canceledByUser = true;
                cancel();
            }
        }).setView(view).create();
        // With the dialog not cancelable, it closes only through the Cancel button or a result
        // path.
        setCancelable(false);
        return alertDialog;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        MessageUtils.logInfo(FingerprintAuthDialogFragment.class.getSimpleName() + ".onCreateGuarded()");
        m_handler = new Handler();
        m_fingerPrintManager = FingerprintManagerWrapper.create(getContext());
        m_intCallback = new FingerprintManagerWrapper.FingerprintCallback() {
            // attemptCount limits the cancel retry to one; failureCount counts unrecognized scans
            // for the lockout decision below.
            public int attemptCount = 0;
            public int failureCount = 0;

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                boolean resumed = isResumed();
                MessageUtils.logWarning(String.format("FingerprintAuthDialogFragment.intCallback.onAuthenticationError: " + "canceledByUser=%s; cancelSignalCanceled=%s; errMsgId=%s; errString=%s; resumed=%s", m_canceledByUser, m_cancellationSignal.isCanceled(), errMsgId, errString, resumed));
                // in any cases
                if (resumed) {
                    showHelpMsg(AndroidResources.getString(StringIds2.fingerprint_auth_error));
                }
                // Every error is reported except a cancel that the user did not start, which is
                // left to the retry check below.
                if ((FINGERPRINT_ERROR_CANCELED != errMsgId) || m_canceledByUser) {
                    m_canceledByUser = false; // reset the canceled by user flag
                    // A lockout with no failed scan in this dialog (failureCount 0) stops the
                    // login; for example, a lockout after two unrecognized scans (failureCount 2)
                    // sets continueLogin true.
                    boolean continueLogin = !((FINGERPRINT_ERROR_LOCKOUT == errMsgId) && (failureCount <= 0));
                    String errorMsg = errString == null ? AndroidResources.getString(StringIds2.fingerprint_not_recognized) : errString.toString();
                    authFailed(errMsgId, errorMsg, continueLogin);
                    if (resumed) {
                        if (!continueLogin) {
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        }
                        dismiss();
                    }
                    log(String.format("onAuthenticationError msgId=%s , msg=%s, %s", errMsgId, errorMsg, continueLogin
                                    ? "Continue login(e.g. with PST)." : "Stop login."), true);
                }
                // A user cancel has already cleared the flag above, but cancel() has also canceled
                // the signal, so the isCanceled check keeps it from retrying here.
                if ((FINGERPRINT_ERROR_CANCELED == errMsgId) && !m_canceledByUser && (m_cancellationSignal != null) && !m_cancellationSignal.isCanceled() && (0 == attemptCount)) {
                    attemptCount++;
                    log("FINGERPRINT_ERROR_CANCELED, wait a bit and retry...");
                    m_handler.postDelayed(() -> retryAuthenticate(), FINGERPRINT_BUSY_RETRY_TIMEOUT);
                }
            }

            // The retry runs only while the dialog is still resumed; otherwise the next onResume
            // starts a new session.
            public final void retryAuthenticate() {
                log("start authenticate() again after delay");
                if (isResumed()) {
                    authenticate();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                log(FingerprintAuthDialogFragment.class.getSimpleName() + ".intCallback.onAuthenticationFailed()");
                if (isResumed()) {
                    // Failures count only while resumed and feed the lockout decision in
                    // onAuthenticationError.
                    failureCount++;
                    Toast.makeText(getContext(), AndroidResources.getString(StringIds2.fingerprint_not_recognized), Toast.LENGTH_SHORT).show();
                    log("onAuthenticationFailed", true);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                log(FingerprintAuthDialogFragment.class.getSimpleName() + ".intCallback.onAuthenticationHelp() helpString=" + helpString);
                if (isResumed()) {
                    // A null help string clears the status text.
                    String chars = helpString != null ? helpString.toString() : "";
                    showHelpMsg(chars);
                    log("Help: " + helpString, true);
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerWrapper.FingerprintResult result) {
                log(FingerprintAuthDialogFragment.class.getSimpleName() + ".intCallback.onAuthenticationSucceeded()");
                if (isResumed()) {
                    AuthCallback callback = callback();
                    if (null != callback) {
                        // Biometry is recorded in telemetry only when there is a callback to
                        // receive the success.
                        LoginTelemetryBase.getInstance().setBiometry(true);
                        callback.authSucceedWithFingerprint(callId());
                    } else {
                        MessageUtils.logError(FingerprintAuthDialogFragment.class.getSimpleName() + ".onAuthenticationSucceeded ignored since callback is missing");
                    }
                    log("Succeed", true);
                    dismiss();
                }
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Leaving the foreground stops the sensor, and onResume starts again later. If the
            // pause comes before the delayed start has run, the signal is still null, and cancel()
            // then reports a failure that stops the login.
            cancel();
        } catch (Exception e) {
            // Exceptions thrown while canceling are logged only, so onPause always completes.
            MessageUtils.logError("FingerPrintAuthDialog hardware issue in cancel");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant on this code restarts authentication, and a denial here does nothing. Any other
        // request code reports a failure that lets the login continue.
        if (requestCode == PermissionsManager.writeStorageCode) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                authenticate();
            }
        } else {
            authFailed(AndroidResources.getString(StringIds2.permission_request_failed));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // start authentication after a short delay
        if (null != m_handler) {
            FingerprintAuthDialogFragment instance = this;
            // The delayed start checks isResumed again because the fragment may have paused during
            // the delay.
            m_handler.postDelayed(() -> {
                if (instance.isResumed()) {
                    authenticate();
                }
            }, USE_FINGERPRINT_DELAY);
        }
    }

    /**
     * Overrides the controller's callback for this dialog, as callback() shows.
     */
    public void setFingerprintAuthCallback(AuthCallback callback) {
        m_callback = callback;
    }
}
