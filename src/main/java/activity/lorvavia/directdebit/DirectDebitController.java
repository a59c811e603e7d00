/*
 * Runs a flow that lists direct debit requests and deposit checks, opens one of them to authorize,
 * deny or view, and hands state back when it runs as a child activity. Calls on
 * TransactionRequestManager start asynchronous work whose results come back through the listener
 * callbacks. Most of these calls need a PIN first, so a PIN screen is raised with an action id and
 * onPinResult sends the entered PIN, by that id, to the matching model call. AccountListInfo holds
 * the shared state: the loaded accounts, the filter bits, and the request or check being shown or
 * refreshed. That state is saved with the instance state and passed to and from child activities
 * in intent extras, while ResultHashes drops a result that is delivered again. In multi-activity
 * mode the detail screens opened from list rows are separate activities started for result;
 * otherwise they are fragments pushed on the child back stack under tags that the constructor and
 * back handling look up.
 */
package activity.lorvavia.directdebit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import fingerprint.auth.AuthCallback;
import lorvavia.check.CheckDetailsByIdAction.CheckDetailsResult;
import lorvavia.check.DepositDetails;
import app.compat.AndroidResources;
import app.directdebit.AuthorizeDenyRequestAction.AuthorizeDenyResult;
import app.directdebit.BaseTransaction;
import app.directdebit.DirectDebitAccount;
import app.directdebit.DirectDebitItem;
import app.directdebit.GetRequestByIdAction.GetRequestByIdResult;
import app.directdebit.GetRequestsAction.GetRequestsResult;
import app.directdebit.ParentTransaction;
import app.directdebit.TransactionRequestManager;
import common.ErrorModel;

import java.util.Arrays;

import app.activity.base.BaseActivity;
import sab.gt.activity.lorvavia.LorvaViaAlertFragment;
import sab.gt.activity.lorvavia.LorvaViaFragmentController;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;
import sab.gt.activity.lorvavia.depositcheck.LorvaViaCheckDetailsFragment;
import activity.lorvavia.directdebit.ImageFragment.CheckImage;
import sab.gt.app.R;
import shared.app.BaseClient;
import sab.gt.shared.auth.biometric.IbBiometricManager;
import app.shared.util.DirectDebitUtils;
import app.shared.util.DirectDebitUtils.DirectDebitTransaction;

import sso.AssoAuthenticator;
import ssoserver.SsoAction;

import utils.MessageUtils;
import utils.TwsLocalBroadcastObserver;

/**
 * Serves as listener for the model and for the list, configuration, authorization and third-party
 * fragments, so each fragment that survives recreation must be re-bound to the new controller, as
 * the constructor does.
 */
public class DirectDebitController
		extends LorvaViaFragmentController
		implements TransactionRequestManager.TransactionListener,
		LorvaViaDdAllRequestsFragment.AllRequestsListener,
		LorvaViaDdConfigFragment.ConfigListener,
		LorvaViaDdAuthFragment.AuthListener,
		LorvaViaDdThirdpartyFragment.ThirdpartyListener
{
	// members
	public boolean						m_initialTransactionsPending;
	/**
	 * Back stack entry id of the first PIN or error alert pushed while the list is loading, or -1
	 * when there is none. A successful load pops back to and including this entry, which removes
	 * every screen stacked above it at once, so only the first id is kept.
	 */
	public int							m_requestsBackStackId	= -1;

	// views & their helpers
	public ImageFragment				m_imageFragment;
	/**
	 * These references are found again by tag after recreation ("configuration", "authorization",
	 * "requests", "check") and are null whenever that screen is not showing, which is why most
	 * uses check them first.
	 */
	public LorvaViaDdConfigFragment		m_configFragment;
	public LorvaViaDdAuthFragment			m_authFragment;
	public LorvaViaDdAllRequestsFragment	m_allRequestsFragment;
	public LorvaViaCheckDetailsFragment	m_checkDetailsFragment;
	/**
	 * Kept so that a list fragment created later still receives the config button through
	 * setupAllRequestsFragment.
	 */
	public View							m_configView;

	// flags
	public final boolean				m_isMultiActivityModeNotSinglePane;

	// window title
	public final int					m_windowTitleResId;

	// model params we transfer to activity results
	public AccountListInfo				m_accountListInfo;
	/**
	 * Deep-link target read from the arguments. When it is set, the first successful list load
	 * opens that request instead of the list, and closeAuthorization returns it in the result
	 * intent.
	 */
	public DirectDebitTransaction				m_pendingTransactionId;

	// hashes for last results to catch and discard results from others
	public ResultHashes					m_resultHashes;

	/**
	 * Precondition: pArguments holds the keys written by fillArguments. On a fresh start its
	 * "ACCOUNT_LIST_INFO" must be non-null, or the first dereference below throws.
	 */
	public DirectDebitController(Bundle pSavedInstanceState, LorvaViaHostFragment pHost, int pTransactionFlags,
			Bundle pArguments)
	{
		super(pSavedInstanceState, pHost, pTransactionFlags, pArguments);

		// Falls back to the combined title when the arguments carry no "WINDOW_TITLE".
		m_windowTitleResId = pArguments.getInt("WINDOW_TITLE", R.string.LORVAVIA_DIRECTDEBIT_TITLE_BOTH_2);

		// The image fragment is retained and found by tag, so check images fetched earlier survive
		// recreation. A new one is added only when none exists, which keeps a single fragment
		// under the "image" tag.
		final FragmentManager cFM = getChildManager();
		m_imageFragment = (ImageFragment) cFM.findFragmentByTag("image");
		if (m_imageFragment == null)
		{
			m_imageFragment = new ImageFragment();
			m_imageFragment.setRetainInstance(true);
			cFM.beginTransaction().add(m_imageFragment, "image").commit();
		}

		m_isMultiActivityModeNotSinglePane = pArguments.getBoolean("IS_MULTI_ACTIVITY_MODE");

		m_pendingTransactionId = DirectDebitUtils.getTransactionData(pArguments);

		// On a fresh start the first screen comes from AccountListInfo in priority order: an
		// authorization request, then a check detail, then a pending configuration activity. When
		// none of these is set, m_initialTransactionsPending is raised and onHostStart loads the
		// list once the model exists. A child activity gets its screen this way because its
		// launcher sets one of these fields before starting it.
		if (pSavedInstanceState == null)
		{
			m_accountListInfo = pArguments.getParcelable("ACCOUNT_LIST_INFO");
			m_resultHashes = new ResultHashes();

			if (m_accountListInfo.getAuthRequest() != null)
				showAuthorization(m_accountListInfo.getAuthRequest(), true);
			else if (m_accountListInfo.getDetailCheck() != null)
			{
				final CheckImage cCheckImage = m_imageFragment.getCheckImages(m_accountListInfo.getDetailCheck().getTransactionNumber());
				showCheckDetails(m_accountListInfo.getDetailCheck(), cCheckImage);
			}
			else if (m_accountListInfo.isAuthActivityPending())
				showConfiguration(false);
			else
				m_initialTransactionsPending = true;
		}
		else
		{
			// Reads back exactly the keys that onSaveStateInternal writes.
			m_accountListInfo = pSavedInstanceState.getParcelable("ACCOUNT_LIST_INFO");
			m_resultHashes = pSavedInstanceState.getParcelable("LorvaViaDdController.resultHashes");
			m_initialTransactionsPending = pSavedInstanceState.getBoolean("LorvaViaDdController.getInitialTransactions");
			m_requestsBackStackId = pSavedInstanceState.getInt("LorvaViaDdController.getRequestsBackStackId", m_requestsBackStackId);

			// Fragments restored by the system still point at the old controller, so each one
			// found is re-bound here; a missing one only means that screen was not showing.
			m_allRequestsFragment = (LorvaViaDdAllRequestsFragment) cFM
					.findFragmentByTag("requests");
			if (m_allRequestsFragment != null)
			{
				final int[] expandedPositions = pSavedInstanceState.getIntArray("LorvaViaDdController.expandedRequestsPositions");
				setupAllRequestsFragment(expandedPositions);
			}

			m_configFragment = (LorvaViaDdConfigFragment) cFM.findFragmentByTag("configuration");
			if (m_configFragment != null)
				setupConfigFragment();

			m_authFragment = (LorvaViaDdAuthFragment) cFM.findFragmentByTag("authorization");
			if (m_authFragment != null)
				bindAuthorization(m_accountListInfo.getAuthRequest());

			LorvaViaDdThirdpartyFragment cThirdpartyFragment = (LorvaViaDdThirdpartyFragment) cFM
					.findFragmentByTag("thirdparty");
			if (cThirdpartyFragment != null)
				cThirdpartyFragment.setOnLorvaViaDdThirdpartyFragmentListener(this);

			m_checkDetailsFragment = (LorvaViaCheckDetailsFragment) cFM.findFragmentByTag("check");
			// The check screen is re-bound only while the restored state still names a check. Its
			// images come from the retained image fragment, keyed by transaction number.
			if (m_checkDetailsFragment != null && m_accountListInfo.getDetailCheck() != null)
				bindCheckDetails(m_accountListInfo.getDetailCheck(), m_imageFragment);
		}
	}

	/**
	 * Writes the keys that the constructor reads on recreation. Expanded list positions are saved
	 * only when the list fragment exists, which is also the only case in which the constructor
	 * reads them.
	 */
	@Override
	public void onSaveStateInternal(Bundle pOutState)
	{
		pOutState.putParcelable("ACCOUNT_LIST_INFO", m_accountListInfo);

		pOutState.putParcelable("LorvaViaDdController.resultHashes", m_resultHashes);
		pOutState.putBoolean("LorvaViaDdController.getInitialTransactions", m_initialTransactionsPending);

		pOutState.putInt("LorvaViaDdController.getRequestsBackStackId", m_requestsBackStackId);
		if (m_allRequestsFragment != null)
			pOutState.putIntArray("LorvaViaDdController.expandedRequestsPositions", m_allRequestsFragment.getExpandedPositions());
	}

	@Override
	public void refreshUi()
	{
	}

	/**
	 * Empty here, yet it is called before every child activity launch and before a result finish,
	 * so anything added here runs at those points.
	 */
	@Override
	public void onPauseInternal()
	{
	}

	/**
	 * Returns the same transaction type that createArgumentsForAccounts uses to build its shared
	 * transaction arguments.
	 */
	@Override
	public String getTransactionPrefix()
	{
		return TransactionRequestManager.transactionType;
	}

	/**
	 * In multi-activity mode the prompt is limited to biometry only; otherwise the base controller
	 * builds the manager.
	 */
	@Override
	public IbBiometricManager createBiometricManager(Fragment pFragment, AuthCallback pCallback)
	{
		if (m_isMultiActivityModeNotSinglePane)
			return new IbBiometricManager(pFragment.requireActivity(),
					pCallback, IbBiometricManager.AUTHENITATORS_TO_USE.BIOMETRY_ONLY);
		else
			return super.createBiometricManager(pFragment, pCallback);
	}

	/**
	 * Each host start creates the model and registers this controller as its listener, and onStop2
	 * unregisters it, so callbacks are wired only from start to stop.
	 */
	@Override
	public void onHostStart()
	{
		setModel(createModel());
		((TransactionRequestManager) getModel()).addListener(this);

		if (m_initialTransactionsPending)
		{
			// The initial load runs only when no accounts are held yet. With an active session,
			// process(3, ...) is tried without a PIN, and starting it is logged as unexpected.
			// Without a session, PIN action 7 is raised, and its result runs process(3, pageLimit,
			// PIN).
			if (m_accountListInfo.getAccounts() == null)
			{
				if (((TransactionRequestManager) getModel()).hasActiveSession())
				{
					if (((TransactionRequestManager) getModel()).process(3, m_accountListInfo.getPageLimit(), null))
						logger.warning("Initial getRequests(...) is started with IB Key session (no PIN needed). This should not happen.");
				}
				else
					showPin(7, true, m_windowTitleResId, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE,
							R.string.SUBMIT);
			}
			else
				logger.warning("Now m_getInitialTransactionsAtOnResume is true but m_accountListInfo.getAccounts() is not null. This should not happen.");
		}
	}

	@Override
	public void onStop2()
	{
		((TransactionRequestManager) getModel()).removeListener(this);
	}

	/**
	 * Called when the list's type filter changes; an unchanged value returns at once without any
	 * load.
	 */
	@Override
	public void onFilterChanged(int pTransactionTypes)
	{
		if (m_accountListInfo.getFilterTypes() == pTransactionTypes)
		{
			return;
		}

		m_accountListInfo.setFilterTypes(pTransactionTypes);

		// get requests if new filters are not loaded yet
		if ((~m_accountListInfo.getLoadedTypes() & m_accountListInfo.getFilterTypes()) != 0)
		{
			// The bit test above asks whether any filter bit is not loaded yet. With loaded 1 and
			// filter 3, ~1 & 3 gives 2, so a load runs; with loaded 3 and filter 1 it gives 0, and
			// the list only re-filters the data it holds. When the model cannot start without a
			// PIN, action 7 is raised, and its result loads type 3.
			if (((TransactionRequestManager) getModel()).process(m_accountListInfo.getFilterTypes(), m_accountListInfo.getPageLimit(), null))
			{
				showProgress();
			}
			else
			{
				requestPinWithBiometric(7, true, m_windowTitleResId, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE,
						R.string.SUBMIT, true, null);
			}
		}
		else
		{
			// we already have all data in the model (AccountListInfo)
			m_allRequestsFragment.setFilteredTypes(m_accountListInfo.getFilterTypes());
		}
	}

	/**
	 * Handles list results. A null result, or one whose hash equals the last accepted list result,
	 * is dropped before progress is touched.
	 */
	@Override
	public void onProcessResult(GetRequestsResult pResult)
	{
		if (pResult == null || !m_resultHashes.acceptListResult(pResult))
			return;

		hideProgress();
		if (pResult.hasError())
		{
			// process specific errors
			if (pResult.isDirectDebitNoSession())
			{
				logger.warning("Invalid session during requesting transactions. Retrying with new session.");
				requestPinWithBiometric(7, true, m_windowTitleResId, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE,
						R.string.SUBMIT, true, null);
			}
			else
			{
				// Any other error raises alert 16, labelled TRY_AGAIN in multi-activity mode and
				// CLOSE otherwise; onPositiveClick and handleBackPressed act on it. Its back stack
				// id is kept only if no earlier PIN or alert id is already held.
				final int cAlertBackStackId = handleErrorWithButton(pResult.getError(), 16, m_allRequestsFragment != null,
						m_isMultiActivityModeNotSinglePane ? R.string.TRY_AGAIN : R.string.CLOSE);

				if (m_requestsBackStackId < 0)
					m_requestsBackStackId = cAlertBackStackId;
			}
		}
		else
		{
			// Loaded types are set to the current filter, so onFilterChanged can later tell which
			// bits still need a load.
			m_accountListInfo.setAccounts(pResult.getAccounts());
			m_accountListInfo.setLoadedTypes(m_accountListInfo.getFilterTypes());
			if (m_requestsBackStackId >= 0)
			{
				// Pops the first stacked PIN or alert and everything above it in one step.
				getChildManager().popBackStack(m_requestsBackStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				m_requestsBackStackId = -1;
			}

			// Without a list fragment, only the initial load builds a screen: the list, or the
			// deep-linked request. If that request is not found, the list is shown together with a
			// snackbar.
			if (m_allRequestsFragment == null)
			{
				if (m_initialTransactionsPending)
				{
					if (m_pendingTransactionId == null)
					{
						showAllRequests();
					}
					else if (!navigateToRequestById(m_pendingTransactionId))
					{
						showAllRequests();
						BaseActivity baseActivity = getHost().getBaseActivity();
						if (baseActivity != null)
						{
							baseActivity.showSnackBar(
									AndroidResources.getString(R.string.LORVAVIA_TRANSACTION_WAS_NOT_FOUND),
									AndroidResources.getString(R.string.LORVAVIA_PLEASE_REVIEW_THE_LIST), null);
						}
					}
				}
			}
			else
			{
				m_allRequestsFragment.setAllData(m_accountListInfo.getFilterTypes(), m_accountListInfo.getAccounts());
			}

			// The page limit grows by 30 after each success (30, 60, 90), and the next process
			// call passes the larger value.
			m_initialTransactionsPending = false;
			m_accountListInfo.increasePageLimit();

			TwsLocalBroadcastObserver.sendAction("sab.gt.PRIVACY_MODE_EXCEPTION");
		}
	}

	/**
	 * Handles the result of the model's cancel call for one request, which navigateToAuthScreen
	 * and the PIN action 8 path start. It resolves the record waiting for an update, refreshes it
	 * in place, and mirrors it into the list row and the authorization screen.
	 */
	@Override
	public void onCancelResult(GetRequestByIdResult pResult)
	{
		if (pResult == null || !m_resultHashes.acceptRequestResult(pResult))
			return;

		if (pResult.hasError())
		{
			// process specific errors
			if (pResult.isDirectDebitNoSession())
			{
				logger.warning("Invalid session during requesting DirectDebit transaction for id. Retrying with new session.");
				requestPinSimple(8, true, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_BYID_PIN_TITLE,
						R.string.SUBMIT, true, null);
			}
			else
				handleErrorWithFlags(pResult.getError(), 17, true);
		}
		else
		{
			// When no record is waiting, the one with the arrived id is looked up. When a
			// different record is waiting, it is deselected and its row redrawn before being
			// replaced, so the stale row stops showing as selected.
			if (m_accountListInfo.getRequestToUpdate() == null)
				m_accountListInfo.setRequestToUpdate(m_accountListInfo.findRequestById(pResult.getRequest().requestId));
			else if (m_accountListInfo.getRequestToUpdate().getTransactionNumber() != pResult.getRequest().requestId)
			{
				logger.err("requestToUpdate.id != arrivedRequest.id in onGetRequestByIdResult(...) - It is strange.");
				m_accountListInfo.getRequestToUpdate().setSelected(false);
				if (m_allRequestsFragment != null)
					m_allRequestsFragment.notifyDataItemChanged(m_accountListInfo.getRequestToUpdate());
				m_accountListInfo.setRequestToUpdate(m_accountListInfo.findRequestById(pResult.getRequest().requestId));
			}

			if (m_accountListInfo.getRequestToUpdate() == null)
			{
				logger.err(
						"A DD transaction requested for an ID is arrived, but related record (based on ID) is not found in the transaction list. It should not happen.");
			}
			else
			{
				// The record is updated in place. If the authorization screen shows the same
				// transaction number, it is pointed at this record and redrawn.
				m_accountListInfo.getRequestToUpdate().rebindRequest(pResult.getRequest());
				if (m_allRequestsFragment != null)
					m_allRequestsFragment.notifyDataItemChanged(m_accountListInfo.getRequestToUpdate());

				// update fragment also if it is displayed
				if (m_accountListInfo.getAuthRequest() != null
						&& m_accountListInfo.getAuthRequest().getTransactionNumber() == m_accountListInfo.getRequestToUpdate().getTransactionNumber())
				{
					m_accountListInfo.setAuthRequest(m_accountListInfo.getRequestToUpdate());

					if (m_authFragment != null)
						m_authFragment.setRequest(m_accountListInfo.getAuthRequest());
				}

				// Cleared so that a later PIN cancel or result does not act on this record again.
				m_accountListInfo.setRequestToUpdate(null);
			}
		}
	}

	@Override
	public void onConfigClick()
	{
		showThirdpartyDialog();
	}

	/**
	 * Selecting any account shows sign-up alert 21, whose positive button leads to account
	 * management through exitToAccountManagement.
	 */
	@Override
	public void onAccountSelected(DirectDebitAccount pAccount, View pView)
	{
		showAlertWithImage(21, true, AndroidResources.getString(R.string.LORVAVIA_DIRECTDEBIT_SIGNUP_TITLE),
				AndroidResources.getString(R.string.LORVAVIA_DIRECTDEBIT_SIGNUP_CONTENT), LorvaViaAlertFragment.signupImage(getHost().requireContext()), R.string.SIGN_UP,
				0);
	}

	/**
	 * Stores the choice before asking for the PIN, because both authorize and deny share PIN
	 * action 9. Its result passes the flag to authorize, and onAuthorizeResult uses it to pick the
	 * message.
	 */
	@Override
	public void onAuthorizeClick(long pRequestId)
	{
		m_accountListInfo.setAuthorizing(true);
		requestPinWithBiometric(9, true, 0, R.string.LORVAVIA_DIRECTDEBIT_AUTH_PIN_TITLE,
				R.string.LORVAVIA_DEBITCARD_AUTHORIZE, true, null);
	}

	@Override
	public void onConfigureClick()
	{
		startAuthorizationActivity();
	}

	/**
	 * Dismisses the dialog first, then finishes the host and switches to account management.
	 */
	@Override
	public void onActionClick(LorvaViaDdThirdpartyFragment pThirdpartyFragment)
	{
		MessageUtils.logDebug("onActionButtonClicked() at LorvaviaDdThirdpartyFragment. Opening Account Management.");

		pThirdpartyFragment.dismiss();
		exitToAccountManagement();
	}

	/**
	 * Same PIN action 9 as authorize, with the flag false and a red confirm button through
	 * requestPinChecked.
	 */
	@Override
	public void onDenyClick(long pRequestId)
	{
		m_accountListInfo.setAuthorizing(false);
		requestPinChecked(9, true, 0, R.string.LORVAVIA_DIRECTDEBIT_AUTH_PIN_TITLE,
				R.string.DENY, R.color.common_red_100_light, true, null);
	}

	/** The key's help pages (as the challenge screen's help). */
	@Override
	public void onHelpClick()
	{
		AssoAuthenticator.openSsoBrowser(getHost().requireContext(), SsoAction.LORVAVIA_HELP_TOOL);
	}

	/**
	 * Handles the authorize or deny outcome. Errors raise alert 20, and success alerts are shown
	 * only while the authorization fragment exists. Every success alert uses id 19, whose back
	 * press closes the authorization and refreshes the request.
	 */
	@Override
	public void onAuthorizeResult(AuthorizeDenyResult pResult)
	{
		if (pResult == null)
		{
			return;
		}

		hideProgress();
		if (pResult.hasError())
			handleErrorWithFlags(pResult.getError(), 20, true);
		else if (m_authFragment != null)
		{
			// For example, a request with two child transactions uses the _P strings, and one with
			// none uses the _S strings.
			final boolean cIsPlural = m_accountListInfo.getAuthRequest().getChildTransactions().length > 0;
			if (m_accountListInfo.isAuthorizing())
			{
				// When authorizing was asked but the result is not authorized, a pending-review
				// alert is shown instead of the success alert.
				if (!pResult.isAuthorized())
				{
					final String cTitleText = AndroidResources.getString(R.string.LORVAVIA_DIRECTDEBIT_AUTH_CSRREVIEW_TITLE);
					final String cMessage = cIsPlural
							? AndroidResources.getString(R.string.LORVAVIA_DIRECTDEBIT_AUTH_CSRREVIEW_MESSAGE_P)
							: AndroidResources.getString(R.string.LORVAVIA_DIRECTDEBIT_AUTH_CSRREVIEW_MESSAGE_S);
					showAlertWithOptions(19, true, 0, false, cTitleText, cMessage, null,
							LorvaViaAlertFragment.pendingImage(), R.attr.colorAccent, R.string.DONE, 0);
				}
				else
				{
					final String cTitleText = cIsPlural
							? AndroidResources.getString(R.string.LORVAVIA_DIRECTDEBIT_AUTH_AUTHORIZED_TITLE_P)
							: AndroidResources.getString(R.string.LORVAVIA_DIRECTDEBIT_AUTH_AUTHORIZED_TITLE_S);
					final String cMessage = cIsPlural
							? AndroidResources.getString(R.string.LORVAVIA_DIRECTDEBIT_AUTH_AUTHORIZED_MESSAGE_P)
							: AndroidResources.getString(R.string.LORVAVIA_DIRECTDEBIT_AUTH_AUTHORIZED_MESSAGE_S);
					showAlertWithImage(19, true, cTitleText, cMessage,
							LorvaViaAlertFragment.successImage(getHost().requireContext()), R.string.DONE, 0);
				}
			}
			else
			{
				final String cTitleText = AndroidResources.getString(R.string.LORVAVIA_DIRECTDEBIT_AUTH_DENIED_TITLE);
				final String cMessage = AndroidResources.getString(R.string.LORVAVIA_DIRECTDEBIT_AUTH_DENIED_MESSAGE);
				showAlertWithOptions(19, true, 0, false, cTitleText, cMessage, null, LorvaViaAlertFragment.deniedImage(),
						R.attr.icon_tint, R.string.DONE, 0);
			}

			TwsLocalBroadcastObserver.sendAction("sab.gt.PRIVACY_MODE_EXCEPTION");
		}
	}

	/**
	 * Follows the same path as onCancelResult, but for checks fetched by the model's confirm call.
	 * It also stores the front and back images in the retained image fragment, keyed by check id.
	 */
	@Override
	public void onConfirmResult(CheckDetailsResult pResult)
	{
		if (pResult == null || !m_resultHashes.acceptCheckResult(pResult))
			return;

		if (pResult.hasError())
		{
			if (pResult.isDirectDebitNoSession())
			{
				logger.warning("Invalid session during requesting DepositCheck transaction for id. Retrying with new session.");
				requestPinSimple(10, true, R.string.LORVAVIA_DIRECTDEBIT_CHECK_BYID_PIN_TITLE,
						R.string.SUBMIT, true, null);
			}
			else
			{
				// Unlike the request path, an error other than a lost session deselects and clears
				// checkToUpdate before raising alert 18.
				if (m_accountListInfo.getCheckToUpdate() != null)
				{
					m_accountListInfo.getCheckToUpdate().setSelected(false);
					if (m_allRequestsFragment != null)
						m_allRequestsFragment.notifyDataItemChanged(m_accountListInfo.getCheckToUpdate());
					m_accountListInfo.setCheckToUpdate(null);
				}
				handleErrorWithFlags(pResult.getError(), 18, true);
			}
		}
		else
		{
			if (m_accountListInfo.getCheckToUpdate() == null)
				m_accountListInfo.setCheckToUpdate(m_accountListInfo.findCheckById(pResult.getCheck().requestId));
			else if (m_accountListInfo.getCheckToUpdate().getTransactionNumber() != pResult.getCheck().requestId)
			{
				logger.err("checkToShow.id != arrivedCheck.id in onGetCheckByIdResult(...) - It is strange.");
				m_accountListInfo.getCheckToUpdate().setSelected(false);
				if (m_allRequestsFragment != null)
					m_allRequestsFragment.notifyDataItemChanged(m_accountListInfo.getCheckToUpdate());
				m_accountListInfo.setCheckToUpdate(m_accountListInfo.findCheckById(pResult.getCheck().requestId));
			}

			if (m_accountListInfo.getCheckToUpdate() == null)
			{
				logger.err(
						"A DC transaction requested for an ID is arrived, but related record (based on ID) is not found in the transaction list. It should not happen.");
			}
			else
			{
				m_accountListInfo.getCheckToUpdate().refresh(pResult.getCheck());

				final CheckImage cCheckImage = new CheckImage(pResult.getFrontImage(), pResult.getBackImage());
				// Caching the images lets navigateToCheckScreen open this check later without a
				// new fetch.
				m_imageFragment.addCheckImages(cCheckImage, pResult.getCheck().requestId);

				if (m_allRequestsFragment != null)
					m_allRequestsFragment.notifyDataItemChanged(m_accountListInfo.getCheckToUpdate());

				// update fragment also if it is displayed
				if (m_accountListInfo.getDetailCheck() != null
						&& m_accountListInfo.getDetailCheck().getTransactionNumber() == m_accountListInfo.getCheckToUpdate().getTransactionNumber())
				{
					m_accountListInfo.setDetailCheck(m_accountListInfo.getCheckToUpdate());
					if (m_checkDetailsFragment != null)
						m_checkDetailsFragment.setCheck(m_accountListInfo.getDetailCheck(), cCheckImage);
				}

				m_accountListInfo.setCheckToUpdate(null);
			}
		}
	}

	/**
	 * Returning true ends cancel handling here; actions 9 and 10, and unknown ids, fall through to
	 * the base controller.
	 */
	@Override
	public boolean onPinCancelled(int pActionId)
	{
		switch (pActionId)
		{
			// There is no list without this PIN, so cancelling it finishes the host activity.
			case 7:
				// finish controller
				getHost().getActivity().finish();
				return true;

			case 8:
			{
				// Cancelling the by-id refresh deselects the waiting record, then either closes an
				// open authorization screen as cancelled or finishes the host activity.
				if (m_accountListInfo.getRequestToUpdate() != null)
				{
					m_accountListInfo.getRequestToUpdate().setSelected(false);
					if (m_allRequestsFragment != null)
					{
						m_allRequestsFragment.notifyDataItemChanged(m_accountListInfo.getRequestToUpdate());
					}
					m_accountListInfo.setRequestToUpdate(null);
				}
				else
				{
					logger.err(
							"Get PIN is cancelled for GetRequestById, but requestToUpdate is null. This is a contradicting state and should not happen.");
				}

				if (m_accountListInfo.getAuthRequest() != null)
				{
					// just close screen and do nothing
					closeAuthorization(Activity.RESULT_CANCELED);
					return true;
				}
				else
				{
					// finish controller
					getHost().getActivity().finish();
					return true;
				}
			}

			case 9:
				break;

			case 10:
			{
				// Cancelling the check fetch deselects the waiting check, and closes the check
				// screen when one is open.
				if (m_accountListInfo.getCheckToUpdate() != null)
				{
					m_accountListInfo.getCheckToUpdate().setSelected(false);
					if (m_allRequestsFragment != null)
					{
						m_allRequestsFragment.notifyDataItemChanged(m_accountListInfo.getCheckToUpdate());
					}
					m_accountListInfo.setCheckToUpdate(null);
				}
				else
				{
					logger.err(
							"Get PIN is cancelled for GetCheckById, but checkToUpdate is null. This is a contradicting state and should not happen.");
				}

				if (m_accountListInfo.getDetailCheck() != null)
				{
					// just close screen and do nothing
					closeCheckDetails();
				}
				break;
			}

			default:
			{
				logger.err("Unexpected PIN request id = " + pActionId + " arrived in Direct Debit onRequestPinCancelled(...).");
				break;
			}
		}
		return super.onPinCancelled(pActionId);
	}

	/**
	 * Sends the entered PIN, wrapped in an ErrorModel, to the model call that belongs to the
	 * action id. pNegativeBackStackId is the back stack entry of the PIN screen.
	 */
	@Override
	public void onPinResult(int pActionId, int pNegativeBackStackId, String pPin)
	{
		switch (pActionId)
		{
			case 7:
			{
				// A false return means a progress screen is already up, for example after a double
				// submit, so this second PIN is ignored.
				if (showProgress())
				{
					// The PIN entry is not popped here for the list load. Its id is kept so that
					// onProcessResult pops the PIN and the progress together on success, while on
					// an error the alert stays above them.
					if (m_requestsBackStackId < 0)
						m_requestsBackStackId = pNegativeBackStackId;

					startProgress();
					if (!((TransactionRequestManager) getModel()).process(3, m_accountListInfo.getPageLimit(), new ErrorModel(pPin)))
					{
						logger.err(
								"LorvaViaDdModel.getRequests(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new. Something is not ok.");
					}
				}
				else
					logger.warning("LorvaViaDdController.onRequestPinResult() for Get Requests ignored - progressFragment exist. fast clicks?");
				break;
			}

			case 8:
			{
				// For the request refresh and the check fetch, the PIN entry is popped at once
				// when an id is given (>= 0).
				if (pNegativeBackStackId >= 0)
					getChildManager().popBackStack(pNegativeBackStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				startProgress();

				// Precondition: requestToUpdate is non-null, as set by navigateToAuthScreen or
				// handleBackPressed, or left in place by onPinCancelled and onHostActivityResult.
				if (!((TransactionRequestManager) getModel()).cancel(m_accountListInfo.getRequestToUpdate().getTransactionNumber(), new ErrorModel(pPin)))
				{
					logger.err(
							"LorvaViaDdModel.getRequestById(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
				}
				break;
			}

			case 9:
			{
				if (showProgress())
				{
					startProgress();
					// Uses the choice that onAuthorizeClick or onDenyClick stored and the request
					// that is currently open.
					if (!((TransactionRequestManager) getModel()).authorize(m_accountListInfo.isAuthorizing(), m_accountListInfo.getAuthRequest(), new ErrorModel(pPin)))
					{
						logger.err(
								"LorvaViaDdModel.authorizeDenyRequest(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
					}
				}
				else
					logger.warning("LorvaViaDdController.onRequestPinResult() for Disable Card ignored - progressFragment exist. fast clicks?");
				break;
			}

			case 10:
			{
				if (pNegativeBackStackId >= 0)
					getChildManager().popBackStack(pNegativeBackStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				startProgress();

				// Precondition: checkToUpdate is non-null, as set by navigateToCheckScreen.
				if (!((TransactionRequestManager) getModel()).confirm(m_accountListInfo.getCheckToUpdate().getTransactionNumber(), new ErrorModel(pPin)))
				{
					logger.err(
							"LorvaViaDdModel.getCheckById(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
				}
				break;
			}

			default:
			{
				logger.err("Unexpected PIN request id = " + pActionId + " arrived.");
			}
		}
	}

	/**
	 * Positive buttons of the alerts raised in this class; any other id goes to the base
	 * controller.
	 */
	@Override
	public void onPositiveClick(int pAlertId)
	{
		switch (pAlertId)
		{
			case 16:
			{
				// In multi-activity mode the button reads TRY_AGAIN and asks for PIN 7 again,
				// keeping a back stack entry only if the list already exists.
				if (m_isMultiActivityModeNotSinglePane)
				{
					requestPinWithBiometric(7, true, m_windowTitleResId, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE,
							R.string.SUBMIT, m_allRequestsFragment != null, null);
					break;
				}
				// Otherwise the button reads CLOSE: the stacked PIN and alert entries are popped,
				// and control falls into the back press below.
				if (m_requestsBackStackId >= 0)
				{
					getChildManager().popBackStack(m_requestsBackStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					m_requestsBackStackId = -1;
				}
			}
			// falls through

			case 17:
			case 18:
			case 19:
			case 20:
				// Alerts 17 to 20 close through a back press, so handleBackPressed runs its
				// alert-specific steps.
				getHost().requireActivity().onBackPressed();
				break;

			case 21:
				exitToAccountManagement();
				break;

			default:
				super.onPositiveClick(pAlertId);
				break;
		}
	}

	// view types: 3 - direct debit request, 9 - deposit check, 5 - configure, 6 - reload
	@Override
	public void onItemClick(DirectDebitItem directDebitItem, View pView)
	{
		// View types not listed below are ignored.
		switch (directDebitItem.getViewType())
		{
			case 3:
			{
				navigateToAuthScreen((ParentTransaction) directDebitItem);

				break;
			}

			case 9:
			{
				navigateToCheckScreen((DepositDetails) directDebitItem);

				break;
			}

			case 5:
				startAuthorizationActivity();
				break;

			case 6:
				// A reload asks for both types (3) without a PIN when the model can start;
				// otherwise it raises PIN 7.
				if (((TransactionRequestManager) getModel()).process(3, m_accountListInfo.getPageLimit(), null))
					showProgress();
				else
				{
					requestPinWithBiometric(7, true, m_windowTitleResId, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE,
							R.string.SUBMIT, true, null);
				}
				break;
		}
	}

	/**
	 * Gives the list fragment the full data when accounts are loaded, or only the filter
	 * otherwise. It then registers this controller and hands over the config button when one is
	 * held.
	 */
	public final void setupAllRequestsFragment(int... pExpandedPositions)
	{
		if (m_accountListInfo.getAccounts() != null)
			m_allRequestsFragment.setAllData(m_accountListInfo.getFilterTypes(), m_accountListInfo.getAccounts(), pExpandedPositions);
		else
			m_allRequestsFragment.setFilteredTypes(m_accountListInfo.getFilterTypes());

		m_allRequestsFragment.setOnLorvaViaDirectDebitRequestsFragmentListener(this);
		if (m_configView != null)
			m_allRequestsFragment.setConfigBtn(m_configView);
	}

	/**
	 * May be called before the list exists; the stored view is applied when
	 * setupAllRequestsFragment runs later.
	 */
	public void setConfigButton(View pView)
	{
		m_configView = pView;
		if (m_allRequestsFragment != null)
			m_allRequestsFragment.setConfigBtn(pView);
	}

	/**
	 * Only shows progress. The result callbacks hide it again.
	 */
	public void startProgress()
	{
		showProgress();
	}

	/**
	 * On a final error the base controller ends this controller's progress, before its error screen shows, instead of
	 * cancelling its model's work (the model keeps its listener for a retry).
	 */
	public void hideProgressOnFinalError()
	{
		hideProgress();
	}

	/**
	 * Builds a fresh list fragment from the "REQUESTS_FRAGMENT_ARGS" bundle written by
	 * fillArguments and shows it without a back stack entry.
	 */
	public final void showAllRequests()
	{
		m_allRequestsFragment = new LorvaViaDdAllRequestsFragment();
		m_allRequestsFragment.setArguments(getExtras().getBundle("REQUESTS_FRAGMENT_ARGS"));

		setupAllRequestsFragment();
		showFragmentNoBackStack(m_allRequestsFragment, "requests");
	}

	/**
	 * Reuses an existing configuration fragment. pHasBackStack is false when the screen is the
	 * first one in a child activity.
	 */
	public final void showConfiguration(final boolean pHasBackStack)
	{
		if (m_configFragment == null)
			m_configFragment = new LorvaViaDdConfigFragment();

		setupConfigFragment();
		replaceFragment(m_configFragment, "configuration", pHasBackStack);
	}

	/**
	 * Accounts are passed only once they are loaded, and only those with requests, through
	 * getActiveAccounts.
	 */
	public final void setupConfigFragment()
	{
		m_configFragment.setOnLorvaViaDirectDebitConfigFragmentListener(this);
		if (m_accountListInfo.getActiveAccounts() != null)
			m_configFragment.setAccounts(m_accountListInfo.getActiveAccounts());
	}

	/**
	 * The cached images may be null when none were fetched for this check yet.
	 */
	public final void bindCheckDetails(DepositDetails pDepositDetails, ImageFragment pImageFragment)
	{
		CheckImage cImages = pImageFragment.getCheckImages(pDepositDetails.getTransactionNumber());
		m_checkDetailsFragment.setCheck(pDepositDetails, cImages);
	}

	public final void bindAuthorization(ParentTransaction pRequest)
	{
		m_authFragment.setRequest(pRequest);
		m_authFragment.setOnLorvaViaDirectDebitRequestsFragmentListener(this);
	}

	/**
	 * A new authorization fragment, titled from the request's context, is pushed under the back
	 * stack name "ddAuthorization", which closeAuthorization pops.
	 */
	public final void showAuthorization(ParentTransaction pRequest, boolean pHasBackStack)
	{
		m_authFragment = LorvaViaDdAuthFragment.createFragment(pRequest.getContext().getTitle());
		bindAuthorization(pRequest);
		showFragment(m_authFragment, "authorization", pHasBackStack, "ddAuthorization");
	}

	/**
	 * Pushed under "cdDetails", which closeCheckDetails pops. pImageFragment is a CheckImage and
	 * may be null.
	 */
	public final void showCheckDetails(DepositDetails pDepositDetails, CheckImage pImageFragment)
	{
		if (m_checkDetailsFragment == null)
			m_checkDetailsFragment = LorvaViaCheckDetailsFragment.createFragment();
		m_checkDetailsFragment.setCheck(pDepositDetails, pImageFragment);
		showFragment(m_checkDetailsFragment, "check", true, "cdDetails");
	}

	/**
	 * A new dialog each time, shown under the "thirdparty" tag so that the constructor can re-bind
	 * it after recreation.
	 */
	public final void showThirdpartyDialog()
	{
		LorvaViaDdThirdpartyFragment cThirdpartyFragment = new LorvaViaDdThirdpartyFragment();
		cThirdpartyFragment.setOnLorvaViaDdThirdpartyFragmentListener(this);
		cThirdpartyFragment.show(getChildManager(), "thirdparty");
	}

	/**
	 * In multi-activity mode the pending flag travels in the copied AccountListInfo, so the
	 * child's constructor opens configuration. The parent clears the flag on result code 2.
	 */
	public final void startAuthorizationActivity()
	{
		if (m_isMultiActivityModeNotSinglePane)
		{
			m_accountListInfo.setAuthActivityPending(true);
			onPauseInternal();
			getHost().startActivityForResult(
					LorvaViaDdActivity.createStartIntent(getHost().requireContext(), withAccountListInfo(getExtras(), m_accountListInfo)),
					2);
		}
		else
			showConfiguration(true);
	}

	/**
	 * The child reads detailCheck from the passed AccountListInfo, and its constructor opens the
	 * check details; the result arrives under code 1.
	 */
	public final void launchCheckDetailsActivity()
	{
		onPauseInternal();
		getHost().startActivityForResult(
				LorvaViaDdActivity.createStartIntent(getHost().requireContext(), withAccountListInfo(getExtras(), m_accountListInfo)),
				1);
	}

	/**
	 * Starts the model's cancel call without a PIN. Only if that starts is the row selected and
	 * the request set as both refresh target and auth request, so onCancelResult updates the open
	 * screen. A busy model skips navigation. Precondition: the list fragment exists.
	 */
	public final void navigateToAuthScreen(ParentTransaction pRequest)
	{
		logger.debug(".navigateToAuthScreen requestId: " + pRequest.getTransactionNumber());
		if (((TransactionRequestManager) getModel()).cancel(pRequest.getTransactionNumber(), null))
		{
			pRequest.setSelected(true);
			m_accountListInfo.setRequestToUpdate(pRequest);
			m_accountListInfo.setAuthRequest(pRequest);
			m_allRequestsFragment.notifyDataItemChanged(pRequest);
			if (m_isMultiActivityModeNotSinglePane)
			{
				onPauseInternal();
				getHost().startActivityForResult(
						LorvaViaDdActivity.createStartIntent(getHost().requireContext(), withAccountListInfo(getExtras(), m_accountListInfo)),
						0);
			}
			else
				showAuthorization(pRequest, true);
		}
		else
			logger.warning(
					"getModel().getRequestById(...) asynchronous action couldn't be started from navigateToAuthScreen(...), because another action was running. Navigation is skipped.");
	}

	/**
	 * Resolves a deep link against the loaded accounts; it is called from onProcessResult after
	 * setAccounts. A matching request gets its approval state from the link type before the screen
	 * opens, and false sends the caller back to the list.
	 */
	public final boolean navigateToRequestById(DirectDebitTransaction pTransactionId)
	{
		final DirectDebitAccount[] accounts = AccountListInfo.accountsOf(m_accountListInfo);
		final DirectDebitAccount matchingAccount = Arrays.stream(accounts)
				.filter(account -> isSameAccount(pTransactionId, account))
				.findAny()
				.orElse(null);

		if (matchingAccount != null)
		{
			final ParentTransaction transaction = Arrays.stream(matchingAccount.getRequests())
					.filter(transaction1 -> isSameTransaction(pTransactionId, transaction1))
					.findAny()
					.orElse(null);
			if (transaction != null)
			{
				m_accountListInfo.setAuthRequest(transaction);
				transaction.setApprovalState(pTransactionId.getType());

				showAuthorization(transaction, true);
				return true;
			}
			else
				logger.err(".onGetRequestsResult DD request with ID: " + pTransactionId.getRequestId() + " was not found. Open list of DD requests");
		}
		else
		{
			logger.err(
					".onGetRequestsResult account: " + pTransactionId.getAccountId() + " was not found. Open list of DD requests");
		}
		return false;
	}

	/**
	 * Compares the link's account id with the account name by equals, so the link's account id
	 * must be non-null.
	 */
	public static boolean isSameAccount(DirectDebitTransaction pTransactionId, DirectDebitAccount account)
	{
		return pTransactionId.getAccountId().equals(account.getAccountName());
	}

	/**
	 * Compares as strings: request id "42" matches transaction number 42, but "042" does not.
	 */
	public static boolean isSameTransaction(DirectDebitTransaction pTransactionId, ParentTransaction transaction1)
	{
		return pTransactionId.getRequestId().equals(Long.toString(transaction1.getTransactionNumber()));
	}

	/**
	 * Finishes the host activity, then starts a login with the model's title through the shared
	 * client.
	 */
	public final void exitToAccountManagement()
	{
		getHost().requireActivity().finish();
		BaseClient.getInstance().loginWithUser(((TransactionRequestManager) getModel()).getTitle());
	}

	/**
	 * When needsRemoteCheck() is true and images are cached, the check opens directly. Otherwise
	 * the confirm fetch must start first; the screen then opens at once, possibly with null
	 * images, and onConfirmResult fills it in. A busy model skips navigation.
	 */
	public final void navigateToCheckScreen(DepositDetails pCheck)
	{
		final CheckImage cCheckImage = m_imageFragment.getCheckImages(pCheck.getTransactionNumber());
		if (pCheck.needsRemoteCheck() && cCheckImage != null)
		{
			// we have the images already
			m_accountListInfo.setDetailCheck(pCheck);
			if (m_isMultiActivityModeNotSinglePane)
				launchCheckDetailsActivity();
			else
				showCheckDetails(pCheck, cCheckImage);
		}
		else
		{
			// we need an update first
			if (((TransactionRequestManager) getModel()).confirm(pCheck.getTransactionNumber(), null))
			{
				pCheck.setSelected(true);
				m_accountListInfo.setDetailCheck(pCheck);
				m_accountListInfo.setCheckToUpdate(pCheck);
				// notify about new selected item
				m_allRequestsFragment.notifyDataItemChanged(pCheck);
				if (m_isMultiActivityModeNotSinglePane)
					launchCheckDetailsActivity();
				else
					showCheckDetails(pCheck, cCheckImage);
			}
			else
				logger.warning(
						"getModel().navigateToCheckScreen(...) asynchronous action couldn't be started from navigateToAuthScreen(...), because another action was running. Navigation is skipped.");
		}
	}

	/**
	 * detailCheck is cleared first, so the state handed back or kept no longer names a check. A
	 * child returns RESULT_CANCELED and finishes; in place, the "cdDetails" entry is popped.
	 */
	public final void closeCheckDetails()
	{
		m_accountListInfo.setDetailCheck(null);
		if (getHost().isStartedForResult())
		{
			onPauseInternal();

			getHost().setResult(Activity.RESULT_CANCELED, createResultIntent(m_accountListInfo, null));
			getHost().requireActivity().finish();

		}
		else
			getChildManager().popBackStack("cdDetails", FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	// request codes: 0 - authorization, 1 - check details, 2 - configuration
	@Override
	public void onHostActivityResult(int pRequestCode, int pResultCode, Intent pData)
	{
		// The base controller handles the result first; the cases below only reset the state set
		// before launch.
		super.onHostActivityResult(pRequestCode, pResultCode, pData);

		switch (pRequestCode)
		{
			case 0:
			{
				if (pResultCode != Activity.RESULT_OK)
				{
					// RESULT_FIRST_USER is what a child returns when closed from authorize-error
					// alert 20, so the parent asks for PIN 8 to refresh the request.
					// requestToUpdate stays set, because that PIN's result reads it.
					if (pResultCode == Activity.RESULT_FIRST_USER)
					{
						requestPinSimple(8, true, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_BYID_PIN_TITLE,
								R.string.SUBMIT, true, null);
					}
					BaseTransaction requestToUpdate = m_accountListInfo.getRequestToUpdate();
					if (requestToUpdate != null)
					{
						requestToUpdate.setSelected(false);
						// Assumes the list fragment exists, as it does when the child was launched
						// from a list row.
						m_allRequestsFragment.notifyDataItemChanged(requestToUpdate);
					}
				}
				m_accountListInfo.setAuthRequest(null);
				break;
			}

			case 1:
			{
				// Both check fields are cleared, whatever result code the child returned.
				BaseTransaction checkToUpdate = m_accountListInfo.getCheckToUpdate();
				if (checkToUpdate != null)
				{
					checkToUpdate.setSelected(false);
					m_allRequestsFragment.notifyDataItemChanged(checkToUpdate);
				}

				m_accountListInfo.setCheckToUpdate(null);
				m_accountListInfo.setDetailCheck(null);
				break;
			}

			// Clears the flag set by startAuthorizationActivity, so a later recreation does not
			// reopen configuration.
			case 2:
				m_accountListInfo.setAuthActivityPending(false);
				break;
		}
	}

	@Override
	public BackPressedResult handleBackPressed()
	{
		// Steps in only when the base controller did not handle the press.
		BackPressedResult cBackPressedResult = super.handleBackPressed();

		if (!cBackPressedResult.m_handled)
		{
			ParentTransaction cAuthRequest = m_accountListInfo.getAuthRequest();

			if (cAuthRequest != null)
			{
				int cAlertId = getVisibleAlertId();
				// On result alert 19 or error alert 20, the request is made the refresh target and
				// reselected, so the next by-id result updates its row.
				if (cAlertId == 19 || cAlertId == 20)
				{
					m_accountListInfo.setRequestToUpdate(cAuthRequest);
					m_accountListInfo.getRequestToUpdate().setSelected(true);
					if (m_allRequestsFragment != null)
					{
						m_allRequestsFragment.notifyDataItemChanged(m_accountListInfo.getRequestToUpdate());
					}

					if (cAlertId == 19)
					{
						// After a result, the authorization closes with RESULT_OK and a refresh
						// without a PIN starts; if the model cannot start it, PIN 7 reloads the
						// whole list.
						closeAuthorization(Activity.RESULT_OK);
						if (!((TransactionRequestManager) getModel()).cancel(cAuthRequest.getTransactionNumber(), null))
						{
							requestPinWithBiometric(7, true, m_windowTitleResId,
									R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT,
									true, null);
						}
					}
					else
					{
						// After an error, a child returns RESULT_FIRST_USER and its parent asks
						// for PIN 8; in place, PIN 8 is asked here directly.
						closeAuthorization(Activity.RESULT_FIRST_USER);
						if (!getHost().isStartedForResult())
						{
							requestPinSimple(8, true,
									R.string.LORVAVIA_DIRECTDEBIT_REQUEST_BYID_PIN_TITLE, R.string.SUBMIT,
									true, null);
						}
					}
				}
				else
				{
					// close auth screen
					closeAuthorization(Activity.RESULT_CANCELED);
				}

				// With an authorization open, the press is always consumed without a further back
				// step.
				cBackPressedResult = BackPressedResult.HANDLED_AND_NOTBACK;
			}
			else if (m_accountListInfo.getDetailCheck() != null)
			{
				// close check screen
				closeCheckDetails();
				cBackPressedResult = BackPressedResult.HANDLED_AND_NOTBACK;
			}
			else
			{
				// regular pops
				int cAlertId = getVisibleAlertId();
				// Alerts 16 and 21 are handled as a back step; 17 is popped and the list reloaded
				// without a PIN, ignoring whether that started; 18 is only popped. Other ids keep
				// the base controller's result.
				switch (cAlertId)
				{
					case 16:
					case 21:
						cBackPressedResult = BackPressedResult.HANDLED_AND_BACK;
						break;

					case 17:
					{
						getChildManager().popBackStack();
						((TransactionRequestManager) getModel()).process(3, m_accountListInfo.getPageLimit(), null);
						cBackPressedResult = BackPressedResult.HANDLED_AND_NOTBACK;
					}
					break;

					case 18:
						getChildManager().popBackStack();
						cBackPressedResult = BackPressedResult.HANDLED_AND_NOTBACK;
						break;

				}
			}
		}

		return cBackPressedResult;
	}

	/**
	 * Clears the auth state first. A child returns the given code with AccountListInfo and any
	 * deep-link id, then finishes; in place, the "ddAuthorization" entry is popped.
	 */
	public final void closeAuthorization(int pResultCode)
	{
		m_accountListInfo.setAuthRequest(null);

		m_authFragment = null;

		if (getHost().isStartedForResult())
		{
			onPauseInternal();

			getHost().setResult(pResultCode, createResultIntent(m_accountListInfo, m_pendingTransactionId));
			getHost().requireActivity().finish();
		}
		else
		{
			getChildManager().popBackStack("ddAuthorization", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	@Override
	public TransactionRequestManager createModel()
	{
		// The model comes from the resource helper, keyed by this controller's transaction id.
		return getResourceHelper().getTransactionRequestManager(getTransactionId());
	}

	public static Bundle createArguments(int pTransactionFilterFlags, boolean pIsMultiactivity,
			boolean pWithViewRequestsButton)
	{
		return fillArguments(new Bundle(), pTransactionFilterFlags, pIsMultiactivity, pWithViewRequestsButton);
	}

	/**
	 * Writes every argument key the constructor reads. A new AccountListInfo starts with the given
	 * filter, nothing loaded and a page limit of 30.
	 */
	public static Bundle fillArguments(Bundle pBundle, int pTransactionFilterFlags, boolean pIsMultiactivity,
			boolean pWithViewRequestsButton)
	{
		pBundle.putParcelable("ACCOUNT_LIST_INFO", new AccountListInfo(pTransactionFilterFlags));
		final int titleId = getWindowTitle(pTransactionFilterFlags);
		pBundle.putInt("WINDOW_TITLE", titleId);
		pBundle.putBoolean("IS_MULTI_ACTIVITY_MODE", pIsMultiactivity);
		pBundle.putBundle("REQUESTS_FRAGMENT_ARGS",
				LorvaViaDdAllRequestsFragment.createBundle(titleId, pWithViewRequestsButton));
		return pBundle;
	}

	public static Bundle withAccountListInfo(Bundle pBndl, AccountListInfo pUpdatedInfo)
	{
		// Copies the bundle so the caller's extras are left unchanged; Bundle's copy constructor
		// is shallow, so values inside are shared.
		final Bundle cBundle = new Bundle(pBndl);
		cBundle.putParcelable("ACCOUNT_LIST_INFO", pUpdatedInfo);
		return cBundle;
	}

	public static Bundle createArgumentsForTransaction(DirectDebitTransaction pNavigatedTransactionId)
	{
		// Deep-link arguments: filter 1 (direct debit requests only), single-pane, with the
		// view-requests button; the transaction data is read back by
		// DirectDebitUtils.getTransactionData in the constructor.
		final Bundle bundle = fillArguments(new Bundle(),
				1,
				false,
				true);
		DirectDebitUtils.putTransactionData(bundle, pNavigatedTransactionId);
		return bundle;
	}

	/**
	 * Builds one bundle per flag, each starting from a copy of the shared transaction arguments;
	 * index order is kept, so flags {1, 2} give the requests bundle at 0 and the checks bundle at
	 * 1.
	 */
	public static Bundle[] createArgumentsForAccounts(boolean pIsMultiactivity, boolean pWithViewRequestsButton,
			int... pTransactionTypeFlags)
	{
		final Bundle cTransactionBundle = createTransactionArgs(TransactionRequestManager.transactionType);
		final Bundle[] outBundles = new Bundle[pTransactionTypeFlags.length];
		for (int cIdx = pTransactionTypeFlags.length - 1; cIdx >= 0; cIdx--)
			outBundles[cIdx] = fillArguments(new Bundle(cTransactionBundle), pTransactionTypeFlags[cIdx], pIsMultiactivity,
					pWithViewRequestsButton);
		return outBundles;
	}

	public static Intent createResultIntent(AccountListInfo pAccountListInfo, DirectDebitTransaction pDeepLinkRequest)
	{
		Intent cIntent = new Intent();
		cIntent.putExtra("ACCOUNT_LIST_INFO", pAccountListInfo);
		if (pDeepLinkRequest != null)
		{
			// "request_id" is added only when a deep-link target exists.
			cIntent.putExtra("request_id", pDeepLinkRequest.getRequestId());
		}
		return cIntent;
	}

	// flags: 1 - direct debit requests, 2 - deposit checks, 3 - both
	public static int getWindowTitle(int pTransactionFilterFlags)
	{
		// Unknown flags log an error and fall through to case 3: for example 0 or 4 gets the
		// combined title.
		switch (pTransactionFilterFlags)
		{
			case 1:
				return R.string.LORVAVIA_DIRECTDEBIT_TITLE;

			case 2:
				return R.string.LORVAVIA_DIRECTDEBIT_TITLE_CHECK_2;

			default:
				MessageUtils.logError("DirectDebit Controller is created, but neither DirectDebit nor DepositCheck is in transactionTypeFlags.");
			case 3:
				return R.string.LORVAVIA_DIRECTDEBIT_TITLE_BOTH_2;
		}
	}

	/**
	 * Remembers the hash of the last accepted result of each of three kinds, so a result delivered
	 * again is ignored. It is Parcelable, so the memory survives recreation.
	 */
	public static class ResultHashes
			implements Parcelable
	{
		/**
		 * Each field starts as this object's own hashCode, so the first result of each kind is
		 * accepted unless its hash happens to equal that value.
		 */
		int													listHash		= hashCode();

		int													requestHash		= hashCode();

		int													checkHash		= hashCode();

		public ResultHashes()
		{

		}

		/**
		 * Reads the fields in the same order that writeToParcel writes them.
		 */
		public ResultHashes(Parcel in)
		{
			listHash = in.readInt();
			requestHash = in.readInt();
			checkHash = in.readInt();
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel pDest, int pFlags)
		{
			pDest.writeInt(listHash);
			pDest.writeInt(requestHash);
			pDest.writeInt(checkHash);
		}

		public static final Parcelable.Creator<ResultHashes> CREATOR = new Parcelable.Creator<ResultHashes>()
		{
			@Override
			public ResultHashes createFromParcel(Parcel pParcel)
			{
				return new ResultHashes(pParcel);
			}

			@Override
			public ResultHashes[] newArray(int pSize)
			{
				return new ResultHashes[pSize];
			}
		};

		/**
		 * Returns true and stores the hash for a new result; the same result again returns false.
		 * Any other result with an equal hashCode is dropped too. The request and check methods
		 * below work the same way.
		 */
		public boolean acceptListResult(GetRequestsResult pResult)
		{
			final int cHash = pResult.hashCode();
			if (listHash == cHash)
				return false;
			listHash = cHash;
			return true;
		}

		public boolean acceptRequestResult(GetRequestByIdResult pResult)
		{
			final int cHash = pResult.hashCode();
			if (requestHash == cHash)
				return false;
			requestHash = cHash;
			return true;
		}

		public boolean acceptCheckResult(CheckDetailsResult pResult)
		{
			final int cHash = pResult.hashCode();
			if (checkHash == cHash)
				return false;
			checkHash = cHash;
			return true;
		}
	}

	/**
	 * Screen state that is shared by the controller, saved with the instance state, and passed to
	 * child activities and back in intent extras. The request and check references always point
	 * into accounts, because parceling stores only their transaction numbers.
	 */
	public static class AccountListInfo
			implements Parcelable
	{
		/**
		 * Bit flags, with 1 for direct debit requests and 2 for deposit checks, as getWindowTitle
		 * reads them; loadedTypes records which filter the held accounts were fetched for.
		 */
		public int						filterTypes;

		public int						loadedTypes;

		/**
		 * Passed to each list load; it starts at 30 and grows by 30 after each successful load.
		 */
		public int						pageLimit;

		public DirectDebitAccount[]		accounts;

		/**
		 * Cache of the accounts that have requests, rebuilt on demand after setAccounts resets it.
		 */
		public DirectDebitAccount[]		activeAccounts;

		// auth dialog params
		public ParentTransaction		authRequest;

		/**
		 * True for authorize and false for deny; it is set before PIN action 9.
		 */
		public boolean					authorizing;

		/**
		 * Set while a configuration activity is pending; a child built from this state opens
		 * configuration first.
		 */
		public boolean					authActivityPending;

		// check dialog params
		public DepositDetails			detailCheck;

		/**
		 * Check waiting for a confirm result; it may be the same object as detailCheck.
		 */
		public DepositDetails			checkToUpdate;

		/**
		 * Request waiting for a by-id result; it may be the same object as authRequest.
		 */
		public ParentTransaction		requestToUpdate;

		public AccountListInfo(int pFilterTypes)
		{
			this.filterTypes = pFilterTypes;
			this.loadedTypes = 0;
			this.pageLimit = 30;
		}

		/**
		 * Must read in writeToParcel's order. Accounts come first because the four references are
		 * stored only as transaction numbers and are found again by searching them. Long.MIN_VALUE
		 * marks null, and an id not found in accounts also becomes null.
		 */
		public AccountListInfo(Parcel in)
		{
			accounts = in.createTypedArray(DirectDebitAccount.CREATOR);

			filterTypes = in.readInt();
			loadedTypes = in.readInt();
			pageLimit = in.readInt();

			long cPendingAuth = in.readLong();
			if (cPendingAuth != Long.MIN_VALUE)
			{
				authRequest = findRequestById(cPendingAuth);
			}

			authorizing = in.readByte() != 0;
			long cPendingRequest = in.readLong();
			if (cPendingRequest != Long.MIN_VALUE)
			{
				// When the ids are equal the already resolved object is reused, so the auth and
				// refresh targets stay one object, as navigateToAuthScreen sets them.
				requestToUpdate = (cPendingRequest == cPendingAuth) ? authRequest : findRequestById(cPendingRequest);
			}

			long cPendingCheckDetail = in.readLong();
			if (cPendingCheckDetail != Long.MIN_VALUE)
			{
				detailCheck = findCheckById(cPendingCheckDetail);
			}

			long cPendingCheck = in.readLong();
			if (cPendingCheck != Long.MIN_VALUE)
			{
				checkToUpdate = (cPendingCheckDetail == cPendingCheck) ? detailCheck : findCheckById(cPendingCheck);
			}

			authActivityPending = in.readByte() != 0;
		}

		/**
		 * Returns the raw account array, which is null before the first successful load.
		 */
		public static DirectDebitAccount[] accountsOf(AccountListInfo pInfo)
		{
			return pInfo.accounts;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel pDest, int pFlags)
		{
			pDest.writeTypedArray(accounts, pFlags);
			pDest.writeInt(filterTypes);
			pDest.writeInt(loadedTypes);
			pDest.writeInt(pageLimit);
			pDest.writeLong(authRequest != null ? authRequest.getTransactionNumber() : Long.MIN_VALUE);
			pDest.writeByte((byte) (authorizing ? 1 : 0));
			pDest.writeLong(requestToUpdate != null ? requestToUpdate.getTransactionNumber() : Long.MIN_VALUE);
			pDest.writeLong(detailCheck != null ? detailCheck.getTransactionNumber() : Long.MIN_VALUE);
			pDest.writeLong(checkToUpdate != null ? checkToUpdate.getTransactionNumber() : Long.MIN_VALUE);
			pDest.writeByte((byte) (authActivityPending ? 1 : 0));
		}

		public static final Parcelable.Creator<AccountListInfo> CREATOR = new Parcelable.Creator<AccountListInfo>()
		{
			@Override
			public AccountListInfo createFromParcel(Parcel pParcel)
			{
				return new AccountListInfo(pParcel);
			}

			@Override
			public AccountListInfo[] newArray(int pSize)
			{
				return new AccountListInfo[pSize];
			}
		};

		public DirectDebitAccount[] getAccounts()
		{
			return accounts;
		}

		public DepositDetails getDetailCheck()
		{
			return detailCheck;
		}

		public DepositDetails getCheckToUpdate()
		{
			return checkToUpdate;
		}

		/**
		 * Filtered once and cached until setAccounts replaces the accounts.
		 */
		public DirectDebitAccount[] getActiveAccounts()
		{
			// cache
			if (activeAccounts == null)
				activeAccounts = filterActive(accounts);
			return activeAccounts;
		}

		public ParentTransaction getAuthRequest()
		{
			return authRequest;
		}

		public ParentTransaction getRequestToUpdate()
		{
			return requestToUpdate;
		}

		public int getPageLimit()
		{
			return pageLimit;
		}

		public int getLoadedTypes()
		{
			return loadedTypes;
		}

		public int getFilterTypes()
		{
			return filterTypes;
		}

		public void increasePageLimit()
		{
			pageLimit += 30;
		}

		public void setAuthorizing(boolean authorizing)
		{
			this.authorizing = authorizing;
		}

		public boolean isAuthorizing()
		{
			return authorizing;
		}

		public void setAuthActivityPending(boolean authActivityPending)
		{
			this.authActivityPending = authActivityPending;
		}

		public boolean isAuthActivityPending()
		{
			return authActivityPending;
		}

		/**
		 * Linear search through every account's checks, skipping null arrays. It returns the first
		 * match, or null when no accounts are loaded or nothing matches.
		 */
		public DepositDetails findCheckById(long pCheckId)
		{
			if (accounts != null)
			{
				for (DirectDebitAccount cAccount : accounts)
				{
					DepositDetails[] checks = cAccount.getChecks();
					if (checks != null)
					{
						for (DepositDetails cCheck : checks)
						{
							if (pCheckId == cCheck.getTransactionNumber())
								return cCheck;
						}
					}
				}
			}
			return null;
		}

		/**
		 * Same search over the requests.
		 */
		public ParentTransaction findRequestById(long pRequestId)
		{
			if (accounts != null)
			{
				for (DirectDebitAccount cAccount : accounts)
				{
					ParentTransaction[] requests = cAccount.getRequests();
					if (requests != null)
					{
						for (ParentTransaction cRequest : requests)
						{
							if (pRequestId == cRequest.getTransactionNumber())
								return cRequest;
						}
					}
				}
			}
			return null;
		}

		/**
		 * Returns the input array itself when every account has requests; otherwise a trimmed
		 * copy. For example, [A with, B without, C with] stops at B, collects A and C into a
		 * length-3 array, then copies it to length 2.
		 */
		public final DirectDebitAccount[] filterActive(DirectDebitAccount[] pAccounts)
		{
			if (pAccounts == null)
				return null;

			for (int i = 0; i < pAccounts.length; i++)
			{
				if (!pAccounts[i].hasRequests())
				{
					int cOutputLength = pAccounts.length;
					DirectDebitAccount[] outAccounts = new DirectDebitAccount[cOutputLength];
					int cOutputPtr = 0;
					for (int j = 0; j < cOutputLength; j++)
					{
						if (pAccounts[j].hasRequests())
							outAccounts[cOutputPtr++] = pAccounts[j];
					}

					pAccounts = Arrays.copyOf(outAccounts, cOutputPtr);
					break;
				}
			}
			return pAccounts;
		}

		/**
		 * Resets the active-account cache, so getActiveAccounts filters the new array.
		 */
		public void setAccounts(DirectDebitAccount[] pAccounts)
		{
			this.accounts = pAccounts;
			this.activeAccounts = null;
		}

		public void setDetailCheck(DepositDetails pDepositDetails)
		{
			this.detailCheck = pDepositDetails;
		}

		public void setCheckToUpdate(DepositDetails pCheckToUpdate)
		{
			this.checkToUpdate = pCheckToUpdate;
		}

		public void setAuthRequest(ParentTransaction pAuthRequest)
		{
			this.authRequest = pAuthRequest;
		}

		public void setRequestToUpdate(ParentTransaction pRequestToUpdate)
		{
			this.requestToUpdate = pRequestToUpdate;
		}

		public void setLoadedTypes(int pLoadedTypes)
		{
			this.loadedTypes = pLoadedTypes;
		}

		public void setFilterTypes(int pFilterTypes)
		{
			this.filterTypes = pFilterTypes;
		}
	}
}
