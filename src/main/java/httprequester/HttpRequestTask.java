/*
 * Runs one HTTP request on a requester thread and reports the outcome to its HttpRequester through
 * notifySuccess or notifyError, keyed by getKey(). run() calls prepare(), builds the request URL
 * from url plus queryParams, opens the connection, writes any body, then branches on the status
 * code. A success status (200 by default) delivers the bytes, 301/302 rewrites url and reruns, 408
 * waits and reruns, 401 goes to handleUnauthorized, and any other code fails with the error body.
 * The mutable fields url, headers, queryParams, redirectCount and reconnectCount carry state
 * between these reruns, which call run() recursively on the same thread.
 */
package httprequester;

import android.net.Uri;

import text.CoreUtils;
import text.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import http.HttpConnection;

import utils.MessageUtils;
import utils.UiLogger;

/**
 * Класс для запроса информации по HTTP
 */
public class HttpRequestTask implements Runnable {
    /**
     * Receives every success, error and finish notification for this task and keeps its auth
     * attempt count.
     */
    public final HttpRequester requester;
    /**
     * Stays fixed while url is overwritten by redirects, so getKey() and error messages keep
     * naming the URL the caller asked for.
     */
    public final String initialUrl;
    public String url;
    public final String body;
    public final String method;
    public final Logger logger;
    /**
     * Own copies of the caller's maps; prepare(), cross-host redirects and subclasses modify these
     * copies, not the caller's maps.
     */
    public final Map headers;
    public final Map queryParams;
    /**
     * 15 seconds, i.e. 15000 ms, handed to the connection through getTimeout().
     */
    public int timeoutMillis = (int) TimeUnit.SECONDS.toMillis(15);
    /**
     * run() proceeds only when prepare() has set this; a subclass may leave it false and enqueue
     * the task again later.
     */
    public boolean ready;
    public String charset = StandardCharsets.UTF_8.name();
    public int maxAuthAttempts = 3;
    public int maxRedirects = 5;
    public int maxReconnects = 2;

    /**
     * Neither counter is reset between recursive runs, so the redirect and reconnect limits apply
     * across the whole chain of attempts.
     */
    public int redirectCount = 0;
    public int reconnectCount = 0;

    public HttpRequestTask(HttpRequester requester, String url, String body,
                           Map headers, Map queryParams) {
        // A non-blank body selects POST, otherwise GET.
        this(requester, url, body, CoreUtils.isNotBlank(body) ? "POST" : "GET", headers, queryParams);
    }

    public HttpRequestTask(HttpRequester requester, String url, String body, String method,
                           Map headers, Map queryParams) {
        this.requester = requester;
        this.initialUrl = url;
        this.url = url;
        this.body = body;
        this.method = method;
        this.headers = new HashMap();
        if (null != headers) {
            this.headers.putAll(headers);
        }
        this.queryParams = new HashMap();
        if (null != queryParams) {
            this.queryParams.putAll(queryParams);
        }
        // The tag includes hashCode() so log lines of tasks with the same URL can be told apart.
        this.logger = new UiLogger(getTag() + "@" + hashCode() + " for initial URL: " + url);
    }

    public String getCharset() {
        return charset;
    }

    public int getTimeout() {
        return timeoutMillis;
    }

    public String getContentType() {
        return "application/json";
    }


    public void prepare() {
        // Default headers overwrite caller entries with the same key, so a caller-supplied
        // Content-Type is replaced.
        headers.putAll(getDefaultHeaders());
        ready = true;
    }

    public boolean isSuccessStatus(int code) {
        return HttpURLConnection.HTTP_OK == code;
    }

    public String getKey() {
        // Two tasks of the same class and initial URL share this key, and with it their callbacks
        // and auth attempt count in the requester.
        return getClass().getName() + "_" + initialUrl;
    }

    public String getTag() {
        return "BaseHTTPRequestTask";
    }

    public Map getDefaultHeaders() {
        Map headers = new HashMap();
        // With the defaults this yields "application/json;charset=UTF-8".
        headers.put("Content-Type", getContentType() + ";charset=" + getCharset());
        return headers;
    }

    public int getMaxAuthAttempts() {
        return maxAuthAttempts;
    }

    public int getMaxReconnects() {
        return maxReconnects;
    }

    public int getMaxRedirects() {
        return maxRedirects;
    }

    public boolean requiresAuthorization() {
        return false;
    }

    public final byte[] readBytes(InputStream stream) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // A null stream yields an empty array, which run() treats as a response with no
            // content.
            if (stream != null) {
                byte[] b = new byte[8 * 1024];
                int read;
                while (-1 != (read = stream.read(b))) {
                    baos.write(b, 0, read);
                }
            }
            return baos.toByteArray();
        }
    }

    public final String readString(InputStream stream) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, getCharset()))) {
            StringBuilder stringBuilder = new StringBuilder();
            // readLine() drops line terminators, so a body "a\nb" comes back as "ab".
            for (String line = null; (line = reader.readLine()) != null; ) {
                stringBuilder.append(line);
            }
            return stringBuilder.toString();
        }
    }

    public long getReconnectDelay() {
        // Grows by 3 seconds per reconnect: after the first 408 reconnectCount is 1 and the wait
        // is 3000 ms, after the second it is 6000 ms.
        return TimeUnit.SECONDS.toMillis(3 * reconnectCount);
    }

    private static boolean isSameHost(String from, String to) {
        // Missing values and a Location without a host (a relative path) count as the same host,
        // so headers and query params are kept.
        if (to == null || from == null) {
            return true;
        }
        String toHost = Uri.parse(to).getHost();
        if (toHost == null) {
            return true;
        }
        return toHost.equalsIgnoreCase(Uri.parse(from).getHost());
    }

    public final void handleUnauthorized(HttpConnection connection) {
        // The counter is shared by all tasks with this key and reset to 0 by the requester on any
        // success or error notification.
        int authAttemps = requester.incrementAttempts(this);
        // With the default limit of 3, the fourth consecutive 401 gives a count of 4 and fails the
        // request.
        if (authAttemps > getMaxAuthAttempts()) {
            requester.notifyError(this, "Authentication failed for URL " + initialUrl + " failed");
            logger.err("tryToAuthorize. HTTPRequestTask - response code is UNAUTHORIZED = 401 for "
                    + authAttemps + " time -> fail; Connection: " + connection + "; RequestBody=" + body
                    + "; RedirectCount=" + redirectCount + "; RedirectCount=" + redirectCount);
        } else if (!requiresAuthorization()) {
            // requiresAuthorization() is evaluated only while under the limit; when it returns
            // true nothing is reported here and the subclass is expected to retry.
            requester.notifyError(this, "Response code is UNAUTHORIZED = 401 for URL " + initialUrl);
            logger.err("tryToAuthorize. Response code is UNAUTHORIZED = 401; Connection: "
                    + connection + "; RequestBody=" + body);

        }
    }

    @Override
    public void run() {
        // Called on every recursive run too, so default headers are reapplied before each attempt.
        prepare();

        if (!ready) {
            logger.log(".run execution finished due task is not ready");
            return;
        }
        logger.log(".run execution continues. Task is ready");

        // Query params are appended to the current url, which after a redirect is the resolved
        // Location.
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        Set<String> keys = queryParams.keySet();
        for (String key : keys) {
            uriBuilder.appendQueryParameter(key, (String) queryParams.get(key));
        }
        String requestUrl = uriBuilder.build().toString();
        if (logger.extLogEnabled()) {
            logger.log(String.format(".run %s URL %s will be requested with\n Headers:\n", method, requestUrl));
            if (headers.size() > 0) {
                keys = headers.keySet();
                for (String key : keys) {
                    logger.log(key + " -> " + headers.get(key));
                }
            } else {
                logger.log(".run No headers");
            }
            if (CoreUtils.isNotBlank(body)) {
                logger.log(".run Body:\n" + body);
            }
        }
        boolean continueProcessing = false;
        boolean redirected = false;
        InputStream inputStream = null;
        DataOutputStream wr = null;
        // GET requests use openGet, all other methods use open; the connection is closed when the
        // try block ends.
        try (HttpConnection connection = "GET".equalsIgnoreCase(method)
                ? HttpConnection.openGet(requestUrl, method, headers, getTimeout())
                : HttpConnection.open(requestUrl, method, headers, getTimeout())) {
            if (CoreUtils.isNotBlank(body)) {
                // Должна использоваться кодировка из charset, а не по умолчанию
                wr = new DataOutputStream(connection.getOutputStream());
                // The body is encoded with getCharset() to match the charset declared in
                // Content-Type.
                wr.write(body.getBytes(getCharset()));
                wr.flush();
                wr.close();
            }

            int responseCode = connection.getResponseCode();
            String responseBody = null;
            if (isSuccessStatus(responseCode)) {
                inputStream = connection.getInputStream();
                byte[] result = readBytes(inputStream);
                // A success status with an empty body is reported as an error, not as success.
                if (result.length > 0) {
                    if(MessageUtils.hasExtLog()) {
                        logger.log("run. Got HTTP response for URL = "+url+" with size "+result.length);
                    }
                    requester.notifySuccess(this, result);
                } else {
                    requester.notifyError(this, "No content in HTTP response");
                }
            } else if ((responseCode == HttpURLConnection.HTTP_MOVED_PERM) ||
                    (responseCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
                String location = connection.getHeaderField("Location");
                if (location == null) {
                    requester.notifyError(this, "No Location header in HTTP redirect");
                    // Returning here still runs the finally block, so streams are closed and
                    // onTaskFinished is called.
                    return;
                }
                continueProcessing = true;
                redirected = true;
                redirectCount++;
                if (!isSameHost(url, location)) {
                    // On a cross-host redirect only keys also present in the default headers
                    // survive, so custom headers such as tokens are not sent to the other host.
                    headers.keySet().retainAll(getDefaultHeaders().keySet());
                    queryParams.clear();
                }
                // A relative Location is resolved against the current url.
                url = new URL(new URL(url), location).toString();
                if (MessageUtils.hasExtLog()) {
                    logger.log("run. Redirect required. New URL: " + url+ " Redirect count: "+redirectCount);
                }
            } else if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                // A 408 sets no redirect flag, so the reconnect branch below handles it.
                continueProcessing = true;
            } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                handleUnauthorized(connection);
            } else {
                try {
                    // The error body is read only to enrich the message; any failure leaves
                    // responseBody null.
                    inputStream = connection.getErrorStream();
                    responseBody = readString(inputStream);
                } catch (Exception ex) {
                    // тело ответа с ошибкой читается по возможности
                }
                String message = "Wrong HTTP response code: " + responseCode;
                if(CoreUtils.isNotBlank(responseBody)) {
                    message += " and body "+responseBody;
                }
                requester.notifyError(this, message);
                logger.err(".run - wrong response code : "+responseCode+"; Connection: " + connection+"; RequestBody=" + body);
            }
        } catch (MalformedURLException ex) {
            requester.notifyError(this, ex.getMessage());
            logger.err(".run URL error: "+ex.getMessage());
        } catch (IOException ex) {
            requester.notifyError(this, ex.getMessage());
            logger.err(".run I/O error: "+ex.getMessage());
        } finally {
            if (null != wr) {
                try {
                    wr.close();
                } catch (IOException ex) {
                    MessageUtils.logError("HTTPRequester.DownloadTask.run can't close output stream: " + ex.getMessage());
                }
            }
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    MessageUtils.logError("HTTPRequester.DownloadTask.run can't close input stream: " + ex.getMessage());
                }
            }
            // Runs after every attempt, including one that is about to be followed by a recursive
            // run below.
            requester.onTaskFinished(this);
        }
        if (continueProcessing) {
            // A redirect of this run is followed at once up to getMaxRedirects(); a 408 uses the
            // reconnect branch even after earlier redirects.
            if (redirected && (redirectCount < getMaxRedirects())) {
                // With maxRedirects 5, redirects 1 to 4 rerun; the fifth makes redirectCount 5 and
                // the maximum-redirects error is reported.
                run();
            } else if (!redirected && reconnectCount < getMaxReconnects()) {
                // With maxReconnects 2, the first 408 reruns after 3 s, the second after 6 s, and
                // a third reports the maximum-reconnects error.
                reconnectCount++;
                long timeout = getReconnectDelay();
                try {
                    Thread.sleep(timeout);
                    run();
                } catch (InterruptedException ex) {
                    requester.notifyError(this, "Thread interrupted while sleeping. Request attempt: " + reconnectCount + " Last timeout: " + timeout);
                }

            } else if (redirected) {
                requester.notifyError(this, "Maximum " + getMaxRedirects() + " redirects reached");
            } else if (reconnectCount >= getMaxReconnects()) {
                requester.notifyError(this, "Maximum " + getMaxReconnects() + " reconnect attempts reached");
            }
        }
    }
}
