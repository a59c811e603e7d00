/*
 * Maps a logoff reason, a to-login flag and an HTTP error onto BaseClient.logout, optionally
 * followed by a disconnect. It then clears stored auth tokens or read-only data when the error
 * asks for it. The public logout, logoff and logoffWithError entry points all reach
 * logoffWithParams with a fresh MobileAuthParams. The branches there delegate to doLogout or
 * applyLogout, which call logout first and disconnect only when a close is requested.
 */
package shared.app;

import com.connection.auth2.AuthMethod;
import com.connection.auth2.MobileAuthParams;

import app.config.AppServices;
import app.shared.persistent.PersistentStoreApi;
import control.ConnectionErrorReason;
import control.Control;
import control.LogoffReason;
import text.HttpError;
import utils.MessageUtils;
import utils.StringHelper;

public abstract class LogoutHelper 
{

	// client
	//********************************************************************************************************
	public static BaseClient getClient() {
		BaseClient bc = BaseClient.getInstance();
		return bc;
	}
	
	
	public static void logoffWithParams(LogoffReason reason, boolean toLogin, HttpError httpError, MobileAuthParams authParams)
	{
		logLogoutReason(reason, toLogin);

		// Read once, before any branch runs, and combined with toLogin per reason.
		boolean reauthRequired = getClient().needsReauth();
		boolean loginRequired = Control.getInstance().needsLogin();
		// MESSAGE_TIMEOUT, COMPETITION_CANCELL, INTERRUPTED and SSL_SWITCH use doLogout: no close,
		// no read-only pause. SSL_SWITCH always requires interaction.
		if (reason == LogoffReason.MESSAGE_TIMEOUT)
		{
		    doLogout(toLogin, authParams);
		}
		else if(reason == LogoffReason.AUTH_ERROR)
		{
			// For AUTH_ERROR, any of the three flags forces interaction, and the connection is
			// always closed.
			boolean interactionRequired = toLogin || reauthRequired || loginRequired;
			applyLogout(interactionRequired, true/*requestClose*/, false/*pauseReadOnly*/, authParams, reason);
		}
		else if(reason == LogoffReason.AUTO_LOGOUT || reason == LogoffReason.REGULAR || reason == LogoffReason.PDF_NOT_ALLOWED || reason == LogoffReason.WEBAPP_REQUESTED)
		{
			 boolean interactionRequired = toLogin;
			 applyLogout(interactionRequired, false/*requestClose*/, true/*pauseReadOnly*/, authParams, reason);
		}
		else if (reason == LogoffReason.NO_LOGOFF_MESSAGE_TO_CCP)
		{
			boolean interactionRequired = toLogin;
			applyLogout(interactionRequired, false/*requestClose*/,  false/*pauseReadOnly*/, authParams, reason);
		}
		else if (reason == LogoffReason.COMPETITION_CANCELL || reason == LogoffReason.INTERRUPTED)
		{
			boolean interactionRequired = toLogin || reauthRequired;
			doLogout(interactionRequired, authParams);
		}
		else if (reason == LogoffReason.ERROR)
		{ 
			boolean interactionRequired = toLogin || reauthRequired || loginRequired;
			// For ERROR, the close is skipped only for SECURE_CONNECT_FAILED. For example, toLogin
			// false, reauth false and login true give interaction true, and the connection is
			// closed.
			applyLogout(interactionRequired, httpError != ConnectionErrorReason.SECURE_CONNECT_FAILED/*requestClose*/, false/*pauseReadOnly*/, authParams, reason);
		}
		else if(reason == LogoffReason.SSL_SWITCH)
		{
		    doLogout(true, authParams);
		}
		else if(reason == LogoffReason.TST_ST_EXPIRED)
		{
			applyLogout(false/*no interaction required*/, false/*requestClose*/,  false/*pauseReadOnly*/, authParams, reason);
		}
		else if (AppStartupParamsMgr.allowsReadOnly())
		{
			// Any other reason logs out, pausing read-only mode, only when startup parameters
			// allow read-only; otherwise no logout happens at all.
			applyLogout(toLogin, false /*requestClose*/, true /*pauseReadOnly*/, authParams, reason);
		}
		// else: no not log out at all

		if (httpError == ConnectionErrorReason.TST_FAILED )
		{
    		// Token and read-only data clearing run after whichever branch ran, including the case
    		// with no logout; the errors are compared by reference.
    		getPersistentStorage().clearAuthTokens();
		}
		if (httpError == ConnectionErrorReason.READ_ONLY_FAILED )
		{
			getPersistentStorage().clearReadOnlyData();
		}
	    
	}
	
	//********************************************************************************************************
	// logout
	//********************************************************************************************************
	public static void logout(LogoffReason reason)
	{
			// Defaults to going to login with an UNKNOWN error.
			logout(reason, true, ConnectionErrorReason.UNKNOWN);
	} 

	public static void logoff(LogoffReason reason)
	{
			logout(reason);
	}

	public static void logoffWithError(LogoffReason reason, boolean toLogin, HttpError httpError)
	{
			logout(reason, toLogin, httpError);
	}
	
	//********************************************************************************************************
	// logout
	//********************************************************************************************************
	public static void logout(LogoffReason reason, boolean toLogin, HttpError httpError)
	{	
			logoffWithParams(reason, toLogin, httpError,  new MobileAuthParams());  
	}
	
	//********************************************************************************************************
	// doLogout
	//********************************************************************************************************
	
	public static void doLogout(boolean toLogin, MobileAuthParams authParams) {
		// Passes a null reason to BaseClient.logout.
		applyLogout(toLogin, false /*requestClose*/, false /*pauseReadOnly*/, authParams, null);
	}

	//********************************************************************************************************
	// applyLogout
	//********************************************************************************************************
	
	public static void applyLogout( boolean userInteractionRequired, boolean requestClose, boolean pauseReadOnly, MobileAuthParams authParams, LogoffReason reason)
	{
		// Logout always happens first; the disconnect follows only when requestClose is set.
		getClient().logout(userInteractionRequired, pauseReadOnly, reason);
		if (requestClose)
        {
        	
        	HttpError httpError = authParams != null ? authParams.getHttpError():null;
        	boolean tokenInvalid = (httpError != null && httpError.isTokenInvalid()); 
        	// Null params or an invalid token fall back to NULL_TYPE instead of the params' auth
        	// method.
        	AuthMethod authType = authParams != null && !tokenInvalid ? authParams.getAuthMethod() : AuthMethod.NULL_TYPE;
        	/* a cleared competition token forces a soft disconnect */
        	if (httpError != null && httpError.isCompetitionCleared()) 
        	{
        		// A cleared competition token overrides the chosen method with SOFT.
        		BaseClient.getInstance().disconnect(AuthMethod.SOFT);
        		MessageUtils.logWithFlag("LogoutManager.doLogoutAndPauseReadOnly due competition cleared ST token", true);
        	} 
        	else
        	{
        		BaseClient.getInstance().disconnect(authType);
        	}
        }
        
	}

	//********************************************************************************************************
	// logLogoutReason
	//********************************************************************************************************
	
	public static void logLogoutReason(LogoffReason reason, boolean toLogin) {
		String reasonStr = StringHelper.concat5("Logging out due to :", reason, " [toLogin=", String.valueOf(toLogin), "]");
		MessageUtils.logWithFlag(reasonStr,true);
	}

	
	//********************************************************************************************************
	// persistent storage
	//********************************************************************************************************

	public static PersistentStoreApi getPersistentStorage()
	{
		return AppServices.getPersistentStorage();
	}
	
	
}
