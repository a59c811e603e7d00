/*
 * Drives the landing screen: it creates the screen fragment, registers itself as the fragment's
 * listener on attach, and maps the three panel clicks to app actions. The screen bundle is built
 * once, at construction, from the current session state, and the fragment reads it to decide
 * whether to offer read-only entry. There is no model. A back press the base class leaves
 * unhandled logs the user out locally.
 */
package sab.gt.activity.lorvavia.landing;

import app.config.AppServices;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.client.Client;

import control.Control;

import app.lorvavia.LorvaViaModel;
import prefs.SessionStore;

import sab.gt.activity.lorvavia.LorvaViaFragmentController;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;
import shared.app.BaseClient;
import app.shared.persistent.AppConfig;
import dsa.shared.auth.AuthLogic;

import lorvavia2.LorvaViaChildFragmentController;

/**
 * Implementation of LorvaVia landing page.
 */
public class LorvaViaLandingController extends LorvaViaChildFragmentController implements LorvaViaLandingFragment.OnLorvaViaLandingFragmentListener {

    /**
     * Registered with LorvaViaModel and returned as the transaction prefix for this controller's
     * fragment transactions.
     */
    public static final String TAG = LorvaViaModel.registerId("LND");

    @Override
    public LorvaViaLandingFragment createScreenFragment() {
        return new LorvaViaLandingFragment();
    }

    public LorvaViaLandingController(Bundle hostState, LorvaViaHostFragment hostFragment, int containerId) {
        // getSessionState() becomes the fragment's read-only flag. A later change in session state
        // does not reach an existing controller.
        super(hostState, hostFragment, containerId, LorvaViaLandingFragment.createBundle(BaseClient.getInstance().getSessionState()));
    }

    @Override
    public LorvaViaModel createModel() {
        return null;   // Fragment doesn't need any model.
    }

    @Override
    public String getTransactionPrefix() {
        return TAG;
    }

    @Override
    public void onFragmentAttached(final Fragment fragment, final Bundle savedInstanceState) {
        bindFragment((LorvaViaLandingFragment) fragment, savedInstanceState);
    }

    /**
     * The base attach runs before the listener is set, so the base binding is in place before
     * clicks can reach this controller.
     */
    public void bindFragment(final LorvaViaLandingFragment fragment, final Bundle savedInstanceState) {
        super.onFragmentAttached(fragment, savedInstanceState);
        fragment.setOnLorvaViaLandingFragmentListener(this);
    }

    @Override
    public void onReadOnlyClick() {
        // The order manager enters read-only first, then the connection is notified of the choice.
        Control.getInstance().getConnection().getOrderManager().enterReadOnly();
        Client.getInstance().getConnection().onB2fRoClick();
    }

    @Override
    public void onTwoFactorClick() {
        // The preference is cleared before the two-factor state is reset.
        AppConfig.instance.setSdsaLandingAuthPreferred(false);
        Client.getInstance().getConnection().resetTwoFactorState();
    }

    /** Migrating the key to this device: the enable-user flow in streamline (login) mode. */
    @Override
    public void onMigrateClick() {
        AppServices.getActivityNavigator().startEnableUser(getHost(), true);
    }

    @Override
    public LorvaViaFragmentController.BackPressedResult handleBackPressed() {
        LorvaViaFragmentController.BackPressedResult ret = super.handleBackPressed();
        // Only when the base class did not consume the press are the stored session and auth flag
        // cleared. The result is then forced to HANDLED_AND_BACK.
        if (!ret.m_handled) {
            SessionStore.getInstance().clear();
            AuthLogic.setAuthenticated(false);
            ret = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_BACK;
        }
        return ret;
    }

    @Override
    public void refreshUi() {

    }

    @Override
    public void onPauseInternal() {

    }


}
