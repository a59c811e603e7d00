/*
 * Manages one WebSocket link to a server, from sign-on through endpoint lookup to the open socket,
 * and routes each incoming frame to a registered service by its "x-target" header. An attempt runs
 * as a chain of tasks on a single-thread executor: startConnecting moves to CONNECTING,
 * startSsoConnection obtains a user id and token, requestRestApiUrl resolves a base URL or falls
 * back to a default, and openWebSocket builds the request and hands an OkWebSocketListener to
 * OkHttp. The socket's open and message callbacks post their work back onto that executor, so
 * connect notifications and message handling run one at a time. On failure or disconnect the
 * socket is cancelled and the HTTP client shut down; while Control is connected and some service
 * has active commands, a reconnect is scheduled with a delay that grows by one second per try up
 * to thirty. Every real state change is broadcast to registered StateListeners.
 */
package ws;

import com.connection.auth2.AuthenticationHandler;
import com.connection.connect.CommunicationFailure;

import control.Control;
import control.LinksCacheManager;

import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.protocol.ActionMessage;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import ssoserver.SsoAction;
import ssoserver.SsoListener;

import api.LinkItem;
import api.LinkType;
import api.LinksListener;

import text.CoreUtils;

import utils.AppContextFacade;
import utils.ListenerList;
import utils.ListeningLogger;

import ws.services.BaseWebSocketService;

public class WebSocketConnection {
    /**
     * Lifecycle states; setState notifies listeners only when the value actually changes, and any
     * move to a state other than ERROR resets errorType to NONE.
     */
    public enum State {
        CONNECTING, CONNECTED, DISCONNECTED, ERROR
    }

    /**
     * Cause of the last ERROR: SSO is set by onSsoError for sign-on failures, SOCKET by the socket
     * listener's onFailure; NONE otherwise.
     */
    public enum ErrorType {
        NONE, SSO, SOCKET
    }

    /**
     * When set, the next openWebSocket appends "?" to the token it sends and then clears this
     * flag, so it affects exactly one attempt.
     */
    public static boolean debugInvalidToken = false;

    /**
     * Shared by all instances; gives each ReconnectionThread a distinct numeric suffix in its
     * thread name.
     */
    public static final AtomicInteger threadCounter = new AtomicInteger();

    /**
     * The identity hash code in the tag lets log lines of several connections be told apart.
     */
    public final ListeningLogger log = new ListeningLogger("WS-Connection@" + hashCode());

    /**
     * setState casts every element to StateListener, so only StateListeners belong here;
     * addListener enforces the type and skips duplicates.
     */
    public final ListenerList listeners = new ListenerList();

    /**
     * Keyed by getServiceName; onSocketMessage looks up the x-target header here. A concurrent map
     * lets notification loops iterate while addService runs on another thread.
     */
    public final Map<String, BaseWebSocketService> services = new ConcurrentHashMap<>();
    /**
     * At most one pending reconnect; scheduleReconnect and cleanup replace or clear it while
     * holding the ReconnectionThread class lock.
     */
    public ReconnectionThread reconnectThread;
    // ensureExecutor method should be used instead
    public ExecutorService executor = null;
    /**
     * Monitor guarding creation, use and shutdown of the executor.
     */
    public final Object lock = new Object();
    /**
     * Client owning the current socket; shutdownHttpClient stops its dispatcher threads and sets
     * it to null.
     */
    public OkHttpClient httpClient;
    /**
     * Null when there is no socket; dropConnection and sendRequest copy it into a local before use
     * so a concurrent clear can't bite mid-call.
     */
    public WebSocket webSocket;
    public State state = State.DISCONNECTED;
    public ErrorType errorType = ErrorType.NONE;
    /**
     * Delay in milliseconds before the next reconnect; scheduleReconnect raises it by 1000 per
     * call, capped at 30000.
     */
    public long reconnectTimeout = 0;
    /**
     * Set when the handshake gets a 401; passed to AppContextFacade.connect on the next sign-on
     * and cleared once new params arrive.
     */
    public boolean renewToken = false;
    /**
     * Incremented by startConnecting for each new attempt; a socket listener compares it to the
     * value it was created with to tell whether its callbacks still belong to the current attempt.
     */
    private volatile int connectAttempt = 0;

    public WebSocketConnection() {
        log.log(".created", true);
    }

    /**
     * Only cancels the current socket; state and services are not changed directly here.
     */
    public void onControlDisconnected(CommunicationFailure error) {
        log.log(".onControlDisconnected error=" + error, true);
        dropConnection();
    }

    /**
     * Runs on the executor, posted from onOpen; the state becomes CONNECTED before any service is
     * told, so services see the new state.
     */
    public final void onSocketConnected() {
        log.log(".onSocketConnected", true);
        setState(State.CONNECTED);
        for (BaseWebSocketService service : services.values()) {
            service.onSocketConnected();
        }
    }

    /**
     * DISCONNECTED is set before services are told, so a service reading getState during its
     * callback sees the new value.
     */
    public final void notifyServicesDisconnected() {
        setState(State.DISCONNECTED);
        for (BaseWebSocketService service : services.values()) {
            service.onSocketDisconnected();
        }
    }

    /**
     * Order matters: services are told first, then the socket and client are torn down, then the
     * reconnect decision is made. A reconnect happens only when Control is connected and at least
     * one service has active commands; otherwise the link stays down until startConnecting is
     * called again, for example from onUserLoggedIn.
     */
    public final void onSocketDisconnected() {
        log.log(".onSocketDisconnected", true);
        notifyServicesDisconnected();
        shutdownHttpClient();
        if (Control.getInstance().isConnected()) {
            if (hasActiveCommands()) {
                scheduleReconnect();
            } else {
                log.log(".onSocketDisconnected skipped reconnecting since no active ws commands", true);
            }
        } else {
            log.warning(".onSocketDisconnected skipped reconnecting since Control is not connected");
        }
    }

    /**
     * Runs on the executor, so frames are handled one at a time in arrival order. Text that fails
     * to parse, lacks the header, or names an unregistered target is logged and dropped.
     */
    public final void onSocketMessage(String message) {
        if (Control.isGlobalPaused()) {
            log.log(".onSocketMessage");
        }
        final ActionMessage actionMessage;
        try {
            actionMessage = new ActionMessage(message);
        } catch (ParseException e) {
            log.err(".onSocketMessage StompMessage parse error: " + e.getMessage()
                    + "; for text: " + message, e);
            return;
        }
        String target = actionMessage.getHeader("x-target");
        if (Control.isGlobalPaused()) {
            log.log(" topic=" + target);
        }
        if (CoreUtils.isNotEmpty(target)) {
            BaseWebSocketService service = services.get(target);
            if (service != null) {
                service.handleMessage(actionMessage);
                // Session stats are recorded only after the service has handled the message, and
                // only for known targets.
                Control.getInstance().ensureSessionStats().sendWebSocketMessage(null, actionMessage.getAction(), target);
            } else {
                log.err(".onSocketMessage StompMessage for unknown x-target: " + target + "; for text: " + message);
            }
        } else {
            log.err(".onSocketMessage StompMessage has no x-target header: " + message);
        }
    }

    /**
     * Returns true only when the state actually changed into ERROR, letting callers act once per
     * failure. Example: a first error from CONNECTING returns true; a second while already in
     * ERROR updates errorType but returns false.
     */
    public final boolean failWithError(ErrorType error) {
        setErrorType(error);
        return setState(State.ERROR);
    }

    /**
     * Services are told of the error on every call, but the disconnect path is queued only on the
     * first one. When the error text contains FileNotFoundException no disconnect is queued, so no
     * reconnect follows and the connection stays in ERROR.
     */
    public final void onSsoError(String error) {
        log.warning(".onSsoError");
        if (failWithError(ErrorType.SSO)) {
            if (error.contains("FileNotFoundException")) {
                log.warning("stopping auth auto-connect - got FileNotFoundException");
            } else {
                runTask(this::onSocketDisconnected);
            }
        }
        for (BaseWebSocketService service : services.values()) {
            service.onSocketError();
        }
    }

    public final void setErrorType(ErrorType errorType) {
        if (errorType != this.errorType) {
            log.log(".errorType: " + this.errorType + " -> " + errorType, true);
            this.errorType = errorType;
        }
    }

    /**
     * Listeners run synchronously on the caller's thread after the field is updated. Example:
     * setState(CONNECTING) while already CONNECTING returns false and notifies no one.
     */
    public final boolean setState(State state) {
        if (this.state != state) {
            log.log(".setState: currentState=" + this.state + " -> state=" + state, true);
            if (state != State.ERROR) {
                setErrorType(ErrorType.NONE);
            }
            this.state = state;
            listeners.forEachElement(new ListenerList.ElementAction() {
                @Override
                public void apply(Object listener) {
                    notifyListener((StateListener) listener);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Holding lock keeps cleanup from shutting down and nulling the executor between the null
     * check and execute.
     */
    public final void runTask(Runnable runnable) {
        synchronized (lock) {
            if (executor != null) {
                executor.execute(runnable);
            } else {
                log.err(".scheduleTaskExec can't execute task. Executor is null.");
            }
        }
    }

    /**
     * Does nothing when no client exists. Otherwise any open socket is cancelled first, then the
     * dispatcher's thread pool is stopped and the client dropped, so openWebSocket must build a
     * fresh one.
     */
    public final void shutdownHttpClient() {
        if (httpClient != null) {
            if (Control.isGlobalPaused()) {
                log.log(".shutdownHttpClient shutdown old OkHttpClient");
            }

            if (webSocket != null) {
                dropConnection();
            }

            // ExecutorService.shutdown lets already submitted work finish but accepts no new
            // tasks.
            httpClient.dispatcher().executorService().shutdown();

            httpClient = null;
        }
    }

    /**
     * Connects only when some registered service needs the socket.
     */
    public void onUserLoggedIn() {
        if (hasActiveCommands()) {
            log.log(".onUserLoggedIn hasClients, startConnecting...", true);
            startConnecting();
        } else {
            log.log(".onUserLoggedIn no active commands - skipped connecting", true);
        }
    }

    /**
     * synchronized so two callers, such as a reconnect thread and a login, can't both pass the
     * state check. An attempt starts only from DISCONNECTED or ERROR. ensureExecutor runs before
     * the check, so an executor removed by cleanup is recreated even when the call is then
     * ignored.
     */
    public synchronized void startConnecting() {
        log.log(".startConnecting: state=" + state + "; isControlConnected=" + Control.getInstance().isConnected(), true);
        ensureExecutor();

        if (state != State.DISCONNECTED && state != State.ERROR) {
            log.log(".startConnecting ignored since state=" + state, true);
            return;
        }

        // Bumped before the chain starts so a listener from an earlier socket holds a different
        // number and its late failure leaves state alone.
        connectAttempt++;
        setState(State.CONNECTING);
        runTask(this::startSsoConnection);
    }

    /**
     * Second step, run on the executor. The anonymous listener's active flag makes only the first
     * callback, onUrl or onParams, act; later calls are logged and ignored. onUrl receives an
     * error text and routes it to onSsoError.
     */
    public final void startSsoConnection() {
        log.log(".startConnection2: state=" + state + "; renewToken=" + renewToken, true);
        if (Control.getInstance().isConnected()) {
            final SsoListener listener = new SsoListener() {
                public boolean active = true;

                @Override
                public void onUrl(final String error) {
                    log.err(".startConnection2.onSsoError: error=" + error + "; active=" + active);
                    if (active) {
                        active = false;
                        onSsoError(error);
                    } else {
                        log.warning(".startConnection2.onSsoError: inactive - ignore duplicate onSSOError call: error=" + error);
                    }
                }

                @Override
                public void onParams(String userId, String xyzabToken) {
                    log.log((AuthenticationHandler.isDebug()) ? ".startConnection2 onSSOReceived: userId=" + userId + " xyzabToken=" + (xyzabToken != null ? "<hidden>" : null) + "; active=" + active
                            : ".startConnection2 onSSOReceived: active=" + active, true);
                    if (active) {
                        active = false;
                        // A token was obtained, so the next sign-on does not ask for renewal
                        // unless another 401 arrives.
                        renewToken = false;
                        // The next step is posted to the executor instead of running on the
                        // callback's thread.
                        runTask(() -> requestRestApi(userId, xyzabToken));
                    } else {
                        log.warning(".startConnection2.onSSOReceived: inactive - ignore duplicate onSSOReceived call");
                    }
                }

                /**
                 * Request api url, after tha {@link #openWebSocket(String, String, String) openWebSocket} method
                 * will be executed.
                 * <p>
                 * If api url is missing, default value will be used for creating webSocket.
                 *
                 * @param userId     The user ID of the authenticated user.
                 * @param xyzabToken The xyzabToken associated with the user.
                 */
                public final void requestRestApi(final String userId, final String xyzabToken) {
                    requestRestApiUrl(userId, xyzabToken);
                }
            };

            // renewToken is true after a 401 from a previous handshake, asking sign-on for a fresh
            // token.
            AppContextFacade.connect(listener, renewToken);
        } else {
            log.warning(".startConnection2 skipped connecting since Control is not connected");
            // Sets DISCONNECTED, so a later startConnecting passes its state check again.
            notifyServicesDisconnected();
        }
    }

    /**
     * Third step. Looks up the restApi link; a lookup failure, or a result without a non-empty
     * URL, falls back to def_url, so once links respond a socket is attempted either way.
     */
    public final void requestRestApiUrl(final String userId, final String xyzabToken) {
        log.log(".startConnection3 request REST_API...", true);
        final String def_url = "https://api.broker.example";
        if (Control.getInstance().isConnected()) {
            final LinksListener listener = new LinksListener() {
                /**
                 * Use fallback values - userId, xyzabToken, def_url.
                 */
                @Override
                public void onFailure(final String msg) {
                    useFallback(".startConnection3 error: state=" + state + "; requesting REST_API links: "
                            + msg + "; fallback to def url: " + def_url);
                }

                /**
                 * Abstracts out actual logging and {@link WebSocketConnection#openWebSocket(String, String, String) openWebSocket}
                 * to be called with xyzabToken + fallback value of {@code def_url}
                 *
                 * @param msg the error message
                 */
                public final void useFallback(final String msg) {
                    log.err(msg);
                    openWebSocket(userId, xyzabToken, def_url);
                }

                @Override
                public void onLinksLoaded(Map<String, List<LinkItem>> data) {
                    // The first restApi-coded link in the loaded data supplies the base URL; null
                    // when none exists.
                    final LinkItem find = LinksCacheManager.findFirstLink(LinkType.restApi.getCode(), data);
                    final String url = (find != null) ? find.getResolvedUrl() : null;
                    log.log(".startConnection3.requestLinks requestLinks=" + find + "; url=" + url, true);
                    if (CoreUtils.isNotEmpty(url)) {
                        openWebSocket(userId, xyzabToken, url);
                    } else {
                        useFallback(".startConnection3 error: state=" + state + "; provided link does not contain REST_API link; fallback to def url: " + def_url);
                    }
                }
            };
            LinksCacheManager.getInstance().requestLinks(LinkType.restApi, listener);
        } else {
            log.warning(".startConnection3 skipped connecting since Control is not connected");
            notifyServicesDisconnected();
        }
    }

    public final void openWebSocket(String userId, String xyzabToken, String baseUrl) {
        log.log(".startConnection4. state=" + state + "; baseUrl: " + baseUrl, true);
        String host;
        int port;
        try {
            final URL url = new URL(baseUrl);
            host = url.getHost();
            // getPort returns -1 when the URL names no port, so the scheme's default port is used.
            port = (url.getPort() == -1) ? url.getDefaultPort() : url.getPort();
        } catch (MalformedURLException e) {
            log.err(".startConnection4. error parsing baseUrl=" + baseUrl + ", fallback to def parameters: " +
                    "host=" + "api.broker.example" + "; port=" + 443);
            port = 443;
            host = "api.broker.example";
        }
        final String endpointUrl = "wss://" + host + ":" + port + "/tws.proxy/ws";
        log.log(".startConnection4. endpointUrl: " + endpointUrl);

        // A new client per attempt; it is stored in the field only after newWebSocket returns.
        final OkHttpClient httpClient = new OkHttpClient();
        if (debugInvalidToken) {
            log.log(" debug using invalid xyzabToken");
            xyzabToken += "?";
            debugInvalidToken = false;
        }

        // The service action, user id and token travel as request headers on the upgrade request.
        Request.Builder builder = new Request.Builder().url(endpointUrl);
        builder.addHeader("X-SERVICE", SsoAction.WEB_APP.getAction())
                .addHeader("X-USERID", userId)
                .addHeader("X-XYZAB", xyzabToken);

        final String userAgent = System.getProperty("http.agent");
        if (Control.isGlobalPaused()) {
            log.log(" System[http.agent]=" + userAgent);
        }

        // A User-Agent header is added only when the http.agent system property is non-empty.
        if (CoreUtils.isNotEmpty(userAgent)) {
            builder.addHeader("User-Agent", userAgent);
        }

        final Request request = builder.build();
        // The listener copies connectAttempt when constructed, tying its callbacks to the attempt
        // current at this point.
        final OkWebSocketListener listener = new OkWebSocketListener();

        // newWebSocket returns at once; connecting happens in the background and results arrive
        // through the listener.
        this.webSocket = httpClient.newWebSocket(request, listener);
        log.log(" created webSocket: " + this.webSocket);
        this.httpClient = httpClient;
    }

    /**
     * Each call adds one second to the delay: 0 becomes 1000, 1000 becomes 2000, and from 30000 it
     * stays 30000. Any pending thread is stopped first, so only the newest delay applies.
     */
    public final void scheduleReconnect() {
        long newTimeout = reconnectTimeout + 1000;
        if (newTimeout > 30_000) {
            newTimeout = 30_000;
        }
        log.log(" reconnectTimeout: " + reconnectTimeout + " -> " + newTimeout);
        reconnectTimeout = newTimeout;

        // Same class-level lock as cleanup, so creating and clearing the thread can't interleave.
        synchronized (ReconnectionThread.class) {
            if (reconnectThread != null) {
                reconnectThread.stopThread();
            }

            reconnectThread = new ReconnectionThread();
            reconnectThread.start();
        }
    }

    public State getState() {
        return state;
    }

    /**
     * Returns false when the listener is already registered.
     */
    public boolean addListener(StateListener listener) {
        return listeners.addIfAbsent(listener);
    }

    public boolean removeListener(StateListener listener) {
        return listeners.remove(listener);
    }

    public ListeningLogger getLog() {
        return log;
    }

    /**
     * Only checks that a socket exists; the actual send runs later on the executor in sendRequest,
     * which checks again since the socket may be dropped meanwhile. Sending proceeds even when
     * Control is disconnected, with a warning.
     */
    public void sendMessage(StompRequest message) {
        final boolean isConnected = Control.getInstance().isConnected();
        if (webSocket != null) {
            if (isConnected) {
                log.log(".sendMessage message=" + message);
            } else {
                log.warning(".sendMessage while Control is not connected; message=" + message);
            }
            runTask(() -> sendRequest(message));
        } else {
            log.err(".sendMessage: unable to sent message - null webSocket; state=" + state + "; isControlConnected=" + isConnected);
        }
    }

    /**
     * putIfAbsent keeps the first service registered under a name; a later one with the same name
     * is ignored. Its return is the previous value, so null means this service was added.
     */
    public void addService(BaseWebSocketService service) {
        final String name = service.getServiceName();
        if (Control.isGlobalPaused()) {
            log.log(".addServiceIfNeeded name=" + name + "; service=" + service);
        }
        final BaseWebSocketService newService = services.putIfAbsent(name, service);
        if (Control.isGlobalPaused()) {
            if (newService == null) {
                log.log(".addServiceIfNeeded service with name=" + name + " added");
            } else {
                log.log(".addServiceIfNeeded service with name=" + name + " already exist");
            }
        }
    }

    public BaseWebSocketService getService(String name) {
        return services.get(name);
    }

    /**
     * The executor is stopped first so no queued task runs against torn-down state. Listeners are
     * cleared before setState(DISCONNECTED), so this last change is not broadcast. Then the
     * reconnect thread is stopped and every service cleaned up and removed.
     */
    public void cleanup() {
        log.log(".cleanup state=" + state, true);
        if (executor != null) {
            synchronized (lock) {
                executor.shutdownNow();
                executor = null;
            }
        }
        listeners.clear();
        shutdownHttpClient();
        setState(State.DISCONNECTED);

        if (reconnectThread != null) {
            synchronized (ReconnectionThread.class) {
                // Checked again under the lock, since scheduleReconnect may have changed the field
                // after the outer check.
                if (reconnectThread != null) {
                    reconnectThread.stopThread();
                    reconnectThread = null;
                }
            }
        }

        for (BaseWebSocketService service : services.values()) {
            service.cleanup();
        }
        services.clear();
    }

    /**
     * The field is cleared before cancel, so the same socket is never cancelled twice through here
     * and sendRequest sees null at once. Returns false when there was no socket.
     */
    public boolean dropConnection() {
        boolean result = true;
        final WebSocket webSocket = this.webSocket;
        this.webSocket = null;
        if (webSocket != null) {
            log.log(".dropConnection() cancelling webSocket; state=" + state + "...", true);
            webSocket.cancel();
        } else {
            result = false;
            log.log(".dropConnection() do nothing: state=" + state + "; webSocket already null", true);
        }
        return result;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    /**
     * True as soon as any one service reports active commands; false for an empty map.
     */
    public final boolean hasActiveCommands() {
        for (BaseWebSocketService service : services.values()) {
            if (service.hasActiveCommands()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Double-checked creation: the cheap unlocked check skips locking once the executor exists.
     */
    public final void ensureExecutor() {
        if (executor == null) {
            synchronized (lock) {
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor();
                }
            }
        }
    }

    /**
     * Passes the state as it is at the moment the listener is called.
     */
    public final void notifyListener(StateListener listener) {
        listener.onStateChanged(state);
    }

    /**
     * Runs on the executor. For CONNECT requests the socket's URL is recorded in session stats;
     * for other types the URL is null.
     */
    public final void sendRequest(final StompRequest request) {
        final WebSocket webSocket = this.webSocket;
        if (webSocket != null) {
            final String frame = request.toFrame();
            log.log(".sendMessage str=" + frame);
            webSocket.send(frame);
            StompRequest.RequestType type = request.getRequestType();
            String url = type == StompRequest.RequestType.CONNECT ? webSocket.request().url().toString() : null;
            Control.getInstance().ensureSessionStats().sendWebSocketMessage(url, type.getName(), request.getTarget());
        } else {
            log.warning(".sendMessage ignored, webSocket is null; state=" + state + "; isControlConnected=" + Control.getInstance().isConnected() + "; message=" + request);
        }
    }

    /**
     * Called synchronously from setState on whichever thread changed the state.
     */
    public interface StateListener {
        void onStateChanged(State state);
    }

    /**
     * One-shot delayed reconnect: sleeps reconnectTimeout as read when run starts, then calls
     * startConnecting if not stopped and Control is connected. stopThread's interrupt ends the
     * sleep with InterruptedException, which is only logged.
     */
    public class ReconnectionThread extends Thread {
        public boolean active = true;

        public ReconnectionThread() {
            super("WsSocketReconnectionThread-" + threadCounter.getAndIncrement());

            if (Control.isGlobalPaused()) {
                log.log(" " + getName() + " created");
            }
        }

        /**
         * Repeat calls do nothing, so the thread is interrupted at most once.
         */
        public void stopThread() {
            log.log(" " + getName() + " stopThread() active=" + active);
            if (active) {
                active = false;
                interrupt();
            }
        }

        @Override
        public void run() {
            try {
                log.log(" " + getName() + " run()  sleep " + reconnectTimeout + "ms...", true);
                sleep(reconnectTimeout);
                if (active) {
                    if (Control.getInstance().isConnected()) {
                        startConnecting();
                    } else {
                        log.log(" do nothing - Control is not connected", true);
                    }
                } else {
                    log.log(" do nothing - WsSocketReconnectionThread is inactive", true);
                }
                // Marks the thread finished, so a later stopThread won't interrupt it.
                active = false;
            } catch (InterruptedException e) {
                log.err(" " + getName() + " interrupted");
            }
        }
    }

    public class OkWebSocketListener extends WebSocketListener {
        /**
         * Set from connectAttempt when openWebSocket creates the listener.
         */
        private final int attempt = connectAttempt;

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            log.log("IntOkHttpWebSocketListener.onClosed: code=" + code + "; reason=" + reason + "; state=" + state, true);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            log.log("IntOkHttpWebSocketListener.onClosing: code=" + code + "; reason=" + reason + "; state=" + state, true);
            // Answers the server's close with normal closure code 1000; neither onClosing nor
            // onClosed schedules a reconnect.
            webSocket.close(1000, null);
        }

        /**
         * A ProtocolException carrying a 401 response marks the token for renewal. Only a failure
         * of the current attempt moves to ERROR and queues onSocketDisconnected; stale ones are
         * just logged. Error stats are sent in either case.
         */
        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if (t instanceof SocketException) {
                log.log("IntOkHttpWebSocketListener.onFailure: response=" + response + "; t=" + t, true);
            } else if (t instanceof ProtocolException) {
                log.log("IntOkHttpWebSocketListener.onFailure: response=" + response + "; t=" + t, true);
                if (response != null && response.code() == 401) {
                    log.log("401 Unauthorized response; will renew sso Token on reconnect", true);
                    WebSocketConnection.this.renewToken = true;
                }
            } else {
                log.err("IntOkHttpWebSocketListener.onFailure: response=" + response + "; t=" + t, t);
            }

            if (attempt == connectAttempt) {
                failWithError(ErrorType.SOCKET);
                // Skipped after cleanup has removed the executor, where runTask would only log an
                // error.
                if (WebSocketConnection.this.executor != null) {
                    runTask(WebSocketConnection.this::onSocketDisconnected);
                }
            } else {
                log.log("IntOkHttpWebSocketListener.onFailure: belongs to an earlier connection attempt; state=" + state, true);
            }

            // Details prefer the response's status message and fall back to the throwable's
            // message when it is null or empty.
            final String response_body = (response == null) ? null : response.message();
            final String details = CoreUtils.isEmpty(response_body) ? t.getMessage() : response_body;
            Control.getInstance().ensureSessionStats().sendWebSocketError(webSocket.request().url().toString(),
                    (response != null) ? Integer.toString(response.code()) : null, details);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            log.log("IntOkHttpWebSocketListener.onMessage: text=" + text);
            // Posted to the single-thread executor, so frames are handled in arrival order off
            // OkHttp's thread.
            runTask(() -> handleMessage(text));
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            if (Control.isGlobalPaused()) {
                log.log("IntOkHttpWebSocketListener.onOpen: ");
                log.log(" webSocket=" + webSocket);
                log.log(" response=" + response);
            }
            // The CONNECTED state change runs on the executor, in order with the other connection
            // tasks.
            runTask(WebSocketConnection.this::onSocketConnected);
        }

        public final void handleMessage(String message) {
            onSocketMessage(message);
        }
    }
}
