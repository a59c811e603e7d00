/*
 * Drives a recovery flow inside a host fragment: a start-recovery screen, then an info screen,
 * login, and an SMS-code activation screen, ending in a success or failure alert. The constructor
 * either adds a new start fragment or, after recreation, finds the fragments tagged "start" and
 * "info" and reattaches this controller as their listener. Subclasses supply the start fragment
 * and the way recovery is relaunched. The "fallback" extra decides whether retrying or dismissing
 * passes that flag on or opens the enable-user activity.
 */
package sab.gt.activity.lorvavia.enableuser;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import app.compat.AndroidResources;
import app.lorvavia.LorvaViaModel;
import app.key.KeyErrorInfo;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;
import sab.gt.app.R;

public abstract class IxneDexBaseController extends LorvaViaBaseEnableUserController implements LorvaViaStartRecoveryFragment.StartRecoveryListener, LorvaViaEnableUserInfoFragment.InfoFragmentListener {
	
	/**
	 * Kept so its listener can be set again after recreation; it is found by the tag "start".
	 */
	public LorvaViaStartRecoveryFragment	m_startRecoveryFragment;
	/**
	 * Stays null until showInfoFragment creates it, unless a fragment tagged "info" is found on
	 * restore.
	 */
	public LorvaViaEnableUserInfoFragment	m_infoFragment;
	
	public IxneDexBaseController( Bundle state, LorvaViaHostFragment host, int container, Bundle extras) {
		super( state, host, container, extras);
		
		// A null state means a fresh start, so the start fragment is created and added. A restored
		// state already has its fragments in the child manager, and adding them again would place
		// a duplicate in the container.
		if( state == null) {
			m_startRecoveryFragment = createStartRecoveryFragment();
			getChildManager().beginTransaction()
				.add( container, m_startRecoveryFragment, "start")
				.commit();
		} else {
			FragmentManager mgr = getChildManager();
			m_startRecoveryFragment = (LorvaViaStartRecoveryFragment) mgr.findFragmentByTag( "start");
			m_infoFragment = (LorvaViaEnableUserInfoFragment) mgr.findFragmentByTag( "info");
			// The info fragment exists only if the user reached it before recreation, so it may be
			// absent.
			if( m_infoFragment != null) {
				m_infoFragment.setOnLorvaViaEnableUserInfoFragmentListener( this);
			}
		}
		
		// Listeners are not restored with fragments, so this runs in both branches; the lookup may
		// return null.
		if( m_startRecoveryFragment != null) {
			m_startRecoveryFragment.setOnLorvaViaStartRecoveryFragmentListener( this);
		}
	}
	
	public abstract LorvaViaStartRecoveryFragment createStartRecoveryFragment();
	
	@Override public void onPrimaryAction() {
		showLoginFragment();
	}
	
	@Override public void onActivationResult( LorvaViaModel.ActionResult activationResult) {
		// A null result returns early, before the progress indicator is dismissed.
		if( activationResult == null) {
			return;
		}
	
		dismissProgress();
		
		// Errors lead to alert id 5 through showActivationFailed, and success leads to alert id 4;
		// onPositiveClick and onNegativeClick handle both.
		if( activationResult.hasError() ) {
			showActivationFailed( activationResult.getError() );
		} else {
			showRecoveryActivated();
		}
	}
	
	@Override public void onSecondaryAction() {
		// on recovery screen secondary action is not used
		log.err( "Secondary action button should not be clicked on info screen of Recovery workflow, because it doesn't have secondary action.");
	}
	
	
	@Override public void onRecoverClicked() {
		showInfoFragment();
	}
	
	public void onRecoveryFinished() {
		// does nothing by default; called after the recovery was activated
	}
	
	@Override public void onPositiveClick( int id) {
		// Ids 3 and 4 only close the activity. Id 5 is the try-again button of the failure alert,
		// which relaunches recovery with the same fallback flag before closing this activity.
		switch( id) {
			case 3:
			case 4:
				getHost().requireActivity().finish();
				break;
				
			case 5:
				// Bundle.getBoolean yields false when the key is absent, for example when the
				// extras were not built by createFallbackBundle.
				boolean fallback = getExtras().getBoolean( "fallback");
				restartRecovery( fallback);
				getHost().requireActivity().finish();
				break;
			
			default:
				super.onPositiveClick( id);
		}
	}
	
	public abstract void restartRecovery( boolean fallback);
	
	/**
	 * Builds the extras read by onPositiveClick and onDismissClicked.
	 */
	public static Bundle createFallbackBundle( boolean fallback) {
		Bundle b = new Bundle();
		b.putBoolean( "fallback", fallback);
		return b;
	}
	
	@Override public LorvaViaEnableUserActivationFragment createActivationFragment() {
		LorvaViaEnableUserActivationFragment act = new LorvaViaEnableUserActivationFragment();
		act.setArguments( LorvaViaEnableUserActivationFragment.createBundle( 
				R.string.LORVAVIA_RECOVERY_TITLE,
				LorvaViaEnableUserActivationFragment.ActivationMode.SMS_CODE,
				R.string.SUBMIT,
				R.string.LORVAVIA_ENABLE_USER_NOTE_FIRSTUSER) );
		return act;
	}	
	
	@Override public int getIconResId() {
		return R.string.LORVAVIA_RECOVERY_INITIALIZE;
	}	

	@Override public int getTitleResId() {
		return R.string.LORVAVIA_RECOVERY_TITLE;
	}
	
	@Override public String getActionName() {
		return AndroidResources.getStringWithArgs( R.string.LORVAVIA_RECOVERY_LOGIN_TITLE, "${companyName}");
	}	
	
	@Override
	public void onLoginSucceeded() {
		showActivationFragment();
	}
	
	@Override public void onDismissClicked() {
		// In fallback mode, the enable-user activity is started with false before this activity
		// finishes.
		if( getExtras().getBoolean( "fallback") ) {
			LorvaViaEnableUserActivity.startLorvaViaEnableUserActivity( getHost(), false);
		}
		getHost().requireActivity().finish();
	}
	
	@Override public void onNegativeClick( int id) {
		switch( id) {
			// Id 5's negative button is the cancel button set in showActivationFailed; it closes
			// the activity without restarting.
			case 5:
				getHost().requireActivity().finish();
				break;
			
			default:
				super.onNegativeClick( id);
		}
	}
	
	/**
	 * Alert 4's positive button finishes the activity through onPositiveClick; the subclass hook
	 * runs right after the alert is requested.
	 */
	private void showRecoveryActivated() {
		String message = AndroidResources.getStringWithArgs( R.string.LORVAVIA_RECOVERY_ACTIVATED, "${companyNameShort}", "${keyApp}");
		showAlertById( 4, message);
		onRecoveryFinished();
	}	
	
	public final void showActivationFailed( KeyErrorInfo error) {
		log.err( "activationFailed - " + error);

		int defaultTextResId = R.string.LORVAVIA_RECOVERY_FAILED;			
		int positiveButtonTextId = R.string.TRY_AGAIN;
		int negativeButtonTextId = R.string.LORVAVIA_RECOVERY_CANCEL;

		String title = AndroidResources.getString( defaultTextResId);
		
		// Id 5 routes both alert buttons to the id-5 cases in onPositiveClick and onNegativeClick.
		handleErrorWithAction( error, 5, title, positiveButtonTextId, negativeButtonTextId);
	}	
	
	public final void showInfoFragment() {
		// The fragment and its arguments are built once and then reused, so repeated recover taps
		// show the same instance.
		if( m_infoFragment == null) {
			m_infoFragment = new LorvaViaEnableUserInfoFragment();
			Bundle args = LorvaViaEnableUserInfoFragment.createBundle(
					R.string.LORVAVIA_RECOVERY_TITLE,
					R.string.LORVAVIA_RECOVERY_INSTRUCTIONS_SIMPLIFIED,
					R.string.CONTINUE);
			m_infoFragment.setArguments( args);
			m_infoFragment.setOnLorvaViaEnableUserInfoFragmentListener( this);
		}
		
		showFragment( m_infoFragment, "info");
		
	}	
}
