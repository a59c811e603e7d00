/*
 * Sends maintenance-bulletin requests for the login flow and hands the response text to a
 * LoginListener. requestMaintenance either answers at once with canned JSON or queues a
 * DownloadTask on one low-priority worker thread, so real requests run one at a time in submission
 * order. The task POSTs the body when it is non-empty and GETs otherwise. It then maps the outcome
 * to a callback: onResult for a non-empty 200 body, onFinished for 204, and onError for other
 * codes and for I/O or URL errors. The static flags testMode and useMockData are shared by all
 * callers and are read anew on each request.
 */
package app.shared.activity.login;

import threads.BaseWorkerThread;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import http.HttpConnection;

import app.shared.persistent.MiscUrlStorage;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;
import utils.MessageUtils;

public class GStatHttpRequester {
    /**
     * Shared instance, so every caller queues onto the same single executor.
     */
    public final static GStatHttpRequester instance = new GStatHttpRequester();
    /**
     * When set, requests go to a fixed test endpoint and the caller's body is dropped, which turns
     * the request into a GET.
     */
    public static boolean testMode = false;
    /**
     * When set, requestMaintenance skips the network and the executor entirely and returns canned
     * data.
     */
    public static boolean useMockData = false;
    public final static String charsetName = StandardCharsets.UTF_8.name();
    /**
     * A single thread keeps requests strictly sequential; a second request waits until the first
     * finishes.
     */
    public final ExecutorService executor =
            Executors.newSingleThreadExecutor(GStatHttpRequester::newThread);

    public static String getCharsetName() {
        return charsetName;
    }

    public static GStatHttpRequester getInstance() {
        return instance;
    }

    /**
     * Thread factory for the executor; minimum priority keeps these downloads from competing with
     * UI work.
     */
    public static Thread newThread(Runnable r) {
        BaseWorkerThread t = new BaseWorkerThread(r, "GStat Http Requester");
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    }

    public void requestMaintenance(String jsonBody, LoginListener listener) {
        // In this branch the listener is called synchronously on the caller's thread, unlike the
        // network path, where callbacks arrive on the worker thread.
        if (useMockData) {
            String data = "[{\"id\":\"GSTAT-10\",\"title\":\"TEST2: Scheduled Maintenance for TEST #1\",\"type\":\"maintenance\",\"message\":\"<p><b>IMPORTANT:</b> Test system will be unavailable on <b>Week day, Month Day</b> from approximately <b>HOUR TimeZone</b> to <b>HOUR TimeZone</b>** due to scheduled maintenance. There are system availability issues, please review the <a href=\\\"https://www.status.example/en/index.php?f=2225&amp;nhf=T\\\" class=\\\"external-link\\\" rel=\\\"nofollow\\\">System Status Page</a> for more information.</p>\",\"updated\":\"2020-09-18T17:00:20.000-0400\"},{\"id\": \"GSTAT-10\",\"title\": \"TEST2: Scheduled Maintenance for TEST #1\",\"type\": \"maintenance\",\"message\": \"<p><b>IMPORTANT:</b> Test system will be unavailable on <b>Week day, Month Day</b> from approximately <b>HOUR TimeZone</b> to <b>HOUR TimeZone</b>** due to scheduled maintenance. There are system availability issues, please review the <a href=\\\"https://www.status.example/en/index.php?f=2225&amp;nhf=T\\\" class=\\\"external-link\\\" rel=\\\"nofollow\\\">System Status Page</a> for more information.</p>\",\"updated\": \"2020-09-18T17:00:20.000-0400\"}]";
            listener.onResult(data);
        } else {
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");

            String url = testMode
                    ? "https://api.broker.example/v1/gstat/bulletins?p=test2&format=json"
                    : MiscUrlStorage.getBulletinsUrl();

            // A null body makes DownloadTask choose GET, so test-mode requests carry no
            // parameters.
            String reqBody = testMode
                    ? null
                    : jsonBody;

            // Returns immediately; the listener is called later from the worker thread.
            executor.execute(new DownloadTask(url, reqBody, headers, listener));
        }
    }


    /**
     * One HTTP round trip. The url, body, headers and callback are fixed at construction, and the
     * callback methods run on the thread executing run().
     */
    public static class DownloadTask implements Runnable {

        public final String url;
        public final String body;
        public final Map headers;
        public final LoginListener callback;

        public DownloadTask(String url, String body, Map headers, LoginListener callback) {
            this.url = url;
            this.body = body;
            this.headers = headers;
            this.callback = callback;
        }

        @Override
        public void run() {
            DataOutputStream outputStream = null;
            InputStream inputStream = null;

            // Method choice and the write below use the same emptiness test, so a null or empty
            // body never opens an output stream. The connection is closed automatically when the
            // try block exits.
            try (HttpConnection urlConnection = HttpConnection.open(url, CoreUtils.isNotEmpty(body) ? "POST" : "GET", headers)) {
                if (CoreUtils.isNotEmpty(body)) {
                    outputStream = new DataOutputStream(urlConnection.getOutputStream());
                    outputStream.write(body.getBytes(GStatHttpRequester.getCharsetName()));
                    outputStream.flush();
                    outputStream.close();
                }

                if (MessageUtils.hasExtLog()) {
                    MessageUtils.logInfo("GStat request url: " + url + ", request body: " + BaseUIUtil.buildSymbolList(body));
                }

                int responseCode = urlConnection.getResponseCode();

                // A 200 with an empty body is treated as a failure rather than as an empty result.
                if (responseCode == 200) {

                    inputStream = urlConnection.getInputStream();
                    String data = readStream(inputStream);
                    if (data.length() > 0) {
                        if (MessageUtils.hasExtLog()) {
                            MessageUtils.logWithFlag("GStat response: " + data, true);
                        }
                        callback.onResult(data);
                    } else {
                        onFailure("No content in HTTP response");
                    }

                } else if (responseCode == 204) {
                    // 204 means "no bulletins" and is reported through onFinished, not onResult,
                    // so listeners can clear their state without parsing anything.
                    if (MessageUtils.hasExtLog()) {
                        MessageUtils.logWithFlag("GStat response has not content.", true);
                    }
                    callback.onFinished();

                } else {
                    // Any other status, including redirects or 5xx, becomes onError with the code
                    // in the message, e.g. "Wrong HTTP response code: 503".
                    onFailure("Wrong HTTP response code: " + responseCode);
                }
            } catch (MalformedURLException e) {
                // The listener is notified before the error is logged; both catch blocks follow
                // this order.
                onFailure(e.getMessage());
                MessageUtils.logError("HTTPRequester.DownloadTask.run URL error: " + e.getMessage());
            } catch (IOException e) {
                onFailure(e.getMessage());
                MessageUtils.logError("HTTPRequester.DownloadTask.run I/O error: " + e.getMessage());
            } finally {
                // Stream closes are best-effort; a failing close is only logged and never reaches
                // the callback.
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
        }

        /**
         * Concatenates lines without separators, e.g. a body "[1,\n2]" becomes "[1,2]", which
         * leaves JSON meaning intact. The reader, and with it the stream, is closed on return.
         */
        public final String readStream(InputStream is) throws IOException {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is, GStatHttpRequester.getCharsetName()))) {
                StringBuilder sb = new StringBuilder();
                String str;
                while ((str = br.readLine()) != null) {
                    sb.append(str);
                }
                return sb.toString();
            }
        }

        /**
         * Every failure path funnels through here, so each one is logged and reported to the same
         * callback.
         */
        public final void onFailure(String message) {
            MessageUtils.logError("GStat maintenance request failed, reason: " + message);
            callback.onError(message);
        }

    }
}
