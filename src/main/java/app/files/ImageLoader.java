/*
 * Hands bitmaps to views identified by an int id. getImage answers from an in-memory LRU cache, or
 * records the callback under its path; the first waiter on a path starts one load through the
 * subclass's ImageFileLoader using the prefixed key. onImageLoaded caches the result and calls
 * every waiter. Each id waits on at most one path, so a new request drops its earlier one. While
 * the loader is ready but no prefix is set, preloads are queued for flushPendingPaths and getImage
 * answers null. A static helper loads an icon straight from a JSON item's URL.
 */
package app.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.collection.LruCache;
import androidx.core.graphics.BitmapCompat;

import text.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ixrivik.IxriVik;
import ixrivik.UrlDownloadAgent;
import org.json.JSONObject;
import utils.StringCallback;

import utils.BaseLogger;

public abstract class ImageLoader {

    /**
     * Set by reset and consumed by init, which then reinitializes once.
     */
    public AtomicBoolean reinitRequested = new AtomicBoolean(false);
    public String prefix;
    /**
     * getCacheName runs during field initialization, before any subclass fields are assigned, so
     * it must not depend on them.
     */
    public final Logger logger = new BaseLogger(getCacheName());
    public final List<String> pendingPaths = new ArrayList<>();
    /**
     * The cap is 2,097,152 bytes, and entries are sized by bitmap allocation bytes, so eviction
     * follows memory use rather than entry count.
     */
    public final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(2 * 1024 * 1024) {
        @Override
        public int sizeOf(String key, Bitmap value) {
            return BitmapCompat.getAllocationByteCount(value);
        }
    };
    /**
     * Maps a path to its waiting callbacks keyed by id. pathsById is the reverse map from an id to
     * the path it waits on, and both must be changed together.
     */
    public final Map<String, Map<Integer, Callback>> callbacksByPath = new HashMap<>();
    public final Map<Integer, String> pathsById = new HashMap<>();

    public ImageLoader() {
        // initialize is abstract and, like getCacheName, runs before subclass field initializers.
        initialize();
    }

    /**
     * Clears all state and flags the loader for re-initialization.
     */
    public void reset() {
        prefix = null;
        pendingPaths.clear();
        bitmapCache.evictAll();
        callbacksByPath.clear();
        pathsById.clear();
        reinitRequested.set(true);
    }

    public void preload(String path) {
        synchronized (pendingPaths) {
            // With the base isReady, any preload made before setPrefix is queued here instead of
            // loading under a key that starts with "null".
            if (isReady() && prefix == null) {
                pendingPaths.add(path);
                return;
            }
        }
        loader().loadFile(keyFor(path));
    }

    public void getImage(String path, int podId, Callback callback) {

        boolean hasKey = prefix != null;
        // With no prefix, the callback gets null at once and nothing is registered.
        boolean skip = isReady() && !hasKey;

        if (skip) {
            callback.onLoaded(null);
            return;
        }

        Bitmap cached = bitmapCache.get(path);

        if (cached == null) {
            String previousPath = pathsById.get(podId);
            // If this id was waiting on another path, its callback is removed there so the id is
            // not handed that image. The earlier load is not cancelled.
            if (previousPath != null) {
                Map<Integer, Callback> pl = callbacksByPath.get(previousPath);
                if (pl != null) {
                    pl.remove(podId);
                }
                pathsById.remove(podId);
            }

            Map<Integer, Callback> callbacks = callbacksByPath.get(path);
            // Another id already waits for this path, so the callback joins it and no second load
            // starts. A repeat from the same id replaces its callback.
            if (callbacks != null) {
                callbacks.put(podId, callback);
            } else {
                callbacks = new HashMap<>();
                callbacks.put(podId, callback);
                callbacksByPath.put(path, callbacks);
                // Example: ids 1 and 2 both ask for an uncached "x.png". Only id 1's request calls
                // loadBitmap; on completion both callbacks get the bitmap and both ids leave
                // pathsById.
                ImageFileLoader.Callback lc = img -> onImageLoaded(path, img);
                loader().loadBitmap(keyFor(path), lc);
            }

            pathsById.put(podId, path);
        } else {
            callback.onLoaded(cached);
        }

    }

    /** Same as preload: starts loading the image at the path. */
    public void requestImage(String path) {
        preload(path);
    }

    /** Same as getImage (the flag loader's callers name it so). */
    public void loadFlag(String path, int podId, Callback callback) {
        getImage(path, podId, callback);
    }

    public abstract ImageFileLoader loader();

    public void init() {
        // Through short-circuiting, the flag is cleared only when the first two conditions hold,
        // so a request made while a prefix exists stays pending.
        boolean doInit = prefix == null && isReady() && reinitRequested.getAndSet(false);
        if (doInit) {
            initialize();
        }
    }

    public abstract void initialize();

    public final void onImageLoaded(String path, Bitmap bmp) {

        ImageFileLoader loader = loader();
        // With no listeners, the result is neither cached nor delivered, and the waiters stay
        // registered.
        if (loader.getListenerCount() == 0) {
            return; // nobody is listening
        }

        if (bmp != null) {
            // Null results are delivered but not cached, so a later getImage for the path starts a
            // new load.
            bitmapCache.put(path, bmp);
        }
        Map<Integer, Callback> listMap = callbacksByPath.get(path);
        if (listMap != null) {
            for (Map.Entry<Integer, Callback> entry : listMap.entrySet()) {
                pathsById.remove(entry.getKey());
                entry.getValue().onLoaded(bmp);
            }
            callbacksByPath.remove(path);
        }
    }

    public Logger getKeyStore() {
        return logger;
    }

    public abstract String getCacheName();

    public void addListener(IxriVik.LoaderListener loaderListener) {
        loader().addListener(loaderListener);
    }

    public void registerListener(IxriVik.LoaderListener loaderListener) {
        addListener(loaderListener);
    }

    public void unregisterListener(IxriVik.LoaderListener loaderListener) {
        removeListener(loaderListener);
    }

    public boolean isReady() {
        return true;
    }

    public void flushPendingPaths() {
        synchronized (pendingPaths) {
            if (prefix != null) {
                for (String path : pendingPaths) {
                    // The prefix is now set, so preload loads directly instead of adding to the
                    // list being iterated. The lock is reentrant on this thread.
                    preload(path);
                }
                pendingPaths.clear();
            }
        }
    }

    public void setPrefix(String p) {
        prefix = p;
    }

    public void removeListener(IxriVik.LoaderListener loaderListener) {
        loader().removeListener(loaderListener);
        // When the last listener goes, all waiting callbacks, id mappings and cached bitmaps are
        // dropped.
        if (loader().getListenerCount() == 0) {
            callbacksByPath.clear();
            pathsById.clear();
            bitmapCache.evictAll();
        }
    }

    public String keyFor(String path) {
        // Example: prefix "p/" and path "a.png" give "p/a.png"; a null prefix gives "nulla.png".
        return prefix + path;
    }

    /** The key of an item's image URL in the JSON items the menus get (the Discover menu entries). */
    public static final String KEY_ICON_URL = "icon_url";

    /**
     * Loads the image a JSON item names (KEY_ICON_URL) through the URL download agent; the callback
     * gets the decoded Bitmap, or onFailure when the item names none or the data is no image.
     */
    public static void load(Context context, JSONObject item, StringCallback<Object> callback) {
        // optString yields an empty string when the key is absent, which leads to onFailure.
        final String url = item.optString(KEY_ICON_URL);
        if (url.isEmpty()) {
            callback.onFailure("no " + KEY_ICON_URL);
            return;
        }
        new UrlDownloadAgent().fetchUrl(url, (data, path, filePath) -> {
            // Null data and undecodable bytes both end in onFailure.
            Bitmap bitmap = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
            if (bitmap != null) {
                callback.onResult(bitmap);
            } else {
                callback.onFailure("no image at " + url);
            }
        });
    }

    public interface Callback {
        void onLoaded(Bitmap bmp);
    }

}
