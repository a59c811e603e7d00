package sab.gt.activity.lorvavia.landing;

import android.os.Bundle;

import app.client.Client;

import control.AllowedFeatures;

import sab.gt.activity.lorvavia.LorvaViaActivity;
import sab.gt.activity.login.LoginAuthCallback;
import sab.gt.app.R;
import dsa.shared.auth.AuthLogic;
import app.shared.util.ThemeUtils;

/**
 * Host activity that shows lorvaVia main screen(s).
 */
public class LorvaViaLandingActivity extends LorvaViaActivity<LorvaViaLandingHostFragment> implements LoginAuthCallback {

    @Override
    public LorvaViaLandingHostFragment createHostFragment() {
        return new LorvaViaLandingHostFragment();
    }

    @Override
    public boolean fromLoginActivity() {
        return true;
    }

    @Override
    public boolean bindToLoginSubscription() {
        return true;
    }

    @Override
    public int getThemeId() {
        if(AllowedFeatures.isInternalBuild()) {
            return super.getThemeId();
        }
        // Only non-internal builds pick the transparent title theme by dark mode. Internal builds
        // keep the superclass theme.
        return ThemeUtils.isDarkMode(this) ? R.style.TwsDarkTheme_TransparentWindowTitle : R.style.TwsLightTheme_TransparentWindowTitle;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_notitle_nofyi_back;
    }

    /**
     * Once login succeeds the landing screen is no longer needed.
     */
    @Override
    public void onAuthenticationOk() {
        finish();
    }

    /**
     * Finishes the page when the auth already passed (no auth processor left) or the device is
     * being changed, as AuthActivity does; its callers return early on true.
     */
    private boolean finishIfAlreadyAuthenticated() {
        return AuthLogic.finishIfAuthenticated(Client.getInstance().getConnection().getAuthProcessor(), this);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // A logged-in user skips creating the landing UI entirely.
        if(finishIfAlreadyAuthenticated())
            return;

        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public void onResumeGuarded() {
        // Checked again on resume because the login state may change while the activity is in the
        // background. The refresh runs only for users who are not yet logged in.
        if(finishIfAlreadyAuthenticated())
            return;

        // The login subscription binds its current state to the screen again (ActivityStateHost).
        Client.getInstance().getConnection().updateStates();
        super.onResumeGuarded();
    }
}
