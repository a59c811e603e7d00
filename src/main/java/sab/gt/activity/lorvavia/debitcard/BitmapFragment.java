/*
 * Builds and caches the debit card images. onCreate decodes the card drawable and clips it to a
 * rounded rectangle, storing the result in m_original. The disabled image and both thumbnails are
 * derived lazily on first request and kept in fields. The disabled thumbnail is scaled from the
 * disabled image, so asking for it also creates that image. Every getter depends on onCreate
 * having set m_original first.
 */
package sab.gt.activity.lorvavia.debitcard;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import sab.gt.app.R;
import app.shared.util.ThemeUtils;

public class BitmapFragment extends Fragment {

    private Bitmap m_disabled;
    private Bitmap m_disabledThumb;
    private Bitmap m_original;
    private Bitmap m_originalThumb;

    /**
     * Returns a mutable copy of original with a translucent wash drawn with SRC_ATOP, light in
     * light mode and dark grey in dark mode. SRC_ATOP tints only the card's opaque pixels, so the
     * rounded corners stay clear. It then draws the lock icon centred at alpha 105 of 255. A null
     * original gives null.
     */
    private Bitmap createDisabled(final Bitmap original) {
        if (original != null) {
            final BitmapFactory.Options opt = new BitmapFactory.Options();

            final Bitmap lock = BitmapFactory.decodeResource(getResources(), R.drawable.debitcard_lock, opt);
            final Bitmap disabled = original.copy(original.getConfig(), true);

            final Canvas canvas = new Canvas(disabled);
            final Paint p = new Paint();
            if (!ThemeUtils.isDarkMode(getContext())) {
                canvas.drawColor(Color.argb(135, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
            } else {
                canvas.drawColor(Color.argb(140, 36, 36, 36), PorterDuff.Mode.SRC_ATOP);
                // In dark mode SRC_IN keeps the lock icon's alpha shape but paints it white.
                p.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
            }
            p.setAlpha(105);
            // Centring example: a 600-px-wide card and a 100-px-wide lock put the lock at x = (600
            // − 100) / 2 = 250.
            canvas.drawBitmap(lock, (disabled.getWidth() - lock.getWidth()) / (float) 2,
                    (disabled.getHeight() - lock.getHeight()) / 2f, p);
            // The lock has already been drawn into the copy, which keeps its own pixels, so the
            // decoded lock can be recycled at once.
            lock.recycle();

            return disabled;
        }
        return null;
    }

    private Bitmap createThumb(final Bitmap bitmap) {
        if (bitmap != null) {
            final int width = getResources().getDimensionPixelSize(R.dimen.lorvavia_card_small_width);
            // Keeps the aspect ratio and rounds to the nearest pixel: a 200-px thumb of a 600×378
            // card gives 200/600×378 + 0.5 = 126.5, truncated to 126.
            final int height = (int) (((double) width / (double) bitmap.getWidth()) * bitmap.getHeight() + 0.5);
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return null;
    }

    private float getRadius(final float width) {
        final Resources res = getResources();
        // Scales the design corner radius to the real bitmap width, and the units cancel. For
        // example, a 12dp radius on a 300dp design width with a 900-px bitmap gives 12/300×900 =
        // 36 px.
        return res.getDimension(R.dimen.lorvavia_card_radius) / res.getDimension(R.dimen.lorvavia_card_width) * width;
    }

    public Bitmap getCardDisabled() {
        if (m_disabled == null) {
            m_disabled = createDisabled(m_original);
        }
        return m_disabled;
    }

    public Bitmap getCardEnabled() {
        return m_original;
    }

    public Bitmap getCardThumbnailDisabled() {
        if (m_disabledThumb == null) {
            m_disabledThumb = createThumb(getCardDisabled());
        }
        return m_disabledThumb;
    }

    public Bitmap getCardThumbnailEnabled() {
        if (m_originalThumb == null) {
            m_originalThumb = createThumb(m_original);
        }
        return m_originalThumb;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.debitcard_lorvavia, opt);

        // Two passes: first an opaque anti-aliased rounded rectangle, whose blue colour never
        // shows, then the drawable drawn with SRC_IN. SRC_IN keeps the drawable's pixels only
        // inside the rectangle, which rounds the corners.
        m_original = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(m_original);
        final Paint p = new Paint();
        p.setColor(Color.BLUE);
        p.setAntiAlias(true);
        final RectF rectf = new RectF(0, 0, m_original.getWidth(), m_original.getHeight());
        final float radius = getRadius(bitmap.getWidth());
        canvas.drawRoundRect(rectf, radius, radius, p);

        p.setAntiAlias(false);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, p);
        // The decoded source is not needed once it is composited into m_original.
        bitmap.recycle();
    }

    @Override
    public void onDestroy() {
        m_original.recycle();
        if (m_disabled != null) {
            m_disabled.recycle();
            if (m_originalThumb != null) {
                m_originalThumb.recycle();
            }
            if (m_disabledThumb != null) {
                m_disabledThumb.recycle();
            }
        }
        super.onDestroy();
    }
}
