/*
 * Runs one process-wide timer that first drops the server connection after a delay and then logs
 * the user out. onForeground chooses between scheduleDrop and scheduleAutoLogout. scheduleDrop
 * either passes a delayed dropConnection to the inherited start or drops at once. dropConnection
 * marks the state, schedules an AutoLogoutTask for the rest of the logout period and pauses the
 * connection on the worker thread. The static state, pendingRelogin and loginLaunched fields are
 * shared with AutoLogoutTask and TokenAuthCallback, which move the state on to token confirmation
 * or logout, and reset or logoutAndRestart set it back to NONE.
 */
package shared.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.connection.connect.Connection;
import app.config.AppServices;
import control.Control;
import login.AccountInfo;
import app.misc.AuthConnection;
import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentStoreApi;
import app.auth.token.StTokenController;
import utils.BaseLogger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AutoLogoutMgr extends Watchdog
{
	public static final BaseLogger LOG = new BaseLogger("Autologout: ");

	public enum STATE
	{
		NONE, OTHER_LOGOUT, DROP_CONNECTION, WAITING_FOR_TOKEN_CONFIRMATION
	}

	/**
	 * Set by onForeground and cleared by stop; onBackgroundTimeout, onLoggedIn and
	 * postBackgroundCheck act only while it is true.
	 */
	public static volatile boolean active;

	public static boolean extendedTimeout;

	public static volatile STATE state = STATE.NONE;

	/**
	 * Set when a dropped connection is restored or a token switch succeeds; consumePendingRelogin
	 * reads and clears it in one atomic step, so only one caller sees true.
	 */
	public static final AtomicBoolean pendingRelogin = new AtomicBoolean(false);

	public static volatile boolean loginLaunched = false;

	/**
	 * When non-null, these override the logout minutes used by getTimeoutMinutes and the drop
	 * seconds used by getTimeoutMillis.
	 */
	public static Integer autoLogoutMinutes = null;

	public static Integer dropConnectionSeconds = null;

	/**
	 * Seconds taken from the account in onLoggedIn; they set the drop delay unless
	 * dropConnectionSeconds is set.
	 */
	public int timeoutFromServer;

	private static final AutoLogoutMgr s_instance = new AutoLogoutMgr();

	/** The one timer of the process (the platform's foreground/background and the login drive it). */
	public static AutoLogoutMgr getInstance()
	{
		return s_instance;
	}

	public static void enableExtendedTimeout()
	{
		extendedTimeout = true;
	}

	public static boolean isDropConnection()
	{
		return state == STATE.DROP_CONNECTION;
	}

	public static boolean isConnected()
	{
		// Only read-write mode counts as connected, so a read-only connection does not stop
		// onForeground from arming the timer.
		return getController() != null && getController().isReadWriteMode();
	}

	public static void disconnect()
	{
		setLoginDisabled();
		getController().getConnection().pause();
	}

	public static void requestRestore()
	{
		if (!getController().getConnection().isConnected())
		{
			// A restore starts only when the connection is down, through a RESTORE request passed
			// to the session's onDisconnected.
			getSession().onDisconnected(AuthConnection.newRequest(null, "RESTORE", 0));
		}
	}

	public static boolean isOtherLogout()
	{
		return state == STATE.OTHER_LOGOUT;
	}

	public static boolean consumePendingRelogin()
	{
		return pendingRelogin.getAndSet(false);
	}

	public static void launchLoginScreen(Context context)
	{
		launchLoginScreen(context, null);
	}

	public static void launchLoginScreen(Context context, Intent startNextActivity)
	{
		// loginLaunched lets only the first call start the activity; later calls do nothing until
		// reset or restart clears the flag.
		if (!loginLaunched)
		{
			loginLaunched = true;

			Intent intent = buildMainIntent(false);
			if (startNextActivity != null)
			{
				intent.putExtra("sab.gt.activity.login.startIntent", startNextActivity);
			}
			context.startActivity(intent);
		}
	}

	/** Shows the login screen again, also when one was launched before, with the screen to open after it. */
	public static void restart(Context context, Intent startNextActivity)
	{
		loginLaunched = false;
		launchLoginScreen(context, startNextActivity);
	}

	/** The connection drop or the token confirmation of an auto logout is under way. */
	public static boolean isAutoLogoutInProgress()
	{
		return state == STATE.DROP_CONNECTION || state == STATE.WAITING_FOR_TOKEN_CONFIRMATION;
	}

	public static PersistentStoreApi getSettings()
	{
		return AppServices.persistentStore();
	}

	public static void setLoginDisabled()
	{
		BaseClient.getInstance().getTaskRunner().setLoginEnabled(false);
	}

	public static void runLogout(AutoLogoutMgr watchdog)
	{
		watchdog.logoutAndRestart();
	}

	public static BaseLogger getLogger()
	{
		return LOG;
	}

	public static AtomicBoolean getPendingReloginFlag()
	{
		return pendingRelogin;
	}

	public static STATE getState()
	{
		return state;
	}

	public static void setState(STATE state)
	{
		AutoLogoutMgr.state = state;
	}

	public static boolean allowRoDowngrade(BaseClient session)
	{
		return canDowngradeToRo(session);
	}

	public static boolean allowTstOnAutoLogout(BaseClient session)
	{
		return canUseTst(session);
	}

	public static boolean canDowngradeToRo(BaseClient session)
	{
		// A read-only downgrade needs a logged-in read-write session, the stored setting and the
		// read-only login option in the app config.
		return session.isLoggedIn() && !session.isReadOnly() && getSettings().isRoDowngradeAllowed() && AppConfig.instance.getEnableReadOnlyLogin();
	}

	public static boolean canUseTst(BaseClient session)
	{
		return session.isLoggedIn() && session.getTstController().allowTstLogin();
	}

	public static Application getApplication()
	{
		return AppServices.appContext().getApplication();
	}

	public static int getTimeoutMinutes()
	{
		// Falls back to the token lifetime when no override is set.
		return autoLogoutMinutes == null ? StTokenController.lifetimeMinutes : autoLogoutMinutes;
	}

	public static void reset()
	{
		state = STATE.NONE;
		loginLaunched = false;
	}

	public static BaseClient getSession()
	{
		return BaseClient.getInstance();
	}

	public static Control getController()
	{
		return Control.getInstance();
	}

	public static Intent buildMainIntent(boolean forceLogoutAndGoToLogin)
	{
		Intent intent;

		final Application application = getApplication();

		// Without forcing and without the welcome screen, the main intent is used; otherwise the
		// login activity is opened directly.
		if (!forceLogoutAndGoToLogin && !AppConfig.instance.getRtaoWelcomeScreen())
		{
			intent = AppServices.activityFactory().createMainIntent(application);
		}
		else
		{
			intent = new Intent(application, AppServices.activityFactory().getLoginActivityClass());
		}

		// The intent is built on the Application context. NEW_TASK lets it start from a
		// non-activity context, and CLEAR_TOP removes activities stacked above an existing
		// instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(Intent.ACTION_MAIN);

		return intent;
	}

	public final void scheduleDrop(boolean hasConnection, final String log)
	{
		// The delay is read before extendedTimeout is cleared, so an extension applies to this one
		// schedule only.
		final long timeoutMs = getTimeoutMillis();

		extendedTimeout = false;

		LOG.log("Connection drop timer set for " + timeoutMs / 1000 + " sec", true);
		if (hasConnection)
		{
			// With a live connection, the drop and a tick are both timed for the same delay.
			// Without one, the drop happens now but still receives timeoutMs, so the later logout
			// timer is shortened by it.
			start(timeoutMs, () -> dropAfterDelay(timeoutMs, log));

			BaseTwsPlatform.postDelayed(this::tick, timeoutMs);
		}
		else
		{
			dropConnection(timeoutMs, log);
		}
	}

	public final void dropConnection(long timeoutMs, String log)
	{
		if (isDropConnection())
		{
			LOG.log("Connection is already dropped", true);
		}
		else if (state == STATE.WAITING_FOR_TOKEN_CONFIRMATION)
		{
			LOG.log("Waiting for token confirmation, can't drop connection", true);
		}
		else
		{
			// The drop is marked before any handler runs, so a repeated call stops at the first
			// guard.
			state = STATE.DROP_CONNECTION;

			LOG.log(log, true);

			AppServices.connectionDropHandler().onConnectionDropped();

			BaseClient session = getSession();
			if (!session.isReadOnly())
			{
				/*
				 * Check for the autologout
				 */
				LOG.log("Checking for autologout...", true);
				// The logout timer is shortened by the drop delay already spent; read-only
				// sessions get no logout timer here.
				scheduleAutoLogout(session, timeoutMs);
			}

			WorkerThreadManager.Worker worker = WorkerThreadManager.getWorker();
			if (worker != null)
			{
				// The pause runs on the worker thread when one exists; otherwise login is only
				// disabled.
				worker.post(AutoLogoutMgr::disconnect);
			}
			else
			{
				setLoginDisabled();
			}
		}
	}

	public long getTimeoutMillis()
	{
		// Example: with no override and 30 server seconds, the result is 30000 ms; with 0 server
		// seconds it is 4000 ms; with extendedTimeout and 60 seconds it is raised to 300000 ms.
		long timeout = TimeUnit.SECONDS.toMillis(dropConnectionSeconds == null ? timeoutFromServer : dropConnectionSeconds);

		if (extendedTimeout)
		{
			return Math.max(300000L, timeout);
		}
		else
		{
			return timeout == 0 ? 4000L : timeout;
		}
	}

	public final void dropAfterDelay(final long timeoutMillis, final String log)
	{
		dropConnection(timeoutMillis, log);
	}

	public final void onBackgroundTimeout()
	{
		if (active && !isDropConnection())
		{
			// The pending timer callback is cleared before the immediate drop.
			clearCallback();
			scheduleDrop(false, "Connection down while being in background");
		}
	}

	public void onLoggedIn(AccountInfo accountInfo)
	{
		this.timeoutFromServer = accountInfo.getTimeoutSeconds();

		// A login that arrives while active, with no timer running and no drop or logout under
		// way, arms the timer now.
		if (active && !isRunning() && state == STATE.NONE)
		{
			LOG.log("Logged in in paused state!", true);
			onForeground();
		}
	}

	public synchronized void onForeground()
	{
		active = true;

		if (isRunning())
		{
			return;
		}

		final BaseClient session = getSession();
		final boolean isConnected = isConnected();

		// Nothing is armed while a read-write connection exists, when there is no session, or in
		// demo mode; if the timer is already running, the call only marks the manager active.
		if (isConnected || session == null || Control.isDemoMode())
		{
			return;
		}

		final Connection connection = getController().getConnection();
		// The drop stage needs a connection, a logged-in session and drop enabled in the cache
		// manager; otherwise the logout timer starts with its full period.
		if (connection != null && session.isLoggedIn() && getController().getCacheManager().isDropConnectionEnabled())
		{
			scheduleDrop(connection.isConnected(), "Connection dropped by timer");
		}
		else
		{
			/*
			 * Check for the autologout
			 */
			scheduleAutoLogout(session, 0);
		}
	}

	/**
	 * Posts a background check when active; returns false if inactive.
	 */
	public boolean postBackgroundCheck()
	{
		if (!active)
		{
			return false;
		}

		BaseTwsPlatform.post(AutoLogoutMgr.this::onBackgroundTimeout);

		return true;
	}

	public final void logoutAndRestart()
	{
		state = STATE.NONE;
		// Unlike dropConnection, this assumes a worker exists; requestRestore then runs on it.
		WorkerThreadManager.getWorker().post(AutoLogoutMgr::requestRestore);
	}

	@Override
	public void stop()
	{
		// running and the elapsed time are read before super.stop, so they reflect the timer as it
		// was before stopping.
		final boolean running = isRunning();
		active = false;
		final long timeoutMillis = getElapsed();

		tick();

		super.stop();

		// A dropped connection leads to a pending relogin and a restore; otherwise a timer that
		// ran for more than 5000 ms sends a ping.
		if (isDropConnection())
		{
			pendingRelogin.set(true);
			logoutAndRestart();
		}
		else if (running)
		{
			if (timeoutMillis > 5000)
			{
				Control.getInstance().trySendPing();
			}
		}
	}

	@Override
	public void clearCallback()
	{
		super.clearCallback();
		LOG.log("Stop", true);
	}

	/*
	 * Need to override to add logging
	 */
	@Override
	public void tick()
	{
		super.tick();
		LOG.log("Tick", true);
	}

	/**
	 * StToken or TST sessions use the token lifetime, and other logged-in sessions use
	 * getTimeoutMinutes, each less public_key milliseconds; for example, 15 minutes with
	 * public_key 4000 gives 896000 ms. A session that matches neither case gets no timer.
	 */
	public final void scheduleAutoLogout(BaseClient session, long public_key)
	{
		final Runnable autoLogout = new AutoLogoutTask(this, session);

		if (session.isStTokenSession() || session.isTstSession())
		{
			long timeout = StTokenController.lifetimeMinutes * 60000L - public_key;

			LOG.log("Auto logout timer set for " + timeout / 1000 + " sec", true);
			start(timeout, autoLogout);
		}
		else if (session.isLoggedIn())
		{
			long timeout = getTimeoutMinutes() * 60000L - public_key;

			LOG.log("Auto logout timer set for " + timeout / 1000 + " sec", true);
			start(timeout, autoLogout);
		}
	}
}
