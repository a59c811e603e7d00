/*
 * Specializes the base recovery controller's hooks. The model is the recovery session for the
 * current transaction id, transaction ids are prefixed with RemoteRecoverySession.tag, and the
 * start screen shows R.string.LORVAVIA_RECOVERY_UUID_CHANGED. Finishing clears the
 * recovery-required preference, backing out or dismissing sets recovery as postponed, and
 * restarting launches LorvaViaUuidRecoveryActivity from the host.
 */
package app.ixnedex;

import android.os.Bundle;

import app.lorvavia.RemoteRecoverySession;

import sab.gt.activity.lorvavia.LorvaViaFragmentController;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;
import sab.gt.activity.lorvavia.enableuser.IxneDexBaseController;
import sab.gt.activity.lorvavia.enableuser.LorvaViaStartRecoveryFragment;
import sab.gt.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity;
import sab.gt.app.R;
import app.shared.persistent.AppConfig;

public class LorvaViaUuidChangedController extends IxneDexBaseController {
    public LorvaViaUuidChangedController(
            Bundle arguments, LorvaViaHostFragment hostFragment, int containerId, Bundle savedInstanceState) {
        super(arguments, hostFragment, containerId, savedInstanceState);
    }

    @Override
    public RemoteRecoverySession createModel() {
        return getResourceHelper().recoverySession(getTransactionId());
    }

    @Override
    public String getTransactionPrefix() {
        return RemoteRecoverySession.tag;
    }

    @Override
    public LorvaViaStartRecoveryFragment createStartRecoveryFragment() {
        return LorvaViaStartRecoveryFragment.createFragment(R.string.LORVAVIA_RECOVERY_UUID_CHANGED);
    }

    @Override
    public void onRecoveryFinished() {
        AppConfig.ForexPreference.setRecoveryRequired(false);
    }

    @Override
    public LorvaViaFragmentController.BackPressedResult handleBackPressed() {
        LorvaViaFragmentController.BackPressedResult result = super.handleBackPressed();
        // When the base class leaves back unhandled, recovery is marked postponed and the result
        // becomes HANDLED_AND_BACK, so this controller always handles back.
        if (!result.m_handled) {
            AppConfig.ForexPreference.setRecoveryPostponed(true);
            result = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_BACK;
        }
        return result;
    }

    @Override
    public void onDismissClicked() {
        // Marked as postponed before delegating so the flag is persisted even if the base dismiss
        // ends the host.
        AppConfig.ForexPreference.setRecoveryPostponed(true);
        super.onDismissClicked();
    }

    @Override
    public void restartRecovery(boolean explanationNeeded) {
        LorvaViaUuidRecoveryActivity.startLorvaViaUuidRecoveryActivity(getHost(), explanationNeeded);
    }

}
