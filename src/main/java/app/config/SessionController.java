package app.config;

import com.connection.connect.CommunicationFailure;
import com.connection.connect.ConnectionParams;
import com.connection.connect.Environment2;

import login.UserCredentials;
import shared.app.HostCallbacks;

/**
 * The session side of the app's client (shared.app.BaseClient, app.client.Client): what the
 * connection status handler, the SSL certificate handler, the FYI logic and the persistent config
 * ask of it.
 */
public interface SessionController {

    /** The connection thread starts. */
    void onStart();

    void onConnected();

    void onDisconnected(CommunicationFailure failure);

    void onLoggedIn();

    void onLoggedOut();

    /** The session is a free trial / demo / paid (production) login. */
    boolean isFree();

    boolean isDemo();

    boolean isPaidLogin();

    /** The connection parameters of the current session. */
    ConnectionParams getCurrentConnectionParams();

    void redirectTo(String serverHost);

    void login(UserCredentials credentials, Environment2 environment);

    HostCallbacks getHostCallbacks();

    /** The allocation id of the session's current account, null before one is chosen. */
    default String getAllocationId() {
        account.Account current = control.Control.getInstance().getCurrentAccount();
        return current != null ? current.getAllocationId() : null;
    }
}
