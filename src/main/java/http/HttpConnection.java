package http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One HTTP request on an HttpURLConnection, closed (disconnected) by try-with-resources. Opening
 * sets the method, the headers and the timeouts; a body, when there is one, is written through
 * getOutputStream before getResponseCode sends the request.
 */
public class HttpConnection implements AutoCloseable {

    /** Connect and read timeout when the caller gives none. */
    public static final int DEFAULT_TIMEOUT_MS = 15000;

    /** connectWithRetry opens the connection at most this many times. */
    public static final int MAX_ATTEMPTS = 3;

    private final HttpURLConnection connection;

    public HttpConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    public static HttpConnection open(String url, String method, Map<String, String> headers) throws IOException {
        return connect(url, method, headers, DEFAULT_TIMEOUT_MS);
    }

    public static HttpConnection open(String url, String method, Map<String, String> headers, int timeoutMs) throws IOException {
        return connect(url, method, headers, timeoutMs);
    }

    /** A GET: no body is sent, so the output side is not opened. */
    public static HttpConnection openGet(String url, String method, Map<String, String> headers, int timeoutMs) throws IOException {
        return connect(url, method, headers, timeoutMs);
    }

    public static HttpConnection connect(String url, String method, Map<String, String> headers, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setInstanceFollowRedirects(false);
        c.setDoInput(true);
        if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)) {
            c.setDoOutput(true);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                c.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return new HttpConnection(c);
    }

    /**
     * Like connect, but a connection that fails to open is tried again, up to MAX_ATTEMPTS times.
     */
    public static HttpConnection connectWithRetry(String url, String method, Map<String, String> headers, int timeoutMs) throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            try {
                HttpConnection result = connect(url, method, headers, timeoutMs);
                result.connection.connect();
                return result;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    public OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    /** Same as getOutputStream(). */
    public OutputStream openOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    public InputStream getErrorStream() {
        return connection.getErrorStream();
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    @Override
    public void close() {
        connection.disconnect();
    }

    @Override
    public String toString() {
        return connection.getRequestMethod() + " " + connection.getURL();
    }
}
