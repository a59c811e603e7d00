/*
 * Custom View that hosts a Chevron drawable and draws it within its padded area. init creates the
 * chevron and reads direction, color, stroke width and inset from styled attributes. On each
 * onDraw, the values that are set are pushed into the chevron, the chevron gets this view's bounds
 * Rect and draws. onSizeChanged keeps that Rect in step with the view size, and the setters
 * forward to the chevron and invalidate.
 */
package app.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import res.StyleableAttrs;
import utils.MessageUtils;

public class ChevronView extends View {

    /**
     * These mirror the styled attributes. In onDraw, a null direction, a zero color or a zero
     * stroke width means the chevron keeps its own value.
     */
    public Chevron.Direction direction;
    public Chevron chevron;
    public int color;
    public int strokeWidth;
    public boolean insetEnabled = true;
    public Rect bounds;

    public ChevronView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        this.chevron.setColor(color);
        invalidate();
    }

    /**
     * Inner area after padding. Example: width 100 with 8px left and right padding gives left 8
     * and right 92.
     */
    public final Rect computeBounds(int width, int height){
        return new Rect(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
    }

    public void setDirection(Chevron.Direction direction) {
        this.direction = direction;
        this.chevron.setDirection(direction);
        invalidate();
    }

    public final void init(Context context, @Nullable AttributeSet attrs){
        chevron = new Chevron(context);
        if(attrs != null){
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.ChevronView, 0, 0);
            try {
                // The attribute's integer is used as an index into Direction.values(), so its enum
                // values must follow the declaration order LEFT, RIGHT, UP, DOWN, START, END. The
                // default 0 is LEFT. An index out of range throws, the catch logs it, and the
                // fields read after this line keep their defaults.
                this.direction = Chevron.Direction.values()[typedArray.getInt(StyleableAttrs.ChevronView_direction, 0)];
                this.color = typedArray.getColor(StyleableAttrs.ChevronView_color, 0);
                this.strokeWidth = typedArray.getDimensionPixelOffset(StyleableAttrs.ChevronView_strokeWidth, 0);
                this.insetEnabled = typedArray.getBoolean(StyleableAttrs.ChevronView_insetEnabled, true);
            }catch (Exception ex){
                MessageUtils.logException(ex);
            }finally {
                typedArray.recycle();
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Zero is treated as "not set", so a fully transparent color (0) never reaches the chevron
        // this way.
        if(color != 0) {
            chevron.setColor(color);
        }
        if(strokeWidth != 0) {
            chevron.setStrokeWidth(strokeWidth);
        }
        if(direction != null) {
            // Passing through setDirection re-resolves START and END against the current layout
            // direction on every draw.
            chevron.setDirection(direction);
        }
        chevron.setInsetEnabled(insetEnabled);

        // Computed here if a draw happens before onSizeChanged has created the Rect.
        if(bounds == null){
            bounds = computeBounds(getWidth(), getHeight());
        }
        this.chevron.setBounds(bounds);
        this.chevron.draw(canvas);
    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The existing Rect is updated in place, and it is the same object handed to
        // chevron.setBounds in onDraw.
        if(bounds == null){
            bounds = computeBounds(w, h);
        }else {
            this.bounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        }
    }
}
