/*
 * Keeps downloaded image bytes in shared persistent storage and their metadata in a
 * FileMetaDataStore. loadBitmap looks a record up by path on the metadata thread, then moves to
 * the main thread to decode it through the subclass's decodeBitmap and call back. storeFile writes
 * the bytes on the main thread and then saves metadata asynchronously, running the done action
 * once that save finishes. Creating a loader starts a purge of files whose records have expired,
 * and cleanUp deletes every cached file and clears pending requests.
 */
package app.files;

import android.graphics.Bitmap;

import java.util.List;

import ixrivik.ListCallback;
import ixrivik.RemoteFile;
import ixrivik.IxriVik;

import shared.app.BaseTwsPlatform;
import app.shared.persistent.SharedPersistentStorage;

import utils.MessageUtils;

public abstract class ImageFileLoader extends IxriVik {

    public final FileMetaDataStore metaDataStore = new FileMetaDataStore();

    public ImageFileLoader(String name, DownloadAgent downloadAgent) {
        super(name, 2, downloadAgent);
        // Each new loader queues one expired-record lookup. Only the cached image bytes are
        // deleted by it.
        purgeOldFiles();
    }

    /**
     * Invoked from the metadata save callback, so the action runs on the metadata worker thread.
     * The list passed by save is null and is not read.
     */
    public static void runAfterSave(final Runnable action, List<RemoteFile> ignore) {
        action.run();
    }

    /**
     * A failure on one file is logged with its display name, and the loop goes on to the next
     * file.
     */
    public static void deleteExpiredFiles(List<RemoteFile> remoteFiles) {
        for (RemoteFile rf : remoteFiles) {
            try {
                SharedPersistentStorage.getInstance().deleteCachedImage(rf.fileName());
            } catch (Exception e) {
                MessageUtils.logError("Couldn't delete file: " + rf.displayName());
            }
        }
    }

    public static void scheduleExpiredFileDeletion(final List<RemoteFile> remoteFiles) {
        BaseTwsPlatform.runOnMainThread(() -> deleteExpiredFiles(remoteFiles));
    }

    public static void deleteAllFiles(List<RemoteFile> remoteFiles) {
        for (RemoteFile rf : remoteFiles) {
            try {
                SharedPersistentStorage.getInstance().deleteCachedImage(rf.fileName());
            } catch (Exception e) {
                MessageUtils.logError("Couldn't delete file: " + rf.displayName());
            }
        }
    }

    public static void scheduleAllFileDeletion(final List<RemoteFile> remoteFiles) {
        BaseTwsPlatform.runOnMainThread(() -> deleteAllFiles(remoteFiles));
    }

    /**
     * Example: "icons/a/b.png" is requested under that full key with the file name "b.png".
     */
    public void loadFile(String fileNamePathCombo) {
        String fileName = fileNameOf(fileNamePathCombo);
        super.requestFile(fileNamePathCombo, fileName);
    }

    public final String fileNameOf(String s) {
        // Without a slash, lastIndexOf gives -1, so the substring starts at 0 and the whole string
        // is returned; "a/" gives "".
        int i = s.lastIndexOf("/");
        return s.substring(i + 1);
    }

    public interface Callback {
        void onLoaded(Bitmap img);
    }

    public void loadBitmap(String path, Callback callback) {
        // No eTag is passed; the lookup is by path alone.
        fetchRemoteList(path, null, remotes -> handleLookupResult(callback, remotes));
    }

    public final void cacheImage(String fileName, byte[] rawData, String path, String eTag, Runnable onDone) {
        try {
            SharedPersistentStorage.getInstance().saveCachedImage(fileName, rawData);
            // Both timestamps are set to the same current time.
            RemoteFile remoteFile = new RemoteFile(path, eTag, fileName, System.currentTimeMillis(),
                    System.currentTimeMillis());
            // onDone runs only after the metadata save has finished. If the storage write throws,
            // no metadata is saved and onDone is not run.
            metaDataStore.saveAsync(remoteFile, list -> runAfterSave(onDone, list));
        } catch (Exception e) {
            MessageUtils.logError(e.getMessage());
            MessageUtils.logError("Couldn't cache image: " + fileName);
        }
    }

    public final void deliverBitmap(List<RemoteFile> remoteFile, Callback callback) {
        // Only the first matching record is decoded; a null or empty list delivers null.
        RemoteFile file = MessageUtils.isEmptyCollection(remoteFile) ? null : remoteFile.get(0);
        if (file != null) {
            callback.onLoaded(decodeBitmap(file));
        } else {
            callback.onLoaded(null);
        }
    }

    public final void handleLookupResult(Callback callback, List<RemoteFile> remotes) {
        // Decoding and the caller's callback both run on the main thread.
        BaseTwsPlatform.runOnMainThread(() -> deliverBitmap(remotes, callback));
    }

    public final void purgeOldFiles() {
        metaDataStore.queryExpiredAsync(list -> scheduleExpiredFileDeletion(list));
    }

    public abstract Bitmap decodeBitmap(RemoteFile remoteFile);

    public void cleanUp() {
        metaDataStore.queryAllAsync(list -> scheduleAllFileDeletion(list));
        clearPending();
    }

    @Override
    public void storeFile(String originalName, String fileName, String etag, byte[] data, Runnable runnable) {
        // The storage write itself happens on the main thread, ahead of the async metadata save.
        BaseTwsPlatform.runOnMainThread(() -> cacheImage(fileName, data, originalName, etag, runnable));
    }

    /**
     * Compares the entry's timestamp against a one-day window.
     *
     * @param remoteFile - a previously fetched file
     * @return true if the entry is older than one day
     */
    @Override
    public boolean isLocalValid(RemoteFile remoteFile) {
        long then = remoteFile.getCreatedAt();
        // 1000*60*60*24 is 86,400,000 ms. Example: a record created 25 hours ago gives true, and
        // one created 1 hour ago gives false.
        return (System.currentTimeMillis() - (1000 * 60 * 60 * 24)) > then;
    }

    @Override
    public void fetchRemoteList(String path, String eTag, ListCallback callback) {
        metaDataStore.queryByNameAsync(path, callback);
    }

    @Override
    public void markLocalUsed(RemoteFile remoteFile) {
        // The record is re-saved with a fresh last-used time, with no completion callback.
        remoteFile.setLastUsed(System.currentTimeMillis());
        metaDataStore.saveAsync(remoteFile, null);
    }

}
