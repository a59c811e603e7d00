package app.net;

import text.CoreUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import http.HttpConnection;

import utils.MessageUtils;

/**
 * Singleton class for asynchronous HTTP-requests processing.
 */
public class HttpRequester {

    /**
     * 15 seconds, which is 15000 ms, used for both connect and read by HttpConnection.
     */
    public static final int TIMEOUT_MS  = (int) TimeUnit.SECONDS.toMillis(15);
    public static final String CHARSET  = StandardCharsets.UTF_8.name();
    public static final HttpRequester INSTANCE = new HttpRequester();

    // Map linking request by URL to number of tries
    public Map<String, Integer> retryCounts = new ConcurrentHashMap<>();
    
    /**
     * Get the one and only instance of this class
     */
    public static HttpRequester getInstance() {
        return INSTANCE;
    }

    /**
     * Submits the HTTP-request to the given URL and calls the given {@code callback} when
     * request result is ready.
     *
     * @param context  Tag given back to the callback together with the response.
     * @param urlStr   The request URL.
     * @param headers  Map with HTTP header fields.
     * @param request  The request body, might be null; a non-empty body makes it a POST request.
     * @param callback The listener of the request processing results.
     * @param service  The executor to process HTTP-requests.
     */
    public void submit(
        String context, String urlStr, Map<String, String> headers,
        String request, HttpCallback callback, ExecutorService service) {
        
        if (CoreUtils.isEmpty(urlStr)) {
            callback.onFailure("Empty URL for request");
            return;
        }
        
        service.execute(new DownloadTask(context, urlStr, request, headers, callback));
    }

    /**
     * Inner class for HTTP-requests processing. It sends the request to the server,
     * processes the server's response and handles redirections and reconnects.
     * It uses {@link HttpConnection} class for low-level HTTP operations and
     * {@link HttpCallback} in order to execute callback code on processing results.
     */
    public class DownloadTask implements Runnable {

        public int reconnectCount = 0;
        public int redirectCount  = 0;

        public String tag;
        public String url;
        public String body;
        public String method;
        public Map<String, String> headers;
        public HttpCallback        callback;
        
        /**
         * Constructor initializes the object by pre-processing given parameters.
         *
         * @param tag      The request tag object.
         * @param url      The url that should be used during connection creation.
         * @param body     The request body.
         * @param headers  The map with HTTP header fields.
         * @param callback The callback object passed by host user.
         */
        public DownloadTask(String tag, String url, String body,
                     Map<String, String> headers, HttpCallback callback) {

            this.tag      = tag;
            this.url      = url;
            this.body     = body;
            // The method follows the body alone: a non-empty body means POST, and a null or empty
            // body means GET.
            this.method   = CoreUtils.isNotEmpty(body) ? "POST" : "GET";
            this.headers  = headers;
            this.callback = callback;
        }

        /**
         * Handles failed request.
         *
         * @param error Error message.
         */
        public final void onFailure(String error) {
            
            // Any final outcome resets this URL's 401 count, so the next request starts fresh.
            retryCounts.put(url, 0);
            callback.onFailure(error);
        }

        /**
         * Handles success request.
         *
         * @param response Response message.
         */
        public final void onSuccess(String request, String response) {

            retryCounts.put(url, 0);            
            callback.onResult(new HttpCallbackResult(request, response));
        }

        /**
         * This method reads response from the server using the passed {@link InputStream}
         * and returns its content as a string.
         *
         * @param in Input stream of the server's response.
         * @return {@link String} with response content.
         */
        public final String readResponse(InputStream in) throws IOException {
            
            // A callback may read the body itself. Returning null falls back to line-based reading
            // below.
            String body = callback.readBody(in);
            if (body != null) return body;

            StringBuilder rb = new StringBuilder();
            String line; // line read from reader

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, charsetName()))) {
                while ((line = reader.readLine()) != null) {
                    // readLine strips line terminators, so a multi-line body comes back joined
                    // with no separators.
                    rb.append(line);
                }
            }
            return rb.toString();
        }
        
        // Counts 401 responses for the URL and fails the request once the count exceeds 3
        public final void handleUnauthorized(HttpConnection connection) {
            // The first 401 stores 0, and later ones store 1, 2, 3, 4. The request fails when the
            // count reaches 4, which is the fifth consecutive 401 for this URL.
            Integer tries = retryCounts.compute(url, (key, count) -> count != null ? count + 1 : 0);
            if ( tries <= 3 ){
                if (!callback.accepts(url)) {
                    MessageUtils.logError("HTTPRequestTask - response code is UNAUTHORIZED = 401; Connection: " + connection + "; RequestBody=" + body);
                }
            } else {
                // The count is reset before failing, so a later request to the same URL gets the
                // full allowance again.
                retryCounts.put(url, 0);
                callback.onFailure("Authentication failed for URL " + url + " failed");
                MessageUtils.logError("HTTPRequestTask - response code is UNAUTHORIZED = 401 for " + tries + " time -> fail; Connection: " + connection + "; RequestBody=" + body + "; RedirectCount=" + redirectCount + "; RedirectCount=" + redirectCount);
            }
        }

        /**
         * Runs the actual transaction with the server.
         */
        @Override
        public void run() {

            String err;
            DataOutputStream outputStream  = null; // request output stream
            InputStream inputStream = null; // response input stream
            boolean reconnect = false;  // flag indicating that reconnect required
            boolean redirected = false; // flag indicating that the reconnect is a redirect

            /*
             * Redirects and reconnects are handled by running this task again recursively;
             * at most 5 redirects and 5 reconnect attempts are allowed.
             */
            try {
                
                // try-with-resources closes the connection before any redirect or reconnect below
                // starts a new one.
                try (HttpConnection connection = callback.isRetryable()
                        ? HttpConnection.connectWithRetry(url, method, headers, timeoutMs())
                        : HttpConnection.connect(url, method, headers, timeoutMs())) {
                    
                    if (CoreUtils.isNotEmpty(body)) {
                        outputStream = new DataOutputStream(connection.getOutputStream());
                        outputStream.write(body.getBytes(charsetName()));
                        outputStream.flush();
                        // The body must be fully written and the stream closed before
                        // getResponseCode, which sends the request.
                        outputStream.close();
                    }

                    int responseCode = connection.getResponseCode();
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:

                            inputStream = connection.getInputStream();                            
                            String response = readResponse(inputStream);

                            // An empty 200 body is reported as a failure, not passed to the
                            // callback as a result.
                            if (response.length() > 0) {

                                if (MessageUtils.hasExtLog() && !callback.isRetryable())
                                    MessageUtils.logInfo("HTTP response for URL = " + url + "\nresponse=" + response);
                                onSuccess(tag, response);
                            }
                            else 
                                onFailure("No content in HTTP response");
                            break;
                            
                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_MOVED_TEMP: {

                                String location = connection.getHeaderField("Location");
                                if (location == null) {
                                    onFailure("No Location header in HTTP redirect");
                                    break;
                                }
                                reconnect = true;
                                redirected = true;

                                redirectCount++;
                                // The task's URL is replaced, so the next run, and any later 401
                                // counting, uses the redirect target.
                                url = new URL(new URL(url), location).toString();

                                if (MessageUtils.hasExtLog())
                                    MessageUtils.logInfo("HTTP engine. Redirect required. New URL: " + url + " Redirect count: " + redirectCount);
                            }
                            break;
                            
                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            reconnect = true;
                            break;
                            
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            handleUnauthorized(connection);
                            break;
                            
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                        // 422 has no HttpURLConnection constant, so the literal is used.
                        case 422: {
                                String error = null;
                                // Any failure reading the error body is ignored; the message then
                                // carries only the status code.
                                try {
                                    inputStream = connection.getInputStream();
                                    error = readResponse(inputStream);
                                } catch (Exception ignore) {}

                                err = "Wrong HTTP response code=\"" + responseCode + "\"" 
                                        + (CoreUtils.isNotEmpty(error) ? " and body=\"" + error + "\"" : "");                                
                                onFailure(err);
                                MessageUtils.logError("HTTPRequestTask - wrong response code : " + responseCode + "; Connection: " + connection + "; RequestBody=" + body);
                            }
                            break;

                        default:
                            err = "Unknown HTTP response code: " + responseCode;
                            onFailure(err);
                            MessageUtils.logError("HTTPRequestTask - unknown response code : " + responseCode + "; Connection: " + connection + "; RequestBody=" + body);
                            break;
                    }
                }

            } catch (MalformedURLException ue) {
                onFailure(ue.getMessage());
                MessageUtils.logError("HTTPRequester.DownloadTask.run URL error: " + ue.getMessage());

            } catch (IOException ioe) {
                onFailure(ioe.getMessage());
                MessageUtils.logError("HTTPRequester.DownloadTask.run I/O error: " + ioe.getMessage());

            } finally {
                // Close all opened streams.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        MessageUtils.logError("HTTPRequester.DownloadTask.run can't close output stream: " + e.getMessage());
                    }
                }

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        MessageUtils.logError("HTTPRequester.DownloadTask.run can't close input stream: " + e.getMessage());
                    }
                }
            }

            // This runs after finally has closed the streams, so each recursive run starts with no
            // streams open.
            if (reconnect) { // handle redirection or reconnect
                // Redirects re-run immediately with no delay. The counters live on this task, so
                // they accumulate across recursive runs.
                if (redirected && redirectCount < 5)
                    run();
                else if (!redirected && reconnectCount < 5) {
                    reconnectCount++;

                    // The delay grows linearly with reconnectCount: attempts 1 to 5 wait 3, 6, 9,
                    // 12 and 15 seconds.
                    long timeoutMs = TimeUnit.SECONDS.toMillis(reconnectCount * 3);

                    try {
                        Thread.sleep(timeoutMs);
                        run();
                    }
                    catch (InterruptedException ie) {
                        // An interrupt ends the retry chain and is reported through onFailure.
                        err = "Thread interrupted while sleeping. Request attempt: " +
                            reconnectCount + " Last timeout: " + timeoutMs;

                        onFailure(err);
                    }
                }
                else if (redirected)
                    onFailure("Maximum (5) redirects reached");
                else if (reconnectCount >= 5)
                    onFailure("Maximum (5) reconnect attempts reached");
            }
        }
    }

    public static String charsetName() {
        return CHARSET;
    }

    public static int timeoutMs() {
        return TIMEOUT_MS;
    }
}
