package sab.gt.activity.lorvavia.challenge;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.alvonor.lorvavia.LorvaViaLabel;
import app.client.Client;
import app.config.AppServices;
import app.lorvavia.LorvaViaModel;

import control.Control;

import lorvavia.LorvaViaLauncher;
import lorvavia2.LorvaViaChildFragmentController;

import sab.gt.activity.login.LorvaViaEntryPointController;
import sab.gt.activity.lorvavia.LorvaViaActivity;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;
import sab.gt.activity.lorvavia.debitcard.LorvaViaBasePinFragment;
import sab.gt.activity.lorvavia.enableuser.LorvaViaEnableUserActivity;
import sab.gt.app.R;

import sso.AssoAuthenticator;
import ssoserver.SsoAction;

import utils.ClickCounter;

/**
 * The challenge screen: the PIN answers the login's challenge (PIN modes; the response goes to
 * the login and the screen closes, or is shown on the contact-us path), or, with a challenge the
 * user typed, gives the response to show. Its buttons lead to enable user, change PIN, change
 * device and read-only; five taps on the name plate open the key's debug screen.
 */
public class LorvaViaChallengeController extends LorvaViaChildFragmentController
        implements LorvaViaChallengeFragment.ChallengeListener, LorvaViaChallengeModel.ResponseListener {

    private final ClickCounter m_namePlateClicks;
    /** The challenge waiting for the PIN; null in the PIN modes. */
    private String m_pendingChallenge;

    public LorvaViaChallengeController(Bundle state, LorvaViaHostFragment hostFragment, int containerId, Bundle extras) {
        super(state, hostFragment, containerId, extras);
        m_namePlateClicks = new ClickCounter(5,
                () -> LorvaViaEntryPointController.startDebugActivity(getHost().requireActivity()), 2000L);
    }

    @Override
    public Fragment createScreenFragment() {
        LorvaViaChallengeFragment fragment = new LorvaViaChallengeFragment();
        fragment.setArguments(getExtras());
        return fragment;
    }

    @Override
    public void onFragmentAttached(Fragment fragment, Bundle savedInstanceState) {
        super.onFragmentAttached(fragment, savedInstanceState);
        ((LorvaViaChallengeFragment) fragment).setOnLorvaViaChallengeFragmentListener(this);
    }

    private LorvaViaChallengeFragment challengeFragment() {
        return (LorvaViaChallengeFragment) getFragment();
    }

    private LorvaViaChallengeMode mode() {
        return LorvaViaChallengeMode.values()[getExtras().getInt("challengeMode")];
    }

    @Override
    public LorvaViaChallengeModel createModel() {
        return getResourceHelper().getChallengeModel(getTransactionId());
    }

    @Override
    public String getTransactionPrefix() {
        return LorvaViaChallengeModel.challengeId;
    }

    @Override
    public void refreshUi() {
        ((LorvaViaChallengeModel) getBaseModel()).setListener(this);
    }

    @Override
    public void onPauseInternal() {
        ((LorvaViaChallengeModel) getBaseModel()).setListener(null);
    }

    // ---- ChallengeListener

    @Override
    public void onGenerateRequested(String challenge) {
        if (mode() == LorvaViaChallengeMode.PIN_AND_CHALLENGE) {
            boolean valid = challenge != null && !challenge.trim().isEmpty();
            challengeFragment().challengeValidity(valid ? LorvaViaLabel.NONE : LorvaViaLabel.INVALID);
            if (!valid) {
                return;
            }
            m_pendingChallenge = challenge.trim();
            challengeFragment().clearPasscode();
            requestPinSimple(LorvaViaBasePinFragment.PIN_CHALLENGE, true, R.string.LORVAVIA_PIN,
                    R.string.LORVAVIA_GENERATE_RESPONSE, true, null);
        } else {
            m_pendingChallenge = null;
            requestPinSimple(LorvaViaBasePinFragment.PIN_CHALLENGE, true, R.string.LORVAVIA_PIN, R.string.LOG_IN, true, null);
        }
    }

    @Override
    public void onPinResult(int requestId, int backstackId, String sanitizedPin) {
        if (requestId != LorvaViaBasePinFragment.PIN_CHALLENGE) {
            super.onPinResult(requestId, backstackId, sanitizedPin);
            return;
        }
        if (showProgress()) {
            String challenge = m_pendingChallenge != null
                    ? m_pendingChallenge
                    : getExtras().getString(LorvaViaLauncher.EXTRA_CHALLENGE);
            ((LorvaViaChallengeModel) getBaseModel()).generateResponse(sanitizedPin, challenge);
        }
    }

    @Override
    public void onNamePlateClicked() {
        m_namePlateClicks.click();
    }

    @Override
    public void onEnableUserRequested() {
        LorvaViaEnableUserActivity.startLorvaViaEnableUserActivity(getHost(), false);
    }

    /** The PIN is changed with the key's utilities (the LORVAVIA.UTL tool); no native PIN change screen exists. */
    @Override
    public void onChangePinRequested() {
        AssoAuthenticator.openSsoBrowser(getHost().requireContext(), SsoAction.LORVAVIA_HELP_TOOL);
    }

    /** Moves the key to this device (as the landing page's migrate: enable user in streamline mode). */
    @Override
    public void onChangeDeviceRequested() {
        AppServices.getActivityNavigator().startEnableUser(getHost(), true);
    }

    /** Goes on read-only instead of answering the challenge (as the landing page's read-only). */
    @Override
    public void onReadOnlyRequested() {
        Control.getInstance().getConnection().getOrderManager().enterReadOnly();
        Client.getInstance().getConnection().onB2fRoClick();
    }

    /** The key's help pages. */
    public void onHelpClicked() {
        AssoAuthenticator.openSsoBrowser(getHost().requireContext(), SsoAction.LORVAVIA_HELP_TOOL);
    }

    // ---- ResponseListener

    @Override
    public void onResponse(String response) {
        dismissProgress();
        LorvaViaChallengeMode mode = mode();
        if (mode == LorvaViaChallengeMode.PIN || mode == LorvaViaChallengeMode.PIN_SEAMLESS) {
            // The login waits for the response; the screen is done.
            Client.getInstance().getConnection().completeAuthResponse(response);
            LorvaViaActivity.finishAndRemoveFromRecentsList(getHost().requireActivity());
        } else {
            challengeFragment().setPasscode(response);
        }
    }

    @Override
    public void onResult(LorvaViaModel.ActionResult error) {
        dismissProgress();
        if (error.hasError()) {
            handleError(error.getError());
        }
    }
}
