/*
 * Local-data recovery variant of the recovery controller. Its start screen is built from the
 * LORVAVIA_RECOVERY_LOCAL_DATA_DELETED string, its model is fetched by transaction id, and a retry
 * relaunches it through IxneDexActivity. Unhandled back presses and dismiss taps record in
 * AppConfig that the recovery dialog was declined.
 */
package sab.gt.activity.lorvavia.enableuser;

import android.os.Bundle;

import app.lorvavia.LocalRecoverySession;
import sab.gt.activity.lorvavia.LorvaViaFragmentController;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;
import sab.gt.app.R;
import app.shared.persistent.AppConfig;

public class LorvaViaLocalDataRecoveryController extends IxneDexBaseController {

	public LorvaViaLocalDataRecoveryController( Bundle state, LorvaViaHostFragment host, int container, Bundle extras) {
		super( state, host, container, extras);
	}	
	
	@Override public String getTransactionPrefix() {
		return LocalRecoverySession.tag;
	}
	
	@Override 
	public LocalRecoverySession createModel() {
		return getResourceHelper().getSecondFactorModel( getTransactionId());
	}
	
	@Override public LorvaViaFragmentController.BackPressedResult handleBackPressed() {
		LorvaViaFragmentController.BackPressedResult result = super.handleBackPressed();
		if( !result.m_handled) {
			// back pressed while nothing handled it: remember that the recovery dialog was declined
			AppConfig.instance.setAuthKeyRecoveryDialogDeclined( true);
			// The result is reported as HANDLED_AND_BACK, unlike the HANDLED_AND_NOTBACK results
			// used in the enable-user controller.
			result = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_BACK;
		}
		return result;
	}

	@Override public void restartRecovery( boolean fallback) {
		IxneDexActivity.startIxneDexActivity( getHost().requireContext(), fallback);
	}	

	@Override public void onDismissClicked() {
		// The decline is recorded before the base class may start the enable-user activity and
		// finish this one.
		AppConfig.instance.setAuthKeyRecoveryDialogDeclined( true);
		super.onDismissClicked();
	}
	
	@Override public LorvaViaStartRecoveryFragment createStartRecoveryFragment() {
		return LorvaViaStartRecoveryFragment.createFragment( R.string.LORVAVIA_RECOVERY_LOCAL_DATA_DELETED);
	}	
}
