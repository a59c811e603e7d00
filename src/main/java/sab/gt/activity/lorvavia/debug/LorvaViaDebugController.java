/*
 * Drives the debug screen with three features. A hidden reset is unlocked by tapping the version
 * entry; once confirmed, it refreshes the push token and resets push registration. A pin-protected
 * push request sends the secret to the RequestPushModel and shows the outcome. Back handling pops
 * the progress and result fragments that belong to the push request. The controller is the
 * LorvaViaDebugFragment's listener and the model's PushResultListener. Saved state carries the
 * reset-unlocked flag and the recorded back stack id across recreation.
 */
package sab.gt.activity.lorvavia.debug;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.compat.AndroidResources;
import app.lorvavia.LorvaViaModel;
import app.lorvavia.RequestPushModel;

import callback.Callback;

import sab.gt.activity.lorvavia.LorvaViaAlertFragment;
import sab.gt.activity.lorvavia.LorvaViaFragmentController;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;
import sab.gt.app.R;
import app.alvonor.lorvavia.LorvaViaPushManager;

import utils.ClickCounter;

import lorvavia2.LorvaViaChildFragmentController;

public class LorvaViaDebugController extends LorvaViaChildFragmentController
	implements LorvaViaDebugFragment.LorvaViaDebugListener, RequestPushModel.PushResultListener {
	/**
	 * The back stack id is restored from saved state, with -1 meaning no push request in progress;
	 * onSaveStateInternal writes the same key.
	 */
	public LorvaViaDebugController( Bundle savedInstanceState, LorvaViaHostFragment iface, int alertIdentifier ) {
		super( savedInstanceState, iface, alertIdentifier );
		if ( savedInstanceState == null ) {
			m_requestPushBackStackId = -1;
		} else {
			m_requestPushBackStackId = savedInstanceState.getInt( "LorvaViaDebugController.requestPushBackStackId", -1 );
		}
	}
	
	//-----------------------------------------------------------------------------
	// model interface
	//-----------------------------------------------------------------------------
 	@Override
	public RequestPushModel createModel() {
		// The model comes from the resource helper and is keyed by this controller's transaction
		// id.
		return getResourceHelper().getSmsModel( getTransactionId() );
	}
	
	/**
	 * Registers as the model's listener whenever the UI is refreshed; onPauseInternal clears it
	 * again, so results are not delivered to a paused controller.
	 */
	@Override
	public void refreshUi() {
		( ( RequestPushModel )getBaseModel()).setListener(this );
	}
	
	@Override
	public void onPauseInternal() {
		((RequestPushModel)getBaseModel()).setListener(null);
	}

	//-----------------------------------------------------------------------------
	// fragment interface
	//-----------------------------------------------------------------------------
 
	@Override
	public void onFragmentAttached( Fragment fragment, Bundle state ) {
		setupFragment( ( LorvaViaDebugFragment  )fragment, state );
	}
	
	@Override
	public LorvaViaDebugFragment createScreenFragment() {
		// The screen fragment gets alert id 0 and a fixed version string. Push is offered only
		// when the model's accessor holds a non-null "GcmRegistrationId".
		String keyApiId = LorvaViaModel.getKeyApiId();
		RequestPushModel model = ( RequestPushModel )getBaseModel();
		boolean alllowPush = ( model.getAccessor().getValue( "GcmRegistrationId" ) != null );
		return LorvaViaDebugFragment.createFragment(
					0, 
					"1.4.831", 
					keyApiId,
					alllowPush );
	}
	
	/**
	 * Wires this controller as the fragment's listener and restores whether reset is unlocked.
	 * With no state, reset starts locked. When it is locked, a ClickCounter is created (5, a
	 * Runnable, 2000L), and onVersionClicked feeds it. Its Runnable sets the flag and updates the
	 * fragment only if one is still attached. When reset was already unlocked, no counter exists
	 * and version taps do nothing. The base attach runs last, after the listener and flag are in
	 * place.
	 */
	public void setupFragment( LorvaViaDebugFragment fragment, Bundle state ) {
		fragment.setOnLorvaViaDebugFragmentListener( this );
		if ( state == null ) {
			m_allowResetLorvaVia = false;
		} else {
			m_allowResetLorvaVia = state.getBoolean("LorvaViaDebugController.allowResetLorvaVia" );
		}
		
		fragment.allowResetLorvaVia( m_allowResetLorvaVia );
		
		if ( !m_allowResetLorvaVia ) {
			m_allowResetTimer = new ClickCounter( 5, new Runnable() {
				@Override
				public void run() {
					m_allowResetLorvaVia = true;
					if ( getFragment() != null ) {
						( ( LorvaViaDebugFragment )getFragment() ).allowResetLorvaVia( isAllowResetLorvaVia() );
					}
				}
			}, 2000L );
		}
		
		super.onFragmentAttached( fragment, state );
	}
	
	/**
	 * Both keys must stay identical to those read in the constructor and setupFragment, or the
	 * pushed progress entry and the unlocked reset are lost on recreation.
	 */
	@Override
	public void onSaveStateInternal(Bundle outState) {
		super.onSaveStateInternal(outState);
		outState.putInt( "LorvaViaDebugController.requestPushBackStackId", m_requestPushBackStackId );
		outState.putBoolean( "LorvaViaDebugController.allowResetLorvaVia", m_allowResetLorvaVia );
	}
	
	//-----------------------------------------------------------------------------
	// Controller interface
	//-----------------------------------------------------------------------------
	@Override
	public void onPositiveClick(int alertId) {
		// 14 and 15 must match the ids used in onResult, handleBackPressed and resetLorvaVia.
		final int DEBUG_RESULT_BACK = 14;
		final int DEBUG_RESULT_RESET_LORVAVIA = 15;
		// A positive click on the push result alert (14) or the reset success alert (15) leaves
		// the screen through the activity's back press; other ids go to the base handling.
		if ( alertId == DEBUG_RESULT_BACK
			|| alertId == DEBUG_RESULT_RESET_LORVAVIA ) {
			getHost().requireActivity().onBackPressed();
		} else {
			super.onPositiveClick( alertId );
		}
	}

	@Override
	public void onButtonClicked( int requestCode, DialogInterface dialog, int which ) {
		// The request code is ignored. A positive press runs the reset, a negative press does
		// nothing, and any other button is only logged.
		switch( which ) {
		case DialogInterface.BUTTON_NEGATIVE:
			break;
		case DialogInterface.BUTTON_POSITIVE:
			resetLorvaVia();
			break;
		default:
			log.err( "non supported: " + which );
			break;
		}
	}
	
	@Override
	public LorvaViaFragmentController.BackPressedResult handleBackPressed() {
		// The base class decides first; only an unhandled press is examined here.
		LorvaViaFragmentController.BackPressedResult result = super.handleBackPressed();
		if ( !result.m_handled ) {
			final int DEBUG_RESULT_BACK = 14;
			// While the push result alert (14) is visible with a recorded entry, that entry is
			// popped inclusively. For example, with id 3 recorded and the alert added after it,
			// both are removed, the id returns to -1, and the screen stays. With no recorded
			// entry, the press is handled and the screen goes back.
			if ( getVisibleAlertId() == DEBUG_RESULT_BACK ) {
				if ( m_requestPushBackStackId >= 0 ) {
					getChildManager().popBackStack( m_requestPushBackStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE );
					m_requestPushBackStackId = -1;
					result = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;
				} else {
					result = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_BACK;
				}
			} else {
				// Any other visible alert leaves the press to default back behaviour.
				result = LorvaViaFragmentController.BackPressedResult.NOTHANDLED_AND_BACK;
			}
		}
		return result;
	}
	
	//-----------------------------------------------------------------------------
	// internal
	//-----------------------------------------------------------------------------
	
	public final void resetLorvaVia() {
		// Refreshes the model's push token and resets the push manager registration before
		// reporting. The success alert uses id 15, so its positive button closes the screen via
		// onPositiveClick.
		final int DEBUG_RESULT_RESET_LORVAVIA = 15;

		((RequestPushModel)getBaseModel()).refreshPushToken();
		LorvaViaPushManager.resetRegistration();

		showErrorWithCode(	DEBUG_RESULT_RESET_LORVAVIA,
              AndroidResources.getStringWithArgs(R.string.LORVAVIA_DEBUG_RESETIBKEY_SUCCESS_TITLE, "${keyApp}" ),
              AndroidResources.getStringWithArgs(R.string.LORVAVIA_DEBUG_RESETIBKEY_SUCCESS_MESSAGE, "${keyApp}" ),
              LorvaViaAlertFragment.warningImage(),
              R.string.DONE, 0);
	}
	

	//-----------------------------------------------------------------------------
	// LorvaVia request pin
	//-----------------------------------------------------------------------------
	@Override
	public String getTransactionPrefix() {
		// The transaction prefix is the request-push id defined on RequestPushModel.
		return RequestPushModel.requestPushId;
	}
	
	/** A push request may start only while none is in progress (no progress back stack entry recorded). */
	private boolean isRequestPushEnabled() {
		return m_requestPushBackStackId < 0;
	}

	@Override
	public void onPinResult(int requestCode, int progressId, String secret) {
		// Recording progressId at once makes a second pin result ignored until handleBackPressed
		// pops the entry and resets the id to -1.
		if ( isRequestPushEnabled() ) {
			m_requestPushBackStackId = progressId;
			
			// If resetModelIfNeeded supplies a model, the callback registers this controller as
			// its listener before requestPush runs, so the result can reach onResult.
			setModel( resetModelIfNeeded( 
					( RequestPushModel )getBaseModel(), new Callback<RequestPushModel,Boolean>() {
						@Override
						public Boolean apply( RequestPushModel model ) {
							model.setListener( LorvaViaDebugController.this );
							return true;
						}
					}
			));

			( ( RequestPushModel )getBaseModel() ).requestPush( secret );
		} else {
			log.warning( "LorvaViaDebugController.onRequestPinResult() for RequestPush is ignored - progressFragment exist. fast clicks?" );
		}
	}
	
	@Override
	public void onResult(final LorvaViaModel.ActionResult result) {
		final int DEBUG_RESULT_BACK = 14;
		// A null result is dropped before the progress is dismissed.
		if ( result == null ) {
			return;
		}
		
		dismissProgress();
		
		int newProgressId = 0;
		
		// Errors and success both show an alert with id 14, so handleBackPressed and
		// onPositiveClick treat them alike; the error path adds the ERROR title, the success path
		// the success image.
		if ( result.hasError() ) {
			newProgressId = handleErrorFull(
					result.getError(), DEBUG_RESULT_BACK, true, R.string.LORVAVIA_DEBUG_REQUESTPUSH_LABEL,
					AndroidResources.getString(R.string.ERROR), R.string.DONE, 0 );
		} else {
			newProgressId = showErrorWithOptions( DEBUG_RESULT_BACK, true, R.string.LORVAVIA_DEBUG_REQUESTPUSH_LABEL, 
				AndroidResources.getString(R.string.LORVAVIA_DEBUG_REQUESTPUSH_SUCCESS_TITLE), 
				AndroidResources.getStringWithArgs(R.string.LORVAVIA_DEBUG_REQUESTPUSH_SUCCESS_MESSAGE, "${keyApp}" ),
				null,
				LorvaViaAlertFragment.successImage( getHost().requireContext() ),
				R.string.DONE, 0 );
		}
		
		// remember backstack when the new progress/alert fragment is displayed, so that we can pop it off.
		if ( m_requestPushBackStackId < 0 ) {
			// When an id was already recorded in onPinResult, it is kept, so the inclusive pop
			// also removes this later alert.
			m_requestPushBackStackId = newProgressId;
		}	
	}
	
	//-----------------------------------------------------------------------------
	// LorvaViaDebugListener interface
	//-----------------------------------------------------------------------------
	@Override
	public void onRequestPushClicked() {
		// Asks for the pin (request id 6) before sending the push request; the result arrives in
		// onPinResult.
		requestPinWithBiometric( 
				6, true, R.string.LORVAVIA_DEBUG_REQUESTPUSH_LABEL, R.string.LORVAVIA_DEBUG_REQUESTPUSH_DESCRIPTION, 
				R.string.SUBMIT, true, null );
	}
	
	/**
	 * The counter is null when reset was already unlocked at attach time.
	 */
	@Override
	public void onVersionClicked() {
		if ( m_allowResetTimer != null ) {
			m_allowResetTimer.click();
		}
	}

	@Override
	public void onResetLorvaViaClicked() {
		// This only asks for confirmation; onButtonClicked runs resetLorvaVia on a positive press.
		showAlertWithButtons(
				AndroidResources.getStringWithArgs(R.string.LORVAVIA_DEBUG_RESETIBKEY_CONFIRM_TITLE, "${keyApp}" ),
				AndroidResources.getStringWithArgs(R.string.LORVAVIA_DEBUG_RESETIBKEY_CONFIRM_MESSAGE, "${keyApp}" ),
				AndroidResources.getStringWithArgs(R.string.LORVAVIA_DEBUG_RESETIBKEY_CONFIRM_YES, "${keyApp}" ),
				AndroidResources.getString(R.string.CANCEL));
	}
	
	//-----------------------------------------------------------------------------
	// member access
	//-----------------------------------------------------------------------------
	private ClickCounter m_allowResetTimer;
	/**
	 * Starts false when there is no saved state and becomes true only through the click counter's
	 * Runnable; it is saved in onSaveStateInternal.
	 */
	private boolean m_allowResetLorvaVia;
	private boolean isAllowResetLorvaVia() { return m_allowResetLorvaVia; }
	
	// back stack
	private int m_requestPushBackStackId;
}
