/*
 * Receives the token list requested by AutoLogoutTask. It either switches the client to token auth
 * and restores the session, or forces a logout with the error shown.
 */
package shared.app;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.TokenProvider;
import login.UserCredentials;
import session.UserSession;

public class TokenAuthCallback implements TokenProvider
{
	private final AutoLogoutTask task;

	private final UserSession session;

	public TokenAuthCallback(AutoLogoutTask task, UserSession session)
	{
		this.task = task;
		this.session = session;
	}

	@Override
	public UserCredentials getConnection()
	{
		return session != null ? session.getUser() : null;
	}

	@Override
	public boolean accept(LoadedTokenDataList authValues)
	{
		if (authValues.isEmpty())
		{
			AutoLogoutMgr.getLogger().log("User failed to provide token auth! Log out! Move to Login Screen", true);
			AutoLogoutTask.forceLogout(task, true);
			return false;
		}
		else
		{
			AutoLogoutMgr.getLogger().log("Switching to token auth " + authValues, true);

			// On success, pendingRelogin is raised before the restore and stays set until
			// consumePendingRelogin clears it. A failed switch forces a logout with the error
			// shown, as an empty list does.
			final boolean ok = task.client.switchToTokenAuth(authValues);
			if (ok)
			{
				AutoLogoutMgr.getPendingReloginFlag().set(true);
				AutoLogoutMgr.runLogout(task.owner);
			}
			else
			{
				AutoLogoutTask.forceLogout(task, true);
			}

			return ok;
		}
	}
}
