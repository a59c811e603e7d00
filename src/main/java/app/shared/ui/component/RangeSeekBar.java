package app.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.shared.util.BaseUIUtil;

import res.ColorIds;

/**
 * A bar with two thumbs choosing a range. Positions are kept normalized (0 = left end, 1 = right
 * end; mirrored in right-to-left layouts); subclasses map them to values. The listener hears the
 * range when a drag ends, or on every move with notifyWhileDragging(true).
 */
public abstract class RangeSeekBar extends View {

    public interface OnRangeSeekBarChangeListener {
        void onValuesChanged(RangeSeekBar bar, Number minValue, Number maxValue);
    }

    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float thumbRadius;
    public double normalizedMin = 0d;
    public double normalizedMax = 1d;
    /** TRUE while the min thumb is dragged, FALSE for the max thumb, null when none is. */
    public Boolean pressedThumb;
    public boolean notifyWhileDragging;
    public OnRangeSeekBarChangeListener listener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 10dp thumbs (no dimension resource exists for them).
        thumbRadius = 10 * context.getResources().getDisplayMetrics().density;
        trackPaint.setColor(BaseUIUtil.getViewThemeColor(this, ColorIds.inactiveTextColor));
        trackPaint.setStrokeWidth(thumbRadius / 3);
        rangePaint.setColor(BaseUIUtil.getViewThemeColor(this, ColorIds.activeTextColor));
        rangePaint.setStrokeWidth(thumbRadius / 2);
        thumbPaint.setColor(BaseUIUtil.getViewThemeColor(this, ColorIds.activeTextColor));
    }

    /** The value at a normalized position. */
    public abstract Number valueAt(double normalized);

    public void notifyWhileDragging(boolean notify) {
        notifyWhileDragging = notify;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public Boolean getSelectedThumb() {
        return pressedThumb;
    }

    public boolean isInRtl() {
        return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** The value under the dragged thumb, or null when none is dragged. */
    public Number getSelectedThumbValue() {
        if (pressedThumb == null) {
            return null;
        }
        return valueAt(pressedThumb ? normalizedMin : normalizedMax);
    }

    /** The x of a normalized position on screen. */
    public float toScreenX(double normalized) {
        double position = isInRtl() ? 1d - normalized : normalized;
        return (float) (getPaddingLeft() + thumbRadius + position * (getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius));
    }

    public double toNormalized(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
        if (width <= 0) {
            return 0d;
        }
        double position = Math.min(1d, Math.max(0d, (x - getPaddingLeft() - thumbRadius) / width));
        return isInRtl() ? 1d - position : position;
    }

    /** The x of the dragged thumb, or -1 when none is dragged. */
    public float getSelectedThumbX() {
        return pressedThumb == null ? -1 : toScreenX(pressedThumb ? normalizedMin : normalizedMax);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        canvas.drawLine(toScreenX(0d), y, toScreenX(1d), y, trackPaint);
        float minX = toScreenX(normalizedMin);
        float maxX = toScreenX(normalizedMax);
        canvas.drawLine(minX, y, maxX, y, rangePaint);
        canvas.drawCircle(minX, y, thumbRadius, thumbPaint);
        canvas.drawCircle(maxX, y, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The thumb nearer to the touch is taken.
                double touched = toNormalized(event.getX());
                double toMin = Math.abs(touched - normalizedMin);
                double toMax = Math.abs(touched - normalizedMax);
                pressedThumb = toMin < toMax || (toMin == toMax && touched < normalizedMin);
                getParent().requestDisallowInterceptTouchEvent(true);
                moveThumb(touched);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    moveThumb(toNormalized(event.getX()));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = null;
                invalidate();
                notifyListener();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** The dragged thumb moves to the position; the two thumbs never cross. */
    public void moveThumb(double normalized) {
        if (Boolean.TRUE.equals(pressedThumb)) {
            normalizedMin = Math.min(normalized, normalizedMax);
        } else {
            normalizedMax = Math.max(normalized, normalizedMin);
        }
        invalidate();
        if (notifyWhileDragging) {
            notifyListener();
        }
    }

    public void notifyListener() {
        if (listener != null) {
            listener.onValuesChanged(this, valueAt(normalizedMin), valueAt(normalizedMax));
        }
    }
}
