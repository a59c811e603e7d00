/*
 * Keeps video metadata rows in a RemoteFileMetaDataDatabaseHelper table. All public async calls go
 * through one single-thread executor, so saves and queries run one at a time in submission order:
 * a save queued before a lookup is visible to that lookup. Each operation finishes by calling its
 * callback on that worker thread.
 */
package app.video;

import threads.BaseWorkerThread;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ixrivik.ListCallback;
import ixrivik.RemoteFile;
import ixrivik.RemoteFileMetaDataDatabaseHelper;

public class VideoMetaDataStore {

    public final RemoteFileMetaDataDatabaseHelper database = new RemoteFileMetaDataDatabaseHelper();
    public final ExecutorService executor;

    public VideoMetaDataStore() {
        // A single thread means database access from this class never overlaps.
        executor = Executors.newSingleThreadExecutor(VideoMetaDataStore::newLoaderThread);
    }

    public static Thread newLoaderThread(Runnable r) {
        return new BaseWorkerThread(r, "Video_meta_data_loader_thread");
    }

    public void saveVideoMetaData(RemoteFile meta, ListCallback completion) {
        executor.execute(() -> storeVideoMetaData(meta, completion));
    }

    public final void storeVideoMetaData(RemoteFile meta, ListCallback completion) {
        database.insertOrUpdate(meta, RemoteFileMetaDataDatabaseHelper.FileDataType.VideoFile);
        // completion may be null; when it is given, it receives null rather than a list.
        if (completion != null) {
            completion.onResult(null);
        }
    }

    public final void getAllVideos(ListCallback completion) {
        // Null selection and arguments return every video row.
        List<RemoteFile> videos = database.query(
                RemoteFileMetaDataDatabaseHelper.FileDataType.VideoFile.tableName(),
                RemoteFileMetaDataDatabaseHelper.COLUMNS,
                null,
                null
        );
        completion.onResult(videos);
    }

    // Entries dated two or more days back
    public final void getRecentVideos(FileListCallback completion) {
        Calendar yesterdayCal = Calendar.getInstance();
        // The cutoff is two days before now: at noon on the 10th, rows dated at or before noon on
        // the 8th match.
        yesterdayCal.add(Calendar.DAY_OF_YEAR, -2);
        List<RemoteFile> videos = database.query(
                RemoteFileMetaDataDatabaseHelper.FileDataType.VideoFile.tableName(),
                RemoteFileMetaDataDatabaseHelper.COLUMNS,
                "date <= ?",
                new String[] {Long.toString(yesterdayCal.getTimeInMillis())}
        );
        completion.onResult(videos);
    }

    public final void getVideo(String key, ListCallback completion) {

        RemoteFile file = database.getByKey(key, RemoteFileMetaDataDatabaseHelper.FileDataType.VideoFile);
        List<RemoteFile> files = new ArrayList<>();
        // An unknown key yields an empty list rather than null.
        if (file != null) {
            files.add(file);
        }
        completion.onResult(files);
    }

    public void getAllVideosAsync(ListCallback completion) {
        executor.execute(() -> getAllVideos(completion));
    }

    public void getRecentVideosAsync(FileListCallback completion) {
        executor.execute(() -> getRecentVideos(completion));
    }

    public void getVideoAsync(String key, ListCallback completion) {
        executor.execute(() -> getVideo(key, completion));
    }


    /**
     * Same shape as ListCallback; getRecentVideosAsync takes this type, so the manager's cleanup
     * passes it a method reference.
     */
    public interface FileListCallback {
        void onResult(List<RemoteFile> files);
    }
}
