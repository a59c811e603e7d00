/*
 * Runs one named logical service over the shared WebSocket connection held by Control. sendMessage
 * registers a RequestCommand under the request id. It sends the request at once when the service
 * is CONNECTED; otherwise it queues the request in pendingRequests, and the server's CONNECTED
 * reply flushes that queue. handleMessage routes each MESSAGE or ERROR to the command named by its
 * subscription header and drops the command once it reports it is done. State changes go to every
 * StateListener, and a disconnect with commands still waiting schedules a ReconnectThread with a
 * growing delay.
 */
package ws.services;

import control.Control;

import text.CoreUtils;
import text.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.protocol.ActionMessage;

import utils.ListeningLogger;
import utils.MessageUtils;
import utils.PrefixedLogger;

import ws.StompRequest;
import ws.WebSocketConnection;

public class BaseWebSocketService {

    public final ListeningLogger logger;
    /**
     * Used only for ReconnectThread name suffixes; cleanup resets it.
     */
    public final AtomicInteger reconnectCounter = new AtomicInteger();
    public final String name;
    /**
     * scheduleReconnect cancels the old thread before storing a new one, under the ReconnectThread
     * class lock.
     */
    public ReconnectThread reconnectThread;
    /**
     * Source of the numeric suffix in nextRequestId. cleanup resets it to 0, so ids repeat after a
     * cleanup.
     */
    public final AtomicInteger requestCounter = new AtomicInteger();
    /**
     * Copy-on-write, so setServiceState can iterate while listeners are added or removed from
     * other threads.
     */
    public final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    /**
     * Requests waiting for the service to reach CONNECTED. It is guarded by pendingLock and
     * flushed in onServiceConnected.
     */
    public final List<StompRequest.SendRequest> pendingRequests = new ArrayList<>();
    public final Object pendingLock = new Object();
    /**
     * Commands waiting for replies, keyed by request id and guarded by commandsLock. A second
     * addCommand with the same id replaces the first.
     */
    public final Map<String, RequestCommand> commands = new HashMap<>();
    public final Object commandsLock = new Object();
    public WebSocketConnection.State state = WebSocketConnection.State.DISCONNECTED;

    /**
     * Delay in milliseconds used by the next ReconnectThread. It grows in scheduleReconnect and
     * returns to 0 on a successful connect.
     */
    public long reconnectTimeout = 0;

    public BaseWebSocketService(String name) {
        logger =  new ListeningLogger("WS-Service[" + name + "]@" + hashCode());
        if (Control.isGlobalPaused()) {
            logger.log("created name=" + name);
        }
        this.name = name;
    }

    public WebSocketConnection.State getState() {
        return state;
    }

    public String getServiceName() {
        return name;
    }

    public void addCommand(String requestId, RequestCommand command) {
        if (Control.isGlobalPaused()) logger.log(".addCommand requestId=" + requestId + " command=" + command);
        synchronized (commandsLock){
            commands.put(requestId, command);
        }
    }

    public void addStateListener(StateListener listener) {
        // The contains check keeps a listener from being registered, and so notified, twice.
        if (!stateListeners.contains(listener)) stateListeners.add(listener);
    }

    public void cleanup() {
        logger.log(".cleanup", true);
        setServiceState(WebSocketConnection.State.DISCONNECTED);

        synchronized (pendingLock) {
            pendingRequests.clear();
        }
        synchronized (commandsLock) {
            commands.clear();
        }

        // Rechecked under the class lock that scheduleReconnect also holds. That lock is
        // class-wide, so every service instance shares it.
        if (reconnectThread != null) {
            synchronized (ReconnectThread.class) {
                if (reconnectThread != null) {
                    reconnectThread.cancel();
                    reconnectThread = null;
                }
            }
        }

        requestCounter.set(0);
        reconnectCounter.set(0);
    }

    public boolean hasActiveCommands() {
        return !commands.isEmpty();
    }

    public final void notifyStateListener(WebSocketConnection.State state, StateListener listener) {
        listener.onStateChanged(this, state);
    }

    public ListeningLogger getLogger() {
        return logger;
    }

    public String nextRequestId() {
        // For example, service name quotes gives ws-quotes-0, then ws-quotes-1. getAndIncrement
        // keeps the ids distinct across threads.
        return getRequestIdPrefix() + "-" + requestCounter.getAndIncrement();
    }

    public void handleMessage(ActionMessage message) {
        String action = message.getAction();

        logger.log(".onMessage action=" + action + " message=" + message);

        // getByName matches names exactly and returns null for anything else, including a null
        // action.
        ResponseMessageType type = ResponseMessageType.getByName(action);

        if (type == null) {
            logger.err(".onMessage Unknown message type=" + action);
            return;
        }

        switch (type) {
            case CONNECTED:
                onServiceConnected();
                break;

            case MESSAGE:
                handleCommandMessage(message);
                break;

            case ERROR:
                // The ERROR first goes to the command it names, and then it decides the service
                // state. An x-disconnected header of true always disconnects; without it, only an
                // ERROR received during CONNECTING counts as a failed connect.
                handleCommandMessage(message);
                if (CoreUtils.stringsEqual(message.getHeader("x-disconnected"), "true")) {
                    onServiceDisconnected();
                } else {
                    if (state == WebSocketConnection.State.CONNECTING) {
                        getLogger().err("got ERROR from service while CONNECTING");
                        onServiceDisconnected();
                    }
                }
                break;
        }
    }

    public final void handleCommandMessage(ActionMessage message) {
        // Replies name their request in the subscription header, which matches the key used in
        // addCommand.
        String requestId = message.getHeader("subscription");

        if (CoreUtils.isEmpty(requestId)) {
            logger.err(".onMessage message without id! Message: " + message);
            return;
        }

        // Read under commandsLock so a concurrent add or remove is seen consistently.
        RequestCommand command;
        synchronized (commandsLock) {
            command = commands.get(requestId);
        }

        if (command != null) {
            logger.log(".onMessage: requestId=" + requestId + "; command=" + command, true);
            boolean validSubscription = command.handleMessage(requestId, message);
            // A true result means the command is finished and is removed. False keeps it
            // registered for later messages with the same id.
            if (validSubscription) {
                synchronized (commandsLock) {
                    commands.remove(requestId);
                    if (Control.isGlobalPaused())
                        logger.log(".onMessage  command with id=" + requestId + " removed; remained " + commands.size() + " commands");
                }
            }
        } else {
            synchronized (commandsLock) {
                logger.err(".onMessage: message with not expected requestId=" + requestId + ": ignored. waiting for ids: " + new ArrayList<>(commands.keySet()));
            }
        }
    }
    
    public final void onServiceConnected() {
        logger.log(".onServiceConnected", true);
        reconnectTimeout = 0;
        // State becomes CONNECTED before pendingLock is taken. A sendMessage that saw CONNECTING
        // and is waiting for pendingLock then finds CONNECTED and sends directly, instead of
        // adding to a queue that is already flushed.
        setServiceState(WebSocketConnection.State.CONNECTED);

        synchronized (pendingLock) {
            if (!pendingRequests.isEmpty()) logger.log(" sending " + pendingRequests.size() + " pending requests...", true);
            for (StompRequest request : pendingRequests) {
                Control.getInstance().getWebSocket().sendMessage(request);
            }
            pendingRequests.clear();
        }
    }

    public final void onServiceDisconnected() {
        logger.log(".onServiceDisconnected", true);
        setServiceState(WebSocketConnection.State.DISCONNECTED);

        // A reconnect is scheduled only when commands are still waiting, Control is connected and
        // the shared socket is CONNECTED. In every other case it only logs and stays DISCONNECTED.
        if (hasActiveCommands()) {
            Control control = Control.getInstance();
            if (control.isConnected()) {
                WebSocketConnection.State state = control.getWebSocket().getState();
                if (state == WebSocketConnection.State.CONNECTED) {
                    scheduleReconnect();
                } else {
                    logger.log(".onServiceDisconnected skipped reconnecting since webSocket state is not CONNECTED (" + state + ")");
                }
            } else {
                logger.log(".onServiceDisconnected skipped reconnecting since Control is not connected");
            }
        } else {
            logger.log(".onServiceDisconnected skipped reconnecting since no active commands");
        }
    }

    public void onSocketConnected() {
        logger.log(".onSocketConnected commands num " + commands.size());
        // A connected socket starts the service handshake; startConnecting then sends the connect
        // request.
        startConnecting();
    }

    public void onSocketDisconnected() {
        logger.log(".onSocketDisconnected");
        setServiceState(WebSocketConnection.State.DISCONNECTED);
    }

    public void onSocketError() {
        logger.log(".onSocketError");
        setServiceState(WebSocketConnection.State.ERROR);
    }

    public void removeCommand(String requestId) {
        if (Control.isGlobalPaused()) logger.log(".removeCommand requestId=" + requestId);
        synchronized (commandsLock) {
            commands.remove(requestId);
        }

        synchronized (pendingLock) {
            // Queued requests with the same id are dropped as well, so a removed command's request
            // is not sent later. The loop runs backwards so that removal by index skips nothing.
            for (int i = pendingRequests.size() - 1; i >= 0; i--) {
                if (CoreUtils.stringsEqual(requestId, pendingRequests.get(i).getRequestId())) {
                    pendingRequests.remove(i);
                }
            }
        }
    }

    public void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public String getRequestIdPrefix() {
        return "ws-" + getServiceName();
    }

    public void sendMessage(StompRequest.SendRequest stompRequest, RequestCommand command) {
        // The command is registered before the request leaves, so a reply that arrives at once
        // already finds it.
        addCommand(stompRequest.getRequestId(), command);
        switch (state) {
            case CONNECTED:
                logger.log(".sendMessage  CONNECTED: sendMessage to webSocketConnection; message=" + stompRequest, true);
                Control.getInstance().getWebSocket().sendMessage(stompRequest);
                break;

            case CONNECTING:
                logger.log(".sendMessage  CONNECTING: add message to pendingRequests; message=" + stompRequest, true);
                synchronized (pendingLock) {
                    // Rechecked under pendingLock because onServiceConnected may have flushed the
                    // queue since state was read. A request added now would wait for the next
                    // connect.
                    if (state == WebSocketConnection.State.CONNECTED) {
                        Control.getInstance().getWebSocket().sendMessage(stompRequest);
                    } else {
                        pendingRequests.add(stompRequest);
                    }
                }
                break;

            case DISCONNECTED:
            // The request is queued first and goes out when the service's CONNECTED reply triggers
            // onServiceConnected. If Control is not connected, it stays queued.
            case ERROR:
                logger.log(".sendMessage " + state + ": add message to pendingRequests and startConnecting... ; message=" + stompRequest, true);
                synchronized (pendingLock) {
                    pendingRequests.add(stompRequest);
                }
                startConnecting();
                break;
        }
    }

    public final void setServiceState(WebSocketConnection.State newState) {
        logger.log(".setServiceState: currentState=" + state + " -> state=" + newState);
        // Every listener is notified, even when newState equals the current state.
        state = newState;
        stateListeners.forEach((listener) -> {
            notifyStateListener(newState, listener);
        });
    }

    public synchronized void startConnecting() {
        logger.log(".startConnectingToTarget");
        // When Control is not connected, nothing changes, including the state.
        if (Control.getInstance().isConnected()) {
            setServiceState(WebSocketConnection.State.CONNECTING);
            WebSocketConnection connection = Control.getInstance().getWebSocket();
            WebSocketConnection.State connectionState = connection.getState();
            // With the shared socket already open, the service connect request is sent right away;
            // otherwise the socket is asked to connect first.
            if (connectionState == WebSocketConnection.State.CONNECTED) {
                if (Control.isGlobalPaused()) logger.log(".startConnectingToTarget CONNECTED: send connectRequest...");
                connection.sendMessage(new StompRequest.ConnectRequest(getServiceName()));
            } else {
                if (Control.isGlobalPaused()) logger.log(".startConnectingToTarget state=" + connectionState + "; startConnecting...");
                connection.startConnecting();
            }
        } else {
            logger.log(".startConnectingToTarget skipped connecting since Control is not connected");
        }
    }

    public final void scheduleReconnect() {
        // each attempt waits one second longer, capped at 30 seconds
        long newTimeout = reconnectTimeout + 1000;
        if (newTimeout > 30000) newTimeout = 30000;
        logger.log(".onServiceDisconnected reconnectTimeout: " + reconnectTimeout + " -> " + newTimeout);
        reconnectTimeout = newTimeout;

        // The old thread is cancelled, so its active flag or its interrupt stops it from
        // connecting.
        synchronized (ReconnectThread.class) {
            if (reconnectThread != null) reconnectThread.cancel();
            reconnectThread = new ReconnectThread();
            reconnectThread.start();
        }
    }

    public interface StateListener {
        void onStateChanged(BaseWebSocketService service, WebSocketConnection.State state);
    }

    /**
     * handleMessage returns true when the command is done and may be removed. handleError receives
     * the request id, the raw message and the error header.
     */
    public interface RequestCommand {
        boolean matchesSubscription(String subscriptionId, String destination, String subscription, String contentLength);
        boolean handleMessage(String requestId, ActionMessage message);
        void handleError(String requestId, String msg, String errorMessage);
    }

    public abstract static class AbstractCommand implements RequestCommand {
        public final PrefixedLogger logger;

        public AbstractCommand(Logger parent, String name) {
            logger = new PrefixedLogger(parent, name + "@" + hashCode());
        }

        /**
         * Returns the done flag for handleCommandMessage: true for ERROR, CONNECTED and unknown
         * actions, and for MESSAGE whatever matchesSubscription returns.
         */
        @Override
        public boolean handleMessage(String requestId, ActionMessage message) {
            String action = message.getAction();
            getLogger().log(".onMessage action=" + action);
            ResponseMessageType type = ResponseMessageType.getByName(action);

            if (type == null) {
                getLogger().err(".onMessage Unknown message type=" + action);
                return true;
            }

            switch (type) {

                case MESSAGE:
                    String body = message.getPayload();
                    int length = body.length();
                    getLogger().log(".onMessage Body.len=" + length);
                    if (Control.isGlobalPaused()) {
                        // The payload is logged in pieces of at most 4000 characters. For example,
                        // length 9000 gives 0-4000, 4000-8000 and 8000-9000.
                        for (int i = 0; i < length; i += 4000) {
                            String part = (length - i < 4000) ? body.substring(i) : body.substring(i, i + 4000);
                            MessageUtils.logInfo(part);
                        }
                    }
                    // The arguments are the request id, the raw message, the payload and the
                    // content-length header, in that order.
                    return matchesSubscription(requestId, message.getRaw(), body, message.getHeader("content-length"));

                case ERROR:
                    String errorMessage = message.getHeader("message");
                    getLogger().err(".onMessage errorMessage=" + errorMessage);
                    handleError(requestId, message.getRaw(), errorMessage);
                    return true;
            }

            return true;
        }

        public Logger getLogger() {
            return logger;
        }
    }

    public enum ResponseMessageType {
        CONNECTED("CONNECTED"),
        MESSAGE("MESSAGE"),
        ERROR("ERROR"),
        ;

        private final String m_name;

        ResponseMessageType(String name) {
            m_name = name;
        }

        public static ResponseMessageType getByName(String name) {
            for (ResponseMessageType val : values()) {
                if (val.m_name.equals(name)) return val;
            }

            return null;
        }
    }

    public class ReconnectThread extends Thread {

        /**
         * Set false by cancel and checked after the sleep, so a thread cancelled just as it wakes
         * does not connect.
         */
        public boolean active = true;

        public ReconnectThread() {
            super("ServiceReconnectionThread-" + name + "-" + reconnectCounter.getAndIncrement());
        }

        public void cancel() {
            active = false;
            // interrupt ends a sleep early through InterruptedException, so run exits without
            // connecting.
            interrupt();
        }

        @Override
        public void run() {
            try {
                logger.log(" " + getName() + " run()  sleep " + reconnectTimeout + "ms...");
                // reconnectTimeout is read when run starts, not when the thread is created.
                Thread.sleep(reconnectTimeout);
                if (active) startConnecting();
            } catch (InterruptedException e) {
                logger.log(" " + getName() + " interrupted");
            }
        }
    }
}
