/*
 * Drives the login protocol for one Control by forwarding auth callbacks to the login session,
 * building and sending the login request, and finishing logon from the server's result.
 * onLoginResult merges the new allocations and completes logon at once if the current account is
 * present. Otherwise it keeps a LogonTask pending on a snooze timer for 1500 ms, and an allocation
 * update may cancel that task and complete logon early. completeLogon copies the result into
 * Control, starts pinging and then clears the pending task and timer. A challenge saved in
 * onAuthResult is cleared on auth error, failure, success or timeout.
 */
package control;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationDetailsHolder;

import app.auth.EncryptedToken;
import app.command.ResponseHandler;
import app.strings.BrandConfig;
import app.study.StudyCapabilities;
import feature.FeatureFlags;
import fix.message.ActionContext;
import fix.tag.FieldTags;
import login.AccountInfo;
import login.LoginMessage;
import login.LoginProcessor;
import login.LoginStateListener;
import login.SessionController;
import login.UserCredentials;
import shared.app.BaseClient;
import app.shared.chart.ChartAdapter;
import app.shared.persistent.AppConfig;
import app.shared.persistent.CdSectionWrapperId;
import text.CoreUtils;
import text.HttpError;
import utils.AppContextFacade;
import utils.DebugSettings;
import utils.MessageUtils;

import com.connection.auth2.AuthMethod;
import com.connection.auth2.AuthSettings;
import com.connection.auth2.AuthTokenUtilities;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.BaseAuthProcessor;
import com.connection.auth2.BaseAuthTokenSelectProcessor;
import com.connection.auth2.BaseBingoProcessor;
import com.connection.auth2.BasePlatinumProcessor;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SessionCoding;
import com.connection.auth2.SessionTokenHashes;
import com.connection.auth2.TokenProvider;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

public class LoginSessionHandler extends LoginProcessor {
    /**
     * Package-visible so the allocation, logon and refresher runnables in this package reach the
     * same Control.
     */
    final Control control;
	private final UserCredentials credentials;

    public LoginSessionHandler(Control control, UserCredentials credentials) {
        this.control = control;
        this.credentials = credentials;
    }

	/**
	 * Set by onLoginResult and nulled by clearTask at the end of completeLogon;
	 * AllocationUpdateRunnable reads it through getPendingLogonTask to finish logon early.
	 */
	private LogonTask pendingLogonTask;
	/**
	 * Daemon timer that runs the pending task after the snooze delay; clearTask cancels and drops
	 * it.
	 */
	private Timer snoozeTimer;

	static LogonTask getPendingLogonTask(LoginSessionHandler handler) {
		return handler.pendingLogonTask;
	}

    @Override
	public boolean isConnected() {
		return Control.getLoginSession(control).isConnected();
	}

    @Override
    public void onAuthError(String authError) {
		final String E = "Auth error while k set:";
		// The fixed prefix goes out as a password command before the error is sent as a mobile
		// auth message, and the saved challenge is cleared last.
		sendPasswordCommand(E);
		Control.getLoginSession(control).sendMobileAuth(authError, getAuthParams());
		clearLastChallenge();
	}

    @Override
    public void registerListener(AuthSettings.AuthConfig config) {
        Control.getLoginSession(control).registerListener(config);
    }

    @Override
	public LoadedTokenDataList loadStoredTokens() {
		return Control.getLoginSession(control).readTokens(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence);
	}

    @Override
	public void onSessionEvent(TokenProvider msg) {
		Control.getLoginSession(control).onSessionEvent(msg);
	}

    @Override
	public String getKey() {
		return DebugSettings.getInstance().getKey();
	}

    @Override
	public boolean isCompetitionAllowed() {
		// Competition is allowed exactly when a reset is required; onCompetition branches on the
		// same flag.
		return Control.isResetRequiredOf(control);
	}

    @Override
	public void onCompetingState(int loginStage) {
		Control.getLoginSession(control).setLoginStage(loginStage);
	}

	@Override
	public void onAllocationMessage(ActionContext context) {
		Runnable runnable;
		// A non-empty ALLOCATION_UPDATE field marks an incremental update applied in place;
		// otherwise the whole message is parsed into a new holder and merged.
		if (!CoreUtils.isEmpty(FieldTags.ALLOCATION_UPDATE.get(context.getFields()))) {
			runnable = new LoginUpdateRunnable(this, context);
		} else {
			AllocationDataHolder holder = new AllocationDataHolder(context);
			runnable = new AllocationUpdateRunnable(this, holder);
		}
		// With a login callback the work runs on its executor; without one it runs on the calling
		// thread.
		if (Control.getLoginCallbackOf(control) != null) {
			Control.getLoginCallbackOf(control).execute(runnable);
		} else {
			runnable.run();
		}
	}

  	/**
  	 * Finishes a logon from one AccountInfo result, either from the snooze timer or through a
  	 * direct completeLogon call; state captured in the constructor is compared with the state
  	 * after login.
  	 */
  	public static class LogonTask extends TimerTask {
        private final LoginSessionHandler handler;
		private final AccountInfo result;
		/**
		 * These two snapshots, taken at construction, let completeLogon detect a read-only or
		 * read-write switch caused by the login message.
		 */
		private final boolean switchCheckEnabled;
		private final boolean initialReadWrite;
		/**
		 * Accounts whose pending flag changed since the previous allocation; stays null when there
		 * were no previous accounts.
		 */
		private List accounts;

		@Override
        public void run() {
            // On the timer thread, completion is handed to the login callback executor when one
            // exists instead of running here.
            if (Control.getLoginCallbackOf(handler.control) != null) {
                Control.getLoginCallbackOf(handler.control).execute(new LogonCompleteRunnable(this));
            } else {
                completeLogon();
            }
        }

        public LogonTask(LoginSessionHandler handler, AccountInfo result) {
            this.handler = handler;
            this.result = result;
            switchCheckEnabled = Control.getCacheManagerOf(handler.control).isSwitchCheckEnabled();
            initialReadWrite = !Control.getCacheManagerOf(handler.control).isReadOnly();

			CdSectionWrapperId.registerListener();
			ChartAdapter.registerUpgradeListener();

            Control.getCacheManagerOf(handler.control).setTransactionId(result.getTransactionId());
            AppConfig.instance.syncLiteUserFlags();
        }

        public void completeLogon() {
            final String tokenName = result.getUserAgent();
            // The token refresh is submitted to TelemetryManager rather than run inline, and only
            // when the result names a token.
            if (CoreUtils.isNotBlank(tokenName)) {
                TelemetryManager.submitTask(() -> updateTokenOnResume(tokenName));
            }
            // Each account whose pending flag changed is reported before listeners get the general
            // accounts notification below.
            if (accounts != null) {
                for (Object account : accounts) {
					Control.notifyAccountUpdatedOf(handler.control, (Account) account);
				}
            }

			// The reconnect task is skipped when the cache manager disables pending tasks.
			Runnable pendingTask = handler.control.getCacheManager().isPendingTaskDisabled() ? null : Control.getReconnectTask(handler.control);

            if (pendingTask != null) {
                //we have task, start it
                pendingTask.run();
            }

            Control.notifyAccountsLogoutOf(handler.control);
			Control.setLastSnapshotTime(handler.control, 0);
			Control.setLoggedIn(handler.control, true);
			handler.control.setAccountsLoaded(true); // the logon's accounts are in (BaseClient.isReady)

			Control.setSessionActive(handler.control, false);
            handler.control.setSessionId(result.getSessionId());
			handler.control.setClientId(result.getClientId());
            AppConfig.instance.setServerBuildAndRev(result.getClientVersion());
            Control.setServerHost(handler.control, result.getServerHost());
			Control.setStreamSubscriber(handler.control, new StudyCapabilities(result.getOrganization()));
			Control.setAccountCode(handler.control, result.getClientId());
			Control.setLastStatusCode(handler.control, result.getServerPort());
            // Both values are multiplied by 1000 before storage, so 30 becomes 30000.
            Control.setLoginTimestamp(handler.control, result.getProtocolVersion() * 1000);
            Control.setLastAuthTime(handler.control, result.getRetryCount() * 1000);
			int prop = result.getSequenceNumber();
			// Only a positive value replaces the login timeout, e.g. 45 becomes 45000; 0 or less
			// keeps the timeout already set.
			if (prop > 0) {
				Control.setLoginTimeout(handler.control, prop * 1000);
			}
            Control.setLoginState(handler.control, result.getBuildNumber());

            // Pinging reads the two values stored above, so those setters must run first.
            Control.startPingingOf(handler.control, Control.getLoginTimestamp(handler.control), Control.getLastAuthTime(handler.control), "HB", Control.isReadWriteModeOf(handler.control));
			Control.setDeviceId(handler.control, result.getDeviceId());
			Control.setTradingAccountId(handler.control, result.getAccountNumber());

            Control.setForceState(handler.control, result.isSecureConnection());
            Control.setLastError(handler.control, result.getFeatureFlags());
            // A non-blank company name is logged as unexpected on non-mobile or custom-brand
            // builds, and is applied to the brand config either way.
            if (CoreUtils.isNotBlank(Control.getTradingAccountIdOf(handler.control))) {
                if (!Control.isMobileBuild() || Control.isCustomBrand())
                    MessageUtils.logWarning("Unexpected company name sent on logon: " + Control.getTradingAccountIdOf(handler.control));
                BrandConfig.setCompanyName(Control.getTradingAccountIdOf(handler.control), Control.getLastErrorOf(handler.control));
            }
			Control.setServerTag(handler.control, result.getDeviceId());

            Control.getDispatchConnectionOf(handler.control).getTracker().onLogin();
            Control.getSubscriptionManager(handler.control).update(result.getSubscriptionInfo());

			Control.applyLoginOverrideOf(handler.control, handler.credentials);
			String host = result.getServerUrl();
			// A non-blank server URL updates the credentials before convertToReadOnlyToken is
			// called.
			if (CoreUtils.isNotBlank(host)) {
                handler.credentials.setServerUrl(host);
				handler.convertToReadOnlyToken();
			}
            // A TST token is swapped for a soft token produced from it; any other current token is
            // left in place.
            XYZSessionToken ste = handler.produceStFromTst(AuthenticationHandler.currentToken());
            if (ste != null) {
                //replace TST_TOKEN on authenticated TOKEN.
                AuthenticationHandler.setCurrentToken(ste);
            }
			String region = result.getRegion();
			if (CoreUtils.isNotBlank(region)) {
                handler.credentials.setRegion(region);
			}

            handler.control.ensureSessionStats().onLoggedIn();
            LoginTelemetryBase.getInstance().onLoginSent();

			Control.setReadWriteMode(handler.control, false);
            Control.setResetRequired(handler.control, false);

			// Compares the read-only state captured in the constructor with the state now:
			// read-write to read-only reports (true, true), read-only to read-write reports
			// (false, false), and no change reports nothing.
			if (switchCheckEnabled) {
				LoginStateListener listener = Control.getLoginListener(handler.control);
				if (initialReadWrite && Control.getCacheManagerOf(handler.control).isReadOnly()) {
					Control.getLogger(handler.control).log("RO switch received via login msg", true);
					if (listener != null)
						listener.onStateChanged(true, true);
				} else if (!initialReadWrite && !Control.getCacheManagerOf(handler.control).isReadOnly()) {
					Control.getLogger(handler.control).log("RW switch received via login msg", true);
					if (listener != null)
						listener.onStateChanged(false, false);
				}
			}
			Control.getLinksCache(handler.control).clear();

            Control.setUserName(handler.control, result.getUsername());
            Control.setAppTag(handler.control, result.getAppName());

            Control.setAccountChanging(handler.control, false);
            Control.setClientTag(handler.control, result.getSubscriptionId());
            AppConfig.instance.setLogUploadKey(result.getLoginToken());

			handler.control.clearSettings();
			// The pending task and snooze timer are dropped only after all login state has been
			// applied.
			handler.clearTask();
			handler.control.getWebSocket().onUserLoggedIn();
			Control.getLoginSession(handler.control).startLogin(result, handler.getAuthParams());
		}
		public void setAccounts(List accounts) {
			this.accounts = accounts;
		}

        /**
         * Reads persisted tokens, finds the one named by tokenName and installs it as the resume
         * key. Each failure sets its own error: empty token map, unknown name, missing token or a
         * coding exception. A non-blank error is sent as a mobile auth message when a session
         * exists, and the method returns true only when no error was set.
         */
        private boolean updateTokenOnResume(final String tokenName) {
			Control.getLogger(handler.control).log("updateTokenOnResumeIfNeededOrLogoutIfFailed:" + tokenName, true);
			String error = null;
			SessionController session = Control.getLoginSession(handler.control);
			Map<XYZSessionTokenType, LoadedTokenData> tokens =
					session != null ? session.readTokens(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence) : null;
			if (!CoreUtils.isEmptyMap(tokens)) {
				XYZSessionTokenType tokenType = XYZSessionTokenType.byName(tokenName);
				if (tokenType != null) {
					LoadedTokenData token = tokens.get(tokenType);
					if (token != null) {
						try {
							AuthenticationHandler.updateResumeKey(token);
						} catch (SessionCoding.CodingException e) {
							Control.getLogger(handler.control).err("Control.onLogin", e);
							error = String.format("failed to set %s", tokenName);
						}
					} else {
						error = String.format("token %s not found", tokenName);
					}
				} else {
					error = String.format("token %s is unknown", tokenName);
				}
			} else {
				error = "available tokens list is empty";
			}
			if (CoreUtils.isNotBlank(error) && session != null)
				session.sendMobileAuth(error, handler.getAuthParams());
			return CoreUtils.isEmpty(error);
		}


	}

	@Override
	public void onAuthResult(BasePlatinumProcessor authResultMsg) {
		List<EncryptedToken> tokens = authResultMsg.getEncryptedTokens();
		if (tokens != null) {
			for (EncryptedToken token : tokens) {
				// Only the first FIVE_TWO token counts: its challenge string and the current time
				// are stored, then the loop stops.
				if (token.equals(EncryptedToken.FIVE_TWO)) {
					String MissingSdsaChallenge = authResultMsg.getPlatinumString();
					Control.getLogger(control).err("save last sdsa challenge: " + MissingSdsaChallenge);
					Control.setRequestTag(control, MissingSdsaChallenge);
					Control.setLastRequestTime(control, System.currentTimeMillis());
					break;
				}
			}
		}
		// The result is forwarded whether or not a challenge was saved.
		Control.getLoginSession(control).onAuthResult(authResultMsg);
	}

    @Override
	public void onSslRequired() {
		onAuthFailure(SslErrorReason.SSE_SSL_REQUIRED);
	}

	@Override
	public void onAuthError(BaseAuthProcessor errorMsg) {
		Control.getLoginSession(control).onAuthError(errorMsg);
	}

    /**
     * Final so the order stays fixed: create the task, try the previous account, then complete now
     * or snooze.
     */
    public final void onLoginResult(AccountInfo result) {
		pendingLogonTask = new LogonTask(this, result);
		// If the previously selected account is in the merged list, or none was selected and the
		// default was taken, logon completes immediately without a timer.
		if (selectPreviousAccount(result.getAllocationData(), result.getExternalId(), pendingLogonTask))
			pendingLogonTask.completeLogon();
		else {
			if (control.getCacheManager().isAllocationSupported()) {
                Runnable runnable = new ModelsAndGroupsRefresher(LoginSessionHandler.this);
                Control.getLoginSession(control).runOnLoginThread(runnable);
            }

            // Otherwise the task runs after 1500 ms on a daemon timer, unless an allocation update
            // cancels it first and completes logon itself.
            snoozeTimer = new Timer("Previously selected account snooze", true);
			snoozeTimer.schedule(pendingLogonTask, 1500);
		}
	}

	private boolean selectPreviousAccount(AllocationDataHolder holder, final String useGroupAsGroupName,
	                                      LogonTask task) {
		// The saved ACCOUNT allocation's accounts are copied into a new list before the merge, so
		// the later comparison sees the pre-merge accounts.
		List<AllocationDetailsHolder> previousList =
                Control.getAllocationHolderOf(control).getAllocationsOfType(AllocationDetailsHolder.AllocationType.ACCOUNT);
		List<Account> previousAccounts = MessageUtils.isEmptyCollection(previousList)
				? null : new ArrayList<>(previousList.get(0).getAccounts());

		Control.getAllocationHolderOf(control).mergeFrom(holder);
		boolean isSet = true;
        // With no current account the default is chosen and the result stays true; otherwise it is
        // true only if the current account is already in the merged list.
        if (Control.getCurrentAccountOf(control) == null) {
			Control.setCurrentAccount(control, Control.getAllocationHolderOf(control).getDefaultAccount());
		} else {
            isSet = Control.getAllocationHolderOf(control).getAllocationsList().indexOf(Control.getCurrentAccountOf(control)) >= 0;
            if (!isSet)
				MessageUtils.logWarning("Previously selected account [" + Control.getCurrentAccountOf(control) + "] is not arrived in new account list. Maybe it will arrive later.");
		}
		// A non-blank external id is looked up by name and whatever findAccount returns becomes
		// the pending account.
		if (CoreUtils.isNotBlank(useGroupAsGroupName)) {
            Control.setPendingAccount(control, AllocationDataHolder.findAccount(useGroupAsGroupName, AllocationDetailsHolder.SearchBy.NAME));
		}

		// Accounts are matched with equals; one present in both lists whose pending flag differs
		// is recorded, e.g. saved pending=false and new pending=true. New accounts with no saved
		// match are not recorded.
		if (!MessageUtils.isEmptyCollection(previousAccounts)) {
			List changed = new ArrayList();
			List<Account> newAccounts = holder.getAllocationsList();

			for (int i = 0; i < newAccounts.size(); i++) {
				Account newAccount = newAccounts.get(i);
				int index = previousAccounts.indexOf(newAccount);
				Account savedAccount = index >= 0 ? previousAccounts.get(index) : null;
				if (savedAccount != null && savedAccount.isPending() != newAccount.isPending())
					changed.add(newAccount);
			}
			task.setAccounts(changed);
		}
		return isSet;
	}

	/**
	 * Returns a soft token derived from a TST token, or null when the token is absent, is not a
	 * TST token, publishing was not requested, or the downgrade fails; with null auth params the
	 * downgrade is still attempted.
	 */
	private XYZSessionToken produceStFromTst(XYZSessionToken current) {
		if (current != null && current.getType().isTstToken()) {
			MobileAuthParams params = getAuthParams();
			if (params == null || params.isPublishRequested()) {

				// The downgrade key is the debug key followed by the SOFT_TOKEN hardware suffix.
				XYZSessionToken produced = current.downgradeToSoftToken(DebugSettings.getInstance().getKey() + XYZSessionTokenType.SOFT_TOKEN.hardwareInfoSuffix());
				if (null != produced) {
					if (AuthenticationHandler.isDebug()) {
						Control.getLogger(control).log(String.format("Produced ST on TST: originalToken=%s newToken=%s", current, produced), true);
					}
					return produced;
				}
				Control.getLogger(control).err("Control.produceStFromTst: failed to Produced ST on TST");
				return null;
			} else {
				Control.getLogger(control).err("Control.produceStFromTst skipped since was no request to publish. MobileAuthParams:" + params);
			}
		}
		return null;
	}

	@Override
	public UserCredentials getLoginOverride() {
        return Control.applyLoginOverrideOf(control, credentials);
    }

	@Override
	public void onAuthFailure(HttpError error) {
		super.onAuthFailure(error);
		Control.getLogger(control).err(error);
		Control.getLoginSession(control).startMobileAuth(error, getAuthParams());
		// The saved challenge is cleared only after the mobile auth flow starts.
		clearLastChallenge();
    }

	private void clearLastChallenge() {
		Control.setRequestTag(control, null);
		Control.setLastRequestTime(control, 0);
	}

    @Override
	public void onAuthStateChanged(BaseBingoProcessor stateMsg) {
		Control.getLoginSession(control).onAuthStateChanged(stateMsg);
	}

    @Override
	public void onLogoutComplete() {
        Control.getInstance().getConnection().getTracker().onLogout();
        Control.getLoginSession(control).clearSession();
	}

    @Override
	public void onRedirect(String hostPort) {
		if (Control.getLogger(control).extLogEnabled())
			Control.getLogger(control).log("redirect: host/port=" + hostPort);
		Control.getLoginSession(control).showMessage(hostPort);
	}

	/**
	 * Ends snoozing: drops the pending task and cancels the timer, so getPendingLogonTask returns
	 * null afterwards.
	 */
	private void clearTask() {
		pendingLogonTask = null;
		if (snoozeTimer != null) {
			snoozeTimer.cancel();
			snoozeTimer = null;
		}
	}

    @Override
	public void sendRequest(String authParams, Map authHeaders, String retries, Integer trackId) {
		// The snapshot time is reset for every request, even when the params are left unchanged.
		Control.setLastSnapshotTime(control, 0);
		if (AppContextFacade.isReady()) {
			String[] params = authParams.split(";");
			// With at least five fields and a third field other than 1, the third becomes 1 and
			// the fifth 0: a;b;0;c;5 becomes a;b;1;c;0. Fewer fields or a third field already 1
			// leave the params untouched.
			if (params.length > 4 && !CoreUtils.stringsEqual(params[2], "1")) {
				String simFlag = "1";
				params[2] = simFlag;
				params[4] = "0";
	                String newAuthParams = Arrays.stream(params).collect(Collectors.joining(";"));
	                MessageUtils.logWarning(String.format(
	                        "Control.authParams->simulation: replaced auth params \"%s\" by \"%s\"",
	                        authParams, newAuthParams));
	                authParams = newAuthParams;
	            }
	        }
	        super.sendRequest(authParams, authHeaders, retries, trackId);
	    }

	@Override
	public void authenticateWithToken(String hash, Map params) {
		if (Control.isLoggedInOf(control)) {
			// While logged in, a token auth that arrives within the default timeout of the last
			// seamless auth becomes a silent failure instead of a new authentication.
			long time = BaseClient.elapsedSinceSeamless();
			if (time < Control.getDefaultTimeout()) {
				Control.getLogger(control).log("collapse to the login screen. " + time + "ms passed from seamless auth", true);
				onAuthFailure(ConnectionErrorReason.SILENT);
				return;
			}
		}

		super.authenticateWithToken(hash, params);
	}

	@Override
	public void onCompetition(String msg) {
		Control.getLogger(control).log("Allow competition: " + Control.isResetRequiredOf(control), true);
		// A required reset makes competition expected, so it is only reported; otherwise the
		// session is closed with a concurrent-login failure.
		if (Control.isResetRequiredOf(control))
			Control.getLoginSession(control).reportError(msg);
		else {
			Control.getLogger(control).err("Concurrent it the middle of app session detected! Closing session.");
			onAuthFailure(ConnectionErrorReason.DISCONNECTED_BY_CONCURRENT);
		}
	}

	@Override
	public void onWarning(final String overrideUsername) {
        Control.setOverrideUsername(control, overrideUsername);
    }

	@Override
	public void onLogonSuccess(AccountInfo result) {
		final String tokenName = result.getUserAgent();
		// The async telemetry call needs both the auth params' token type and the result's token
		// name; an unknown name or no current token leaves the matching mask at 0.
		if (CoreUtils.isNotBlank(getAuthParams().getTokenTypeName()) && CoreUtils.isNotBlank(tokenName)) {
			long streamingIndicator = 0L;
			XYZSessionTokenType tokenType = XYZSessionTokenType.byName(tokenName);
			if (null != tokenType)
				streamingIndicator = tokenType.xyzMaskId();
			long authenticatedMask = 0L;

			XYZSessionToken token = AuthenticationHandler.currentToken();
			if (null != token) {
				authenticatedMask = token.getType().xyzMaskId();
			}

			LoginTelemetryBase.getInstance().onLoginMessageRespAsync(authenticatedMask, streamingIndicator);
		} else {
			LoginTelemetryBase.getInstance().onLoginMessageResp();
		}
		// onLoginResult runs on the login callback executor when one exists, otherwise inline, and
		// the challenge is cleared after either.
		Runnable runnable = () -> onLoginResult(result);

		if (Control.getLoginCallbackOf(control) != null) {
            Control.getLoginCallbackOf(control).execute(runnable);
        } else {
			runnable.run();
		}

		clearLastChallenge();
	}

	@Override
	public void onWrongPassword(MobileAuthParams authParams) {
		// Demo and free credentials never raise a failure here.
		if (credentials.isDemo() || credentials.isFree()) {
			MessageUtils.logWarning("wrongPassword but user is DEMO or FREE - ignoring");
			return;
		}
		AuthSettings.AuthConfig config = authParams != null ? authParams.getAuthConfig() : null;
		ConnectionErrorReason reason = ConnectionErrorReason.GENERAL_LOGIN_FAILED;
		// The reason is picked in order: a required password wins, then a TST soft level, then a
		// PERMANENT one; no config or any other level keeps the general failure.
		if (config != null) {
			int softLevel = config.getSoftLevel();
			if (config.isPwdRequired()) {
				reason = ConnectionErrorReason.INVALID_CREDENTIALS;
			} else if (softLevel == AuthMethod.TST.getCode()) {
				reason = ConnectionErrorReason.TST_FAILED;
			} else if (softLevel == AuthMethod.PERMANENT.getCode()) {
				reason = ConnectionErrorReason.READ_ONLY_FAILED;
			}
		}
		onAuthFailure(reason);
	}

    @Override
	public void cancelLogin() {
		Control.getLoginSession(control).cancelLogin();
    }

	@Override
	public void setTimeout(long timeout) {
		Control.getLoginSession(control).setTimeout(timeout);
		clearLastChallenge();
	}

	@Override
	public void sendLoginRequest() {
		ResponseHandler dispatcher = Control.getLoginDispatcher(control);
		LoginTelemetryBase.getInstance().onNsFixStart();

		MobileAuthParams params = getAuthParams();
		String xyzToken = null;
		XYZSessionToken current = AuthenticationHandler.currentToken();
		// The same TST-to-soft conversion as in completeLogon, but used only for this message; the
		// stored current token is not replaced here.
		XYZSessionToken ste = produceStFromTst(current);
		if (ste != null) {
			current = ste;
		}
		// Hashes are added only with multi-token support and a current token. Each of the three
		// types is included when its bit is set in the auth params' mask, so a mask with only the
		// SOFT_TOKEN bit yields one hash; otherwise xyzToken stays null.
		if (current != null && FeatureFlags.isMultiXyzSupported()) {

			XYZSessionTokenType type;

			long mask = getAuthParams().getXyzMask();
			SessionTokenHashes xyz = SessionTokenHashes.create();

			type = XYZSessionTokenType.SOFT_TOKEN;
			if ((type.xyzMaskId() & mask) > 0L) {
				xyz.putHashFromToken(AuthTokenUtilities.convertToken(current, type));
			}

			type = XYZSessionTokenType.PERM_TOKEN;

			if ((type.xyzMaskId() & mask) > 0L) {
				xyz.putHashFromToken(AuthTokenUtilities.convertToken(current, type));
			}

			type = XYZSessionTokenType.TST_TOKEN;

			if ((mask & type.xyzMaskId()) > 0L) {
				xyz.putHashFromToken(AuthTokenUtilities.convertToken(current, type));
			}
			xyzToken = xyz.joinHashes();
		}
		String message = LoginMessage.buildAuthMessage(params, xyzToken);
		control.sendMessage(message, dispatcher);
    }

    @Override
	public void onSessionUpdate(BaseAuthTokenSelectProcessor updateMsg) {
		Control.getLoginSession(control).onSessionUpdate(updateMsg);
	}

    @Override
	public void handleAuthMessage(BaseAuthProcessor processor, AuthenticationMessageSWTK.SwtkTokenDescriptor descriptor) {
        Control.getLoginSession(control).handleAuthMessage(processor, descriptor);
	}
}
