/*
 * Base class for token authentication dialogs. It provides logging under a prefix chosen by each
 * subclass, reads the call id from the arguments, and sends failures to an AuthCallback.
 */
package sab.gt.shared.auth.token;

import fingerprint.auth.AuthCallback;

import sab.gt.shared.activity.launcher.BaseDialogFragment;
import shared.app.BaseClient;

import app.auth.token.TstAccessController;

import utils.BaseLogger;
import utils.MessageUtils;

public abstract class TstBaseFragment extends BaseDialogFragment {
    private BaseLogger m_logger;

    public BaseLogger log() {
        return m_logger;
    }

    /**
     * With no callback, the failure is logged and dropped.
     */
    public void authFailed(int type, String message, boolean shouldContinue) {
        long uid = callId();
        AuthCallback callback = callback();
        if (null != callback) {
            callback.authFailed(type, message, uid, shouldContinue);
        } else {
            MessageUtils.logError("TstBaseFragment.authFailed ignored since callback is missing");
        }
    }

    public void authFailed(String txt, boolean shouldContinue) {
        // Integer.MAX_VALUE stands for failures that carry no platform error code.
        authFailed(Integer.MAX_VALUE, txt, shouldContinue);
    }

    public void authFailed(String txt) {
        authFailed(txt, true);
    }

    public void log(String msg, boolean forceLogging) {
        m_logger.log(msg, forceLogging);
    }

    public void log(String msg) {
        // Messages logged this way are always forced.
        log(msg, true);
    }

    public TstBaseFragment() {
        // logPrefix runs during construction, before subclass fields are set, so an override must
        // not depend on them.
        m_logger = new BaseLogger("TST:  " + logPrefix() + ": ");
    }

    public static TstAccessController tstController() {
        return BaseClient.getInstance().getTstController();
    }

    /**
     * Requires an arguments bundle; a missing key yields 0.
     */
    public long callId() { return getArguments().getLong("sab.gt.uid"); }

    public AuthCallback callback() { return tstController().getAuthCallback(); }

    @Override
    public abstract String logPrefix();

    @Override
    public void dismiss() {
        log("dismiss on " + this);
        super.dismiss();
    }

    @Override
    public void onResume() {
        log("onResume on " + this);
        super.onResume();
    }
}
