package app.shared.fyi;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import app.compat.AndroidResources;

import res.ColorRes;

import text.CoreUtils;

/**
 * Draws the unread count badge of an icon (IconAspectView): the count in white on a red rounded
 * box of the badge size. Nothing is drawn while disabled or without a count; setText switches it
 * on for a count and off for an empty one.
 */
public class FyiBadgeDrawer {

    private final int badgeSize;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private String text;
    private boolean enabled;

    public FyiBadgeDrawer(int badgeSize) {
        this.badgeSize = badgeSize;
        // The count takes about two thirds of the badge height.
        textPaint.setTextSize(badgeSize * 0.65f);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        fillPaint.setColor(AndroidResources.getColor(ColorRes.notificationRed));
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setText(String text) {
        this.text = text;
        enabled = CoreUtils.isNotEmpty(text);
    }

    /** The size the badge takes for the text: at least the badge size each way, wider for long counts. */
    public void measureText(Rect bounds, String text) {
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        int width = Math.max(badgeSize, textBounds.width() + badgeSize / 2);
        bounds.set(0, 0, width, badgeSize);
    }

    /**
     * Draws the badge with its left edge at x and top at y; textHeight is the measured badge height
     * (the badge size when nothing was measured) and iconSize bounds it from above.
     */
    public void drawBadge(Canvas canvas, int textHeight, int x, int y, int iconSize) {
        if (!enabled || CoreUtils.isEmpty(text)) {
            return;
        }
        int height = textHeight > 0 ? textHeight : badgeSize;
        if (iconSize > 0) {
            height = Math.min(height, iconSize);
        }
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        int width = Math.max(height, textBounds.width() + height / 2);
        float radius = height / 2f;
        canvas.drawRoundRect(x, y, x + width, y + height, radius, radius, fillPaint);
        float baseline = y + height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, x + width / 2f, baseline, textPaint);
    }
}
