/*
 * Runs a one-shot probe of a host and reports the reply as properties. connect() replaces any
 * running CheckThread with a new one aimed at a plain, non-SSL port. That thread opens a
 * connection, writes a fixed four-letter request, reads until end of stream, and passes the text
 * to sendResponse. sendResponse parses the text, hands it to the thread's callback, and then
 * disconnect clears the shared currentCheck slot under lock. A 10-second delayed task closes a
 * check that is still running and calls onClosed; on an exception the callback gets an empty
 * property set instead.
 */
package app.misc;

import app.webapp.ParsedProperties;
import threads.BaseWorkerThread;
import com.connection.connect.ConnectionParams;
import com.connection.connect.MessageBuffer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import utils.DelayedTask;
import utils.MessageUtils;

public class MiscUrls {
    public interface  MiscUrlsCallback {
        void onResponse(Map properties);
        void onClosed();
        void onConnected();
    }
    /**
     * The check in progress, or null. It is replaced under lock in connect, and disconnect clears
     * it only while it still refers to the thread being disconnected.
     */
    public CheckThread currentCheck;

    public static MiscUrls instance = new MiscUrls();
    /**
     * Guards currentCheck.
     */
    public final Object lock = new Object();

    public static MiscUrls getInstance() {
        return instance;
    }

    public static void logDebug(String text) {
        logInfo(text);
    }

    public static void logInfo(String text) {
        MessageUtils.logWithFlag("MiscUrls: " + text, true);
    }
    public static void logError(String text, Throwable ex) {
        MessageUtils.logErrorWithCause(text, ex);
    }

    public static void logFailure(String text, Throwable ex) {
        logError(text, ex);
    }

    /**
     * A running check is cancelled, and its callback gets onClosed when callCallback is true. A
     * finished or null check is only removed from the slot. The identity test keeps a newer check,
     * installed in the meantime, from being dropped. connect calls this while already holding
     * lock, which works because Java monitors are reentrant.
     */
    public final void disconnect(CheckThread current, boolean callCallback) {
        if ((current != null) && current.isRunning()) {
            current.cancel();
            if (callCallback) {
                if (current.getCallback() != null) {
                    current.getCallback().onClosed();
                }
            }
        }

        synchronized (lock) {
            if (currentCheck == current) {
                currentCheck = null;
            }
        }
    }

    public static void closeConnection(MiscUrls urls, CheckThread current, boolean callCallback) {
       urls.disconnect(current, callCallback);
    }

    /**
     * Splits the response into lines at "\n" and parses them with the trimming parser. It then
     * disconnects with false, because the callback has already had its answer. When called from
     * the check thread itself, that thread is still running, so disconnect cancels it before
     * doWork breaks out of its loop.
     */
    public final void sendResponse(String response,  CheckThread current) {
        ParsedProperties properties = new ParsedProperties() {
            @Override
            public String getSeparator() {
                return "\n";
            }

            @Override
            public PropertyParser getParser() {
                return ParsedProperties.trimmingParser;
            }
        };

        properties.load(response);
        MiscUrlsCallback currentCallback = current.getCallback();
        if (currentCallback != null) {
            currentCallback.onResponse(properties);
        }

        disconnect(current, false);
    }

    public static void forwardResponse(MiscUrls urls, String response, CheckThread current) {
        urls.sendResponse(response, current);
    }

    /**
     * An inner class, so its timeout task and its results go through the enclosing instance's slot
     * and lock.
     */
    public class CheckThread extends BaseWorkerThread {
        public final ConnectionParams params;
        public final MiscUrlsCallback callback;
        /**
         * The timeout task armed in doWork. cancelTimeout sets it to null before cancelling it.
         */
        public DelayedTask disconnectTimer;

        public CheckThread(ConnectionParams connectionParams, MiscUrlsCallback cb) {
            super("MiscUrlsConnectionThread");
            params = connectionParams;
            callback = cb;
        }

        @Override
        public void doWork() {
            if (!isRunning()) {
                return;
            }
            // After 10000 ms, if the thread is still running, the check is closed and the callback
            // gets onClosed.
            disconnectTimer = DelayedTask.schedule("ConmanSslChecker disconnect", 10000L, new Runnable() {
                @Override
                public void run() {
                    if (isRunning()) {
                        logDebug("Disconnecting by timeout!");
                        closeConnection(MiscUrls.this,CheckThread.this, true);
                    }
                }
            });
            ConnectMessage message = null;
            OutputStream outputStream = null;
            InputStream inputStream = null;
            byte[] buffer = new byte[1024];

            // isRunning is checked after each blocking step, so a check that is no longer running
            // stops without forwarding a response.
            try {
                if (isRunning()) {
                    message = ConnectMessage.fromConnection(params);
                    logDebug("Connecting to " + params);
                    message.open();
                    if (!isRunning()) {
                        return;
                    }
                    byte[] buf = "MMMM".getBytes();
                    outputStream = message.getOutputStream();
                    outputStream.write(buf, 0 , buf.length);
                    outputStream.flush();
                    if (!isRunning()) {
                        return;
                    }
                    MessageBuffer in = new MessageBuffer(new byte[1024], 0);
                    inputStream = message.getInputStream();
                    // Reads in chunks of up to 1024 bytes and appends each chunk until read
                    // returns -1 at end of stream. Only then is the timeout cancelled and the
                    // whole buffer forwarded. A read of 0 is appended and the loop goes on.
                    while (true) {
                        if (!isRunning()) {
                            return;
                        }
                        int recv = inputStream.read(buffer, 0, 1024);
                        if (recv > -1) {
                            in.append(buffer, recv);
                        }
                        if (recv > -1) {
                            continue;
                        }
                        if (!isRunning()) {
                            return;
                        }
                        cancelTimeout();
                        if (!isRunning()) {
                            return;
                        }
                        int length = in.getLength();
                        logDebug("readed " + length +" bytes");
                        // Decodes the bytes with the platform default charset.
                        String data = new String(in.getData(), 0, length);
                        logDebug("readed " + data);
                        forwardResponse(MiscUrls.this, data, this);
                        break;
                    }
                }
            } catch (Exception ex) {
                // The callback gets an empty property set rather than no answer. The check is then
                // removed without onClosed.
                logFailure("Exception during Misc Urls check: " + ex, ex);
                if (isRunning() && (callback != null)) {
                    ParsedProperties response = new ParsedProperties();
                    callback.onResponse(response);
                }
                closeConnection(MiscUrls.this, this, false);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        logFailure("inputStreamCloseFailed", e);
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        logFailure("outputStreamCloseFailed", e);
                    }
                }
                if (message != null) {
                    try {
                        message.close();
                    } catch (IOException e) {
                        logFailure("SocketCloseFailed", e);
                    }
                }
            }
        }

        public MiscUrlsCallback getCallback() {
            return callback;
        }

        /**
         * Interrupts the thread and cancels the timeout. Any exception is logged rather than
         * thrown.
         */
        public void cancel() {
            try {
                interrupt();
                cancelTimeout();
            } catch (Exception ex) {
                logFailure("Failed to interrupt!", ex);
            }
        }

        public void cancelTimeout() {
            DelayedTask currentTimer = this.disconnectTimer;
            this.disconnectTimer = null;
            if (currentTimer != null) currentTimer.cancel();
        }
    }

    /**
     * Port 4001 is mapped to 4000 and any other port is used as is; for example, 443 stays 443.
     * The old check is disconnected with onClosed and the new one stored in a single lock block,
     * so two concurrent calls cannot both leave their thread installed. start() runs outside the
     * lock.
     */
    public void connect(ConnectionParams params, MiscUrlsCallback mCallback) {
        MessageUtils.logDebug("checkConmanSslStatus() connectionParams=" +params);
        int port = params.getPort();
        // the check goes over the plain port, not the SSL one
        int tcpPort = port == 4001 ? 4000 : port;
        ConnectionParams nonSSLParams = new ConnectionParams("", params.getHost(),
                tcpPort, false, false);
        MessageUtils.logDebug(" nonSSLParams=" + nonSSLParams);
        CheckThread currentThread;
        synchronized (lock) {
            disconnect(currentCheck, true);
            currentCheck = new CheckThread(nonSSLParams, mCallback);
            currentThread = currentCheck;
        }
        logInfo("Connect and request MiscUrls support");
        currentThread.start();
   }


}
