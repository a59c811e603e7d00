/*
 * Decodes the Bitmap for a remote file from the image bytes cached in shared persistent storage
 * under the file's name. If reading or decoding throws, it opens an app asset of the same name
 * instead, and returns null when that also fails.
 */
package app.files;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import ixrivik.RemoteFile;
import ixrivik.IxriVik;

import app.shared.persistent.SharedPersistentStorage;

public abstract class CachedImageLoader extends ImageFileLoader {

    public CachedImageLoader(String name, IxriVik.DownloadAgent downloadAgent) {
        super(name, downloadAgent);
    }

    @Override
    public Bitmap decodeBitmap(RemoteFile remoteFile) {
        Bitmap img = null;

        try {
            byte[] imgBytes = SharedPersistentStorage.getInstance().readCachedImage(remoteFile.fileName());
            // BitmapFactory returns null for bytes it cannot decode rather than throwing, so in
            // that case the asset fallback is not tried.
            img = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
        } catch (Exception e) {
            // Fall back to a bundled asset with the same name
            AssetManager assets = getContext().getAssets();
            try (InputStream os = assets.open(remoteFile.fileName())) {
                img = BitmapFactory.decodeStream(os);
            } catch (IOException ex) {
                // ignore
            }
        }

        return img;
    }

}
