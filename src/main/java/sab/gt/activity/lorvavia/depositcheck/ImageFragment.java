/*
 * Holds the compressed front and back images and decodes them on demand into bitmaps sized to the
 * full or half screen width. Each decoded bitmap is cached until its image is replaced, the width
 * changes or the fragment is destroyed. onAttach records the display width in pixels and drops the
 * cached bitmaps when that width differs from the stored one. onDetach resets the width to -1, so
 * getters return null until the next attach.
 */
package sab.gt.activity.lorvavia.depositcheck;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.shared.util.BaseUIUtil;

public class ImageFragment extends Fragment {
    /**
     * -1 marks "not attached"; getBitmap treats any width of zero or less as unusable and returns
     * null.
     */
    private int m_screenWidth = -1;
    private byte[] m_frontCompressed;
    private byte[] m_backCompressed;
    private Bitmap m_frontDecodedFullScreen;
    private Bitmap m_backDecodedFullScreen;
    private Bitmap m_frontDecodedHalfScreen;
    private Bitmap m_backDecodedHalfScreen;

    private void clearBitmaps() {
        m_frontDecodedFullScreen = null;
        m_backDecodedFullScreen = null;
        m_frontDecodedHalfScreen = null;
        m_backDecodedHalfScreen = null;
    }

    /**
     * Returns the cached bitmap if there is one, otherwise decodes the bytes to the target width.
     * It returns null when the width is not positive or there are no bytes. Callers store the
     * result back into their field, which is how the cache gets filled, so a getter called while
     * the width is -1 also drops that cached bitmap.
     */
    private Bitmap getBitmap(byte[] bytes, Bitmap decodedBitmap, int width) {
        Bitmap rv = null;
        if (width > 0) {
            if (decodedBitmap == null && bytes != null) {
                decodedBitmap = BaseUIUtil.decodeSampledByteArray(bytes, width, 0);
            }
            rv = decodedBitmap;
        }
        return rv;
    }

    public @Nullable byte[] getBackCompressed() {
        return m_backCompressed;
    }
    public @Nullable Bitmap getBackFullScreen() {
        return m_backDecodedFullScreen = getBitmap(m_backCompressed, m_backDecodedFullScreen, m_screenWidth);
    }
    public @Nullable Bitmap getBackHalfScreen() {
        // Half width uses integer division, e.g. 1081 px gives 540; with width -1 this gives 0,
        // which still yields null.
        return m_backDecodedHalfScreen = getBitmap(m_backCompressed, m_backDecodedHalfScreen, m_screenWidth/2);
    }
    public @Nullable byte[] getFrontCompressed() {
        return m_frontCompressed;
    }
    public @Nullable Bitmap getFrontFullScreen() {
        return m_frontDecodedFullScreen = getBitmap(m_frontCompressed, m_frontDecodedFullScreen, m_screenWidth);
    }
    public @Nullable Bitmap getFrontHalfScreen() {
        return m_frontDecodedHalfScreen = getBitmap(m_frontCompressed, m_frontDecodedHalfScreen, m_screenWidth/2);
    }

    @Override  public void onAttach(Context context) {
        super.onAttach(context);
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // Only a width change, such as after rotation, invalidates the decoded bitmaps; the
        // compressed bytes are kept.
        if (metrics.widthPixels != m_screenWidth) {
            clearBitmaps();
            m_screenWidth = metrics.widthPixels;
        }
    }

    @Override  public void onDestroy() {
        m_frontCompressed = null;
        m_backCompressed = null;
        clearBitmaps();
        super.onDestroy();
    }

    @Override  public void onDetach() {
        m_screenWidth = -1;
        super.onDetach();
    }

    public void setCheckBack(byte[] image) {
        m_backCompressed = image;
        m_backDecodedFullScreen = null;
        m_backDecodedHalfScreen = null;
    }

    public void setCheckFront(byte[] image) {
        m_frontCompressed = image;
        m_frontDecodedFullScreen = null;
        m_frontDecodedHalfScreen = null;
    }
}
