/*
 * Saves and queries image-file metadata records through one database helper. Each operation has an
 * async variant that queues it on a single-thread executor, so queued calls run one at a time in
 * submission order and their callbacks run on that worker thread. Results reach a ListCallback as
 * a list of records.
 */
package app.files;

import app.thread.BaseWorkerThread;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ixrivik.ListCallback;
import ixrivik.RemoteFile;
import ixrivik.RemoteFileMetaDataDatabaseHelper;

public class FileMetaDataStore {

    public final RemoteFileMetaDataDatabaseHelper databaseHelper = new RemoteFileMetaDataDatabaseHelper();
    /**
     * There is one worker thread per store, so async saves and queries on the same store never
     * overlap.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(FileMetaDataStore::newThread);

    public static Thread newThread(Runnable r) {
        return new BaseWorkerThread(r, "Image_meta_data_loader_thread");
    }

    public void saveAsync(final RemoteFile rf, final ListCallback cb) {
        final Runnable r = () -> save(rf, cb);
        executor.execute(r);
    }

    /**
     * The callback is optional here and gets null rather than a list, which signals only that the
     * save finished.
     */
    public final void save(RemoteFile rf, ListCallback cb) {
        databaseHelper.saveFileData(rf, RemoteFileMetaDataDatabaseHelper.FileDataType.ImageFile);
        if (cb != null) {
            cb.onResult(null);
        }
    }

    public final void queryAll(ListCallback cb) {
        List<RemoteFile> files = databaseHelper.queryFiles(RemoteFileMetaDataDatabaseHelper.FileDataType.ImageFile.tableName(),
                RemoteFileMetaDataDatabaseHelper.COLUMNS,
                null, null);
        // Unlike save, the callback must be non-null.
        cb.onResult(files);
    }

    public final void queryExpired(ListCallback cb) {
        Calendar c = Calendar.getInstance();
        // 720 hours is 2,592,000,000 ms back from now. A record counts as expired when its date
        // column is at or before that cutoff.
        c.add(Calendar.HOUR, -720); // 30 days
        // The cutoff is passed as a string bind argument for the "?" in the selection.
        String lastUsed = Long.toString(c.getTimeInMillis());
        String[] args = new String[]{lastUsed};
        List<RemoteFile> list = databaseHelper.queryFiles(RemoteFileMetaDataDatabaseHelper.FileDataType.ImageFile.tableName(),
                RemoteFileMetaDataDatabaseHelper.COLUMNS,
                "date <= ?", args);

        cb.onResult(list);
    }

    public final void queryByName(String path, ListCallback cb) {
        RemoteFile rf = databaseHelper.findFile(path, RemoteFileMetaDataDatabaseHelper.FileDataType.ImageFile);
        // The callback always gets a list, empty when no record matches, never null.
        List<RemoteFile> list = new ArrayList<>();
        if (rf != null) {
            list.add(rf);
        }
        cb.onResult(list);
    }

    public void queryAllAsync(final ListCallback cb) {
        final Runnable r = () -> queryAll(cb);
        executor.execute(r);
    }

    public void queryExpiredAsync(final ListCallback cb) {
        final Runnable r = () -> queryExpired(cb);
        executor.execute(r);
    }

    public void queryByNameAsync(final String path, final ListCallback listCallback) {
        final Runnable r = () -> queryByName(path, listCallback);
        executor.execute(r);
    }


}
