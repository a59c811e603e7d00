/*
 * Drives the screen that activates a user with a session ID and a one-time PIN. The session ID
 * comes either from start arguments built from a QR link, or from the user typing it or scanning a
 * QR code. onSubmit validates both inputs through the model's preferences and starts activation.
 * The model reports back to onActivationResult while this controller is registered, between
 * refreshUi and onPauseInternal. On success, the pending flag is cleared and alert 4 appears;
 * confirming it leaves the screen.
 */
package lorvavia.enableuser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.compat.AndroidResources;
import app.key.KeyLabel;
import common.ErrorModel;
import app.lorvavia.LorvaViaModel;
import app.session.SessionActivationController;

import sab.gt.activity.barcodedetection.BarcodeScanningActivity;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;
import sab.gt.activity.lorvavia.enableuser.LorvaViaEnableUserActivationFragment;
import sab.gt.app.R;
import app.alvonor.lorvavia.LorvaViaLabel;
import app.shared.persistent.AppConfig;

import utils.MessageUtils;

import lorvavia2.LorvaViaChildFragmentController;

public class LorvaViaEnableUserController extends LorvaViaChildFragmentController implements SessionActivationController.ActivationCallback, LorvaViaEnableUserActivationFragment.ActivationListener {
    /**
     * Cleared right after the error is shown, so each camera failure produces one message.
     */
    public boolean cameraFailed;

    /**
     * The ID is stored only when non-null. An empty Bundle makes createScreenFragment pick the
     * typed-ID mode and makes onSubmit use the typed value.
     */
    public static Bundle createTransactionArgs(String sessionId) {
        Bundle args = new Bundle();
        if(sessionId != null) {
            args.putString("sab.gt.activity.lorvavia.enableuser.sessionid.SESSION_ID", sessionId);
        } else {
            MessageUtils.logWarning("LorvaViaSIdEnableUserController - creating starter arg Bundle without Session ID.");
        }

        return args;
    }

    /**
     * Returns null, not an empty Bundle, when the URI is null or lacks the QR_CODE_SID query
     * parameter.
     */
    public static Bundle createArgsFromUri(Uri uri) {
        Bundle args = null;
        if(uri != null) {
            String sessionId = uri.getQueryParameter("QR_CODE_SID");
            if (sessionId != null) {
                args = createTransactionArgs(sessionId);
            } else {
                MessageUtils.logIssue("LorvaViaSIdEnableUserController - creating starter arg Bundle from URI, but Session ID is missing. uri = " + uri);
            }
        } else {
            MessageUtils.logIssue("LorvaViaSIdEnableUserController - creating starter arg Bundle from URI, but URI is null.");
        }

        return args;
    }

    @Override
    public void onActivationResult(LorvaViaModel.ActionResult actionResult) {
        // A null result is ignored and leaves the progress indicator showing.
        if(actionResult != null) {
            this.dismissProgress();
            if(actionResult.hasError()) {
                this.handleError(actionResult.getError());
            } else {
                this.showActivatedMessage();
            }
        }

    }

    @Override
    public void onHostActivityResult(int requestCode, int resultCode, Intent data) {
        super.onHostActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // QR scanning request
            case 0:
                // Request code 0 belongs to the QR scan started in onReaderRequested.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        String result = BarcodeScanningActivity.getResult(data);
                        Uri uri = result != null ? Uri.parse(result) : null;
                        // getQueryParameter throws on opaque URIs, hence the hierarchy check. A
                        // result without the parameter passes null to the fragment.
                        String qrCode = uri != null && uri.isHierarchical() ? uri.getQueryParameter("QR_CODE_SID") : null;
                        ((LorvaViaEnableUserActivationFragment) this.getFragment()).setActivationCode(qrCode);
                        break;
                    case Activity.RESULT_CANCELED:
                        // User cancelled the QR scanner.
                        log.log("startActivityForResult REQUEST_QR_SCANNING returned with RESULT_CANCELED", true);
                        break;
                    // Camera failure
                    case 1:
                        // The error is not shown here but deferred to onHostResume, once the
                        // controller is visible again.
                        this.cameraFailed = true;
                        break;
                    default:
                        log.err("Unknown ResultCode = " + resultCode + " arrived for RequestCode = REQUEST_QR_SCANNING(0).");
                }
        }
    }

    @Override
    public void onSubmit(String inputSessionId, String inputOtp) {
        String usedActivationCode;
        KeyLabel sessionIdLabel;
        KeyLabel otpLabel;
        // A session ID from the start arguments skips validation and is labelled NONE. A typed ID
        // is checked with byLabel, and the PIN is always checked with byKey.
        if (getExtras().getString("sab.gt.activity.lorvavia.enableuser.sessionid.SESSION_ID") != null) {
            usedActivationCode = getExtras().getString("sab.gt.activity.lorvavia.enableuser.sessionid.SESSION_ID");
            sessionIdLabel = LorvaViaLabel.NONE;
        } else {
            usedActivationCode = inputSessionId;
            sessionIdLabel = ((SessionActivationController) this.getBaseModel()).getPreferences().byLabel(inputSessionId);
        }
        otpLabel = ((SessionActivationController) getBaseModel()).getPreferences().byKey(inputOtp);
        // Only NONE on both labels starts activation. Any other label goes to the fragment so it
        // can mark the matching field.
        if (sessionIdLabel == LorvaViaLabel.NONE && otpLabel == LorvaViaLabel.NONE) {
            // activate returns false when the model is already running an action. In that case
            // only an error is logged and no progress is shown.
            if (((SessionActivationController) this.getBaseModel()).activate(new ErrorModel(inputOtp), usedActivationCode)) {
                this.showProgress();
            } else {
                log.err("LorvaViaSIdEnableUserModel.activate(...) is not stared, so another Action is running in the Model, but Model is brand new. Something is not ok.");
            }
        } else {
            ((LorvaViaEnableUserActivationFragment) this.getFragment()).setActivationCodeValidity(sessionIdLabel);
            ((LorvaViaEnableUserActivationFragment) this.getFragment()).setPinValidity(otpLabel);
        }
    }

    @Override
    public void onHostResume() {
        super.onHostResume();
        if (this.cameraFailed) {
            showError(AndroidResources.getString(R.string.LORVAVIA_ENABLEUSER_SESSIONID_CAMERAFAILURE));
            this.cameraFailed = false;
        }
    }

    /**
     * Registers for activation results. onPauseInternal removes the listener, so results reach
     * this controller only between these two calls.
     */
    @Override
    public void refreshUi() {
        ((SessionActivationController)getBaseModel()).setActivationListener(this);
    }

    @Override
    public String getTransactionPrefix() {
        return SessionActivationController.SESSION_ID_KEY;
    }

    @Override
    public void onPauseInternal() {
        ((SessionActivationController)getBaseModel()).setActivationListener(null);
    }

    @Override
    public void onPositiveClick(int wichAlert) {
        switch(wichAlert){
            // 4 is the alert id used by showActivatedMessage; confirming it triggers back
            // navigation in the host activity.
            case 4 :
                this.getHost().requireActivity().onBackPressed();
                break;
            default:
                super.onPositiveClick(wichAlert);
        }
    }

    @Override
    public void onFragmentAttached(Fragment fragment, Bundle savedInstanceState) {
        attachListener((LorvaViaEnableUserActivationFragment) fragment, savedInstanceState);
    }

    public final void showActivatedMessage() {
        // The pending flag is cleared before the alert appears, so it stays cleared even if the
        // user never confirms.
        AppConfig.instance.setActivationPending(false);
        showAlertById(4, AndroidResources.getStringWithArgs(R.string.LORVAVIA_ACTIVATED, "${companyNameShort}", "${keyApp}"));
    }

    @Override
    public LorvaViaEnableUserActivationFragment createScreenFragment() {
        LorvaViaEnableUserActivationFragment fragment = new LorvaViaEnableUserActivationFragment();
        // A preset session ID needs no input field, so the mode is NONE; otherwise the user must
        // type or scan the ID.
        LorvaViaEnableUserActivationFragment.ActivationMode inputMode = this.getExtras().containsKey("sab.gt.activity.lorvavia.enableuser.sessionid.SESSION_ID") ?
                LorvaViaEnableUserActivationFragment.ActivationMode.NONE : LorvaViaEnableUserActivationFragment.ActivationMode.SESSION_ID;
        boolean modelShowPinElements = ((SessionActivationController) this.getBaseModel()).showPinElements();
        // The PIN guideline text comes only with the PIN elements; otherwise 0 is passed in its
        // place.
        fragment.setArguments(LorvaViaEnableUserActivationFragment.createBundle(0, inputMode, modelShowPinElements, R.string.ACTIVATE, modelShowPinElements ? R.string.LORVAVIA_PIN_GUIDELINES_CONTENT_ : 0, 0));
        return fragment;
    }

    @Override
    public SessionActivationController createModel() {
        return this.getResourceHelper().getSessionActivationModel(this.getTransactionId());
    }

    public void attachListener(LorvaViaEnableUserActivationFragment fragment, Bundle savedInstanceState) {
        fragment.setOnLorvaViaEnableUserActivationFragmentListener(this);
    }

    public LorvaViaEnableUserController(Bundle savedInstanceState, LorvaViaHostFragment host, int fragmentContainerId, Bundle extras) {
        super(savedInstanceState, host, fragmentContainerId, extras);
    }

    /**
     * Uses request code 0, which onHostActivityResult treats as QR scanning.
     */
    @Override
    public void onReaderRequested() {
        // 0 is the QR scanning request code
        BarcodeScanningActivity.startActivityForResult(this.getHost(), 0);
    }
}
