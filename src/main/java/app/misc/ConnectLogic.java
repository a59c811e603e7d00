/*
 * Answers BaseConnectLogic's state queries from the Control singleton: connection, login, hot
 * backup from the cache manager's active flag, and SSL from the force-relogin flag. When hosts
 * can't be resolved, it sends a LoginMessage carrying both hosts through Control. resolveRedirect
 * rebuilds a login string in host:port form and moves it to port 4001 when the SSL check asks for
 * it.
 */
package app.misc;

import com.connection.connect.BaseConnectLogic;
import com.connection.connect.Environment2;
import control.Control;
import text.AppLog;
import text.StatusMessage;
import utils.MessageUtils;

public abstract class ConnectLogic extends BaseConnectLogic {

    public ConnectLogic(boolean autoConnectLocal, boolean allowCachedPassword) {
        super(autoConnectLocal, allowCachedPassword, AppLog.getLogger());
    }

    @Override
    public ProbedHostConfig[] getProbedHosts() { return REDIRECT_CONFIGS; }
	@Override
    public void onUnresolvedHosts(String primary, String notificationField) {
        LoginMessage loginMsg = LoginMessage.create(primary, notificationField);
        control().sendMessage(loginMsg, null);
    }

    @Override
    public Environment2 mapUserType(Environment2 userType) {
        return Environment2.normalize(userType);
    }

    @Override
    public boolean isHotBackupAvailable() {
        return control().getCacheManager().isActive();
    }

	@Override
    public boolean isSslEnabled() { return control().isForceRelogin(); }

    @Override
    public String resolveRedirect(String login, Environment2 environment2) {
        StatusMessage parsed = BaseConnectLogic.parseHostPort(login);
        String temp = parsed.getMessage() + ":" + parsed.getCode();
        // switch to port 4001 when the SSL settings ask for it (and the port is not 4001 already)
        if (isSslPortForHost(temp) && parsed.getCode() != 4001) {
            temp = parsed.getMessage() + ":4001";
            MessageUtils.logWithFlag("Due SSL connection settings the Primary Host is changed from '" + login + "' to '" + temp + "'", true);
        }

        return temp;

    }

    public final Control control() {
        return Control.getInstance();
    }

    @Override
	public boolean isConnected() { return control().isConnected(); }

    @Override
    public boolean isLoggedIn() {
        return control().isLoggedIn();
    }

    @Override
    public boolean isVerbose() {
        return Control.isGlobalPaused();
    }
}
