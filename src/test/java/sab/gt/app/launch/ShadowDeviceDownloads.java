package sab.gt.app.launch;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The device's download manager, for every test and the start driver (robolectric.properties). Robolectric's own keeps
 * the requests only: this one also fetches each request's address into its destination file, marks it successful
 * (or failed) and broadcasts its completion, as the device does; its query gives the downloads' media type column,
 * which Robolectric's cursor lacks.
 */
@Implements(DownloadManager.class)
public class ShadowDeviceDownloads extends ShadowDownloadManager {
    private static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
            DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
            DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_TOTAL_SIZE_BYTES};

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest r = Shadow.extract(request);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            for (Pair<String, String> h : r.getRequestHeaders()) {
                if (h.second != null) c.setRequestProperty(h.first, h.second);
            }
            File file = new File(r.getDestination().getPath());
            file.getParentFile().mkdirs();
            try (InputStream in = c.getInputStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            r.setTotalSize(file.length());
            r.setBytesSoFar(file.length());
            r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (IOException e) {
            r.setStatus(DownloadManager.STATUS_FAILED);
        }
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
        return id;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor rows = new MatrixCursor(COLUMNS);
        try (Cursor c = super.query(query)) {
            while (c.moveToNext()) {
                long id = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                ShadowRequest r = Shadow.extract(getRequest(id));
                rows.addRow(new Object[] {id, c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)),
                        c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)), r.getStatus(),
                        c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)),
                        r.getMimeType() == null ? null : r.getMimeType().toString(), r.getTotalSize()});
            }
        }
        return rows;
    }
}
