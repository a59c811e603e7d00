/*
 * Carries the password-entry session ID in the fragment's arguments and hands it to a new
 * LorvaViaNewPasswordController. createBundle must supply the arguments before createController
 * runs, because requireArguments throws when a fragment has none.
 */
package sab.gt.activity.lorvavia.newpassword;

import android.os.Bundle;

import app.lorvavia.PasswordSession;

import app.lorvavia.password.LorvaViaNewPasswordController;

import sab.gt.activity.lorvavia.LorvaViaHostFragment;

public class LorvaViaNewPasswordHostFragment extends LorvaViaHostFragment<LorvaViaNewPasswordController,PasswordSession> {

    private static final String SESSION_ID = "sab.gt.activity.lorvavia.newpassword.sessionId";

    @Override
    public LorvaViaNewPasswordController createController(Bundle controllerBundle, int activeTabIndex) {
        LorvaViaNewPasswordHostFragment hostFragment = this;
        // If the arguments hold no value for this key, getString returns null and that null is
        // passed on.
        String sessionId = requireArguments().getString(SESSION_ID);
        return new LorvaViaNewPasswordController(
                controllerBundle,
                hostFragment,
                activeTabIndex,
                sessionId);
    }

    /**
     * Argument-bundle factory method.
     *
     * @param sessionId password entry session Id
     */
    public static Bundle createBundle(String sessionId) {
        Bundle bundle = new Bundle();
        bundle.putString(SESSION_ID, sessionId);
        return bundle;
    }
}
