/*
 * Runs when the auto logout timer fires and chooses between token re-authentication and a plain
 * logout. If the connection was dropped and either a read-only downgrade or TST login is allowed,
 * it moves the shared state to WAITING_FOR_TOKEN_CONFIRMATION and requests tokens through a
 * TokenAuthCallback, which later calls back into this task. Otherwise it logs out at once.
 */
package shared.app;

import com.connection.auth2.AuthenticationHandler;
import control.ConnectionErrorReason;
import control.LogoffReason;
import session.UserSession;

public class AutoLogoutTask implements Runnable
{
	public final AutoLogoutMgr owner;

	public final BaseClient client;

	public AutoLogoutTask(AutoLogoutMgr owner, BaseClient client)
	{
		this.owner = owner;
		this.client = client;
	}

	public static void forceLogout(AutoLogoutTask autoLogoutTask, boolean displayBROKError)
	{
		autoLogoutTask.logoutOnTimer(displayBROKError);
	}

	public final void logoutOnTimer(boolean displayBROKError)
	{
		AutoLogoutMgr.getLogger().log("By timer", true);
		/*
		 * Special handling of AutoLogout case
		 */
		AutoLogoutMgr.setState(AutoLogoutMgr.STATE.OTHER_LOGOUT);

		// The state is already OTHER_LOGOUT here, so isAutoLogoutInProgress is false and
		// isOtherLogout true while LogoutHelper runs.
		LogoutHelper.logout(LogoffReason.AUTO_LOGOUT, displayBROKError, ConnectionErrorReason.UNKNOWN);
	}

	@Override
	public void run()
	{
		AutoLogoutMgr.getLogger().log("State: " + AutoLogoutMgr.getState().name() + " (" + AutoLogoutMgr.getState().ordinal() + ")" +
				" allowRoDowngrade: " + AutoLogoutMgr.allowRoDowngrade(client) + " allowTstOnAutoLogout: " +
				AutoLogoutMgr.allowTstOnAutoLogout(client), true);

		if (AutoLogoutMgr.getState() == AutoLogoutMgr.STATE.DROP_CONNECTION &&
				(AutoLogoutMgr.allowRoDowngrade(client) || AutoLogoutMgr.allowTstOnAutoLogout(client)))
		{
			// The waiting state is set before tokens are requested, so dropConnection refuses
			// further drops in the meantime.
			AutoLogoutMgr.setState(AutoLogoutMgr.STATE.WAITING_FOR_TOKEN_CONFIRMATION);
			AutoLogoutMgr.getLogger().log("Allowed to use RO(PST) or TST", true);

			AuthenticationHandler.resetCurrentAuthKeys();

			final UserSession session = client.getUserSession();
			client.getTokenAuthenticator().requestTokens(new TokenAuthCallback(this, session));
		}
		else
		{
			logoutOnTimer(false);
		}
	}
}
