/*
 * Runs one client connection. connect starts a ConnectionThread that repeatedly opens a
 * SocketTransport, attaches its streams and starts a StreamReader. The thread then polls until
 * auth finishes or the AuthTimeoutMonitor reports a timeout, and retries with delays from a
 * ConnectionController. sendMessage encodes secure-connect messages through the dispatcher's
 * crypto context and hands them to a lazily started SendQueue. disconnect, destroy and pause tear
 * down the reader, writer, streams, transport and dispatcher; a CompletionCallback collects one
 * flag bit per stopped part and runs its action once the bits it needs are in.
 */
package com.connection.connect;

import com.connection.jauthentication.crypt.CryptoContext;
import protocol.EncodedMessage;
import protocol.EncryptedMessage;
import text.AppLog;
import text.FlagSet;
import text.Logger;
import text.Timer2;
import utils.MessageUtils;
import worker.WorkerThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public abstract class Connection
{
    /**
     * Reconnect waits used by waitBeforeReconnect when reconnecting is declined: one second for
     * the first retries, five seconds after.
     */
    public static final long oneSecondMillis = TimeUnit.SECONDS.toMillis(1);
    public static final long fiveSecondsMillis = TimeUnit.SECONDS.toMillis(5);

    public ConnectionThread  connectionThread;
    /**
     * Timeout counter from the connection start until auth finished
     */
    public final AuthTimeoutMonitor authMonitor;
    private final SessionTracker tracker = new SessionTracker();
    private final OrderManager orderManager = new OrderManager();

    public SocketTransport wrapper;
    public InputStream inputStream;
    public OutputStream outputStream;
    public StreamReader streamReader;
    /**
     * Created on the first send while connected and cleared by stopWriter, so the next send after
     * a stop starts a new one.
     */
    public SendQueue writer;
    /**
     * Shared buffer passed to every dispatcher this connection creates, including replacements
     * made by startDispatcher.
     */
    public final MessageBuffer queue;

    public ConnectionParams settings;

    /**
     * Taken from the static counter at construction, so ids follow creation order starting at 0.
     */
    public final long connectionId = connectionCount++;

    public static long connectionCount = 0;

    public String host;

    /**
     * Guards connected, the streams, writer, wrapper, streamReader, listener and the dispatcher
     * swap; the close helpers take and clear a reference under it and close outside it.
     */
    public final Object lock = new Object();

    public ConnectionHandler listener;

    public MessageDispatcher dispatcher;
    public final Logger log;
    public volatile boolean dispatching; // allows the dispatcher to run
    /**
     * Set by attachStreams and cleared by disconnectInternal; sendBytes and sendMessage only write
     * while it is true.
     */
    public boolean connected;
    /**
     * Incremented for each dispatcher created and passed to newDispatcher.
     */
    public long sessionCounter = 0;
    /**
     * Once true, disconnectInternal returns early and the connection thread stops at its next
     * destroyed check.
     */
    public volatile boolean destroyed;

    /**
     * Shared by all connections; when enabled, it times the message body fetch in sendMessage.
     */
    public static final Timer2 cryptLog = new Timer2("Connection - encrypt: ", false);

    /**
     * Collects completion flag bits from the parts being stopped: interruptConnectionThread adds
     * 1, destroy adds 2, interruptStreamReader adds 4 and interruptDispatcher adds 8.
     */
    public static class CompletionCallback extends FlagSet
    {
        public static final CompletionCallback NONE = new CompletionCallback(null);

        public Runnable action;
        /**
         * Flag mask the action waits for; the default 15 is 1 | 2 | 4 | 8, one bit for each part
         * destroy stops.
         */
        public long delayMillis = 15;

        public CompletionCallback (Runnable action)
        {
            this.action = action;
        }

        public CompletionCallback (Runnable action, long delayMillis)
        {
            this (action);
            this.delayMillis = delayMillis;
        }

        /**
         * Whether the callback is a real one, neither null nor NONE
         */
        public static boolean hasCallback (CompletionCallback callback)
        {
            return callback != null && callback != CompletionCallback.NONE;
        }

        @Override
        public void addFlags (long flags)
        {
            super.addFlags(flags);
            runAction();
        }

        /**
         * The action is taken and nulled under the lock, so concurrent addFlags calls run it at
         * most once, and it runs after the lock is released.
         */
        public final void runAction()
        {
            Runnable runnable = null;
            synchronized (getLock())
            {
                if (hasFlags(delayMillis) && action != null)
                {
                    runnable = action;
                    action = null;
                }
            }

            if (runnable != null)
            {
                runnable.run();
            }
        }
    }

    /**
     * No-op callback given to each StreamReader.
     */
    public final static Callback emptyCallback = new Callback()
    {
        @Override
        public void call()
        {
        }
    };

    /**
     * connection is the previous connection, whose dispatcher becomes the new dispatcher's peer,
     * and it may be null. createAuthMonitor and newDispatcher are subclass overrides called here,
     * so they run before the subclass's own field initializers. queue is created before
     * createDispatcher because it is passed to newDispatcher.
     */
    public Connection (ConnectionParams settings, Connection connection, Logger log)
    {
        this.settings = settings;
        this.log = log;
        
        this.connectionThread = new ConnectionThread();

        this.authMonitor = createAuthMonitor();
        this.queue = new MessageBuffer();

        this.dispatcher = createDispatcher(connection);
    }

    public abstract SocketTransport createWrapper();

    public String getStreamReaderPrefix()
    {
        return "SR-";
    }

    public abstract SendQueue createWriter();
    public abstract AuthTimeoutMonitor createAuthMonitor();
    public abstract MessageDispatcher newDispatcher (long connectionId, long sessionCounter, MessageBuffer queue, ConnectionParams settings);

    public abstract ConnectionController createReconnectPolicy();

    public AuthTimeoutMonitor getAuthMonitor()
    {
        return authMonitor;
    }

    /** The login state and last user activity of this connection's session. */
    public SessionTracker getTracker()
    {
        return tracker;
    }

    /** The order permission of this connection's session (read-only choice). */
    public OrderManager getOrderManager()
    {
        return orderManager;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost (String host)
    {
        this.host = host;
    }

    /**
     * Writes and flushes under lock and returns true only when that succeeds. A write failure
     * leads to sendLogout with the error text, and a call while not connected leads to a
     * hidden-failure disconnect; both happen after the lock is released and return false.
     * logMessage is logged only when secure is true.
     */
    public boolean sendBytes (byte[] bytes, String logMessage, boolean secure)
    {
        String errorMessage = null;
        final boolean isConnected;

        synchronized (lock)
        {
            isConnected = connected && outputStream != null;
            if (isConnected)
            {
                try
                {
                    outputStream.write (bytes);
                    outputStream.flush ();
                    if (secure)
                    {
                        if (MessageUtils.debugMode)
                        {
                            logMessage = MessageUtils.formatLogMessage (logMessage);
                        }
                        log.log (logMessage, true);
                    }
                    return true;
                }
                catch (Exception e)
                {
                    errorMessage = AppLog.describeError (e);
                    log.err ("unable to send message: " + errorMessage, e);
                }
            }
        }

        if (null != errorMessage)
        {
            sendLogout (errorMessage);
        }
        else if (!isConnected)
        {
            String err = "Unable send bytes - not connected";
            log.err (err + " (connected=" + String.valueOf (connected) + ", destroyed=" + String.valueOf (destroyed) + ")");
            disconnect (CommunicationFailure.createHidden (null, err));
        }

        return false;
    }

    public void sendMessage (OutboundMessage message)
    {
        OutboundMessage sent = null;
        ConnectionParams settings = getSettings();
        // With secure connect, a silent message becomes an EncodedMessage and a binary one an
        // EncryptedMessage, both encoded by the crypto context, while other messages pass through
        // unchanged. Without a crypto context, a silent or binary message breaks the connect and
        // is dropped.
        if (settings.isSecureConnect())
        {
            CryptoContext ctx = dispatcher.getSecureChannel().getCryptoContext();

            boolean isSilentMessage = message.isSilent();
            boolean isBinary = message.isBinary();

            if (ctx == null && (isBinary || isSilentMessage))
            {
                log.err ("sendMessage when Secure Connect isn't ready or in progress, breaking connect.");
                dispatcher.breakConnect();
                return;
            }
            else if (isSilentMessage)
            {
                String body = message.getBody();
                String encoded = ctx.encode(body);
                String encryptionHeader = message.needsEncryption() ? message.encrypt (body) : null;
                message = new EncodedMessage (encoded, encryptionHeader);
            }
            else if (isBinary)
            {
                // Only the getBody call is timed.
                if (cryptLog.enabled)
                {
                    cryptLog.start();
                }

                String body = message.getBody();

                if (cryptLog.enabled)
                {
                    cryptLog.stop();
                }

                if (cryptLog.enabled)
                {
                    log.log (cryptLog.summary(), true);
                }

                String encoded = ctx.encode(body);
                String encryptionHeader = message.needsEncryption() ? message.encrypt (body) : null;
                message = new EncryptedMessage (encoded, encryptionHeader);
            }
        }
        else if (message.isBinary() && settings.isSsl())
        {
            // Without secure connect, binary messages are marked secure when the settings use SSL.
            message.setSecure (true);
        }

        SendQueue writer;
        // writeMessage runs under lock and enqueueing happens after the lock is released; both are
        // skipped when not connected.
        synchronized (lock)
        {
            if (connected)
            {
                // The writer is started lazily on the first connected send after construction or
                // after stopWriter.
                if (this.writer == null)
                {
                    this.writer = createWriter();
                    this.writer.start();
                }
                writeMessage (message);
                writer = this.writer;
                sent = message;
            }
            else
            {
                if (log.extLogEnabled())
                {
                    log.log ("unable to send message: not connected; " + String.valueOf (message));
                }
                writer = null;
            }
        }

        if (sent != null && writer != null)
        {
            writer.enqueue (message);
        }
    }

    public ConnectionParams getSettings()
    {
        return this.settings;
    }

    /** The message dispatcher of this connection (the app's dispatcher, which newDispatcher makes). */
    public app.misc.Dispatcher getDispatcher()
    {
        // Throws ClassCastException if newDispatcher produced another dispatcher type.
        return (app.misc.Dispatcher) dispatcher;
    }

    /** The watchdog of the time from connect to auth finish (paused while the user is prompted). */
    public AuthTimeoutMonitor getTimeoutWatchdog()
    {
        return authMonitor;
    }

    /**
     * The network went away: the listener is told of the failure with the reason while the
     * connection is kept (not destroyed), so its reconnect policy can take over.
     */
    public void onNetworkLost (String reason)
    {
        disconnectInternal (newReason (reason), false);
    }

    public MessageDispatcher getActiveDispatcher()
    {
        // Returns null until startDispatcher has set dispatching, so callers can tell whether
        // dispatching is allowed.
        return dispatching ? dispatcher : null;
    }

    public void startDispatcher()
    {
        synchronized (lock)
        {
            log.log ("Connection [" + connectionId + "] starting dispatcher", true);
            MessageDispatcher dispatcher = this.dispatcher;
            // A dispatcher that already ran and is dead or stopped gets replaced;
            // createDispatcher(this) links the new one to the old one as its peer.
            if (dispatching && dispatcher != null)
            {
                if (!dispatcher.isAlive () || !dispatcher.isRunning())
                {
                    dispatcher = createDispatcher(this);
                    this.dispatcher = dispatcher;
                }
            }
            dispatching = true;

            // startReader is called only when the dispatcher is neither alive nor running, so a
            // live dispatcher is not started twice.
            if (!dispatcher.isAlive () && !dispatcher.isRunning())
            {
                dispatcher.startReader();
            }
        }
    }

    public final MessageDispatcher createDispatcher (Connection connection)
    {
        // Each call consumes the next session counter value.
        MessageDispatcher newDispatcher = newDispatcher(connectionId, sessionCounter++, queue, settings);

        MessageDispatcher prevDispatcher = connection == null ? null : connection.dispatcher;
        if (prevDispatcher != null)
        {
            newDispatcher.attachPeer (prevDispatcher);
        }

        return newDispatcher;
    }

    /** The connection most recently started; the one a user session's disconnect() ends. */
    public static volatile Connection active;

    /** Disconnects the active connection, if any, with the given reason. */
    public static void disconnectActive (String reason)
    {
        // Read once into a local, so a concurrent change of active cannot swap the connection
        // between the null check and the call.
        Connection connection = active;
        if (connection != null)
        {
            connection.disconnect (connection.newReason (reason));
        }
    }

    public void connect (ConnectionHandler listener)
    {
        synchronized (lock)
        {
            // active is set before the thread starts, so disconnectActive can reach this
            // connection during the first connect attempt.
            active = this;
            this.listener = listener;
            dispatcher.setListener (listener);
            connectionThread.start();
        }
    }

    public String getThreadNamePrefix()
    {
        return "CT-";
    }

    public abstract boolean shouldReconnect();

    public abstract boolean isFlushPending();

    public abstract void onConnecting (ConnectionController controller);
    public abstract void onBackoff (int retryCount, ConnectionController controller, long delayMillis);
    public abstract void onConnected (SocketTransport wrapper);

    public abstract void writeMessage (OutboundMessage message);

    /**
     * Worker thread that does the connecting and reconnecting; its runLoop ends once auth
     * finishes, the connection is destroyed, reconnecting is declined, or the thread stops
     * running.
     */
    public class ConnectionThread extends WorkerThread
    {
        /**
         * Set true when auth finishes; isHandshakeInProgress reads it.
         */
        public volatile boolean stopped;
        public ConnectionThread()
        {
            super (Connection.this.getThreadNamePrefix() + Long.toString (Connection.this.getConnectionId()));
        }

        /**
         * The connection loop.
         */
        @Override
        public void runLoop()
        {
            if (log.extLogEnabled()) log.log ("Connection thread started");
            ConnectionController controller = createReconnectPolicy();
            int retryCount = 0;
            while (isAlive() && isRunning())
            {
                CommunicationFailure failure = null;
                boolean finishConnection = false;
                // Evaluated once per attempt and used both for the backoff choice and for the exit
                // below.
                boolean shouldReconnect = shouldReconnect();
                if (shouldReconnect)
                {
                    controller.onStop();
                }

                try
                {
                    // An interrupt during the wait ends the loop either way: with reconnecting
                    // wanted it breaks here, otherwise the block below breaks.
                    waitBeforeReconnect (controller, shouldReconnect);
                }
                catch (InterruptedException e)
                {
                    log.log ("Interruped while sleeping between reconnect attempt", true);
                    if (shouldReconnect)
                    {
                        break;
                    }
                }

                // When reconnecting is declined, the policy is stopped and, unless
                // isListenerClosing holds, the connection is destroyed with the coverage failure.
                if (!shouldReconnect)
                {
                    controller.stop();
                    failure = createInsufficientCoverageReason();
                    if (!isListenerClosing())
                    {
                        disconnect(failure);
                    }
                    break;
                }

                String endPoint = getSettings().toString();
                try
                {
                    log.log ("Start connect to " + endPoint, true);
                    SocketTransport transport = getWrapper();
                    // destroyed is checked before opening, after opening and after attaching the
                    // streams, and the later two checks close the transport, so a destroy during
                    // connect stops the attempt.
                    if (isDestroyed())
                    {
                        if (log.extLogEnabled()) log.log ("Connection already destroyed (socket not opened)");
                        break;
                    }

                    stopped = false;
                    controller.resetCounters();

                    onConnecting (controller);

                    transport.open();
                    if (destroyed)
                    {
                        if (AppLog.isExtLogEnabled()) AppLog.logForced ("Connection already destroyed (socket opened)");
                        closeWrapper();
                        break;
                    }

                    attachStreams (transport, endPoint);

                    if (destroyed)
                    {
                        if (AppLog.isExtLogEnabled()) AppLog.logForced ("Connection already destroyed (connection init)");
                        closeWrapper();
                        break;
                    }

                    // Reader name example: prefix SR-, id 3 and the third attempt (retryCount 2)
                    // give SR-3-2.
                    String prefix = getStreamReaderPrefix() + Long.toString (getConnectionId()) + "-" + retryCount;
                    streamReader = new StreamReader (prefix, Connection.this, inputStream, emptyCallback, log);
                    streamReader.start();

                    if (log.extLogEnabled()) log.log ("StreamReader STARTED: " + prefix);
                    onConnected (transport);
                    ConnectionHandler listener = Connection.this.listener;
                    if (!isDestroyed())
                    {
                        if (listener != null)
                        {
                            listener.onWait (getConnectionId(), getSettings().isSecureConnect());
                        }
                    }
                    // A source-2 activation schedules no fuse; the loop below polls isTimedOut
                    // once a second.
                    getAuthMonitor().activate();
                    try
                    {
                        while (isAlive() && isRunning() && !getAuthMonitor().isTimedOut() && !isAuthFinished())
                        {
                            Thread.sleep(1000);
                        }
                        // With auth done the thread ends, while the reader and writer keep serving
                        // the connection.
                        if (isAuthFinished())
                        {
                            stopped = true;
                            break;
                        }
                        if (destroyed)
                        {
                            if (log.extLogEnabled()) log.log ("Auth not finished, connection already destroyed");
                            break;
                        }
                        else
                        {
                            // The timeout becomes the failure passed to disconnectInternal below,
                            // and the monitor is cleared for the next attempt.
                            failure = newAuthTimeoutReason();
                            getAuthMonitor().deactivate();

                            if (log.extLogEnabled()) log.log (failure.toString());
                        }
                        // If we get here, auth not finished, fall thru to reconnect
                    }
                    catch (InterruptedException e)
                    {
                        failure = newReason (("ConnectionThread interrupted while waiting auth finish : " + e));
                        if (log.extLogEnabled()) log.log (failure.toString());
                    }
                }

                catch (InterruptedIOException e)
                {
                    // InterruptedIOException is a subclass of IOException, so it must be caught
                    // first to be reported as a socket timeout.
                    failure = newReason ("Socket timeout: " + endPoint + ": " + e.getMessage());
                    String msg = failure.toString();
                    log.err (msg);
                    logToListener (msg);
                }
                catch (IOException e)
                {
                    // Only a FinishConnectionException makes the disconnect below destroy the
                    // connection; other I/O errors keep it for a retry.
                    finishConnection = (e instanceof FinishConnectionException);
                    failure = newReason ("Error on connecting to (finishConnection=" + finishConnection + ") " + endPoint + " - " + AppLog.describeError (e));
                    String msg = failure.toString();
                    log.err (msg);
                    logToListener (msg);
                }

                if (!isAlive() || !isRunning())
                {
                    log.log ("connection thread is interrupted - dont try to reconnect anymore", true);
                    break;
                }

                if (failure != null)
                {
                    // With finishConnection false, this runs notifyDisconnected on this thread,
                    // closing the streams and transport and informing the listener before the next
                    // attempt.
                    disconnectInternal (failure, finishConnection);
                }

                if (isAlive() && isRunning())
                {
                    // Unless the settings are redirected, the next attempt uses the policy's
                    // current parameters; clearing wrapper makes getWrapper build a new transport.
                    if (!getSettings().isRedirected())
                    {
                        settings = controller.currentParams();
                    }
                    wrapper = null;
                }

                retryCount++;
            }

            if (log.extLogEnabled()) log.log ("Connection thread finished");
        }

        public boolean isStopped()
        {
            return stopped;
        }

        public final void attachStreams (SocketTransport wrapper, String endPoint) throws IOException
        {
            logToListener ("ConnectionWrapper OK: " + String.valueOf (wrapper));
            inputStream = wrapper.getInputStream ();
            logToListener ("inputStream OK: " + String.valueOf (inputStream));
            outputStream = wrapper.getOutputStream ();
            logToListener ("outputStream OK: " + String.valueOf (outputStream));
            // From here on, sendBytes and sendMessage accept data.
            connected = true;
            log.log ("Connected to " + endPoint, true);
        }

        /**
         * Example: with reconnecting declined, retry count 2 waits 1000 ms and retry count 5 waits
         * 5000 ms; with reconnecting wanted, the policy's getDelay is used. onBackoff is reported
         * only for a positive delay.
         */
        public final void waitBeforeReconnect (ConnectionController controller, boolean shouldReconnect) throws InterruptedException
        {
            final long delay;
            final int retryCount = controller.getRetryCount();
            if (shouldReconnect)
            {
                delay = controller.getDelay();
            }
            else if (retryCount <= 3)
            {
                delay = oneSecondMillis;
            }
            else
            {
                delay = fiveSecondsMillis;
            }

            if (delay > 0)
            {
                onBackoff (retryCount, controller, delay);
                Thread.sleep (delay);
            }
        }
    }

    public final CommunicationFailure newReason (String reason)
    {
        ConnectionParams settings = getSettings();
        boolean isDuringHandshake = settings.isRedirected ();
        // Redirected settings give failure type 4, all others type 5.
        int type = isDuringHandshake ? 4 : 5;
        return CommunicationFailure.createShown (getSettings (), reason, type, getLabel());
    }

    public final CommunicationFailure newAuthTimeoutReason()
    {
        return new CommunicationFailure (getSettings (), getLabel(), "Auth not finished in allowed time", 2, true, true);
    }

    public CommunicationFailure createInsufficientCoverageReason()
    {
        return new CommunicationFailure (getSettings (), getRemoteName(), "Not sufficient coverage", 1, true, true);
    }

    public MessageBuffer getQueue()
    {
        return queue;
    }

    public long getConnectionId()
    {
        return connectionId;
    }

    public abstract String getLabel();

    public abstract String getRemoteName();

    /**
     * Stops the connection thread, reader and writer, closes both streams, stops the dispatcher
     * and cancels the auth fuse. destroyed is set first, so the thread's checks and
     * disconnectInternal stop early. Bit 2 is added in finally even if a step throws, and on a
     * repeat call all 15 bits are added up front.
     */
    public void destroy (CompletionCallback callback)
    {
        if (destroyed)
        {
            AppLog.logBookmarked ("Connection already destroyed [" + connectionId + "]. Ignoring duplicate destroy call", true);
            if (callback != null)
            {
                callback.addFlags (15L);
            }
        }

        try
        {
            log.log ("Connection destroyed [" + Long.toString (connectionId) + "]", true);

            destroyed = true;

            interruptConnectionThread (callback);
            interruptStreamReader (callback);
            stopWriter();

            closeInputStream();
            closeOutputStream();

            interruptDispatcher (callback);

            AuthTimeoutMonitor authMonitor = this.authMonitor;
            authMonitor.cancelFuse();
        }
        finally
        {
            if (callback != null)
            {
                callback.addFlags (2L);
            }
        }
    }

    /**
     * The writer reference is taken and cleared under lock, so the next send creates a new writer.
     */
    public final void stopWriter()
    {
        final SendQueue writer;
        synchronized (lock)
        {
            writer = this.writer;
            this.writer = null;
        }

        if (writer != null && writer.isAlive())
        {
            // With a flush pending, the writer is asked to stop and this thread waits up to 2000
            // ms on this connection's monitor; otherwise the writer is interrupted at once.
            if (isFlushPending())
            {
                writer.requestStop();
                try
                {
                    // wait needs this object's monitor, so it is taken here for the wait.
                    synchronized (this)
                    {
                        wait (2000);
                    }
                }
                catch (InterruptedException e)
                {
                    log.log ("Wait on flush and die interrupted", true);
                }
                catch (IllegalMonitorStateException e)
                {
                    log.log ("Wait on flush: has no lock", true);
                }
            }
            else
            {
                writer.interrupt();
            }
        }
    }

    /**
     * Always destroys the connection; it synchronizes on this in addition to the lock taken
     * inside.
     */
    public synchronized void disconnect (CommunicationFailure failure)
    {
        disconnectInternal (failure, true);
    }

    /**
     * Does nothing once destroyed. Otherwise it clears the connected state and host under lock and
     * captures the listener and settings. With destroyConnection, the listener is detached,
     * destroyed is set, and notifyDisconnected waits for the connection thread's completion bit 1;
     * without it, notifyDisconnected runs at once on the calling thread.
     */
    public void disconnectInternal (CommunicationFailure failure, boolean destroyConnection)
    {
        ConnectionHandler l;
        ConnectionParams settings;
        synchronized (lock)
        {
            if (log.extLogEnabled()) log.log ("Connection.disconnect [" + Long.toString (connectionId) + "] [" + destroyConnection + "]" + failure);

            if (destroyed)
            {
                if (log.extLogEnabled ()) log.log ("Already destroyed");
                return;
            }

            l = this.listener;
            settings = this.settings;
            if (destroyConnection)
            {
                this.listener = null;
            }

            connected = false;
            host = null;
            if (destroyConnection)
            {
                destroyed = true;
            }
        }

        final ConnectionHandler listener = l;
        final ConnectionParams connectionParams = settings;
        final CommunicationFailure reason = failure;

        Runnable action = new Runnable()
        {
            @Override
            public void run()
            {
                runDisconnect(listener, connectionParams, reason);
            }
        };

        if (destroyConnection)
        {
            // Mask 1 means the action needs only the connection thread's bit; the dispatcher is
            // stopped with NONE, so it does not hold the action back.
            CompletionCallback callBack = new CompletionCallback (action, 1);
            interruptConnectionThread (callBack);
            interruptDispatcher (CompletionCallback.NONE);
        }
        else
        {
            action.run();
        }
    }

    public final void runDisconnect (ConnectionHandler listener, ConnectionParams settings, CommunicationFailure failure)
    {
        notifyDisconnected(listener, settings, failure);
    }

    public final void logToListener (String message)
    {
        ConnectionHandler listener = this.listener;
        if (!destroyed && listener != null)
        {
            listener.log (message);
        }
    }

    public final void closeInputStream()
    {
        InputStream stream;
        synchronized (lock)
        {
            stream = inputStream;
            inputStream = null;
        }

        if (stream != null)
        {
            try
            {
                stream.close ();
            }
            catch (Exception e)
            {
                log.err ("Error closing input stream - " + e, e);
            }
        }
    }

    public final void closeOutputStream()
    {
        OutputStream stream;
        synchronized (lock)
        {
            stream = outputStream;
            outputStream = null;
        }

        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (Exception e)
            {
                log.err ("Error closing output stream - " + e, e);
            }
        }
    }

    public final void notifyDisconnected (ConnectionHandler listener, ConnectionParams settings, CommunicationFailure failure)
    {
        // The reader, writer, streams and transport are torn down before the listener hears of the
        // failure.
        interruptStreamReader (CompletionCallback.NONE);
        stopWriter();
        closeInputStream();
        closeOutputStream();
        closeWrapper();

        // Only failures marked to notify reach the listener; missing params are filled with the
        // settings captured at disconnect.
        if (listener != null && failure.isNotify ())
        {
            if (failure.getParams () == null)
            {
                failure.setParams (settings);
            }
            listener.onFailure (failure, this);
        }
    }

    public boolean isConnected()
    {
        return this.connected;
    }

    public boolean isDestroyed()
    {
        return this.destroyed;
    }

    /**
     * True when a listener is set and its shouldReconnect returns true; several paths skip their
     * disconnect in that case.
     */
    public boolean isListenerClosing()
    {
        ConnectionHandler listener = this.listener;
        return listener != null && listener.shouldReconnect();
    }

    public abstract boolean isAuthFinished();

    /**
     * True while the connection thread has not recorded auth finish and the settings are
     * redirected.
     */
    public boolean isHandshakeInProgress()
    {
        boolean inProgress = false;
        synchronized (lock)
        {
            ConnectionThread thread = connectionThread;
            boolean isStopped = (thread != null && thread.isStopped());
            ConnectionParams settings = getSettings();
            boolean isRedirected = (settings != null && settings.isRedirected());

            inProgress = !isStopped && isRedirected;
        }
        return inProgress;
    }

    /**
     * Destroys the connection with a shown PAUSE failure of type 5.
     */
    public void pause()
    {
        disconnect (CommunicationFailure.createShown (getSettings (), "PAUSE", 5, getLabel()));
    }

    public static interface Callback
    {
        public void call();
    }

    /**
     * Registers a real callback with the thread under bit 1, or adds bit 1 directly when there is
     * no thread; the thread is interrupted only while it is alive.
     */
    public final void interruptConnectionThread (CompletionCallback callback)
    {
        ConnectionThread thread;
        synchronized (lock)
        {
            thread = this.connectionThread;
        }
        if (thread != null)
        {
            if (CompletionCallback.hasCallback (callback))
            {
                thread.addCompletion (callback, 1L);
            }
        }
        else
        {
            callback.addFlags (1L);
        }
        if (thread != null && thread.isAlive ())
        {
            if (log.extLogEnabled()) log.log("Interrupting connection thread");
            thread.interrupt();
        }
    }

    /**
     * Only a started dispatcher gets the callback, a stop request and an interrupt; otherwise bit
     * 8 is added at once, so a waiting callback is not held back.
     */
    public final void interruptDispatcher (CompletionCallback callback)
    {
        MessageDispatcher dispatcher = this.dispatcher;
        if (dispatcher != null && dispatching)
        {
            dispatcher.addCompletion (callback, 8L);
            dispatcher.requestStop();
            dispatcher.interrupt();
        }
        else if (callback != null)
        {
            callback.addFlags (8L);
        }
    }

    /**
     * Detaches the reader under lock so it is stopped only once; bit 4 reaches the callback
     * through the reader, or directly when there is no reader.
     */
    public final void interruptStreamReader (CompletionCallback callback)
    {
        StreamReader reader;
        synchronized (lock)
        {
            reader = this.streamReader;
            this.streamReader = null;
        }

        if (reader != null)
        {
            if (CompletionCallback.hasCallback (callback))
            {
                reader.addCompletion (callback, 4L);
            }

            if (reader.isAlive ())
            {
                if (log.extLogEnabled())
                {
                    log.log ("Started to interrupt StreamReader.");
                }
                reader.interrupt();
            }
        }
        else if (callback != null)
        {
            callback.addFlags (4L);
        }
    }

    /**
     * With a flush pending, the disconnect uses a type 0 failure; otherwise, unless
     * isListenerClosing holds, it uses a shown failure of type 4 during handshake and type 1
     * outside it.
     */
    public void sendLogout (String reason)
    {
        if (isFlushPending())
        {
            disconnect (new CommunicationFailure (getSettings (), reason, "Logout sent in progress", 0, false, true));
        }
        else if (!isListenerClosing())
        {
            disconnect (CommunicationFailure.createShown (getSettings (), reason, isHandshakeInProgress() ? 4 : 1, getLabel()));
        }
    }

    /**
     * Skipped while isListenerClosing holds; otherwise destroys the connection with a forced
     * failure of type 1.
     */
    public void sendCloseMessage (String error)
    {
        if (!isListenerClosing())
        {
            disconnect (CommunicationFailure.createForced (getSettings (), error, 1, getRemoteName()));
        }
    }

    /**
     * Takes and clears the transport under lock and closes it outside, logging rather than
     * throwing on failure.
     */
    public final void closeWrapper()
    {
        SocketTransport wrapper;
        synchronized (lock)
        {
            wrapper = this.wrapper;
            this.wrapper = null;
        }

        if (wrapper != null)
        {
            try
            {
                wrapper.close ();
            }
            catch (Exception e)
            {
                log.err ("Error closing connection wrapper - " + e, e);
            }
        }
    }

    public SocketTransport getCurrentWrapper()
    {
        return wrapper;
    }

    /** The socket transport in use (the current wrapper), or null. */
    public SocketTransport getTransport()
    {
        return wrapper;
    }

    /**
     * Creates the transport on first use; the connection thread clears it between attempts.
     */
    public final SocketTransport getWrapper()
    {
        if (wrapper == null)
        {
            wrapper = createWrapper();
        }
        return wrapper;
    }

    /**
     * Keeps the wrapped exception in its own field rather than as IOException's cause, so
     * getMessage and toString are overridden to include it. When it reaches the connection loop,
     * the disconnect destroys the connection.
     */
    public static class FinishConnectionException extends IOException
    {
        public FinishConnectionException (Exception exception)
        {
            this.cause = exception;
        }
        @Override
        public String getMessage()
        {
            return "FinishConnectionException: " + cause.getMessage();
        }
        @Override
        public String toString()
        {
            return "FinishConnectionException: " + cause.toString();
        }

        public final Exception cause;
    }
}
