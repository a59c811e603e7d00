/*
 * Drives the fragment with the entry buttons for authentication, banking and registration or
 * recovery, and starts the matching activity when one is clicked. On construction it adds or finds
 * the fragment, applies startup-mode visibility and registers a broadcast receiver that recomputes
 * the buttons on each report. onResume refreshes the two recovery flags and then rebuilds the
 * button bit flags and the single banking action from the activation state and allowed features.
 * stopListening unregisters the receiver through LocalBroadcastManager.
 */
package sab.gt.activity.login;

import AlvoVik.LorvaViaClient;

import app.config.AppServices;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ib.lorvavia.LorvaViaReportingBroadcastReceiver;

import app.compat.AndroidResources;

import control.AllowedFeatures;

import app.lorvavia.LorvaViaModel;
import app.lorvavia.RecoveryGate;

import lorvavia.LorvaViaPlatformAccessor;
import lorvavia.LorvaViaFlowFactory;

import sab.gt.activity.lorvavia.debitcard.LorvaViaCardPreAuthActivity;
import sab.gt.activity.lorvavia.debug.LorvaViaDebugActivity;
import sab.gt.activity.lorvavia.depositcheck.LorvaViaCheckActivity;
import activity.lorvavia.directdebit.LorvaViaDdActivity;
import sab.gt.activity.lorvavia.enableuser.IxneDexActivity;
import sab.gt.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.activity.login.LorvaViaEntryPointFragment;
import shared.app.Analytics;
import shared.app.AppStartupParamsMgr;
import app.shared.persistent.AppConfig;

import utils.MessageUtils;

public class LorvaViaEntryPointController implements LorvaViaEntryPointFragment.Listener {

	public final Context context;

	/**
	 * Which flow the single banking button starts; updateButtons sets it on every run.
	 */
	public enum BankingAction {
		NO_BANKING,
		DEBIT_CARD,
		DIRECT_DEBIT,
		DEPOSIT_CHECK
	};
	public BankingAction bankingAction;

	/**
	 * Set in onResume from whether the config holds a recovery UUID; it takes precedence over
	 * m_lorvaViaRecover in the register handlers.
	 */
	public boolean m_lorvaViaUuidRecover;
	/**
	 * Set in onResume from RecoveryGate for the current activation state.
	 */
	public boolean m_lorvaViaRecover;

	public final BroadcastReceiver receiver;

	public final LorvaViaEntryPointFragment entryPointFragment;

	/**
	 * On a fresh start a new fragment is added. After recreation the existing fragment is looked
	 * up by tag, and if it is missing the event is reported and a new one is added. The tag must
	 * match the one in addEntryPointFragment.
	 */
	public LorvaViaEntryPointController(Bundle savedState, Context context, FragmentManager fm, @IdRes int containerResId) {
		this.context = context;

		if (savedState == null) {
		    this.entryPointFragment = addEntryPointFragment(fm, containerResId);
		} else {
            LorvaViaEntryPointFragment fragment = (LorvaViaEntryPointFragment) fm.findFragmentByTag("LorvaViaEntryPointFragmentTag");
            if (fragment == null) {
                reportMissingFragment();
                fragment = addEntryPointFragment(fm, containerResId);
            }
            this.entryPointFragment = fragment;
        }

		this.entryPointFragment.setOnLorvaViaEntryPointFragmentListener(this);
		updateFragmentVisibility(fm, entryPointFragment);

		// Each broadcast rebuilds the buttons through forwardRefresh.
		receiver = new LorvaViaReportingBroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				forwardRefresh(LorvaViaEntryPointController.this);
			}
		};

		LorvaViaReportingBroadcastReceiver.registerReportingReceiver(context, receiver);
	}

	public static void forwardRefresh(LorvaViaEntryPointController lorvaViaEntryPointButtonsController) {
		lorvaViaEntryPointButtonsController.updateButtons();
	}

	@Override
	public void onAuthenticate() {
		LorvaViaFlowFactory.launchChallenge(context);
	}

	@Override
	public void onBanking() {
		// bankingAction is null until updateButtons has run, so a click before that would fail in
		// this switch.
		switch (bankingAction) {
			case DEBIT_CARD:
				LorvaViaCardPreAuthActivity.startCardPreAuthActivity(context);
				break;
			case DIRECT_DEBIT:
				LorvaViaDdActivity.startDirectDebitActivity(context, 1, false);
				break;
			case DEPOSIT_CHECK:
				LorvaViaCheckActivity.startDepositCheckActivity(context, false);
				break;
			default:
				MessageUtils.logError("Banking button was clicked while bankingAction's ordinal is " + bankingAction.ordinal());
				break;
		}
	}

	@Override
	public void onRegisterBadge() {
		MessageUtils.logDebug("LorvaViaEntryPointController.onRegisterBadgeClicked()" +
				" m_lorvaViaUuidRecover=" + m_lorvaViaUuidRecover + "; m_lorvaViaRecover=" + m_lorvaViaRecover);

		// UUID recovery wins; otherwise the IxneDex activity starts.
		if (m_lorvaViaUuidRecover) {
			LorvaViaUuidRecoveryActivity.startLorvaViaUuidRecoveryActivity(context, false);
		} else {
			IxneDexActivity.startIxneDexActivity(context, false);
		}
	}

	@Override
	public void onRegister() {
		MessageUtils.logDebug("LorvaViaEntryPointController.onRegisterClicked()" +
				" m_lorvaViaUuidRecover=" + m_lorvaViaUuidRecover + "; m_lorvaViaRecover=" + m_lorvaViaRecover);
		// UUID recovery first, then key recovery, else the enable-user (registration) flow.
		AppServices.getActivityNavigator().startRecovery(context, m_lorvaViaUuidRecover, m_lorvaViaRecover);
	}

	/**
	 * Adds the fragment under the tag that the constructor uses for its lookup after recreation;
	 * the transaction is committed asynchronously.
	 */
	@NonNull
    public final LorvaViaEntryPointFragment addEntryPointFragment(FragmentManager fm, int containerResId) {
        LorvaViaEntryPointFragment fragment;
        fragment = new LorvaViaEntryPointFragment();
        fm.beginTransaction().add(containerResId, fragment, "LorvaViaEntryPointFragmentTag").commit();
        return fragment;
    }

	/**
	 * Banking is checked only when activated. One allowed feature gets its own action and button;
	 * two or more fall back to the debit card action with a generic banking title. Example:
	 * activated, only direct debit allowed, a recovery flag set: 2 | 4 | 8 = 14. Not activated and
	 * no recovery: 1.
	 */
	public final void updateButtons() {

		boolean debugMode = LorvaViaModel.isDebugMode();
		LorvaViaPlatformAccessor accessor = new LorvaViaPlatformAccessor(AppServices.platform().context());
		boolean isActivated = LorvaViaClient.isAppActivatedLite2(debugMode, accessor);

		int buttonFlags;

		// 1: not activated, 2: activated, 4: banking available, 8: recovery available
		if (isActivated) {
			buttonFlags = 2;
		} else {
			buttonFlags = 1;
		}

		bankingAction = BankingAction.NO_BANKING;

		if (isActivated) {
			boolean debitCard = AllowedFeatures.isLorvaViaDebitCardAllowed(debugMode, accessor);
			boolean directDebit = AllowedFeatures.isLorvaViaDirectDebitAllowed(debugMode, accessor);
			boolean depositCheck = AllowedFeatures.isLorvaViaDepositCheckAllowed(debugMode, accessor);

			if (debitCard || directDebit || depositCheck) {
				buttonFlags |= 4;
				if (debitCard && !directDebit && !depositCheck) {
					bankingAction = BankingAction.DEBIT_CARD;
					entryPointFragment.setBankingButton(R.string.AUTHORIZE_DEBIT_CARD, R.drawable.ic_debit_card);
				} else if (directDebit && !debitCard && !depositCheck) {
					bankingAction = BankingAction.DIRECT_DEBIT;
					entryPointFragment.setBankingButton(R.string.LORVAVIA_DIRECTDEBIT_TITLE, R.drawable.ic_direct_debit);
				} else if (depositCheck && !debitCard && !directDebit) {
					bankingAction = BankingAction.DEPOSIT_CHECK;
					entryPointFragment.setBankingButton(R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_TITLE, R.drawable.ic_check_flat);
				} else {
					bankingAction = BankingAction.DEBIT_CARD;
					entryPointFragment.setBankingButton(R.string.LORVAVIA_DEBITCARD_BANKING_TITLE, R.drawable.ic_banking);
				}
			}
		}

		if (m_lorvaViaUuidRecover || m_lorvaViaRecover) {
			buttonFlags |= 8;
		}

		// The fragment gets the combined bit flags even when no banking action applies.
		entryPointFragment.setButtonFlags(buttonFlags);
	}

	/**
	 * Logs an error and sends an analytics exception when a restored controller cannot find its
	 * fragment.
	 */
	public final void reportMissingFragment()
	{
		final String errorMsg = "LorvaViaEntryPointController is created with non null savedInstanceState, but LorvaViaEntryPointFragment is missing from fragmentManager. See: MOBILEPLAT-20967";
		MessageUtils.logError(errorMsg);
		Analytics.e(Analytics.Event.EXCEPTION, new Exception("MOBILEPLAT-20967"), errorMsg);
	}

	/**
	 * Returns null when the app is not activated, so callers must allow a missing menu item.
	 */
	public static PageConfigContext createDebugMenuItem(Activity activity) {
	    boolean debugMode = LorvaViaModel.isDebugMode();
	    LorvaViaPlatformAccessor accessor = new LorvaViaPlatformAccessor(AppServices.platform().context());
        if (!LorvaViaClient.isAppActivatedLite2(debugMode, accessor)) {
            return null;
        }
        String title = AndroidResources.getStringWithArgs(R.string.LORVAVIA_DEBUG_TITLE2, "${keyApp}");
        Runnable runnable = () -> startDebugActivity(activity);
        return new PageConfigContext(title, PageConfigContext.PageConfigType.ACTION, runnable, null, null);
    }

    public static void startDebugActivity(Activity activity) {
        activity.startActivity(new Intent(activity, LorvaViaDebugActivity.class));
    }

	/**
	 * The receiver registered in the constructor stays registered until this is called.
	 */
	public void stopListening() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	/**
	 * The recovery flags are refreshed before updateButtons, because bit 8 is computed from them.
	 */
	public void onResume() {
		// Visibility is applied again on each resume, since the startup mode may have changed.
		updateFragmentVisibility(this.entryPointFragment.getParentFragmentManager(), this.entryPointFragment);
		boolean debugMode = LorvaViaModel.isDebugMode();
		LorvaViaPlatformAccessor accessor = new LorvaViaPlatformAccessor(AppServices.platform().context());
		boolean isActivated = LorvaViaClient.isAppActivatedLite2(debugMode, accessor);

		AppConfig appConfig = AppConfig.instance;
		m_lorvaViaUuidRecover = appConfig.hasRecoveryUuid();

		m_lorvaViaRecover = RecoveryGate.isBlocked(isActivated);

		updateButtons();
        MessageUtils.logDebug("LorvaViaEntryPointController.onResume()" +
			" m_lorvaViaUuidRecover=" + m_lorvaViaUuidRecover + "; m_lorvaViaRecover=" + m_lorvaViaRecover);
	}

	/**
	 * The fragment is hidden for any startup mode other than DIRECT_DEBIT, and shown when no mode
	 * is set or the mode is DIRECT_DEBIT.
	 */
	public final void updateFragmentVisibility(FragmentManager fm, LorvaViaEntryPointFragment fragment) {
		AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.getStartupMode();
		if (mode != null && mode != AppStartupParamsMgr.StartupMode.DIRECT_DEBIT) {
			fm.beginTransaction().hide(fragment).commit();
		} else {
			fm.beginTransaction().show(fragment).commit();
		}
	}
}
