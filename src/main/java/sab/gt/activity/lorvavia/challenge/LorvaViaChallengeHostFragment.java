package sab.gt.activity.lorvavia.challenge;

import android.content.Intent;
import android.os.Bundle;

import lorvavia.LorvaViaLauncher;

import shared.app.BaseClient;

import sab.gt.activity.lorvavia.LorvaViaHostFragment;

/**
 * Hosts the challenge screen's controller. Its arguments are the launching intent's extras plus
 * the screen mode they give (see createBundle).
 */
public class LorvaViaChallengeHostFragment extends LorvaViaHostFragment<LorvaViaChallengeController, LorvaViaChallengeModel> {

    /**
     * The contact-us path asks for a PIN only; a login challenge is answered with the PIN (seamless
     * once the login itself succeeded); opened on its own the screen generates responses to typed
     * challenges.
     */
    public static Bundle createBundle(Intent intent) {
        Bundle extras = intent.getExtras();
        Bundle bundle = extras != null ? new Bundle(extras) : new Bundle();
        LorvaViaChallengeMode mode;
        if (intent.getBooleanExtra("sab.gt.auth.contact.us.pin", false)) {
            mode = LorvaViaChallengeMode.CONTACT_US_PIN;
        } else if (intent.hasExtra(LorvaViaLauncher.EXTRA_CHALLENGE)) {
            mode = intent.getBooleanExtra(LorvaViaLauncher.EXTRA_LOGIN_SUCCESS, false)
                    ? LorvaViaChallengeMode.PIN_SEAMLESS
                    : LorvaViaChallengeMode.PIN;
        } else {
            mode = LorvaViaChallengeMode.PIN_AND_CHALLENGE;
        }
        // A login with tokens on several devices may change device; a login that allows it may
        // go on read-only instead (as the landing page offers it).
        boolean login = mode == LorvaViaChallengeMode.PIN || mode == LorvaViaChallengeMode.PIN_SEAMLESS;
        bundle.putAll(LorvaViaChallengeFragment.createBundle(mode,
                intent.getBooleanExtra(LorvaViaLauncher.EXTRA_MULTIPLE_TOKENS, false),
                login && BaseClient.getInstance().getSessionState()));
        return bundle;
    }

    @Override
    public LorvaViaChallengeController createController(Bundle state, int containerId) {
        return new LorvaViaChallengeController(state, this, containerId, getArguments());
    }
}
