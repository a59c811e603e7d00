/*
 * Fetches a tile's image as a Bitmap and keeps it in a static map keyed by container id and theme
 * suffix. loadDiscoverImage answers from that map when it can. Otherwise it builds a primary and a
 * fallback URL from the resolved restIframes link and the tile's first media entry, then calls
 * downloadImage. downloadImage submits a GET task through the shared HttpRequester and decodes the
 * returned bytes. A download that succeeds from either URL is cached before the caller's callback
 * runs.
 */
package discover;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import api.LinkItem;
import api.LinkType;

import control.LinksCacheManager;

import httprequester.HttpRequester;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.shared.web.ImpactRemoteApi;

import utils.StringCallback;

public class DiscoverImageLoader {

    public static final DiscoverImageLoader instance = new DiscoverImageLoader();

    public static final Map<String, Bitmap> bitmapCache = new HashMap<>();


    /**
     * Empties the static cache shared by all callers, so the next load of each tile downloads
     * again.
     */
    public static void clearCache() {
        bitmapCache.clear();
    }

    /**
     * Example: container id abc gives the key abc;light.
     */
    public final String cacheKey(String containerId) {
        return containerId + ";" + getThemeSuffix();
    }

    public final String getThemeSuffix() {
        return "light";
    }

    /**
     * A missing JSON key raises an exception, which the catch turns into onFailure. If the tile
     * has no media entries, or no restIframes link is available, the method returns without
     * calling the callback.
     */
    public void loadDiscoverImage(Context ctx, JSONObject tile, StringCallback callback) {
        try {
            String containerId = tile.getString("container_id");
            String cacheKey = cacheKey(containerId);

            Bitmap cachedBitmap = bitmapCache.get(cacheKey);
            if (cachedBitmap != null) {
                callback.onSuccess(cachedBitmap);
                return;
            }

            JSONArray medias = tile.getJSONArray("medias");
            if (medias.length() == 0) return;

            JSONObject media = medias.getJSONObject(0);
            if (media == null) return;

            String imageUrl = media.getString("url");
            String fallbackUrl = media.getString("fallback_url");

            LinkItem item = LinksCacheManager.getInstance().getLink(LinkType.restIframes);
            if (item == null) return;
            String baseUrl = item.getResolvedUrl();

            // The media path is appended to the resolved base URL as a plain string.
            String primaryUrl = baseUrl + imageUrl;

            // Final stage for both URLs: it caches the bitmap under cacheKey before passing it on,
            // and reports failures to the caller unchanged.
            StringCallback mainCallback = new StringCallback() {

                @Override
                public void onSuccess(Object bitmap) {
                    deliverBitmap((Bitmap) bitmap);
                }

                @Override
                public void onFailure(String errorMessage) {
                    callback.onFailure(errorMessage);
                }

                public void deliverBitmap(Bitmap bitmap) {
                    bitmapCache.put(cacheKey, bitmap);
                    callback.onSuccess(bitmap);
                }
            };

            // On failure of the primary url the fallback url is tried once
            StringCallback showFallback = new StringCallback() {

                @Override
                public void onSuccess(Object bitmap) {
                    deliverBitmap((Bitmap) bitmap);
                }

                // A failed primary download, including an image that cannot be decoded, starts the
                // fallback download. That download reports through mainCallback, so a second
                // failure reaches the caller and nothing more is tried.
                @Override
                public void onFailure(String errorMessage) {
                    String fallback = baseUrl + fallbackUrl;
                    downloadImage(ctx, fallback, mainCallback);
                }

                public void deliverBitmap(Bitmap bitmap) {
                    mainCallback.onSuccess(bitmap);
                }
            };

            downloadImage(ctx, primaryUrl, showFallback);

        } catch (Exception e) {
            callback.onFailure("Error loading DiscoverImage: " + e);
        }

    }


    /**
     * BitmapFactory returns null for bytes it cannot decode, and this is reported as a failure
     * with its own message; request errors get a prefix added to the requester's message.
     */
    public final void downloadImage(Context ctx, String imageUrl, StringCallback callback) {
        HttpRequester requester = HttpRequester.getInstance();

        ImageHttpTask httpTask = new ImageHttpTask(requester, imageUrl, ctx);

        requester.submit(httpTask, new StringCallback() {

            @Override
            public void onSuccess(Object bytes) {
                deliverBytes((byte[]) bytes);
            }

            @Override
            public void onFailure(String errorMessage) {
                callback.onFailure("Error loading DiscoverImage HTTPRequester: " + errorMessage);
            }

            public void deliverBytes(byte[] bytes) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    callback.onSuccess(bitmap);
                }else {
                    callback.onFailure("Error loading DiscoverImage decodeByteArray");
                }
            }
        });
    }

    /**
     * Request task for a plain GET of an image URL with ImpactRemoteApi's default headers.
     */
    public static class ImageHttpTask extends ImpactRemoteApi.RestApiAccessTask {
        public ImageHttpTask(HttpRequester httpRequester, String url, Context ctx ) {
            super(httpRequester, url, null, "GET", ImpactRemoteApi.defaultHeaders(), null, ctx);
        }

        @Override
        public String getTag() {
            return "ImageHttpTask";
        }
    }
}
