/*
 * Drives a two-step enable-user flow inside a host fragment: a login screen collects credentials,
 * and the subclass then moves on to an activation screen whose fragment it builds. Each screen
 * reports back through listener callbacks on this controller. The controller checks the input with
 * the account model's preferences checks, shows progress and hands the values to the model. Login
 * results come back through onLoginResult, which leads either to an error dialog or to the
 * subclass's onLoginSucceeded. The controller is passed to the model's applyResult in refreshUi
 * and whenever a model is reset, and null is passed on pause.
 */
package sab.gt.activity.lorvavia.enableuser;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import app.compat.AndroidResources;
import callback.Callback;
import app.lorvavia.LorvaViaAccountModel;
import app.lorvavia.LorvaViaModel;
import app.key.KeyErrorInfo;
import app.key.KeyLabel;
import orders.listeners.ActivateListener;

import sab.gt.activity.lorvavia.LorvaViaFragmentController;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;
import sab.gt.app.R;
import app.alvonor.lorvavia.LorvaViaLabel;
import app.shared.util.BaseUIUtil;

/**
 * Base controller for the EnableUser flow: login followed by IB Key activation.
 * Subclasses provide title, icon, action name and the activation fragment.
 */
public abstract class LorvaViaBaseEnableUserController extends LorvaViaFragmentController implements
        LorvaViaEnableUserLoginFragment.LoginListener,
        LorvaViaEnableUserActivationFragment.ActivationListener,
        ActivateListener {

    /**
     * Set by showLoginFragment or restoreFragments; onCredentialsEntered writes validation marks
     * into it, so it must be set before credentials arrive.
     */
    public LorvaViaEnableUserLoginFragment loginFragment;
    public LorvaViaEnableUserActivationFragment activationFragment;

    /**
     * Outcome of the last areCredentialsValid call, kept so the failed branch of
     * onCredentialsEntered can mark each field separately.
     */
    public KeyLabel usernameResult;
    public KeyLabel passwordResult;

    public LorvaViaBaseEnableUserController(Bundle savedInstanceState,
            LorvaViaHostFragment hostFragment, int containerId) {
        this(savedInstanceState, hostFragment, containerId, null);
    }

    public LorvaViaBaseEnableUserController(Bundle savedInstanceState,
            LorvaViaHostFragment hostFragment, int containerId, Bundle args) {
        super(savedInstanceState, hostFragment, containerId, args);

        restoreFragments(savedInstanceState);
    }

    /**
     * After recreation the fragment manager brings the fragments back, but the new instances have
     * no listener. They are looked up by the same tags the show methods use ("login",
     * "activation") and pointed at this controller again. On a fresh start (null state) both
     * fields stay null until the show methods run.
     */
    private void restoreFragments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            FragmentManager fm = getChildManager();
            loginFragment = (LorvaViaEnableUserLoginFragment)
                    fm.findFragmentByTag("login");
            if (loginFragment != null) {
                loginFragment.setOnLorvaViaEnableUserLoginFragmentListener(this);
            }

            activationFragment = (LorvaViaEnableUserActivationFragment)
                    fm.findFragmentByTag("activation");
            if (activationFragment != null) {
                activationFragment.setOnLorvaViaEnableUserActivationFragmentListener(this);
            }
        }
    }

    /**
     * Valid only when both checks return LorvaViaLabel.NONE; any other label is the failure reason
     * for that field.
     */
    public boolean areActivationInputsValid(KeyLabel activationCodeResult,
            KeyLabel hashKeyResult) {
        return activationCodeResult == LorvaViaLabel.NONE && hashKeyResult == LorvaViaLabel.NONE;
    }

    @Override
    public void onSubmit(String hashKey, String activationCode) {
        // The hash key is checked as an activation code (byLabel) and the activation code as a PIN
        // (byKey); the names of the results follow those checks.
        final KeyLabel activationCodeResult =
                ((LorvaViaAccountModel) getModel()).getPreferences().byLabel(hashKey);
        final KeyLabel hashKeyResult =
                ((LorvaViaAccountModel) getModel()).getPreferences().byKey(activationCode);

        // On failure nothing is sent to the model; the two labels go back to the activation
        // fragment so each field can show its own error.
        if (areActivationInputsValid(activationCodeResult, hashKeyResult)) {
            // When showProgress returns false, the submission is dropped and only logged;
            // otherwise the PIN step and the model update run.
            if (showProgress()) {
                savePinIfNumeric(activationCode);
                ((LorvaViaAccountModel) getModel()).updateField(hashKey, activationCode);
            } else {
                log.warning("LorvaViaBaseEnableUserController.onActivateClicked() ignored - " +
                        "progressFragment exist. fast clicks?");
            }
        } else {
            // Relies on activationFragment being set, which showActivationFragment or
            // restoreFragments do.
            activationFragment.setActivationCodeValidity(activationCodeResult);
            activationFragment.setPinValidity(hashKeyResult);
        }
    }

    @Override
    public void onStop2() {
        final Activity activity = getHost().requireActivity();
        // Autofill is cancelled only when the activity is finishing; a plain stop leaves it alone,
        // and onLoginResult commits it after a successful login.
        if (activity.isFinishing()) {
            BaseUIUtil.cancelAutofill(activity);
        }
        super.onStop2();
    }

    /**
     * Pairs with onPauseInternal: this controller goes to applyResult on each refresh, and null
     * replaces it on pause.
     */
    @Override
    public void refreshUi() {
        ((LorvaViaAccountModel) getModel()).applyResult(this);
    }

    @Override
    public void onPauseInternal() {
        ((LorvaViaAccountModel) getModel()).applyResult(null);
    }

    /**
     * Final, so subclasses keep this rule. As a side effect it stores both labels in
     * usernameResult and passwordResult, and it returns true only when both are
     * LorvaViaLabel.NONE.
     */
    public final boolean areCredentialsValid(String username, String password) {
        usernameResult = ((LorvaViaAccountModel) getModel()).getPreferences().byName(username);
        passwordResult = ((LorvaViaAccountModel) getModel()).getPreferences().byDescription(password);
        return usernameResult == LorvaViaLabel.NONE && passwordResult == LorvaViaLabel.NONE;
    }

    /**
     * Creates activation fragment.
     */
    public abstract LorvaViaEnableUserActivationFragment createActivationFragment();

    public LorvaViaEnableUserActivationFragment getActivationFragment() {
        return activationFragment;
    }

    public abstract int getIconResId();

    public abstract int getTitleResId();

    public abstract String getActionName();

    /**
     * Unlike showLoginFragment, this builds a new fragment from createActivationFragment on every
     * call. It wires the listener before showing the fragment under the tag that restoreFragments
     * searches for.
     */
    public void showActivationFragment() {
        activationFragment = createActivationFragment();
        activationFragment.setOnLorvaViaEnableUserActivationFragmentListener(this);
        showFragment(activationFragment, "activation");
    }

    @Override
    public void onReaderRequested() {
        // QR reader is not supported in common workflow
        log.err("Code Reader is clicked at EnableUser/Activation screen, but " +
                "(QR) core reader is not supported in common EnableUser workflow.");
    }

    public void showLoginFragment() {
        // The login fragment is built once, with title, action name and icon from the subclass,
        // and then reused on later calls.
        if (loginFragment == null) {
            loginFragment = new LorvaViaEnableUserLoginFragment();
            loginFragment.setArguments(LorvaViaEnableUserLoginFragment.createBundle(
                    getTitleResId(), getActionName(), getIconResId()));
            loginFragment.setOnLorvaViaEnableUserLoginFragmentListener(this);
        }
        showFragment(loginFragment, "login");
    }

    @Override
    public void onLoginResult(LorvaViaModel.ActionResult actionResult) {
        // A null result is ignored without dismissing progress.
        if (actionResult == null) {
            return;
        }
        dismissProgress();
        if (actionResult.hasError()) {
            onLoginFailed(actionResult.getError());
        } else {
            log.log("loginOK", true);
            // Autofill is committed only after a successful login, as the counterpart of the
            // cancel in onStop2.
            BaseUIUtil.commitAutofill(getHost().requireContext());
            onLoginSucceeded();
        }
    }

    @Override
    public void onCredentialsEntered(String username, String password) {
        if (areCredentialsValid(username, password)) {
            if (showProgress()) {
                // resetModelIfNeeded may return a different model; its callback passes this
                // controller to applyResult on that model. setModel must run before updateValue so
                // that getModel returns the model in use.
                LorvaViaAccountModel m = (LorvaViaAccountModel) resetModelIfNeeded((LorvaViaAccountModel) getModel(),
                        new Callback<LorvaViaAccountModel, Boolean>() {
                    @Override
                    public Boolean apply(LorvaViaAccountModel m) {
                        m.applyResult(LorvaViaBaseEnableUserController.this);
                        return true;
                    }
                });
                setModel(m);
                ((LorvaViaAccountModel) getModel()).updateValue(username, password);
            } else {
                log.warning("LorvaViaBaseEnableUserController.login() ignored - " +
                        "progressFragment exist. fast clicks?");
            }
        } else {
            // Relies on loginFragment being set and on the labels stored by areCredentialsValid
            // just before.
            loginFragment.usernameValidity(usernameResult);
            loginFragment.passwordValidity(passwordResult);
        }
    }

    /**
     * The message text is always AUTH_ERROR; errorInfo is logged and passed on to
     * handleErrorWithAction, together with a DONE button.
     */
    public final void onLoginFailed(KeyErrorInfo errorInfo) {
        log.err("loginFailed msgCode - " + errorInfo);
        String errorMessage;
        errorMessage = AndroidResources.getString(R.string.AUTH_ERROR);
        handleErrorWithAction(errorInfo, 3, errorMessage, R.string.DONE, 0);
    }

    /**
     * Called from onLoginResult after progress is dismissed and autofill is committed.
     */
    public abstract void onLoginSucceeded();
}
