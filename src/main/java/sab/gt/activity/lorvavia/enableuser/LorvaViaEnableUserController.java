/*
 * Runs the enable-user flow: a streamline or info screen first, then login, phone selection or
 * adding a phone, an optional second-factor step, and an activation screen, with alerts for each
 * outcome. The model answers through listener callbacks for the auth list, second factor,
 * send-phone result and activation result, and each of these dismisses the progress shown before
 * its request. Fragments live in fields under fixed tags, so restoreFragments can find them after
 * recreation and reattach this controller as their listener. The auth list is saved separately in
 * the state bundle. Streamline mode is read from the host activity on every call and changes
 * titles, texts and back handling.
 */
package sab.gt.activity.lorvavia.enableuser;

import AlvoVik.SecondFactorType;

import app.client.Client;
import app.compat.AndroidResources;
import app.config.AppServices;
import app.lorvavia.EnableUserModel;
import app.lorvavia.LorvaViaModel;
import app.key.KeyErrorInfo;
import app.key.KeyLabel;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.ib.lorvavia.model.enableuser.PhoneNumber;

import control.AllowedFeatures;

import orders.listeners.EnableUserListener;

import app.auth.EncryptedToken;

import text.CoreUtils;

import java.util.ArrayList;
import java.util.List;

import app.activity.base.CollapseController;
import sab.gt.activity.lorvavia.LorvaViaAlertFragment;
import sab.gt.activity.lorvavia.LorvaViaFragmentController;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;
import sab.gt.activity.lorvavia.enableuser.sessionid.LorvaViaSIdEnableUserActivity;
import sab.gt.app.R;
import app.alvonor.lorvavia.LorvaViaLabel;
import app.shared.activity.login.SelectAuthFragment;
import dsa.shared.auth.AuthLogic;
import app.shared.persistent.AppConfig;

import utils.MessageUtils;

public class LorvaViaEnableUserController extends LorvaViaBaseEnableUserController implements LorvaViaEnableUserInfoFragment.InfoFragmentListener, SelectAuthFragment.Listener, SecondFactorFragment.SecondFactorListener, LorvaViaEnableUserPhoneFragment.PhoneListener, LorvaViaAddPhoneFragment.PhoneNumberListener, EnableUserListener, LorvaViaEnableUserStreamlineFragment.StreamlineListener {
	
	public SelectAuthFragment				m_selectAuthFragment;
	public LorvaViaEnableUserInfoFragment		m_infoFragment;
	public LorvaViaEnableUserPhoneFragment	m_phoneFragment;
	public LorvaViaEnableUserStreamlineFragment	m_streamlineFragment;
	public LorvaViaAddPhoneFragment			m_addPhoneFragment;
	public SecondFactorFragment			m_secondFactorFragment;
	/**
	 * Second-factor options from the model, saved under the "sab.gt.auth.second_factor.list" key;
	 * more than one entry lets the second-factor screen offer another device.
	 */
	public ArrayList						m_authList;
	
	public LorvaViaEnableUserController( Bundle state, LorvaViaHostFragment host, int container) {
		super( state, host, container);
		MessageUtils.logDebug("LorvaViaEnableUserController<>");
		restoreFragments( state, container);
	}

	/**
	 * The tags looked up here must match those used in showFragment and add calls elsewhere, or
	 * restored fragments are not found and their listeners stay unset.
	 */
	private void restoreFragments( Bundle state, int container) {
		if( state == null) {
			addInitialFragment( container);
		} else {
			FragmentManager mgr = getChildManager();

			m_streamlineFragment = (LorvaViaEnableUserStreamlineFragment) mgr.findFragmentByTag( "streamline");
			if( m_streamlineFragment != null) {
				m_streamlineFragment.setFragmentListener( this);
			}

			m_infoFragment = (LorvaViaEnableUserInfoFragment) mgr.findFragmentByTag( "info");
			if( m_infoFragment != null) {
				// The ensure methods keep the found instance and reattach the listener;
				// ensurePhoneFragment also reloads the model's phone numbers.
				ensureInfoFragment();
			}
			
			m_selectAuthFragment = (SelectAuthFragment) mgr.findFragmentByTag( "selectAuth");
			if( m_selectAuthFragment != null) {
				m_selectAuthFragment.setOnLorvaViaSelectAuthFragmentListener( this);
			}
			
			m_secondFactorFragment = (SecondFactorFragment) mgr.findFragmentByTag( "secondFactor");
			if( m_secondFactorFragment != null) {
				m_secondFactorFragment.setOnSecondFactorFragmentListener( this);
			}

			m_phoneFragment = (LorvaViaEnableUserPhoneFragment) mgr.findFragmentByTag( "phone");
			if( m_phoneFragment != null) {
				ensurePhoneFragment();
			}

			m_addPhoneFragment = (LorvaViaAddPhoneFragment) mgr.findFragmentByTag( "addPhone");
			if( m_addPhoneFragment != null) {
				ensureAddPhoneFragment();
			}
			
			// The auth list is not held by any fragment, so it comes back from the bundle written
			// in onSaveStateInternal, or null if none was saved.
			m_authList = (ArrayList) state.getSerializable( "sab.gt.auth.second_factor.list");
		}
	}
	
	/**
	 * This static helper and openPhoneFragment are called from the snackbar's anonymous click
	 * listener in showSendPhoneSuccess.
	 */
	public static void setAddPhoneFragment( LorvaViaEnableUserController controller, LorvaViaAddPhoneFragment fragment) {
		controller.m_addPhoneFragment = fragment;
	}
	
	public static void openPhoneFragment( LorvaViaEnableUserController controller) {
		controller.showPhoneFragment();
	}
	
	@Override public EnableUserModel createModel() {
		return getResourceHelper().getEnableUserModel( getTransactionId());
	}
	
	@Override public String getTransactionPrefix() {
		return EnableUserModel.modelName;
	}
	
	@Override public int getIconResId() {
		return isStreamlineMode() ? R.string.LOG_IN : R.string.CONTINUE;
	}	
	
	@Override public int getTitleResId() {
		return isStreamlineMode() ? R.string.LOGIN : LorvaViaEnableUserActivity.getDefTitle();
	}	
	
	@Override public String getActionName() {
		// The replace call turns each pair of spaces into one, left to right, so "A  B" becomes "A
		// B" and three spaces become two.
		return AndroidResources.getStringWithArgs( R.string.LORVAVIA_ENABLE_USER_LOGIN_LONG_TITLE_2, "${companyNameLocal}").replace( "  ", " ");
	}
	
	@Override 
	public void onLoginSucceeded() {
		// A null or empty list sends the user to the add-phone screen instead of the phone list.
		List phoneNumbers = ((EnableUserModel) getCurrentModel()).getPhoneNumbers();
		if( phoneNumbers == null || phoneNumbers.isEmpty() ) {
			// if there are no phones - open the addPhone screen first
			onAddPhoneNumber();
		} else {
			showPhoneFragment();
		}
	}	
	
	@Override public LorvaViaFragmentController.BackPressedResult handleBackPressed() {
		LorvaViaFragmentController.BackPressedResult result = super.handleBackPressed();
		// This runs only when the base class did not handle back. With the add-phone screen
		// showing, or the activation screen showing while no SMS code is stored, back returns to
		// the phone list. In streamline mode, back from a visible info screen returns to the
		// streamline screen. Back from any other screen except a visible streamline screen
		// collapses to the home activity. With the streamline screen visible, the unhandled result
		// is returned as is.
		if( !result.m_handled) {
			if( m_addPhoneFragment != null && m_addPhoneFragment.isAdded() || 
					getActivationFragment() != null && getActivationFragment().isAdded() && ((EnableUserModel) getCurrentModel()).getSmsActivationCode() == null) {
				// return to phone fragment
				showPhoneFragment();
				// Cleared so the next onAddPhoneNumber builds a new fragment through
				// ensureAddPhoneFragment.
				m_addPhoneFragment = null;
				result = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;
			} else if( isStreamlineMode() ) {
				if( m_infoFragment != null && m_infoFragment.isVisible() ) {
					ensureStreamlineFragment();
					showFragment( m_streamlineFragment, "streamline");
					result = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;
				} else if( m_streamlineFragment == null || !m_streamlineFragment.isVisible() ) {
					// fallback to the home activity
					CollapseController.getInstance().collapseTo( getHost().requireActivity(), AppServices.getInstance().getHomeActivityClass());
					result = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;
				}
			}
		}
		return result;
	}		

	@Override public LorvaViaEnableUserActivationFragment createActivationFragment() {
		LorvaViaEnableUserActivationFragment act = new LorvaViaEnableUserActivationFragment();
		
		// With no stored SMS code, the screen asks for it in SMS_CODE mode with the note. A code
		// already stored, for example from onSubmit, gives NONE mode with 0 in place of the note's
		// resource id. The guidelines resource is passed only for a first user.
		String code = createModel().getSmsActivationCode();
		boolean askPin = code == null;
		LorvaViaEnableUserActivationFragment.ActivationMode mode = askPin ? LorvaViaEnableUserActivationFragment.ActivationMode.SMS_CODE : LorvaViaEnableUserActivationFragment.ActivationMode.NONE;
		boolean firstUser = ((EnableUserModel) getCurrentModel()).isFirstUser();
		
		act.setArguments( LorvaViaEnableUserActivationFragment.createBundle( 
				isStreamlineMode() ? R.string.LORVAVIA_PIN : LorvaViaEnableUserActivity.getDefTitle(),
				mode,
				firstUser,
				R.string.ACTIVATE,
				firstUser ? R.string.LORVAVIA_PIN_GUIDELINES_CONTENT_ : 0,				
				askPin ? R.string.LORVAVIA_ENABLE_USER_NOTE_FIRSTUSER : 0) );
		return act;
	}	
	
	@Override public boolean areActivationInputsValid( KeyLabel pin, KeyLabel challenge) {
		// For example, if the challenge is NONE and the pin has an error, the inputs still pass
		// when an SMS code is stored; with no code stored, the same inputs fail.
		LorvaViaLabel noError = LorvaViaLabel.NONE;
		// the pin may be invalid only when an SMS activation code is already known
		return challenge == noError && ( pin == noError || createModel().getSmsActivationCode() != null);
	}
	
	@Override public void onPrimaryAction() {
		if( isStreamlineMode() ) {
			// reset token when "Login" clicked (the stored soft token, as LoginSubscription
			// .setAutoReconnect(false) drops it)
			AuthLogic.setAuthEnabled( false);
			Client.getInstance().getTaskRunner().reset();
		}
		
		showLoginFragment();
	}
	
	@Override public void onPositiveClick( int id) {
		// Ids 4, 5 and 6 come from this class's success, activation-error and send-phone-error
		// alerts; all of these ids back out of the activity.
		switch( id) {
			case 3:
			case 4:
			case 5:
			case 6:
				getHost().requireActivity().onBackPressed();
				break;

			default:
				super.onPositiveClick( id);
		}		
	}

	@Override public void onSaveStateInternal( Bundle b) {
		// The base class writes its state first; the auth list is then added under the key read
		// back in restoreFragments.
		super.onSaveStateInternal( b);
		b.putSerializable( "sab.gt.auth.second_factor.list", m_authList);
	}
	
	@Override public void onAuthListReceived( ArrayList authList) {
		dismissProgress();
		// The list is stored before the dialog is shown, because showSelectAuthDialog builds its
		// arguments from m_authList.
		m_authList = authList;
		showSelectAuthDialog();
	}

	@Override public void onChangeDeviceClicked() {
		showSelectAuthDialog();
	}

	@Override public void onSecondFactorSelected( SelectAuthFragment selectAuthFragment, EncryptedToken authToken) {
		MessageUtils.logDebug( "onAuthTokenSelected() authToken=" + authToken);	
		selectAuthFragment.dismiss();
		// showProgress returns false while a progress fragment already exists, so repeated fast
		// taps send only one request. Clearing the second-factor fragment makes
		// showSecondFactorFragment build a new one for the next model callback.
		if( showProgress()) {
			m_secondFactorFragment = null;
			((EnableUserModel) getCurrentModel()).chooseSecondFactor( authToken);
		} else {
			log.warning( "LorvaViaEnableUserController.onAuthTokenSelected() ignored - progressFragment exist. fast clicks?");
		}
	}

	@Override public void onAddPhoneNumber() {
		ensureAddPhoneFragment();
		showFragment( m_addPhoneFragment, "addPhone");
	}

	@Override public void onPhoneNumberSelected( PhoneNumber phoneNumber) {
		// A number whose text is empty after CoreUtils.notNull is not sent; the add-phone screen
		// shows a validation message instead.
		if( CoreUtils.notNull( phoneNumber.getNumber() ).length() > 0) {
			if( showProgress() ) {
				((EnableUserModel) getCurrentModel()).sendPhoneNumber( phoneNumber);
			} else {
				log.warning( "LorvaViaEnableUserController.onPhoneNumberSelected() ignored - progressFragment exist. fast clicks?");
			}
		} else {
			m_addPhoneFragment.phoneNumberValidity( AndroidResources.getString( R.string.LORVAVIA_ADD_PHONE_NUMBER));
		}
	}

	@Override public void onActivationResult( LorvaViaModel.ActionResult activationResult) {
		// A null result returns early, before progress is dismissed.
		if( activationResult == null) {
			return;
		}

		dismissProgress();

		if( activationResult.hasError() ) {
			showActivationError( activationResult.getError() );
		} else {
			showActivationSuccess();
		}
	}

	@Override public void onSendPhoneResult( EnableUserModel.SendPhoneResult result) {
		if( result == null) {
			return;
		}

		dismissProgress();

		if( result.hasError() ) {
			showSendPhoneError( result.getError() );
		} else {
			// The result's validity flag is passed as fixedNumber, which decides whether the
			// snackbar offers an edit action.
			showSendPhoneSuccess( result.isValid(), result.getFormattedNumber() );
		}
	}
	
	@Override public void onLoginSecondFactor( SecondFactorType secondFactorType, String message, Bitmap bitmap, String transferTo) {
		MessageUtils.logDebug( "LorvaViaEnableUserController.loginSecondFactor() secondFactorType=" + secondFactorType);
		dismissProgress();
		showSecondFactorFragment( secondFactorType, message, bitmap);
	}	

	private void showActivationError( KeyErrorInfo error) {
		log.err( "activationFailed - " + error);

		int defaultTextResId = R.string.LORVAVIA_ENABLE_USER_ACTIVATION_FAILED_TITLE;			
		int positiveButtonTextId = R.string.DONE;
		int negativeButtonTextId = 0;

		String title = AndroidResources.getString( defaultTextResId);

		// With no stored SMS code, the error goes through handleErrorWithAction. With a code, a
		// plain error alert with the error image and the error's description text is shown. Both
		// use id 5, whose positive button backs out through onPositiveClick.
		if( createModel().getSmsActivationCode() == null ) {
			handleErrorWithAction( error, 5, title, positiveButtonTextId, negativeButtonTextId);
		} else {
			final int imageResId = LorvaViaAlertFragment.errorImage();
			final String textBody = error.getDescriptionText();
			showErrorWithCode( 5, title, textBody, imageResId, positiveButtonTextId, negativeButtonTextId);
		}
	}	
	
	private void showActivationSuccess() {
		log.log( "activationOK", true);

		AppConfig.instance.setLorvaViaActivated( false);

		// The streamline text fills the company and key app placeholders; the other mode uses the
		// plain string.
		int textId =  
				isStreamlineMode() ?
						R.string.LORVAVIA_ACTIVATED :
						R.string.LORVAVIA_ENABLE_USER_ACTIVATION_SUCCEEDED_TITLE;
		String message = isStreamlineMode() ? 
				AndroidResources.getStringWithArgs( textId, "${companyNameShort}", "${keyApp}") :
				AndroidResources.getString( textId);

		showAlertById( 4, message);
	}

	/**
	 * The add methods place the first screen with add and commit; later screens change through
	 * showFragment.
	 */
	public final void addStreamlineFragment( int container) {
		ensureStreamlineFragment();
		getChildManager().beginTransaction().add( container, m_streamlineFragment, "streamline").commit();
	}

	public final void addInfoFragment( int container) {
		ensureInfoFragment();
		getChildManager().beginTransaction().add( container, m_infoFragment, "info").commit();
	}
	
	public final void showPhoneFragment() {
		ensurePhoneFragment();
		showFragment( m_phoneFragment, "phone");
	}	
	
	public final void showSelectAuthDialog() {
		if( m_selectAuthFragment == null || !m_selectAuthFragment.isAdded()) {
			m_selectAuthFragment = new SelectAuthFragment();
			m_selectAuthFragment.setArguments( SelectAuthFragment.createBundle( m_authList));
			m_selectAuthFragment.setOnLorvaViaSelectAuthFragmentListener( this);
		}
		// A dialog that is not showing is rebuilt, so its arguments carry the current auth list.
		m_selectAuthFragment.show( getChildManager(), "selectAuth");
	}	
	
	public final void showSecondFactorFragment( SecondFactorType secondFactorType, String message, Bitmap bitmap) {

		MessageUtils.logDebug( "initSecondFactorFragment() secondFactorType=" + secondFactorType + "; secondFactorFragment=" + m_secondFactorFragment);	
		
		// reuse the existing fragment if no new secondFactorType is given
    	if( m_secondFactorFragment == null || secondFactorType != null) {
    		// For example, 2 auth entries give true, while 1 entry or a null list gives false.
    		boolean askUser = m_authList != null && m_authList.size() > 1;
			Bundle b = SecondFactorFragment.createBundle( secondFactorType, message, bitmap, askUser);
			m_secondFactorFragment = new SecondFactorFragment();
			m_secondFactorFragment.setArguments( b);
    	}
    	// The listener is set even on a reused fragment, since a restored instance may have lost
    	// it.
    	m_secondFactorFragment.setOnSecondFactorFragmentListener( this);

		showFragment( m_secondFactorFragment, "secondFactor");		
	}
	
	public final void ensureAddPhoneFragment() {
		if( m_addPhoneFragment == null) {
			m_addPhoneFragment = new LorvaViaAddPhoneFragment();
		}
		m_addPhoneFragment.setOnLorvaViaAddPhoneFragmentListener( this);
	}
	
	public final void ensurePhoneFragment() {
		if( m_phoneFragment == null) {
			m_phoneFragment = new LorvaViaEnableUserPhoneFragment();
		}
		
		// The phone list is reloaded on every call, so a reused fragment shows the model's current
		// numbers.
		EnableUserModel model = (EnableUserModel) getCurrentModel();
		m_phoneFragment.init( model.getPhoneNumbers() );
		m_phoneFragment.setOnLorvaViaEnableUserPhoneFragmentListener( this);
	}

	public final void ensureInfoFragment() {
		// Arguments are set only when the fragment is created, so a reused or restored fragment
		// keeps its first texts. Streamline mode is checked before session-id mode.
		if( m_infoFragment == null) {
			m_infoFragment = new LorvaViaEnableUserInfoFragment();
			boolean firstUser = ((EnableUserModel) getCurrentModel()).isFirstUser();
			
			Bundle args;
			if( isStreamlineMode() ) {
				args = LorvaViaEnableUserInfoFragment.createBundle(
						R.string.INSTRUCTIONS,
						firstUser ? R.string.LORVAVIA_ENABLE_USER_INSTRUCTIONS_FIRSTUSER_EARL : R.string.LORVAVIA_ENABLE_USER_INSTRUCTIONS_ADDITIONALUSER_EARL,
						R.string.CONTINUE);
			} else if( isSessionIdMode() ) {
				args = LorvaViaEnableUserInfoFragment.createBundle(
						LorvaViaEnableUserActivity.getDefTitle(),
						R.string.LORVAVIA_ENABLE_USER_INSTRUCTIONS_COMMON, R.string.LORVAVIA_ENABLE_USER_INFO_CREDENTIALS, R.string.LORVAVIA_ENABLE_USER_INFO_SESSIONID);
			} else {
				args = LorvaViaEnableUserInfoFragment.createBundle(
						LorvaViaEnableUserActivity.getDefTitle(),
						firstUser ? R.string.LORVAVIA_ENABLE_USER_INSTRUCTIONS_FIRSTUSER_SIMPLIFIED : R.string.LORVAVIA_ENABLE_USER_INSTRUCTIONS_ADDITIONALUSER_SIMPLIFIED,
						R.string.CONTINUE);
			}
			m_infoFragment.setArguments( args);
		}
		m_infoFragment.setOnLorvaViaEnableUserInfoFragmentListener( this);
	}	
	
	@Override public void onDismissed() {
	}

	public final void ensureStreamlineFragment() {
		if( m_streamlineFragment == null) {
			m_streamlineFragment = new LorvaViaEnableUserStreamlineFragment();
		}

		m_streamlineFragment.setFragmentListener( this);
	}	
	
	public final void addInitialFragment( int container) {
		// Streamline mode starts with the streamline screen; every other mode starts with the info
		// screen.
		if( isStreamlineMode() ) {
			addStreamlineFragment( container);
		} else {
			addInfoFragment( container);
		}
	}	

	@Override public void onContinue() {
		// The streamline screen's continue action leads to the info screen, which is built on
		// first use.
		ensureInfoFragment();
		showFragment( m_infoFragment, "info");
	}
	
	@Override public void onSubmit( SecondFactorType secondFactorType, String code) {
		// The code is checked through the preferences, and NONE means no error. The fragment shows
		// the result either way; an invalid code stops here.
		KeyLabel challenge = getCurrentModel().getPreferences().byLabel( code);
		m_secondFactorFragment.setResponseValidity( challenge);
		
		if( challenge == LorvaViaLabel.NONE) {
			// An SMS code is stored locally and goes straight to the activation screen, which then
			// uses NONE mode. Other factor types are sent to the model behind a progress
			// indicator.
			if( secondFactorType == SecondFactorType.SMS) {
				((EnableUserModel) getCurrentModel()).setSmsActivationCode( code);
				showActivationFragment();
			} else {
				if( showProgress() ) {
					((EnableUserModel) getCurrentModel()).sendSecondFactor( secondFactorType, code);
				} else {
					log.warning( "LorvaViaEnableUserController.onSubmitClicked() ignored - progressFragment exist. fast clicks?");
				}
			}
		}		
	}	

	@Override public void onSecondaryAction() {
		// In session-id mode, the session-id activity is started and this screen is then backed
		// out of.
		if( isSessionIdMode() ) {
			LorvaViaSIdEnableUserActivity.startSIdEnableUseActivity( getHost(), null);
			getHost().getActivity().onBackPressed();
		} else {
			log.err( "Secondary action of Info screen is clicked while is should be hidden, because \"EnableUser via SessionID\" is disabled.");
		}
	}
	
	/**
	 * Both mode checks are computed on every call, not cached.
	 */
	public final boolean isSessionIdMode() {
		return AllowedFeatures.isLorvaViaUserSessionAllowed( ((EnableUserModel) getCurrentModel()).getAccessor() );
	}
	public final boolean isStreamlineMode() {
		return LorvaViaEnableUserActivity.isStreamlineMode( getHost().requireActivity() );
	}

	public final void showSendPhoneError( KeyErrorInfo error) {
		log.err( "sendPhoneFailed - " + error);			
		
		int defaultTextResId = R.string.LORVAVIA_ENABLE_USER_SELECT_PHONE_FAILED;
		int positiveButtonTextId = R.string.DONE;
		int negativeButtonTextId = 0;
		
		String title = AndroidResources.getString( defaultTextResId);

        // Id 6's positive button backs out through onPositiveClick; 0 is passed as the negative
        // button text id.
        handleErrorWithAction( error, 6, title, positiveButtonTextId, negativeButtonTextId);
	}
	
	public final void showSendPhoneSuccess( boolean fixedNumber, String phoneNumber) {
		log.log( "sendPhoneOK", true);
		
		// Clearing the code makes createActivationFragment, which reads it through createModel,
		// choose SMS_CODE mode so the user must enter the code.
		createModel().setSmsActivationCode( null);
		
		showActivationFragment();
		
		final String text = AndroidResources.getFormattedString( R.string.LORVAVIA_ENABLE_USER_TARGET_PHONE, phoneNumber);  
		final Snackbar snackbar = Snackbar.make( getHost().getView(), text, Snackbar.LENGTH_LONG);
		
		// a fixed number can't be edited
		if( !fixedNumber ) {
			snackbar.setAction( R.string.EDIT, new View.OnClickListener() {
				@Override public void onClick( View v) {
					openPhoneFragment( LorvaViaEnableUserController.this);
					setAddPhoneFragment( LorvaViaEnableUserController.this, null);
				}
			});
		}
		
		snackbar.show();
		
	}	
}
