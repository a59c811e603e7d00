/*
 * Runs a PIN-based customer verification step. On a fresh start it shows a PIN prompt. The entered
 * PIN, together with the verification code, timestamp and user id from the extras, goes to
 * CustomerVerificationModel.verify, and the outcome comes back through onResult. The controller
 * listens to the model only between refreshUi and onPauseInternal. Success shows an alert with
 * request id 7, whose positive click finishes the activity and removes it from recents.
 */
package app.verify;

import android.os.BaseBundle;
import android.os.Bundle;

import app.compat.AndroidResources;
import app.lorvavia.CustomerVerificationModel;
import app.lorvavia.LorvaViaModel;

import sab.gt.activity.lorvavia.LorvaViaActivity;
import sab.gt.activity.lorvavia.LorvaViaAlertFragment;
import sab.gt.activity.lorvavia.LorvaViaFragmentController;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;
import sab.gt.app.R;

public class CustomerVerificationController extends LorvaViaFragmentController implements CustomerVerificationModel.ResultListener {
    public CustomerVerificationController(Bundle bundle, LorvaViaHostFragment host, int actionBarMenuResId, Bundle extras) {
        super(bundle, host, actionBarMenuResId, extras);
        // A null bundle means the controller is not being restored, so the prompt is shown only on
        // first creation.
        if (bundle == null) {
            showPin(4, true, 0, R.string.LORVAVIA_CUSTVER_PIN_TITLE, R.string.LORVAVIA_CUSTVER_VERIFY);
        }
    }

    @Override
    public void onPinResult(int type, int forRequest, String pin) {
        // A false result from showProgress means a progress view already exists, and the PIN is
        // then ignored, as the warning below records.
        if (showProgress()) {
            BaseBundle bundle = getExtras();
            log.debug("onRequestPinResult() bundleKeys=" + bundle.keySet());
            String verifyCode = bundle.getString("custVerifyCode");
            String hash = bundle.getString("timestampForHash");
            String userId = bundle.getString("userId");
            // the verification code itself is not written to the log
            log.debug(" custVerifyCode=" + (verifyCode == null ? null : "<hidden>") + "; timestampForHash=" + hash + "; userId=" + userId);
            ((CustomerVerificationModel) getBaseModel()).verify(pin, verifyCode, hash, userId);
            return;
        }
        log.warning("LorvaViaCustomerVerificationController.onRequestPinResult() ignored - progressFragment exist. fast clicks?");
    }

    @Override
    public void onResult(LorvaViaModel.ActionResult result) {
        // A null result is ignored and the progress view stays up.
        if (result == null) {
            return;
        }
        // Progress is dismissed before either outcome is shown.
        dismissProgress();
        if (result.hasError()) {
            handleError(result.getError());
        } else {
            showVerifiedSuccess();
        }
    }

    @Override
    public void refreshUi() {
        ((CustomerVerificationModel) getBaseModel()).setListener(this);
    }

    @Override
    public String getTransactionPrefix() {
        return CustomerVerificationModel.customerVerificationId;
    }

    @Override
    public void onPauseInternal() {
        ((CustomerVerificationModel) getBaseModel()).setListener(null);
    }

    @Override
    public void onPositiveClick(int requestId) {
        // 7 is the request id used by showVerifiedSuccess. Any other id goes to the base handler.
        if (requestId == 7) {
            LorvaViaActivity.finishAndRemoveFromRecentsList(getHost().requireActivity());
        } else {
            super.onPositiveClick(requestId);
        }
    }

    @Override
    public CustomerVerificationModel createModel() {
        // The model is looked up by this controller's transaction id.
        return getResourceHelper().getCustomerVerificationModel(getTransactionId());
    }

    /**
     * Uses the error-alert path with request id 7 and a success image, so onPositiveClick can tell
     * this alert apart from the others.
     */
    public final void showVerifiedSuccess() {
        showErrorWithCode(7, AndroidResources.getString(R.string.YOUR_IDENTITY_HAS_BEEN_VERIFIED), AndroidResources.getString(R.string.CUSTOMER_VERIFIED_DETAILS), LorvaViaAlertFragment.successImage(getHost().requireContext()), R.string.DONE, 0);
    }
}
