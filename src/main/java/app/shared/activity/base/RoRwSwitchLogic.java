/*
 * Switches a screen from read-only to read-write login before starting another activity or showing
 * a dialog, with a local broadcast as the hand-back. Each instance wraps its screen contract in a
 * BackPressAction and keeps the contract's subscription key. The constructor registers a receiver
 * for the upgrade action; release unregisters it and empties the provider. The static startIfReady
 * decides from login state and token type whether to start the launch activity, storing the intent
 * or callback on BaseClient for later, or to pass the intent straight to the handler or callback.
 * A returning broadcast with this key as originator goes to handleUpgradeIntent, which starts the
 * class or dialog named in its extras.
 */
package app.shared.activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.AppServices;

import app.shared.util.BaseUIUtil;
import app.shared.util.PipUtils;
import app.shared.util.ResultCallback;

import com.connection.auth2.AuthenticationHandler;

import shared.app.BaseClient;

import ssoserver.SsoAction;

import text.CoreUtils;
import text.Logger;

import utils.BackPressAction;
import utils.BaseLogger;
import utils.MessageUtils;

public class RoRwSwitchLogic implements RoRwSwitchHandler {
	/**
	 * getLogTag runs while the object is still being constructed, so an override must not depend
	 * on subclass fields.
	 */
	public final Logger logger = new BaseLogger(this.getLogTag() + "@" + this.hashCode());
	/**
	 * Records whether the last received broadcast carried this instance's key, including when
	 * handling was deferred because the screen was hidden.
	 */
	public boolean handled;
	public BroadcastReceiver upgradeReceiver;
	public BackPressAction<RoRwSwitchContract> provider;
	public final String subscriptionKey;
	public final Runnable absentProviderAction = () -> this.reportMissingProvider();

	public RoRwSwitchLogic(RoRwSwitchContract contract) {
		this.provider = BackPressAction.of(contract);
		// Taken once from the contract; incoming broadcasts are matched against it through the
		// originator extra.
		this.subscriptionKey = contract.createSubscriptionKey().getKey();
		this.upgradeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				RoRwSwitchLogic.this.provider.ifPresentOrElse(contract -> this.onRoRwBroadcast(intent, context, contract), () -> this.onProviderAbsent());
			}

			public final void onRoRwBroadcast(Intent intent, Context context, RoRwSwitchContract contract) {
				final String originator = intent.getStringExtra("sab.gt.base.RO_RW.originator");
				ActivityStateMask state = contract.states();
				if (CoreUtils.stringsEqual(originator, RoRwSwitchLogic.this.subscriptionKey)) {
					// A matching request that arrives while the activity is not visible (the login's hand-on
					// can reach it just after another screen covered it) is kept pending: the screen takes it
					// when it shows again (BaseActivity.onPostResume). A destroyed screen drops it.
					if (state.isVisible()) {
						RoRwSwitchLogic.this.handleSwitchIntent(context, intent);
					} else {
						if (!state.isDestroyed()) {
							BaseClient.instance().setPendingIntent(intent);
						}
						MessageUtils.logWarning(String.format(
								"onRoRwUpgrade:provider \"%s\" handled RO-RW switch but skipped due current state=\"%s\"",
								contract.getActivity(), state));
					}
				}
				RoRwSwitchLogic.this.handled = CoreUtils.stringsEqual(originator, RoRwSwitchLogic.this.subscriptionKey);
			}

			public final void onProviderAbsent() {
				logger.err(".BroadcastReceiver.onReceive. Context provider is absent");
			}
		};

		// Registered against the application context, so the receiver stays live until release is
		// called.
		LocalBroadcastManager.getInstance(AppServices.instance().application().getApplicationContext())
				.registerReceiver(this.upgradeReceiver, new IntentFilter("sab.gt.RO_RW_UPGRADE_ACTION"));
	}

	public static void startActivityWithCode(RoRwSwitchContract contract, Intent intent, Integer code) {
		RoRwSwitchLogic.startActivityWithBundle(contract, intent, code, null);
	}

	public static void startActivityWithBundle(RoRwSwitchContract contract, Intent intent, Integer code, Bundle startInfo) {
		try {
			// The intent must name an explicit component; its class name is loaded and rebuilt
			// into an RO-RW intent with the original extras, flags, request code and bundle.
			Class<?> activity = Class.forName(intent.getComponent().getClassName());
			RoRwSwitchLogic.startIfReady(contract.getActivity(),
										 null, null,
										 RoRwSwitchContract.createRoRwIntent(activity, intent.getExtras(),
																			 contract.createSubscriptionKey().getKey(),
																			 intent.getFlags(), code, startInfo),
										 contract.roRwSwitchLogic());
		} catch (ClassNotFoundException e) {
			MessageUtils.logError("RoRwSwitchLogic.startActivity due class was not found in start Intent. " + e.getMessage());
		}
	}

	/**
	 * Starts the launch activity with the auto-approval relogin extra. It returns true in every
	 * case, including a null context or a missing package.
	 */
	public static boolean startFullAuthRelogin(Context application) {
		try {
			if (application != null) {
				Intent launchIntent = RoRwSwitchLogic.buildLaunchIntent(application, null, null);
				launchIntent.putExtra("sab.gt.app.auto.approval.relogin", true);
				application.startActivity(launchIntent);
			} else {
				MessageUtils.logError("Unable to start full auth procedure due to missing caller activity!");
			}
		} catch (PackageManager.NameNotFoundException e) {
			MessageUtils.logException(e);
		}
		return true;
	}

	/**
	 * @see #startIfReady(Context, SsoAction, ResultCallback, Intent, RoRwSwitchHandler)
	 */
	public static boolean startIfAuthorized(Activity caller, ResultCallback success) {
		return RoRwSwitchLogic.startIfAuthorizedWithProvider(caller, null, success);
	}

	/**
	 * Same as {@link #startIfAuthorized(Activity, ResultCallback)}, but accepts any {@link Context}.
	 */
	public static boolean startIfAuthorizedWithProvider(Context caller, SsoAction required, ResultCallback success) {
		return RoRwSwitchLogic.startIfReady(caller, required, success, null,null);
	}

	/**
	 * Starts the launch activity when the current login state requires it; otherwise hands the
	 * intent to the handler or the callback.
	 *
	 * @return <code>false</code> if the handler or callback was used instead of starting the activity.
	 */
	public static boolean startIfReady(Context caller, SsoAction required, ResultCallback success, Intent intent, RoRwSwitchHandler handler) {

		// Logged in: dispatch only when required is non-null and applicable. Not logged in with a
		// test token: dispatch only when required is null. Not logged in without one: always
		// dispatch. For example, a logged-in caller with a null required action reaches the launch
		// start and gets true.
		boolean isLoggedIn = BaseClient.instance().isLoggedIn();
		boolean isTstToken = AuthenticationHandler.isTstToken();
		if (isLoggedIn) {
			if (required != null && required.isApplicable()) {
				RoRwSwitchLogic.dispatchOrFallback(caller, success,intent, handler);
				return false;
			}
		} else {
			if (isTstToken) {
				if (required == null) {
					RoRwSwitchLogic.dispatchOrFallback(caller, success, intent, handler);
					return false;
				}
			} else {
				RoRwSwitchLogic.dispatchOrFallback(caller, success, intent, handler);
				return false;
			}
		}
		try {
			// Returns true even when the package lookup fails and nothing is started.
			caller.startActivity(RoRwSwitchLogic.buildLaunchIntent(caller, intent, success));
		} catch (PackageManager.NameNotFoundException nameEx) {
			MessageUtils.logException(nameEx);
		}
		return true;
	}

	public static Intent buildLaunchIntent(Context sender, Intent intent, ResultCallback success) throws PackageManager.NameNotFoundException {
		// The launch class is resolved inside the package context of
		// BaseUIUtil.quantumPackageName.
		Intent launchIntent = new Intent(sender.createPackageContext(BaseUIUtil.quantumPackageName,0),
										 AppServices.navigation().launchActivityClass());
		// Only one follow-up is stored: a pending intent takes precedence over the callback.
		if (intent != null) {
			BaseClient.instance().setPendingIntent(intent);
		} else if (success != null) {
			BaseClient.instance().setPendingCallback(success);
		}

		launchIntent.putExtra("sab.gt.activity.video.extra_started_from_video_task", PipUtils.isMainActivity(sender));
		return launchIntent;
	}

	public static void dispatchOrFallback(Context caller, ResultCallback success, Intent intent, RoRwSwitchHandler handler) {
		// A handler takes precedence over the callback; with neither, nothing runs.
		if (handler != null) {
			handler.handleSwitchIntent(caller, intent);
		} else if (success != null) {
			success.onResult(caller);
		}
	}

	public static void startActivityFromIntent(Intent intent, RoRwSwitchContract contract) {
		RoRwSwitchLogic.startActivityWithBundle(contract, intent, null, null);
	}

	public static void startActivityFromIntentWithCode(Intent intent, Integer code, RoRwSwitchContract contract) {
		RoRwSwitchLogic.startActivityWithBundle(contract, intent, code, null);
	}

	public static void startActivityFromIntentWithBundle(Intent intent, Integer code, Bundle bundle, RoRwSwitchContract contract) {
		RoRwSwitchLogic.startActivityWithBundle(contract, intent, code, bundle);
	}

	public static boolean start(Context caller, SsoAction required, ResultCallback success) {
		return startIfAuthorizedWithProvider(caller, required, success);
	}

	public static boolean runIfAllowed(Context caller, SsoAction required, ResultCallback success, Intent intent, RoRwSwitchHandler handler) {
		return startIfReady(caller, required, success, intent, handler);
	}

	// Starting an intent of this screen in read-write mode, under the names the screens use.

	public void relaunch(Intent intent) {
		startRwAsync(intent);
	}

	public void startIntent(Intent intent) {
		startRwAsync(intent);
	}

	public void dispatchIntent(Intent intent) {
		startRwAsync(intent);
	}

	public void startActivity(Intent intent) {
		startRwAsync(intent);
	}

	public void startActivityChecked(Intent intent) {
		startRwAsync(intent);
	}

	public void startInRwMode(Intent intent) {
		startRwAsync(intent);
	}

	public void launch(Intent intent) {
		startRwAsync(intent);
	}

	/**
	 * Resolves through the held contract and ends in startIfReady with the contract's own switch
	 * logic as handler; without a provider it only logs.
	 */
	public void startRwAsync(Intent intent) {
		this.provider.ifPresentOrElse(contract -> RoRwSwitchLogic.startActivityFromIntent(intent, contract), this.absentProviderAction);
	}

	public void startRwAsyncWithCode(Intent intent) {
		startRwAsyncWithCode(intent, null);
	}

	public void startRwAsyncWithCode(Intent intent, Integer code) {
		this.provider.ifPresentOrElse(contract -> RoRwSwitchLogic.startActivityFromIntentWithCode(intent, code, contract),
						this.absentProviderAction);
	}

	public void startRwAsyncWithBundle(Intent intent, Integer code, Bundle bundle) {
		this.provider.ifPresentOrElse(contract -> RoRwSwitchLogic.startActivityFromIntentWithBundle(intent, code, bundle, contract),
						this.absentProviderAction);
	}

	/**
	 * Despite its name, it only broadcasts indirectly: the upgrade intent goes through
	 * startIfReady with this as handler. It is either handled at once on the activity or stored as
	 * pending until the launch activity finishes.
	 */
	public void sendUpgradeBroadcast(Bundle bundle) {
		this.provider.ifPresentOrElse(contract -> this.sendUpgradeRequest(bundle, contract),
						() -> this.reportNullProviderUpgrade());
	}

	public boolean isHandled() { return this.handled; }

	/**
	 * Handles the switch intent on the caller, or on the provider's activity when the caller is not an activity.
	 *
	 * @return {@code true} if the intent was handled.
	 */
	@Override
	public final boolean handleSwitchIntent(Context caller, Intent startIntent) {
		Context callerReal = caller;
		// A non-activity caller is replaced by the provider's activity; with no activity at all,
		// the result is false.
		if (!(caller instanceof Activity)) {
			callerReal = this.provider.map(RoRwSwitchContract::getActivity).orElse(null);
		}
		return callerReal != null && this.handleUpgradeIntent((Activity)callerReal, startIntent);
	}

	public String getLogTag() { return "RoRwSwitchLogic"; }

	/**
	 * Hook run when the switch to read-write is done, before the requested screen is started;
	 * true means the subclass started what it wanted instead.
	 */
	public boolean startActivityAfterRwSwitch(Activity context, Intent intent) {
		return false;
	}

	public boolean handleUpgradeIntent(Activity app, Intent intent) {
		this.logger.log("onRoRwUpgrade app = " + app + " intent = " + intent);
		// The subclass hook runs first and can take over the whole switch.
		if (startActivityAfterRwSwitch(app, intent)) {
			return true;
		}
		if (intent != null) {
			String activityClass = intent.getStringExtra("sab.gt.base.RO_RW.activityclass");
			if (CoreUtils.isNotEmpty(activityClass)) {
				try {
					Class<?> activity = Class.forName(activityClass);
					Intent newIntent = new Intent();
					newIntent.setClass(app, activity);
					Bundle bundle = intent.getBundleExtra("sab.gt.base.RO_RW.activitybundle");
					if (bundle != null) {
						newIntent.putExtras(bundle);
					}
					newIntent.setFlags(intent.getFlags());
					// Integer.MIN_VALUE marks the absence of a request code, so the activity is
					// then started without a result request.
					int code = intent.getIntExtra("sab.gt.base.RO_RW.startForResultCode", Integer.MIN_VALUE);
					if (code == Integer.MIN_VALUE) {
						app.startActivity(newIntent);
					} else {
						app.startActivityForResult(newIntent, code);
					}
				} catch (ClassNotFoundException e) {
					this.logger.err(" can't process intent. Class was not found for name " + activityClass);
				}
				// Reports true whenever an activity class was named, even if loading that class
				// failed.
				return true;
			} else {
				// The dialog path is only tried when no activity class was given.
				int dialogId = intent.getIntExtra("sab.gt.base.RO_RW.dialogId", Integer.MIN_VALUE);
				if (dialogId != Integer.MIN_VALUE) {
					app.showDialog(dialogId);
					return true;
				}
			}
		}
		return false;
	}

	public void showRwDialog(final int id) {
		this.provider.ifPresentOrElse(contract -> this.startRwDialogForId(id, contract),
						() -> this.reportNullProviderDialog());
	}

	/**
	 * After release, every provider-based call takes its absent branch; clearing the receiver
	 * makes a second release skip the unregister.
	 */
	public void release() {
		if (this.upgradeReceiver != null) {
			LocalBroadcastManager.getInstance(AppServices.instance().application().getApplicationContext())
					.unregisterReceiver(this.upgradeReceiver);
		}
		this.provider = BackPressAction.empty();
		this.upgradeReceiver = null;
	}

	public final void reportMissingProvider() {
		this.logger.err(".startActivityRwMode. Context provider is absent");
	}

	public final void startRwDialogForId(int id, RoRwSwitchContract contract) {
		Activity activity = contract.getActivity();
		if (activity != null) {
			// The dialog intent carries this key and the id, and this instance handles it once the
			// switch completes.
			RoRwSwitchLogic.startIfReady(activity, null, null,
										 RoRwSwitchContract.createRoRwDialogIntent(this.subscriptionKey, id), this);
		}
	}

	public final void reportNullProviderDialog() {
		this.logger.err(".showDialogInRwMode: Context provider is null");
	}

	public final void sendUpgradeRequest(Bundle bundle, RoRwSwitchContract contract) {
		Activity activity = contract.getActivity();
		if (activity != null) {
			Intent intent = new Intent("sab.gt.RO_RW_UPGRADE_ACTION");
			if (bundle != null) {
				// The originator is written into the caller's own bundle, which is modified in
				// place.
				bundle.putString("sab.gt.base.RO_RW.originator", this.subscriptionKey);
				intent.putExtras(bundle);
			} else {
				intent.putExtra("sab.gt.base.RO_RW.originator", this.subscriptionKey);
			}
			RoRwSwitchLogic.startIfReady(activity, null, null, intent, this);
		}
	}

	public final void reportNullProviderUpgrade() {
		this.logger.err(".startRoRwSwitch: Context provider is null");
	}

}
