/*
 * Runs one step-by-step flow inside a host fragment's child container. A subclass supplies the
 * model, the transaction prefix and the UI refresh, while this base swaps fragments, raises alerts
 * and progress dialogs, and collects a PIN. The PIN comes either from a PIN fragment or from a
 * biometric prompt that unlocks a stored encrypted value. A PIN request sets pinRequestId, then a
 * FingerprintAuthCallback or a PinListener ends it through finishPin, which hands the PIN to
 * onPinResult and resets the request state; every biometric failure falls back to showPinFragment.
 * The Bundle written by saveState, when passed back to the constructor, restores the ids and finds
 * the alert, dialog, progress and PIN fragments again by their fixed tags.
 */
package sab.gt.activity.lorvavia;

import AlvoVik.KeyCallbackError;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import fingerprint.auth.AuthCallback;

import callback.Callback;

import control.LoginTelemetryBase;

import app.key.KeyErrorInfo;
import app.key.KeyLabel;

import app.lorvavia.LorvaViaModel;
import app.lorvavia.RecoveryGate;

import app.client.TwsPlatform;


import sab.gt.activity.lorvavia.debitcard.LorvaViaBasePinFragment;
import sab.gt.activity.lorvavia.debitcard.LorvaViaSimplePinFragment;
import activity.lorvavia.directdebit.DirectDebitController;
import sab.gt.activity.lorvavia.enableuser.IxneDexActivity;
import sab.gt.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity;
import sab.gt.app.R;
import app.alvonor.lorvavia.LorvaViaLabel;
import app.alvonor.lorvavia.LorvaViaPushManager;
import app.alvonor.lorvavia.LorvaViaStoreCipher;
import sab.gt.shared.auth.biometric.IbBiometricManager;
import app.shared.persistent.AppConfig;
import app.shared.ui.AlertDialogFragment;
import app.shared.ui.ProgressDialogFragment;
import app.shared.ui.TwsToolbar;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

import utils.BaseLogger;
import utils.MessageUtils;

import java.util.regex.Pattern;

/**
 * Base controller for an LorvaVia flow hosted in a child fragment container: it owns the transaction
 * id, the PIN and biometric entry state, alerts and progress dialogs, and keeps them across state
 * save and restore.
 */
public abstract class LorvaViaFragmentController<M extends LorvaViaModel> implements LorvaViaAlertFragment.AlertListener, AlertDialogFragment.AlertDialogListener {
	/**
	 * Matches a whole string of one or more ASCII digits; isPinNumeric uses it, so an empty string
	 * never matches.
	 */
	public static final Pattern DIGITS_PATTERN = Pattern.compile("\\d+");

	/**
	 * Supplies the child fragment manager, activity, resources and lifecycle state for every
	 * fragment operation here.
	 */
	public final LorvaViaHostFragment hostFragment;
	/**
	 * View id inside the host that replaceFragmentWithBackStack swaps fragments into.
	 */
	public int containerId;
	public Bundle extras;

	/**
	 * The alert shown under tag "alert"; getVisibleAlertId reads it and the restoring constructor
	 * finds it again by that tag.
	 */
	public LorvaViaAlertFragment alertFragment;
	public ProgressDialogFragment progressDialogFragment;
	/**
	 * The dialog shown under tag "alertDialog"; showAlertDialog dismisses it before showing a new
	 * one.
	 */
	public AlertDialogFragment alertDialogFragment;

	/**
	 * The PIN entry fragment under tag "LorvaViaFragmentController.pin"; showPinFragment reuses it
	 * while it is visible.
	 */
	public LorvaViaBasePinFragment pinFragment;
	public LorvaViaModel model;
	/**
	 * Non-null only while a biometric prompt stands in for PIN entry; onHostResume restarts it and
	 * saveState persists its fallback arguments.
	 */
	public FingerprintAuthCallback fingerprintAuth;

	/**
	 * Id of the PIN request in progress, or -1 when none is; requestPinChecked refuses a new
	 * request unless it is -1.
	 */
	public int pinRequestId;
	/**
	 * Back-stack entry id from committing the PIN fragment, or -1; it is only 0 or more when the
	 * fragment was added with a back stack.
	 */
	public int pinBackstackId;
	public String transactionId;

	/**
	 * getTransactionPrefix is called here, from a field initializer that runs before the subclass
	 * constructor, so an override must not depend on subclass fields.
	 */
	public final BaseLogger logger = new BaseLogger(getTransactionPrefix());
	/** The same logger under the name the controllers use. */
	public final BaseLogger log = logger;

	// ----------------------------------------------------------------------------------
	// Constructor
	public LorvaViaFragmentController(Bundle state, LorvaViaHostFragment hostFragment, int containerId) {
		// Delegates with no extras, so a fresh controller always gets a newly made transaction id.
		this(state, hostFragment, containerId, null);
	}

	public LorvaViaFragmentController(
			Bundle state,
			@NonNull LorvaViaHostFragment hostFragment,
			int containerId, Bundle bundle) {

		this.hostFragment = hostFragment;
		this.containerId = containerId;
		this.extras = bundle;
		// A null state means first creation; otherwise the fields come from a Bundle filled by
		// saveState.
		if (state == null) { // creation
			String id = extras != null ?
					extras.getString("sab.gt.lorvavia.transactionid") : null;
			// An id passed in the extras is kept only when it carries this controller's prefix.
			// With prefix "X", "X:123" is kept, while "Y:123" or a missing id yields a new
			// "X:<now>".
			this.transactionId = hasTransactionPrefix(id) ? id : makeTransactionId();
			this.pinRequestId = -1;
			this.pinBackstackId = -1;
		} else { // restore
			this.transactionId = state.getString("sab.gt.lorvavia.transactionid");
			this.pinRequestId = state.getInt("LorvaViaFragmentController.pinRequest");
			// Defaults to -1 so a Bundle without this key means no PIN back-stack entry.
			this.pinBackstackId = state.getInt("LorvaViaFragmentController.pinBackstack", -1);
			// The fragment manager recreates the child fragments itself; they are looked up by the
			// same tags used when showing them, and listeners are set again so they report to this
			// new controller instance.
			FragmentManager fmgr = getChildFragmentManager();
			this.alertFragment = (LorvaViaAlertFragment)fmgr.findFragmentByTag("alert");
			if (alertFragment != null) {
				alertFragment.setOnLorvaViaAlertFragmentListener(this);
			}
			this.alertDialogFragment = (AlertDialogFragment)fmgr.findFragmentByTag("alertDialog");
			if (alertDialogFragment != null) {
				alertDialogFragment.setOnAlertDialogFragmentListener(this);
			}
			this.progressDialogFragment = (ProgressDialogFragment)fmgr.findFragmentByTag("progress");
			this.pinFragment = (LorvaViaBasePinFragment)fmgr.findFragmentByTag("LorvaViaFragmentController.pin");
			if (pinFragment != null) {
				pinFragment.setOnLorvaViaPinFragmentListener(new PinListener());
			}
			// A saved biometric callback is rebuilt without starting authentication; onHostResume
			// then replaces it with one that prompts again.
			Bundle ba = state.getBundle("LorvaViaFragmentController.fingerprint");
			if (ba != null) {
				fingerprintAuth = new FingerprintAuthCallback(ba);
			}
		}
		// Called after the state is read, and from the constructor before the subclass constructor
		// body runs, so createModel must not rely on fields the subclass sets in its own
		// constructor.
		model = createModel();
		// Push registration is attempted only once the platform is initialized; otherwise the skip
		// is just logged.
		if (TwsPlatform.isInitialized()) {
			LorvaViaPushManager.registerForPushIfNeeded();
		} else {
			MessageUtils.logWithFlag("LorvaViaFragmentController: Platform is missing, skipped 'registerForPushIfNeeded'", true);
		}
	}

	// ----------------------------------------------------------------------------------
	// Transaction id
	public static Bundle createTransactionArgs(String prefix) {
		// Builds the extras a caller can pass to the constructor so the flow starts with a given
		// transaction id.
		Bundle bundle = new Bundle();
		bundle.putString("sab.gt.lorvavia.transactionid", createTransactionId(prefix));
		return bundle;
	}

	// Transaction ids have the form "<prefix>:<creation time in ms>"
	public static String createTransactionId(String prefix) {
		return prefix + ":" + System.currentTimeMillis();
	}

	/**
	 * Uses the subclass prefix, so hasTransactionPrefix accepts every id made here.
	 */
	public final String makeTransactionId() {
		return createTransactionId(getTransactionPrefix());
	}

	public final boolean hasTransactionPrefix(String id) {
		// The ":" is part of the check, so with prefix "AB" the id "ABC:1" is rejected.
		return id != null && id.startsWith(getTransactionPrefix() + ":");
	}

	// ----------------------------------------------------------------------------------
	// Extension points
	public abstract void onPauseInternal();

	/**
	 * Hook run when back is pressed on a visible PIN fragment; returning true keeps the press from
	 * leaving the screen.
	 */
	public boolean onPinCancelled(int requestId) {
		return false;
	}

	/**
	 * Hook that receives the entered or biometric-decrypted PIN together with the request and
	 * back-stack ids, before finishPin resets them.
	 */
	public void onPinResult(int requestId, int backstackId, String sanitizedPin) {
	}

	/**
	 * Runs before the base keys are written in saveState, so a subclass value under one of those
	 * keys is overwritten.
	 */
	public void onSaveStateInternal(Bundle outState) {
		logger.debug(getClass().getSimpleName() + ".onSaveInstanceStateInt()");
	}

	/**
	 * Called on every onHostResume, before any biometric prompt is restarted.
	 */
	public abstract void refreshUi();

	/**
	 * Called once per construction and again whenever resetModelIfNeeded replaces a finished
	 * model.
	 */
	@NonNull
	public abstract LorvaViaModel createModel();
	/**
	 * Used in field initializers and for id prefixes, so it must be usable before the subclass is
	 * constructed.
	 */
	@NonNull
	public abstract String getTransactionPrefix();

	// ----------------------------------------------------------------------------------
	public void onHostActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug(getClass().getSimpleName() + ".onActivityResult(requestCode = " + requestCode + ", resultCode = " + resultCode + ")");
	}

	/**
	 * Tells the host whether the press was consumed and whether it should still go back; there is
	 * no value for neither.
	 */
	public enum BackPressedResult {
		HANDLED_AND_BACK(true, true),
		HANDLED_AND_NOTBACK(true, false),
		NOTHANDLED_AND_BACK(false, true);

		public final boolean m_handled;
		public final boolean m_backNeeded;

		BackPressedResult(boolean handled, boolean backNeeded) {
			this.m_handled = handled;
			this.m_backNeeded = backNeeded;
		}
	}

	/**
	 * Only a visible PIN fragment is handled here; everything else returns NOTHANDLED_AND_BACK.
	 */
	public BackPressedResult handleBackPressed() {
		// Check to see whether the PIN fragment is shown
		if (pinFragment != null && pinFragment.isVisible()) {
			// An id of 0 or more means the PIN fragment was committed with a back stack, so
			// popping it inclusively removes the fragment. For example, id 5 pops entry 5 and
			// returns HANDLED_AND_NOTBACK.
			boolean hasInternalBack = pinBackstackId >= 0;
			if (hasInternalBack) {
				getChildFragmentManager().popBackStack(pinBackstackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			// onPinCancelled receives the request id before it is reset; either a pop or a true
			// from the hook counts as internal back handling.
			hasInternalBack |= onPinCancelled(pinRequestId);
			// Cleanup
			pinRequestId = -1;
			// Resetting both ids here lets a later requestPinChecked start a new request.
			pinBackstackId = -1;
			// With no back-stack entry and a false hook, the result is HANDLED_AND_BACK, so the
			// host still navigates back.
			return hasInternalBack ? BackPressedResult.HANDLED_AND_NOTBACK : BackPressedResult.HANDLED_AND_BACK;
		}
		return BackPressedResult.NOTHANDLED_AND_BACK;

	}

	// ----------------------------------------------------------------------------------
	// Getters & Setters
	public int getVisibleAlertId() {
		// Returns -1 when no alert exists or it is not visible.
		return alertFragment != null && alertFragment.isVisible() ?
				alertFragment.getAlertId() : -1;
	}

	public int getContainerId() {
		return containerId;
	}

	public FragmentManager getChildFragmentManager() {
		return getHost().getChildFragmentManager();
	}

	public Bundle getExtras() {
		return extras;
	}

	public LorvaViaHostFragment getHost() {
		return hostFragment;
	}

	/** The controller's model, typed as the subclass declares it. */
	@SuppressWarnings("unchecked")
	public M getModel() {
		// Unchecked cast: if createModel or setModel stored a model that is not an M, the
		// ClassCastException appears at the caller's use of the result.
		return (M) model;
	}

	public M getCurrentModel() {
		return getModel();
	}

	public FragmentManager getChildManager() {
		return getChildFragmentManager();
	}

	public LorvaViaModel getBaseModel() {
		return this.model;
	}

	public TwsToolbar getTwsToolbar() {
		return getHost().getBaseActivity().getTwsToolbar();
	}

	public String getTransactionId() {
		return this.transactionId;
	}

	public LorvaViaModelStore getResourceHelper() {
		// Looks up a store instance keyed by the host's resources on each call.
		return LorvaViaModelStore.instance(getHost().getResources());
	}

    // ----------------------------------------------------------------------------------
	// Lifecycle
	public void onHostDestroy(boolean isFinishing) {
		logger.debug(getClass().getSimpleName() + ".onDestroy()");
		// Only a finishing destroy cancels the model's pending callback, so a configuration change
		// keeps work in flight.
		if (isFinishing) {
			final LorvaViaModel m = getBaseModel();
			if (m != null) {
				m.cancelPendingCallback();
			}
			// The model reference is logged even when null.
			logger.log(getClass().getSimpleName() + ".onFinalDestroy() " + m);
		}
	}

	public void onHostPause() {
		logger.debug(getClass().getSimpleName() + ".onPause()");
		onPauseInternal();
	}

	public void onHostResume() {
		logger.debug(getClass().getSimpleName() + ".onResume()");

		// The UI is refreshed first, then a pending biometric prompt is started again with the
		// same fallback arguments.
		refreshUi();
		// A callback restored from state has not prompted yet; the copy made here starts
		// authentication through the copy constructor.
		if (fingerprintAuth != null) {
			// restart the pending biometric prompt
			fingerprintAuth = new FingerprintAuthCallback(fingerprintAuth);
		}
	}

	/**
	 * The keys written here are the ones the restoring constructor reads back.
	 */
	public final void saveState(Bundle outState) {
		onSaveStateInternal(outState);
		outState.putString("sab.gt.lorvavia.transactionid", transactionId);
		outState.putInt("LorvaViaFragmentController.pinRequest", pinRequestId);
		outState.putInt("LorvaViaFragmentController.pinBackstack", pinBackstackId);
		// Only the fallback arguments are stored; the restoring constructor rebuilds the callback
		// with getBundle.
		if (fingerprintAuth != null) {
			outState.putParcelable("LorvaViaFragmentController.fingerprint", FingerprintAuthCallback.stateToBundle(fingerprintAuth));
		}
	}

	public void onHostStart() {
		logger.debug(getClass().getSimpleName() + ".onStart()");
	}
	public void onStop2() {
		logger.debug(getClass().getSimpleName() + ".onStop()");
	}


	// ----------------------------------------------------------------------------------
	// Lifecycle LorvaVia specific
	public final String regenerateTransactionId() {
		// Replaces the stored id with a fresh "<prefix>:<now>" and returns it.
		transactionId = makeTransactionId();
		return transactionId;
	}

	// Model arrangement
	/**
	 * Returns the model which is actual. If the given model is finished, the transaction id is regenerated,
	 * a new model is created and passed to the callback.
	 *
	 * @param model - the current model
	 * @return the model which is actual
	 */
	@SuppressWarnings("unchecked")
	public <T extends LorvaViaModel> T resetModelIfNeeded(@NonNull T model, @NonNull Callback<T, Boolean> callback) {
		// When the model reports it was stopped and finished, the flow restarts with a new
		// transaction id and a new model. Otherwise the given model comes back unchanged and the
		// callback is not called.
		if (model.finishIfStopped()) {
			regenerateTransactionId();
			// The new model is not stored in the model field here; the callback receives it and
			// its Boolean result is ignored.
			model = (T) createModel();
			callback.apply(model);
		}
		return model;
	}

	public void setModel(LorvaViaModel bm) {
		this.model = bm;
	}


	/**
	 * Without a back stack, so the commit result is negative.
	 */
	public int replaceFragment(Fragment fragment, String tag) {
		return replaceFragment(fragment, tag, false);
	}

	public int replaceFragment(Fragment fragment, String tag, boolean withBackStack) {
		return replaceFragmentWithBackStack(fragment, tag, withBackStack, null);
	}

	/**
	 * Returns the commit result, which is the back-stack entry id only when withBackStack is true;
	 * -1 means the replace was skipped.
	 */
	public int replaceFragmentWithBackStack(Fragment fragment, String tag, boolean withBackStack, String backstackStateName) {
		int result = -1;
		// Committing after the host's state is saved would throw in the fragment manager, so the
		// call is logged and skipped.
		if (getHost().isStateSaved()) {
			MessageUtils.logError("replaceFragment ignored: call on host fragment with saved state: " + getHost());
		} else if (getHost().getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
			MessageUtils.logError("replaceFragment ignored: call on destroyed host fragment: " + getHost());
		} else {
			FragmentTransaction fragTransaction = getChildFragmentManager().beginTransaction();
			// Fade animations apply to every fragment swap, including alerts and PIN entry.
			fragTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
			// Replaces whatever fragment is in the container, so only one of alert, PIN or flow
			// fragment is shown there at a time.
			fragTransaction.replace(getContainerId(), fragment, tag);
			if (withBackStack) {
				fragTransaction.addToBackStack(backstackStateName);
			}
			try {
				result = fragTransaction.commit();
			} catch (RuntimeException e) {
				// Logs the host's lifecycle state for diagnosis, then rethrows so callers still
				// see the failure.
				MessageUtils.logError("replaceFragment() FragmentTransaction.commit() fail: " + getHost() + "; state=" + getHost().getLifecycle().getCurrentState());
				throw e;
			}
		}
		return result;
	}

	// ----------------------------------------------------------------------------------
	// PIN handling

	public final void finishPin(String sanitizedText) {
		// The subclass sees the ids of the request being finished; they are reset right after.
		onPinResult(pinRequestId, pinBackstackId, sanitizedText);
		pinRequestId = -1;
		pinBackstackId = -1;
		// Dropping the biometric callback keeps onHostResume from prompting again once the PIN is
		// known.
		fingerprintAuth = null;
	}

	/**
	 * Shortcut with no back stack; the background image, text ids and button id go straight to the
	 * PIN fragment.
	 */
	public void showPin(int requestId, boolean withFingerprint, int backgroundImageId, int pinTextId, int buttonTextId) {
		requestPinWithBiometric(requestId, withFingerprint, backgroundImageId, pinTextId, buttonTextId,
				false, null);
	}

	/**
	 * Passes 0 for the background image id.
	 */
	public void requestPinSimple(int requestId, boolean withFingerprint, int pinTextId, int buttonTextId, boolean withBackStack, String backstackStateName) {
		requestPinWithBiometric(requestId, withFingerprint, 0, pinTextId, buttonTextId,
				withBackStack, backstackStateName);
	}

	/**
	 * Passes 0 as the tint colour.
	 */
	public void requestPinWithBiometric(int requestId, boolean withFingerprint, int backgroundImageId, int pinTextId, int buttonTextId,
										   boolean withBackStack, String backstackStateName) {
		requestPinChecked(requestId, withFingerprint, backgroundImageId, pinTextId, buttonTextId, 0,
				withBackStack, backstackStateName);
	}

	/**
	 * Entry point every PIN request goes through; the other showPin and requestPin variants only
	 * fill in defaults.
	 */
	public void requestPinChecked(int requestId, boolean withFingerprint, int backgroundImageId, int pinTextId, int buttonTextId, int tintColor,
									 boolean withBackStack, String backstackStateName) {
		// Only one request at a time: while a request is pending, a new one is logged and dropped
		// without changing state.
		if (pinRequestId == -1) {
			pinRequestId = requestId;
			// The biometric path is taken only when asked for, biometry is available, and a stored
			// encrypted value decrypts to a non-empty string.
			if (withFingerprint && IbBiometricManager.isBiometryAvailable()) {
				String encryptedAccess = getBaseModel().getAccessor().getValue("encryptedAccess");
				if (CoreUtils.isNotEmpty(encryptedAccess)) {
					// The decrypted value is only checked here and then dropped;
					// authSucceedWithFingerprint decrypts it again after a successful prompt.
					String pin = LorvaViaStoreCipher.decryptString(encryptedAccess);
					if (CoreUtils.isNotEmpty(pin)) {
						BaseUIUtil.hideKeyboardForActivity(getHost().getActivity());
						// Constructing the callback starts the prompt at once; its fields keep the
						// PIN fragment arguments for a later fallback.
						fingerprintAuth = new FingerprintAuthCallback(
								backgroundImageId, pinTextId, buttonTextId, tintColor,
								withBackStack, backstackStateName);
						return;
					}
					logger.err("can not decrypt - remove key");
					// A value that cannot be decrypted is cleared, so later requests go straight
					// to the PIN fragment.
					getBaseModel().getAccessor().setValue("encryptedAccess", null);
				} else {
					logger.warning("no Encrypted");
				}
			}
			// Reached when biometry is not asked for or not usable, and after a failed decrypt.
			showPinFragment(backgroundImageId, pinTextId, buttonTextId, tintColor,
					withBackStack, backstackStateName);
		} else {
			logger.err("requestPin(Id = " + requestId + ") is called while it is already in progress (Id = " + this.pinRequestId + ")");
		}
	}

	/**
	 * Also the fallback for each biometric failure, through requestPinAfterFingerprintFailure.
	 */
	public final void showPinFragment(int backgroundImageId, int pinTextId, int buttonTextId, int tintColor,
								 boolean withBackStack, String backstackStateName) {
		// Clearing this first keeps a resume from starting the biometric prompt again while the
		// PIN fragment is shown.
		fingerprintAuth = null;
		// A visible PIN fragment is kept as is, together with its existing back-stack id.
		if (pinFragment == null || !pinFragment.isVisible()) {
			pinFragment = createPinFragment(pinRequestId, backgroundImageId, pinTextId, buttonTextId, tintColor);
			pinFragment.setOnLorvaViaPinFragmentListener(new PinListener());
			// The commit result becomes pinBackstackId; it is -1 or negative when committed
			// without a back stack or skipped, so handleBackPressed will not pop.
			pinBackstackId = replaceFragmentWithBackStack(pinFragment, "LorvaViaFragmentController.pin", withBackStack, backstackStateName);
		}
	}

	/**
	 * Override point for a different PIN fragment; the request id is passed but not used here.
	 */
	public LorvaViaBasePinFragment createPinFragment(int requestId, int backgroundImageId, int pinTextId, int buttonTextId, int tintColor) {
		return LorvaViaSimplePinFragment.createFragment(backgroundImageId, pinTextId, buttonTextId, tintColor);
	}

	/** The names the controllers show their fragments under (replaceFragment*). */
	public int showFragment(Fragment fragment, String tag) {
		return replaceFragment(fragment, tag);
	}

	public int showFragment(Fragment fragment, String tag, boolean withBackStack) {
		return replaceFragment(fragment, tag, withBackStack);
	}

	public int showFragment(Fragment fragment, String tag, boolean withBackStack, String backstackStateName) {
		return replaceFragmentWithBackStack(fragment, tag, withBackStack, backstackStateName);
	}

	public int showFragmentNoBackStack(Fragment fragment, String tag) {
		return replaceFragment(fragment, tag, false);
	}

	/**
	 * Same as dismissProgress.
	 */
	public final void hideProgress() {
		dismissProgress();
	}

	/** An alert with a title, a message, an image and one button. */
	public int showAlertWithImage(int alertId, boolean withBackStack, String title, String message, int imageId, int buttonTextId, int tintColor) {
		// Uses no back stack, alert type 0, not final, no first button text, shortMessageId 0, and
		// the image as the warning id.
		return showAlertWithOptions(alertId, withBackStack, 0, false, title, message, null, imageId, 0, buttonTextId, tintColor);
	}

	public IbBiometricManager createBiometricManager(Fragment fragment, AuthCallback callback) {
		// The prompt is limited to biometrics, so device-credential success reaches
		// authSucceedWithPin and falls back to the PIN fragment.
		return new IbBiometricManager(fragment, callback, IbBiometricManager.AUTHENITATORS_TO_USE.BIOMETRY_ONLY);
	}

	// ----------------------------------------------------------------------------------
	// Alerts
	@SuppressWarnings("UnusedReturnValue")
	public int showAlertById(int alertId, String title) {
		// Replaces the tracked alert field and listener, so getVisibleAlertId reports this alert
		// while it is visible.
		alertFragment = createActivatedFragment(alertId, title);
		alertFragment.setOnLorvaViaAlertFragmentListener(this);
		// Shown under the same "alert" tag as the other alerts, so the restoring constructor finds
		// it too.
		return replaceFragment(alertFragment, "alert", false);
	}

	public LorvaViaActivatedFragment createActivatedFragment(int alertId, String title) {
		return LorvaViaActivatedFragment.createFragment(alertId, title);
	}

	/**
	 * Always without back stack and with shortMessageId 0.
	 */
	@SuppressWarnings("SameParameterValue")
	public int showAlertFull(int alertId, int alertType, boolean isFinal, String title, String text, String buttonText, int warningId, int buttonTextId, int tintColor) {
		return showAlertWithOptions(alertId, false, alertType, isFinal, title, text, buttonText, warningId, 0, buttonTextId, tintColor);
	}

	/**
	 * Icon id 0; a null button title is passed through to AlertDialogFragment as is.
	 */
	public void showAlertWithButtons(String title, String text, String firstTitle, String secondTitle) {
		showAlertDialog(0, title, text, firstTitle, secondTitle);
	}

	public void showAlert(String title, String text) {
		this.showAlertWithButtons(title, text, null, null);
	}

	/**
	 * Shows the error as a dialog message with no title and no button titles.
	 */
	public void showError(String error) {
		this.showAlert(null, error);
	}

	/**
	 * Alert type 0 and no second button title.
	 */
	@SuppressWarnings("UnusedReturnValue")
	public int showErrorWithDefaults(int alertId, boolean withBackStack, String text, String buttonText, int warningId, int buttonTextId, int tintColor) {
		return showErrorWithOptions(alertId, withBackStack, 0, text, buttonText, null, warningId, buttonTextId, tintColor);
	}

	@SuppressWarnings("SameParameterValue")
	public int showErrorWithCode(int errorCode, String messageText, String buttonTitle, int warningId, int buttonTextId, int tintColor) {
		return showErrorWithTitles(errorCode, messageText, buttonTitle, null, warningId, buttonTextId, tintColor);
	}

	/**
	 * Routes through showAlertFull with alert type 0 and not final; messageText, buttonTitle and
	 * secondButtonTitle fill its title, text and buttonText slots in that order.
	 */
	public int showErrorWithTitles(int alertId, String messageText, String buttonTitle, String secondButtonTitle, int warningId, int buttonTextId, int tintColor) {
		return showAlertFull(alertId, 0, false, messageText, buttonTitle, secondButtonTitle, warningId, buttonTextId, tintColor);
	}

	/**
	 * Never marks the alert final and passes 0 as shortMessageId.
	 */
	public int showErrorWithOptions(int alertId, boolean withBackStack, int alertType, String text, String buttonText, String secondButtonTitle, int warningId, int buttonTextId, int tintColor) {
		return showAlertWithOptions(alertId, withBackStack, alertType, false, text, buttonText, secondButtonTitle, warningId, 0, buttonTextId, tintColor);
	}

	/**
	 * Every fragment alert above ends here: it creates the alert, attaches this controller as
	 * listener and replaces the container content.
	 */
	@SuppressWarnings("SameParameterValue")
	public int showAlertWithOptions(int alertId, boolean withBackStack, int alertType, boolean isFinal, String text, String buttonText, String secondButtonTitle, int warningId, int shortMessageId, int buttonTextId, int tintColor) {
		alertFragment = createAlertFragment(alertId, alertType, text, isFinal,
				buttonText, secondButtonTitle, warningId, shortMessageId, buttonTextId, tintColor);
		alertFragment.setOnLorvaViaAlertFragmentListener(this);
		return replaceFragment(alertFragment, "alert", withBackStack);
	}

	/**
	 * Override point for a different alert fragment class.
	 */
	public LorvaViaAlertFragment createAlertFragment(int alertId, int alertType, String text, boolean isFinal,
													 String buttonText, String secondButtonTitle, int warningId,
													 int shortMessageId, int buttonTextId, int tintColor) {
		return LorvaViaSimpleAlertFragment.createFragment(alertId, alertType, text, isFinal, buttonText,
				secondButtonTitle, warningId, shortMessageId, buttonTextId, tintColor);
	}

	public void showAlertDialog(int iconId, String title, String message, String firstTitle, String secondTitle) {
		// Only one dialog is tracked, so a previous one is dismissed before the field is
		// overwritten.
		dismissAlertDialog();
		alertDialogFragment = createAlertDialogFragment();
		Bundle args = AlertDialogFragment.createFragmentBundle(iconId, title, message, firstTitle, secondTitle);
		alertDialogFragment.setArguments(args);
		alertDialogFragment.setOnAlertDialogFragmentListener(this);
		// The "alertDialog" tag is the one the restoring constructor looks up.
		alertDialogFragment.show(getChildFragmentManager(), "alertDialog");
	}

	@SuppressWarnings("UnusedReturnValue")
	public int handleError(KeyErrorInfo errorInfo) {
		// Uses 1 as the alert type and not final; handleErrorFull passes that value on as the
		// alert id, the id onPositiveClick turns into a back press.
		return handleErrorWithFlags(errorInfo, 1, false);
	}

	@SuppressWarnings("UnusedReturnValue")
	public int handleErrorWithAction(KeyErrorInfo errorInfo, int alertId, String buttonText, int buttonTextId, int tintColor) {
		return handleErrorFull(errorInfo, alertId, false, 0, buttonText, buttonTextId, tintColor);
	}

	@SuppressWarnings("SameParameterValue")
	public int handleErrorWithFlags(KeyErrorInfo errorInfo, int alertType, boolean isFinal) {
		logger.debug("handleError error=" + errorInfo.getCode() + "; isFinal=" + errorInfo.isFinal() + "; Description=" + errorInfo.getDescription());
		// The button text is always the DONE string resource here.
		return handleErrorWithButton(errorInfo, alertType, isFinal, R.string.DONE);
	}

	@SuppressWarnings("SameParameterValue")
	public int handleErrorWithButton(KeyErrorInfo errorInfo, int alertType, boolean isFinal, int buttonTextId) {
		// The error's name becomes the text and no tint is used.
		return handleErrorFull(errorInfo, alertType, isFinal, 0, errorInfo.getName(), buttonTextId, 0);
	}

	/**
	 * Returns the alert's commit result for a final error shown as an alert, and -1 for a
	 * non-final error or a UUID change.
	 */
	public int handleErrorFull(KeyErrorInfo errorInfo, int alertType, boolean isFinal, int warningId, String buttonText, int buttonTextId, int tintColor) {
		int result = -1;
		// Only final errors stop pending work; a non-final error just shows a dialog and leaves
		// the model running.
		if (errorInfo.isFinal()) {
			if (getBaseModel() != null) {
				// A DirectDebitController hides its progress instead of cancelling the model's
				// pending callback.
				if (this instanceof DirectDebitController) {
					((DirectDebitController) this).hideProgressOnFinalError();
				} else {
					getBaseModel().cancelPendingCallback();
				}
			}
			// A UUID change shows no alert; the flow is ended and the recovery activity is started
			// instead.
			if (KeyCallbackError.UUID_CHANGED != errorInfo.getError()) {
				// Arguments go in showErrorWithOptions' order: alertType as alert id, isFinal as
				// back-stack flag, warningId as alert type, buttonText as text, the description as
				// button text, and the error image as warning id.
				result = showErrorWithOptions(alertType, isFinal, warningId, buttonText,
						errorInfo.getDescriptionText(),
						null,
						LorvaViaAlertFragment.errorImage(),
						buttonTextId, tintColor);
			} else {
				restartInRecovery();
			}
		} else {
			showError(errorInfo.getDescriptionText());
		}
		return result;
	}

	public final void restartInRecovery() {
		// The host must still be attached; the activity is used both to finish and to start the
		// next screen.
		Activity context = getHost().getActivity();
		//noinspection ConstantConditions
		context.finish();
		// The flags are set after finish is called, before the recovery activity is started.
		AppConfig.instance.setUuidRecoveryNeeded(true);
		AppConfig.instance.setRecoveryNeeded(false);
		// An activity running in its own task starts recovery as a new task; otherwise recovery is
		// started from the host fragment.
		if ((context instanceof LorvaViaActivity) && ((LorvaViaActivity) context).runInSeparateTask()) {
			Intent intent = LorvaViaUuidRecoveryActivity.createStartIntent(context, false);
			context.startActivity(
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {
			LorvaViaUuidRecoveryActivity.startLorvaViaUuidRecoveryActivity(getHost(), false);
		}
	}

	public boolean isAlertDialogVisible() {
		return alertDialogFragment != null && alertDialogFragment.isVisible();
	}

	/**
	 * The field is not cleared, so isAlertDialogVisible relies on the fragment's visibility.
	 */
	public void dismissAlertDialog() {
		if (alertDialogFragment != null) {
			alertDialogFragment.dismiss();
		}
	}

	public @NonNull AlertDialogFragment createAlertDialogFragment() {
		return new AlertDialogFragment();
	}

	/**
	 * Returns true only when a new dialog was shown; while one is tracked, further calls do
	 * nothing and return false.
	 */
	public final boolean showProgress() {
		if (progressDialogFragment == null) {
			progressDialogFragment = createProgressDialog();
			progressDialogFragment.init(false, null);
			progressDialogFragment.show(getChildFragmentManager(), "progress");
			return true;
		}
		return false;
	}

	/**
	 * Clearing the field lets the next showProgress create a dialog again.
	 */
	public final void dismissProgress() {
		if (progressDialogFragment != null) {
			progressDialogFragment.dismiss();
			progressDialogFragment = null;
		}
	}

	public final @NonNull ProgressDialogFragment createProgressDialog() {
		return new ProgressDialogFragment();
	}

	// ----------------------------------------------------------------------------------
	// Listeners
	@Override
	public void onPositiveClick(int id) {
		// Only id 1 is handled, by pressing back on the host activity; handleError shows its
		// alerts with id 1.
		if (id == 1) {
			//noinspection ConstantConditions
			getHost().requireActivity().onBackPressed();
		} else {
			MessageUtils.logError(getClass().getSimpleName() + ".onPositiveClick(...) is called with unexpected id = " + id);
		}
	}

	@Override
	public void onDismissed(int id, DialogInterface dialog) {
	}

	@Override
	public void onCancelled(int id, DialogInterface dialog) {
	}

	@Override
	public void onNegativeClick(int id) {
	}

	@Override
	public void onButtonClicked(int id, DialogInterface dialog, int which) {
	}

	/**
	 * Inner class so each listener acts on the controller that created it; the constructor and
	 * showPinFragment attach a new one.
	 */
	public class PinListener implements LorvaViaBasePinFragment.PinListener {

		@Override
		public void onPinEntered(String text) {
			// Reports whether the entry is all digits before it is validated.
			savePinIfNumeric(text);
			// The preferences map the entered text to a label, and the fragment shows that label
			// as the PIN validity.
			KeyLabel validated = getBaseModel().getPreferences().byKey(text);
			getPinFragment(LorvaViaFragmentController.this).setPinValidity(validated);
			// Only the NONE label ends the request; any other label leaves the PIN fragment open
			// for another try.
			if (validated == LorvaViaLabel.NONE) {
				finishPinEntry(LorvaViaFragmentController.this, text);
			}
		}
	}

	/**
	 * Returns false for text that does not match after sanitizing, including an empty result, and
	 * when sanitizing throws. For example, "1234" matches and "" does not.
	 */
	public static boolean isPinNumeric(String pin) {
		boolean isNumeric = false;

		try {
			String digitsOnly = CoreUtils.sanitize(pin);
			isNumeric = DIGITS_PATTERN.matcher(digitsOnly).matches();
		} catch (Exception e) {
			MessageUtils.logInfo("LorvaViaChallengeController.isPinNumeric");
		}

		return isNumeric;
	}

	public static void savePinIfNumeric(String pin) {
		// Passes whether the PIN is numeric to the login telemetry; the PIN itself is not passed.
		LoginTelemetryBase.getInstance().onBiometryChanged(isPinNumeric(pin));
	}

	/**
	 * Launches at most one recovery screen and returns whether it did.
	 */
	public static boolean startRecoveryIfNeeded(Context context) {
		// A disabled gate returns false at once; each launch below disables it, so later calls do
		// nothing until the gate is enabled again.
		if (!RecoveryGate.enabled) {
			MessageUtils.logWithFlag("startMigrationOrRecoveryIfNeeded canOfferRecovery=false", true);
			return false;
		}

		// UUID recovery is checked first: it runs when not declined before and a stored key
		// exists.
		if (!AppConfig.instance.getAuthKeyUuidRecoveryDeclined()
				&& RecoveryGate.hasStoredKey()) {
			MessageUtils.logWithFlag("Starting LorvaViaUuidRecoveryActivity...", true);
			LorvaViaUuidRecoveryActivity.startLorvaViaUuidRecoveryActivity(context, false);
			RecoveryGate.enabled = false;
			return true;
		}

		// Reached only when UUID recovery did not start: runs when the recovery dialog was not
		// declined and recovery is blocked.
		if (!AppConfig.instance.getAuthKeyRecoveryDialogDeclined()
				&& RecoveryGate.isRecoveryBlocked()) {
			MessageUtils.logWithFlag("Starting IxneDexActivity...", true);
			IxneDexActivity.startIxneDexActivity(context, false);
			RecoveryGate.enabled = false;
			return true;
		}

		return false;
	}

	public static LorvaViaBasePinFragment getPinFragment(LorvaViaFragmentController controller) {
		return controller.pinFragment;
	}

	/**
	 * Static entry used by PinListener and the biometric callback; it resets the request through
	 * finishPin.
	 */
	public static void finishPinEntry(LorvaViaFragmentController controller, String pin) {
		controller.finishPin(pin);
	}

	public static void requestPinAfterFingerprintFailure(
			LorvaViaFragmentController controller, int windowTitleId,
			int titleId, int actionId, int actionTextColor,
			boolean addToBackstack, String backstackStateName) {
		// Forwards the stored arguments in showPinFragment's order, so the first one lands in its
		// backgroundImageId.
		controller.showPinFragment(windowTitleId, titleId, actionId, actionTextColor,
				addToBackstack, backstackStateName);
	}

	/**
	 * Inner class: it reaches the host, model and logger of the controller that created it. Its
	 * fields hold the PIN fragment arguments used when biometrics cannot deliver a PIN.
	 */
	public class FingerprintAuthCallback implements AuthCallback {
		public final int windowTitleId;
		public final int titleId;
		public final int actionTextId;
		public final int actionTintId;
		public final boolean addToBackstack;
		public final String backstackStateName;

		/**
		 * Used as the call uid, so each new callback, including one rebuilt on resume, has its own
		 * uid.
		 */
		public final long createdAt = System.currentTimeMillis();
		public final IbBiometricManager biometricManager;

		public FingerprintAuthCallback(int windowTitleId, int titleId, int actionTextId, int actionTintId,
								boolean addToBackstack, String backstackStateName) {
			this.windowTitleId = windowTitleId;
			this.titleId = titleId;
			this.actionTextId = actionTextId;
			this.actionTintId = actionTintId;
			this.addToBackstack = addToBackstack;
			this.backstackStateName = backstackStateName;

			// Starts the prompt at once; requestPinChecked relies on this.
			biometricManager = createBiometricManager(getHost(), this);
			biometricManager.authenticate();
		}

		public FingerprintAuthCallback(FingerprintAuthCallback fromState) {
			this.windowTitleId = fromState.windowTitleId;
			this.titleId = fromState.titleId;
			this.actionTextId = fromState.actionTextId;
			this.actionTintId = fromState.actionTintId;
			this.addToBackstack = fromState.addToBackstack;
			this.backstackStateName = fromState.backstackStateName;

			// Same fields as the source, but a new manager and a fresh prompt; onHostResume uses
			// this to start again.
			biometricManager = createBiometricManager(getHost(), this);
			biometricManager.authenticate();
		}

		/**
		 * Restores only the fallback arguments. Authentication is not started here; onHostResume
		 * starts it through the copy constructor.
		 */
		public FingerprintAuthCallback(Bundle state) {
			this.windowTitleId = state.getInt("windowTitleTextId");
			this.titleId = state.getInt("titleTextId");
			this.actionTextId = state.getInt("actionTextId");
			this.actionTintId = state.getInt("actionTintId");
			this.addToBackstack = state.getBoolean("addToBackstack");
			this.backstackStateName = state.getString("backstackStateName");
			// A manager is created but authenticate is not called.
			biometricManager = createBiometricManager(getHost(), this);
		}

		@Override
		public long callUid() {
			return createdAt;
		}

		/**
		 * Each failure falls back to the PIN fragment with the same arguments.
		 */
		@Override
		public void authFailed(String errorMsg, long uid, boolean tryAuthWithNoneFingerTokens) {
			logger.err("FingerprintAuthController.authFailed() errorMsg=" + errorMsg
					+ "; uid=" + uid + "; tryAuthWithNoneFingerTokens=" + tryAuthWithNoneFingerTokens);
			requestPinAfterFingerprintFailure(LorvaViaFragmentController.this,
					windowTitleId, titleId, actionTextId, actionTintId,
					addToBackstack, backstackStateName);
		}

		@Override
		public void authSucceedWithFingerprint(long uid) {
			logger.debug("FingerprintAuthController.authSucceedWithFingerprint() uid=" + uid);
			LorvaViaModel m = getBaseModel();
			if (m != null) {
				// The stored value is decrypted again here rather than reusing the check in
				// requestPinChecked.
				String encryptedAccess = m.getAccessor().getValue("encryptedAccess");
				if (CoreUtils.isNotEmpty(encryptedAccess)) {
					String pin = LorvaViaStoreCipher.decryptString(encryptedAccess);
					if (CoreUtils.isNotEmpty(pin)) {
						logger.log("proceed with decrypted", true);
						// Success ends the request with the decrypted PIN, as if it had been
						// typed, and clears the callback.
						finishPinEntry(LorvaViaFragmentController.this, pin);
					} else {
						logger.err("unable to decrypt");
						// The stored value is cleared so later requests skip the biometric path.
						m.getAccessor().setValue("encryptedAccess", null);
						requestPinAfterFingerprintFailure(LorvaViaFragmentController.this,
								windowTitleId, titleId, actionTextId, actionTintId,
								addToBackstack, backstackStateName);
					}
				} else {
					logger.err("no encrypted");
					requestPinAfterFingerprintFailure(LorvaViaFragmentController.this,
							windowTitleId, titleId, actionTextId, actionTintId,
							addToBackstack, backstackStateName);
				}
			} else {
				// With no model no fallback is shown; the request stays pending.
				logger.err("fingerprint ignored: no model - controller detached");
			}
		}

		@Override
		public void authSucceedWithPin(long uid) {
			logger.err("FingerprintAuthController.authSucceedWithPin() uid=" + uid
					+ "; We did't want PIN auth, only fingerprint.");
			// Only biometric success is accepted, so a PIN or credential success leads to the PIN
			// fragment.
			requestPinAfterFingerprintFailure(LorvaViaFragmentController.this,
					windowTitleId, titleId, actionTextId, actionTintId,
					addToBackstack, backstackStateName);
		}

		/**
		 * The keys must match those read by the Bundle constructor.
		 */
		private Bundle toBundle() {
			Bundle state = new Bundle();
			state.putInt("windowTitleTextId", windowTitleId);
			state.putInt("titleTextId", titleId);
			state.putInt("actionTextId", actionTextId);
			state.putInt("actionTintId", actionTintId);
			state.putBoolean("addToBackstack", addToBackstack);
			state.putString("backstackStateName", backstackStateName);
			return state;
		}

		public static Bundle stateToBundle(LorvaViaFragmentController.FingerprintAuthCallback fpac) {
			return fpac.toBundle();
		}
	}
}
