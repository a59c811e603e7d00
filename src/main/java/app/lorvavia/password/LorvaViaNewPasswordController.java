/*
 * Drives a new-password flow: it requests a challenge for the initial value, asks the user for a
 * PIN, sends the PIN and challenge to get a password, then shows the returned password in a child
 * fragment. The PasswordSession model reports back through the ChallengeListener callbacks, and
 * the controller is registered as that listener only between refreshUi and onPauseInternal.
 * Progress is shown before each request and dismissed when a result or error arrives. The
 * challenge survives recreation through the saved bundle. Request code 10 marks the no-network
 * dialog, whose buttons either retry the challenge or close the activity.
 */
package app.lorvavia.password;

import AlvoVik.KeyCallbackError;

import android.os.Bundle;

import common.PasswordHolder;

import app.lorvavia.PasswordSession;

import ibk.seamless.PasscodeGenerator;

import sab.gt.activity.lorvavia.LorvaViaAlertFragment;
import sab.gt.activity.lorvavia.LorvaViaFragmentController;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;
import sab.gt.activity.lorvavia.newpassword.LorvaViaNewPasswordFragment;
import sab.gt.app.R;

import app.compat.AndroidResources;

public class LorvaViaNewPasswordController extends LorvaViaFragmentController<PasswordSession>
        implements PasswordSession.ChallengeListener {
    /**
     * Also returned by getTransactionPrefix, so the screen's transactions use the session's tag.
     */
    public static final String SCREEN_TAG = PasswordSession.tag;

    public LorvaViaNewPasswordFragment newPasswordFragment;
    public String challenge;
    public String initialValue;

    public LorvaViaNewPasswordController(Bundle savedState, LorvaViaHostFragment host, int containerId, String initialValue) {
        super(savedState, host, containerId);
        this.initialValue = initialValue;
        // A fresh start sends the challenge request only when an initial value was given. On
        // recreation the fragment is found again by the same "newPassword" tag that
        // showNewPasswordFragment uses, and the challenge is read back from the bundle.
        if (savedState == null) {
            showProgress();
            if (this.initialValue != null) {
                getModel().requestChallenge(this.initialValue);
            }
        } else {
            newPasswordFragment = (LorvaViaNewPasswordFragment) getChildManager().findFragmentByTag("newPassword");
            challenge = savedState.getString(SAVED_STATE_CHALLENGE);
        }
    }

    @Override
    public void onPinResult(int action, int operationId, String pin) {
        // A false result from showProgress means a progress fragment already exists, as the log
        // says, so the request is skipped and only logged.
        if (showProgress()) {
            // Sends the challenge that onChallengeReady stored or that the constructor restored
            // from saved state.
            getModel().requestPassword(pin, challenge);
        } else {
            log.warning("LorvaViaNewPasswordController.onRequestPinResult() ignored - progressFragment exist. fast clicks?");
        }
    }

    @Override
    public void onClearPassword() {
        getHost().requireActivity().finish();
    }

    private static final String SAVED_STATE_CHALLENGE = "LorvaViaNewPasswordController.challenge";

    @Override
    public void onSaveStateInternal(Bundle outState) {
        super.onSaveStateInternal(outState);
        // A null challenge is not written, so after recreation the constructor reads back null.
        if (challenge != null) {
            outState.putString(SAVED_STATE_CHALLENGE, challenge);
        }
    }

    @Override
    public void refreshUi() {
        // Registering here and clearing the listener in onPauseInternal limits model callbacks to
        // the span between these two calls.
        getModel().setListener(this);
    }

    @Override
    public void onChallengeReady(PasswordSession.ChallengeResult result) {
        if (result == null)
            return;
        dismissProgress();
        if (result.hasError()) {
            // Dialog 10 offers a retry when there is no network
            if (KeyCallbackError.NO_NETWORK_CONNECTIVITY == result.getError().getError()) {
                showErrorWithCode(10,
                    AndroidResources.getString(R.string.ERROR),
                    result.getError().getDescriptionText(),
                    LorvaViaAlertFragment.warningImage(), R.string.TRY_AGAIN, R.string.CANCEL);
            } else
                handleError(result.getError());
        } else {
            // Stored before the PIN prompt because onPinResult sends it together with the entered
            // PIN.
            challenge = result.getChallenge();
            showPin(3, true, 0, R.string.LORVAVIA_NEW_PASSWORD_PIN_TITLE, R.string.SUBMIT);
        }
    }

    @Override
    public String getTransactionPrefix() {
        return SCREEN_TAG;
    }

    @Override
    public void onPauseInternal() {
        getModel().setListener(null);
    }

    @Override
    public void onPositiveClick(int requestCode) {
        if (requestCode == 10) {
            if (showProgress()) {
                // Retry from the no-network dialog repeats the constructor's request with the same
                // initial value.
                getModel().requestChallenge(initialValue);
            } else {
                log.warning("LorvaViaNewPasswordController.onPositiveButtonClicked() ignored - progressFragment exist. fast clicks?");
            }
        } else {
            super.onPositiveClick(requestCode);
        }
    }

    @Override
    public PasswordSession createModel() {
        return getResourceHelper().createPasswordSession(getTransactionId());
    }

    public final void showNewPasswordFragment(final PasswordHolder password) {
        newPasswordFragment = LorvaViaNewPasswordFragment.createFragment(password);
        // This tag must match the lookup in the constructor, or a restored controller loses its
        // fragment reference.
        showFragment(newPasswordFragment, "newPassword");
    }

    @Override
    public void onPasswordResult(PasswordSession.PasswordResult result) {
        if (result == null)
            return;
        dismissProgress();
        if (result.hasError()) {
            handleError(result.getError());
        } else {
            showNewPasswordFragment(result.getPassword());
        }
    }

    @Override
    public void onChallengeResult(PasscodeGenerator.GenerateResult result) {
        if (result == null)
            return;
        // Progress is dismissed only on error; on success it stays up for the follow-up password
        // request.
        if (result.hasError()) {
            dismissProgress();
            handleError(result.getError());
        } else {
            getModel().requestPasswordFor(result.getValue());
        }
    }

    @Override
    public void onNegativeClick(int requestCode) {
        // Cancel on the no-network dialog closes the whole activity; other request codes go to the
        // base class.
        if (requestCode == 10) {
            getHost().requireActivity().finish();
        } else {
            super.onNegativeClick(requestCode);
        }
    }
}
