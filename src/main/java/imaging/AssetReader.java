package imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import text.AppLog;

/**
 * Reads files of the app's assets; null when the asset cannot be read.
 */
public final class AssetReader {
    private AssetReader() {
    }

    public static byte[] readBytes(Context context, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            AppLog.errorWithCause("AssetReader: cannot read asset " + assetName, e);
            return null;
        }
    }

    public static Bitmap readBitmap(Context context, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            AppLog.errorWithCause("AssetReader: cannot read asset " + assetName, e);
            return null;
        }
    }
}
