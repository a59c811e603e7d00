/*
 * Supplies the app-specific pieces that the generic Connection asks for: a Dispatcher per inbound
 * task, a ConmanMessageHandler writer, a ConnectMessage socket transport marked with the primary
 * flag, and the default reconnect logic. Auth and logout progress is not tracked here; it is read
 * from the Control singleton on each call. The auth-timeout monitor logs out only while this
 * object is still Control's current connection. Reconnect and backoff progress goes to recordEvent
 * on the supplied ConnectionController, and outgoing messages get a destination host tag unless
 * Control.fallbackEnabled is set.
 */
package app.misc;

import fix.message.ApiMessage;
import com.connection.connect.AuthTimeoutMonitor;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionController;
import com.connection.connect.ConnectionParams;
import com.connection.connect.MessageBuffer;
import com.connection.connect.OutboundMessage;
import com.connection.connect.SendQueue;
import com.connection.connect.SocketTransport;
import control.Control;
import fix.tag.FieldTags;
import app.strings.UiStrings;
import text.AppLog;
import text.CoreUtils;
import utils.DebugSettings;
import utils.MessageUtils;
import utils.StringHelper;

/**
 * Socket connection to the host whose reconnect, auth timeout and logout state are driven by {@link Control}.
 */
public class AuthConnection extends Connection {
	public static final String connectionName = UiStrings.get(UiStrings.CONNECTION_NAME);
	public static final String authPrefix = UiStrings.get(UiStrings.AUTH_PREFIX);
	public static final String closeMessage = UiStrings.get(UiStrings.CLOSE_MESSAGE);
	public static final String closeTopic = UiStrings.get(UiStrings.CLOSE_TOPIC);
	public static final String defaultHost = UiStrings.get(UiStrings.DEFAULT_HOST);
	public static final String connectionIdSuffix = UiStrings.get(UiStrings.CONNECTION_ID_SUFFIX);
	public static final String typeName = UiStrings.get(UiStrings.TYPE_NAME);
	/**
	 * Copied onto the ConnectMessage transport in createWrapper and fixed for the object's
	 * lifetime.
	 */
	public final boolean primary;

	public AuthConnection(ConnectionParams settings, AuthConnection activeConnection, boolean primary) {
		super(settings, activeConnection, AppLog.getLogger());
		this.primary = primary;
	}

	public static Control getControl() { return Control.getInstance(); }

	/**
	 * Wraps CommunicationFailure.createShown and always labels the failure with connectionName.
	 */
	public static CommunicationFailure newRequest(ConnectionParams params, String isConnect, int popupId) {
		return CommunicationFailure.createShown(params, isConnect, popupId, connectionName);
	}

	public static Control currentControl() { return getControl(); }

	/**
	 * Returns the given connection's id; the auth monitor uses it to log which connection timed
	 * out.
	 */
	public static long getActiveId(AuthConnection dispatcher) { return dispatcher.getConnectionId(); }

	/**
	 * Narrows the base class's dispatcher to Dispatcher, so the base must hold one created by
	 * newDispatcher.
	 */
	@Override
	public Dispatcher getActiveDispatcher() { return (Dispatcher)super.getActiveDispatcher(); }

	@Override
	public String getLabel() {
		return connectionName;
	}

	@Override
	public Dispatcher newDispatcher(long connectionId, long taskId, MessageBuffer buff,  ConnectionParams settings) {
		// Inbound task name, e.g. connectionId 7 and taskId 3 give "IN-7-3".
		String name = "IN-" + Long.toString(connectionId) + "-" + taskId;
		return new Dispatcher(name, buff, settings);
	}

	@Override
	public String getRemoteName() { return typeName;}

	@Override
	public ConnectionController createReconnectPolicy() {
		// createAuthMonitor's getReconnectPolicy delegates here, so both paths get the same
		// default logic.
		return BaseConnectLogic.getDefaultLogic();
	}

	@Override
	public AuthTimeoutMonitor createAuthMonitor() {
		return new AuthTimeoutMonitor(AppLog.getLogger()) {
			@Override
			public ConnectionController getReconnectPolicy() {
				return AuthConnection.this.createReconnectPolicy();
			}

			@Override
			public void onAuthTimeout() {
				// Compared with == against Control's current connection: a monitor left over from
				// a replaced connection falls to the else branch and only logs an error.
				Connection reconnectTimer = currentControl().getConnection();
				long timerId = getActiveId(AuthConnection.this);

				// only the active connection is logged out on timeout
				if (reconnectTimer == AuthConnection.this) {
					MessageUtils.logWarning("Connection.AuthTimeoutMonitor.disconnect by timer connection ID="+timerId);
					reconnectTimer.sendLogout("Auth not finished in allowed time");
				} else {
					MessageUtils.logError("Connection.AuthTimeoutMonitor.disconnect: attempt to disconnect by timer from none-active connection ID="+timerId);
				}
			}
		};
	}

	@Override
	public SocketTransport createWrapper() {
		// The factory registered through ConnectMessage.setFactory builds the transport, and
		// primary is stored on it before it is returned.
		ConnectMessage msg = ConnectMessage.fromConnection(getSettings());
		msg.setFlag(primary);
		return msg;
	}

	@Override
	public SendQueue createWriter() {
		// Outbound queue name uses only the connection id, e.g. id 7 gives "OUT-7".
		String outName = StringHelper.concat2("OUT-", Long.toString(getConnectionId()));
		return new ConmanMessageHandler(outName, this);
	}

	@Override
	public boolean shouldReconnect() {
		// Reconnection depends only on the debug settings switch; the connection's own state plays
		// no part.
		return DebugSettings.getInstance().isReconnectEnabled();
	}

	@Override
	public boolean isAuthFinished()
	{
		// Auth counts as finished as soon as Control reports the user as logged in; there is no
		// local flag.
		return getControl().isLoggedIn();
	}

	@Override
	public boolean isFlushPending()
	{
		// A flush is reported pending for as long as Control is logging out.
		return getControl().isLoggingOut();
	}

	@Override
	public void onConnecting(ConnectionController reconnectLogic) {
		// after the first retry the configured host is shown instead of the default one
		int count = reconnectLogic.getRetryCount();
		String host = count > 1 ? getSettings().getHost() : defaultHost;
		String msg = UiStrings.replaceArg(authPrefix, host);
		reconnectLogic.recordEvent(msg + connectionIdSuffix, count > 1 ? null : msg, System.currentTimeMillis() + reconnectLogic.getStartTime());
	}

	@Override
	public void onBackoff(int retryCount, ConnectionController reconnectPolicy, long backoffTime) {
		// Timestamps the close event backoffTime after now, e.g. a 5000 ms backoff gives now +
		// 5000; retryCount is not used.
		reconnectPolicy.recordEvent(closeTopic, closeMessage, System.currentTimeMillis() + backoffTime);
	}

	@Override
	public void writeMessage(OutboundMessage message) {
		// Skipped entirely while Control.fallbackEnabled is true. The message must be an
		// ApiMessage, otherwise the cast throws ClassCastException.
		if (Control.fallbackEnabled==false) {
			// stamp the destination host, "iserver" when none is known
			String host = getHost();
			if (CoreUtils.isEmpty(host)) host = "iserver";
	    	((ApiMessage)message).add(FieldTags.DESTINATION.value(host));
		}
	}

	@Override
	public void onConnected(SocketTransport tlsWrapper) {
		Control control = getControl();
		// The transport's remote host becomes Control's secondary client id and its remote address
		// becomes the display name.
		control.setSecondaryClientId(tlsWrapper.getRemoteHost());
		control.setDisplayName(tlsWrapper.getRemoteAddress());
	}
}
