/*
 * Manages a local cache of downloaded videos on top of the IxriVik loader. Video bytes go to
 * SharedPersistentStorage, and their metadata goes to VideoMetaDataStore, whose single worker
 * thread runs the lookups, saves and cleanup queries. When the manager is built, cached files
 * whose metadata is dated two or more days back are deleted, and cleanupOldVideos deletes the
 * files of every entry. File deletions and storage writes run through BaseTwsPlatform.execute, and
 * callbacks arrive from those worker threads.
 */
package app.video;

import java.util.List;

import ixrivik.ListCallback;
import ixrivik.RemoteFile;
import ixrivik.IxriVik;
import ixrivik.UrlDownloadAgent;

import shared.app.BaseTwsPlatform;
import app.shared.persistent.SharedPersistentStorage;

import utils.MessageUtils;

public class VideoCacheManager extends IxriVik {

    public static VideoCacheManager instance;

    public final VideoMetaDataStore loader;

    public VideoCacheManager() {
        super("VideoLoader", 1, new UrlDownloadAgent());

        this.loader = new VideoMetaDataStore();

        setupCleanup();
    }


    /**
     * Created lazily on the first call; creating it also schedules the startup cleanup.
     */
    public static VideoCacheManager getInstance() {
        if (instance == null) {
            instance = new VideoCacheManager();
        }
        return instance;
    }

    @Override
    public void fetchRemoteList(String hash, String context, ListCallback completion) {
        // The list passed to completion holds one entry when the hash is known and none otherwise;
        // the context argument is not used.
        loader.getVideoAsync(hash, completion);
    }

    @Override
    public void storeFile(String hash, String localChecksum, String fileUrl, byte[] data, Runnable completion) {
        // The arguments are reordered for cacheVideo: localChecksum becomes the storage key, hash
        // the entry's title and fileUrl its description.
        BaseTwsPlatform.execute(() -> cacheVideo(localChecksum, data, hash, fileUrl, completion));
    }

    @Override
    public void markLocalUsed(RemoteFile local) {
        // Stamps the entry with the current time and saves it with no completion, so nothing is
        // called back.
        local.setLastUsed(System.currentTimeMillis());
        loader.saveVideoMetaData(local, null);
    }

    @Override
    public boolean isLocalValid(RemoteFile remote) {
        // A window of 24 * 60 * 60 * 1000 = 86,400,000 ms: an entry last used 25 hours ago gives
        // true, and one used 23 hours ago gives false.
        long expirationDate = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        long lastUsed = remote.getLastUsed();
        // true when the entry was last used more than a day ago
        return expirationDate > lastUsed;
    }

    private void cacheVideo(String key, byte[] data, String title, String description, Runnable completion) {

        try {
            // If saving the bytes or the metadata setup throws, the error is logged and completion
            // never runs.
            SharedPersistentStorage.getInstance().saveCachedVideo(key, data);

            RemoteFile entry = new RemoteFile(
                    title,
                    description,
                    key,
                    System.currentTimeMillis(),
                    System.currentTimeMillis()
            );

            // completion runs only after the metadata row is written on the store's thread; the
            // list passed in is null and is ignored.
            loader.saveVideoMetaData(entry, (ignore) -> runCallback(completion, ignore));

        } catch (Exception e) {
            MessageUtils.logError(e.getMessage());
            MessageUtils.logError("Couldn't cache video: " + key);
        }
    }

    private static void runCallback(Runnable completion, List<RemoteFile> ignore) {
        completion.run();
    }

    private static void scheduleDeleteFiles(List<RemoteFile> result) {
        BaseTwsPlatform.execute(() -> deleteFiles(result));
    }

    /**
     * Each failure is logged and skipped, so one bad entry does not stop the rest from being
     * deleted.
     */
    private static void deleteFiles(List<RemoteFile> result) {
        for (RemoteFile entry : result) {
            try {
                SharedPersistentStorage.getInstance().deleteCachedVideo(entry.getKey());
            } catch (Exception e) {
                MessageUtils.logError("Couldn't delete file: " + entry.getName());
            }
        }
    }

    private void setupCleanup() {
        loader.getRecentVideosAsync(VideoCacheManager::scheduleDeleteFiles);
    }

    private static void scheduleRemoveFiles(List<RemoteFile> result) {
        BaseTwsPlatform.execute(() -> removeFiles(result));
    }

    private static void removeFiles(List<RemoteFile> result) {
        for (RemoteFile entry : result) {
            try {
                SharedPersistentStorage.getInstance().deleteCachedVideo(entry.getKey());
            } catch (Exception e) {
                MessageUtils.logError("Couldn't delete file: " + entry.getName());
            }
        }
    }

    public void cleanupOldVideos() {
        // Deletes every cached video file by key; clearPending is then called right away, without
        // waiting for the deletion to finish.
        loader.getAllVideosAsync(VideoCacheManager::scheduleRemoveFiles);
        clearPending();
    }
}
