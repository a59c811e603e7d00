/*
 * Tracks the connection lifecycle as a small state machine and forwards each entered state to the
 * SessionController. Connection callbacks (onWait, onConnected, onFailure) and the login callbacks
 * pick the next state under stateLock and record the calling thread's name. They then call
 * transition outside the lock, which runs the new state's onEnter with a payload. An event that is
 * not allowed in the current state logs an error and keeps that state, but transition still runs,
 * so the current state's onEnter fires again. States are shared instances compared by identity.
 */
package shared.app;

import app.config.SessionController;

import com.connection.connect.CommunicationFailure;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionHandler;
import com.connection.connect.MessageDispatcher;

import control.Control;
import control.ConnectionErrorReason;

import dsa.shared.auth.ADsaManager;

import text.CoreUtils;
import text.HttpError;

import utils.MessageUtils;
import utils.StringHelper;

public class ConnectionStatusHandler implements ConnectionHandler {
    public final SessionController client;
    /**
     * Guards currentState and lastThreadName; every state change reads and writes both inside it.
     */
    public final Object stateLock = new Object();
    public ConnectionState currentState;
    /**
     * Thread behind the last state change, logged beside the current thread when an event arrives
     * in the wrong state.
     */
    public String lastThreadName = "";

    @Override
    public void onStart() {
        this.client.onStart();
    }

    @Override
    public void onMessage(String message) {
        Control.getInstance().redirectLogin(message);
    }

    @Override
    public boolean shouldReconnect() {
        return BaseTwsPlatform.getInstance().getSettings().isReconnectEnabled();
    }

    public ConnectionStatusHandler(SessionController sessionController) {
        this.client = sessionController;
        // Starts disconnected, so the first event that changes state is onWait.
        this.currentState = stateDisconnected;
    }

    public static final ConnectionState stateConnected = new ConnectionState() {
        @Override
        public String getName() {
            return "CONNECTED";
        }

        @Override
        public void onEnter(SessionController sessionController, Object payload) {
            // A TRUE payload, from onWait with secure set, starts the secure handshake instead of
            // reporting connected; FALSE reports connected at once.
            if (CoreUtils.objectsEqual(payload, Boolean.TRUE)) {
                Control.getInstance().startSecureConnect();
            } else {
                sessionController.onConnected();
            }
        }
    };
    public static final ConnectionState stateSecureConnected = new ConnectionState() {
        @Override
        public String getName() {
            return "SECURE_CONNECTED";
        }

        @Override
        public void onEnter(SessionController sessionController, Object payload) {
            sessionController.onConnected();
        }
    };
    public static final ConnectionState stateDisconnected = new ConnectionState() {
        @Override
        public String getName() {
            return "DISCONNECTED";
        }

        @Override
        public void onEnter(SessionController sessionController, Object payload) {
            // The payload is the failure from onFailure, which is null after a background
            // disconnect that reached a dispatcher.
            sessionController.onDisconnected((CommunicationFailure) payload);
        }
    };
    public static final ConnectionState stateLoggedIn = new ConnectionState() {
        @Override
        public String getName() {
            return "LOGGEDIN";
        }

        @Override
        public void onEnter(SessionController sessionController, Object payload) {
            sessionController.onLoggedIn();
        }
    };
    public static final ConnectionState stateLoggedOut = new ConnectionState() {
        @Override
        public String getName() {
            return "LOGGEDOUT";
        }

        @Override
        public void onEnter(SessionController sessionController, Object payload) {
            sessionController.onLoggedOut();
        }
    };
    /**
     * Named null payload for transitions whose onEnter ignores it.
     */
    public static final Object noPayload = null;

    @Override // com.connection.connect.ConnectionHandler
    public void onFailure(CommunicationFailure communicationFailure, Connection connection) {
        ConnectionState oldState;
        ConnectionState newState;
        synchronized (this.stateLock) {
            oldState = this.currentState;
            // Covers all five states defined here, so the error branch is reached only if
            // currentState holds some other ConnectionState.
            if (isConnectedState(oldState) || this.currentState == stateLoggedIn || this.currentState == stateLoggedOut || this.currentState == stateDisconnected) {
                newState = stateDisconnected;
            } else {
                MessageUtils.logError(StringHelper.concat6("Invalid state on onDisconnected: ", this.currentState.getName(), ". last=", this.lastThreadName, " curr=", Thread.currentThread().getName()));
                newState = oldState;
            }
            this.currentState = newState;
            this.lastThreadName = Thread.currentThread().getName();
        }
        // Hides the error only when the state stayed the same and was not DISCONNECTED, which with
        // the branch above happens only for a state outside the five defined here.
        if (oldState == newState && oldState != stateDisconnected && communicationFailure != null) {
            communicationFailure.setShowError(false);
        }
        MessageUtils.logWithFlag("ConnectionStatusListener.onDisconnected() oldState=" + oldState.getName() + "; newState=" + newState.getName(), true);
        boolean disconnectedInBackground = ADsaManager.wasDisconnectedInBackground();
        StringBuilder builder = new StringBuilder(" wasDisconnected InBackground=");
        builder.append(disconnectedInBackground);
        MessageUtils.logWithFlag(builder.toString(), true);
        // After a background disconnect, the active dispatcher is told the connection was lost,
        // and the failure is dropped so DISCONNECTED's onEnter receives null.
        if (disconnectedInBackground) {
            MessageDispatcher activeDispatcher = connection.getActiveDispatcher();
            if (activeDispatcher != null) {
                MessageUtils.logWithFlag("  dispatcher failLogin ErrorReason.CONNECTION_LOST", true);
                activeDispatcher.handleNotice(ConnectionErrorReason.CONNECTION_LOST);
                communicationFailure = null;
            }
        }
        transition(oldState, newState, communicationFailure);
    }

    @Override // com.connection.connect.ConnectionHandler
    public void onConnected() {
        ConnectionState oldState;
        ConnectionState newState;
        synchronized (this.stateLock) {
            oldState = this.currentState;
            // Only CONNECTED advances, to SECURE_CONNECTED, whose onEnter reports connected.
            if (oldState == stateConnected) {
                newState = stateSecureConnected;
            } else {
                MessageUtils.logError(StringHelper.concat6("Invalid state on onConnected: ", oldState.getName(), ". last=", this.lastThreadName, " curr=", Thread.currentThread().getName()));
                newState = oldState;
            }
            this.currentState = newState;
            this.lastThreadName = Thread.currentThread().getName();
        }
        transition(oldState, newState, noPayload);
    }

    @Override // com.connection.connect.ConnectionHandler
    public void onWait(long delay, boolean secure) {
        ConnectionState oldState;
        ConnectionState newState;
        synchronized (this.stateLock) {
            oldState = this.currentState;
            // Only DISCONNECTED advances, to CONNECTED; the secure flag becomes the payload that
            // CONNECTED's onEnter reads.
            if (oldState == stateDisconnected) {
                newState = stateConnected;
            } else {
                MessageUtils.logError(StringHelper.concat6("Invalid state on onConnected: ", oldState.getName(), ". last=", this.lastThreadName, " curr=", Thread.currentThread().getName()));
                newState = oldState;
            }
            this.currentState = newState;
            this.lastThreadName = Thread.currentThread().getName();
        }
        transition(oldState, newState, Boolean.valueOf(secure));
    }

    @Override // com.connection.connect.ConnectionHandler
    public void onEvent(HttpError httpError) {
        Control.getInstance().requestAuthDetails(httpError);
    }

    public final boolean isConnectedState(ConnectionState connectionState) {
        return connectionState == stateConnected || connectionState == stateSecureConnected;
    }

    public void onLoggedIn() {
        ConnectionState oldState;
        ConnectionState newState;
        synchronized (this.stateLock) {
            oldState = this.currentState;
            // Login is accepted from either connected state or from LOGGEDOUT, so logging in again
            // without reconnecting moves LOGGEDOUT to LOGGEDIN.
            if (isConnectedState(oldState) || this.currentState == stateLoggedOut) {
                newState = stateLoggedIn;
            } else {
                MessageUtils.logError(StringHelper.concat6("Invalid state on onLoggedIn: ", this.currentState.getName(), ". last=", this.lastThreadName, " curr=", Thread.currentThread().getName()));
                newState = oldState;
            }
            this.currentState = newState;
            this.lastThreadName = Thread.currentThread().getName();
        }
        transition(oldState, newState, noPayload);
    }

    public void onLoggedOut() {
        ConnectionState oldState;
        ConnectionState newState;
        synchronized (this.stateLock) {
            oldState = this.currentState;
            // From LOGGEDOUT or DISCONNECTED the state stays and its onEnter runs again; for
            // example, DISCONNECTED calls onDisconnected with a null failure.
            if (isConnectedState(oldState) || this.currentState == stateLoggedIn) {
                newState = stateLoggedOut;
            } else {
                MessageUtils.logError(StringHelper.concat6("Invalid state on onLoggedOut: ", this.currentState.getName(), ". last=", this.lastThreadName, " curr=", Thread.currentThread().getName()));
                newState = oldState;
            }
            this.currentState = newState;
            this.lastThreadName = Thread.currentThread().getName();
        }
        transition(oldState, newState, noPayload);
    }

    /**
     * Each state supplies a label for logs and the SessionController callback to run when it is
     * entered.
     */
    public interface ConnectionState {
        String getName();

        void onEnter(SessionController sessionController, Object payload);
    }

    /**
     * Runs after the lock is released, so onEnter calls from two threads may arrive in a different
     * order than their state changes.
     */
    public final void transition(ConnectionState oldState, ConnectionState newState, Object payload) {
        if (MessageUtils.hasExtLog()) {
            MessageUtils.logInfo(StringHelper.concat3(oldState.getName(), "->", newState.getName()));
        }
        newState.onEnter(this.client, payload);
    }

    /**
     * Log messages from the connection layer are dropped here.
     */
    @Override
    public void log(String message) {
    }
}
