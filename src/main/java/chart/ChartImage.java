package chart;

import display.FileFetcher;

import text.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images (charts, ads, cached files) from URLs on a background thread. A load that fails
 * (or finds the image unchanged for its entity tag) gives the callback null data. reset() drops the
 * loads not yet done (the platform calls it at teardown).
 */
public final class ChartImage {
    /** The error of a failed image load. */
    public static final IOException LOAD_ERROR = new IOException("image load failed");

    private static final int TIMEOUT_MS = 20000;
    private static ExecutorService executor = newExecutor();

    private ChartImage() {
    }

    private static ExecutorService newExecutor() {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "ChartImage");
            t.setDaemon(true);
            return t;
        });
    }

    /** Loads the image at url; owner is the requester (may be null), passed back as the file path when it is a String. */
    public static synchronized void loadImage(Object owner, final String url, final FileFetcher.FetchCallback callback) {
        final String filePath = owner instanceof String ? (String) owner : null;
        executor.execute(() -> callback.onData(fetch(url, null), url, filePath));
    }

    /** Loads the image at url unless the server still has the entity tag etag (then null data). */
    public static synchronized void loadImageWithTag(final String url, final String etag, final FileFetcher.FetchCallback callback) {
        executor.execute(() -> callback.onData(fetch(url, etag), url, null));
    }

    /** Drops the pending loads. */
    public static synchronized void reset() {
        executor.shutdownNow();
        executor = newExecutor();
    }

    private static byte[] fetch(String url, String etag) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (etag != null) {
                connection.setRequestProperty("If-None-Match", etag);
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return null;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                AppLog.error("ChartImage: " + code + " for " + url);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } catch (IOException | RuntimeException e) {
            AppLog.error("ChartImage: " + LOAD_ERROR.getMessage() + " for " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
