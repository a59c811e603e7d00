/*
 * Draws a pill-shaped slide-to-confirm control and turns touches into thumb movement and submit
 * callbacks. Layout attributes seed the texts, colours, backgrounds and thumb icon. onSizeChanged
 * then sets the track rectangle, makes the thumb as wide as the view is tall, rounds the
 * backgrounds and renders a glow bitmap. While untoggled, a drag moves the thumb; on release an
 * animator carries it to the far end if it was let go close enough, otherwise back to the start,
 * and onSlideComplete is reported if it finishes at the far end. While toggled, the whole view
 * acts as a button that reports onSubmit on a release inside it.
 */
package app.shared.ui.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import app.compat.AndroidResources;
import res.ColorIds;
import res.ColorRes;
import res.DimenRes;
import res.StyleableAttrs;
import app.shared.util.BaseUIUtil;
import text.CoreUtils;

public class TwsSlider extends View {

    /**
     * INITIAL and SUBMIT make onDraw pin the thumb at the start or the far end; MOVING leaves
     * thumbPosition to the drag and animator code. Any touch event received while enabled switches
     * the state to MOVING.
     */
    public enum SliderState {
        INITIAL, MOVING, SUBMIT
    }

    public String secondaryText;
    public String primaryText;
    public String activeText;
    public Paint primaryPaint;
    public Paint secondaryPaint;
    public Paint activePaint;
    public int primaryColor;
    public int accentColor;
    public int primaryTextSize;
    public int secondaryColor;
    public int secondaryTextSize;
    /**
     * Thumb width. It equals the view height once onSizeChanged has run and is 0 before that, so
     * the setters leave their drawables unrounded until the first size change.
     */
    public int thumbSize;
    public int iconInset;
    /**
     * Centre x of the thumb in view pixels; onDraw, the touch handling and the animator all write
     * it.
     */
    public int thumbPosition;
    public Drawable unselectedBackground;
    public Drawable leftBackground;
    public Drawable toggledBackground;
    /**
     * True only between an ACTION_DOWN that lands on the thumb and the following up or cancel.
     */
    public boolean dragging = false;
    /**
     * Last x seen during a drag; each move event adds only the distance from this point.
     */
    public float touchStartX;
    public boolean toggled = false;
    public Drawable iconDrawable;
    public Rect trackRect;
    public Paint glowPaint;
    public Bitmap glowBitmap;
    public ValueAnimator animator = null;
    /**
     * Upper bound on the measured width. It is replaced by the maxWidth attribute, whose default
     * Float.MAX_VALUE narrows to Integer.MAX_VALUE when cast in onMeasure.
     */
    public float maxWidth = Integer.MAX_VALUE;
    public SubmitListener listener = null;
    public SliderState state;
    /**
     * Tint laid over the toggled background while it is held down in toggled mode, and cleared on
     * release.
     */
    public PorterDuffColorFilter pressedFilter = new PorterDuffColorFilter(AndroidResources.getColor(ColorRes.pressedColor), PorterDuff.Mode.SRC_ATOP);
    /**
     * Reused by onMeasure for text measurement, so no Rect is allocated on each measure pass.
     */
    public Rect textBounds = new Rect();

    public TwsSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        iconInset = AndroidResources.getDimensionPixels(DimenRes.iconInset);

        loadAttributes(context, attrs);
    }

    /**
     * Pushes the view's current drawable state to each stateful background and to the icon, and
     * redraws only if at least one of them reports a visual change. Drawables that are not
     * stateful are dimmed through setAlpha in onDraw instead.
     */
    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();

        int[] drawableState = getDrawableState();
        boolean stateChanged = false;

        if (unselectedBackground != null && unselectedBackground.isStateful()) {
            stateChanged |= unselectedBackground.setState(drawableState);
        }
        if (leftBackground != null && leftBackground.isStateful()) {
            stateChanged |= leftBackground.setState(drawableState);
        }
        if (toggledBackground != null && toggledBackground.isStateful()) {
            stateChanged |= toggledBackground.setState(drawableState);
        }

        if (iconDrawable != null && iconDrawable.isStateful()) {
            stateChanged |= iconDrawable.setState(drawableState);
        }

        if (stateChanged) {
            invalidate();
        }
    }

    /**
     * Puts the thumb back at the start on the next draw.
     */
    public void resetState() {
        state = SliderState.INITIAL;
        invalidate();
    }

    /**
     * Switches between the full-width button mode and the slide mode, which onDraw and
     * onTouchEvent both check.
     */
    public void setToggled(boolean toggled) {
        this.toggled = toggled;
        requestLayout();
        invalidate();
    }

    public void setActiveText(String text) {
        activeText = text;
        requestLayout();
        invalidate();
    }

    /**
     * Text changes request a new layout because onMeasure sizes the view from the primary and
     * secondary text bounds.
     */
    public void setPrimaryText(String text) {
        primaryText = text;
        requestLayout();
        invalidate();
    }

    public void setSecondaryText(String text) {
        secondaryText = text;
        requestLayout();
        invalidate();
    }

    public void setSecondaryColor(int color) {
        secondaryColor = color;
        secondaryPaint.setColor(color);
        requestLayout();
        invalidate();
    }

    /**
     * The listener is cleared before cancelling because cancel still runs onAnimationEnd. With the
     * listener null, a cancelled slide cannot report onSlideComplete.
     */
    public void detachListener() {
        listener = null;
        if (animator != null && animator.isStarted()) {
            animator.cancel();
        }
    }

    /**
     * Sets background for the unselected track area.
     *
     * @param unselectedBackground Drawable for unselected state.
     */
    public void setUnselectedBackground(Drawable unselectedBackground) {
        // Rounded using thumbSize, so before the first size change the drawable is kept as given;
        // onSizeChanged later rounds it using the height.
        this.unselectedBackground = withCornerRadius(unselectedBackground, thumbSize);
        requestLayout();
        invalidate();
    }

    /**
     * Sets the toggled background, also used for the thumb.
     *
     * @param toggledBackground Drawable for toggled state.
     */
    public void setToggledBackground(Drawable toggledBackground) {
        this.toggledBackground = withCornerRadius(toggledBackground, thumbSize);
        requestLayout();
        invalidate();
    }

    /** The active part of the track, drawn up to the thumb. */
    public void setTrackDrawable(Drawable track) {
        this.leftBackground = withCornerRadius(track, thumbSize);
        invalidate();
    }

    /** The colour of the thumb's icon (the order side's colour). */
    public void setThumbValue(int color) {
        // The icon's paint is updated directly because StrokeShapeDrawable draws with its own
        // Paint and ignores setColorFilter, so tinting it from outside would change nothing.
        accentColor = color;
        if (iconDrawable instanceof StrokeShapeDrawable) {
            StrokeShapeDrawable icon = (StrokeShapeDrawable) iconDrawable;
            icon.color = color;
            icon.paint.setColor(color);
        }
        invalidate();
    }

    /**
     * Reads the TwsSlider styled attributes during construction and builds the three text paints
     * from them. Texts default to empty strings, colours to the default text colour, and missing
     * backgrounds to plain colour drawables, so onDraw can draw them without null checks.
     */
    public final void loadAttributes(Context context, AttributeSet attrs) {

        Typeface typeface = null;

        TypedArray attributes = context.getTheme()
                .obtainStyledAttributes(attrs, StyleableAttrs.TwsSlider, 0, 0);

        try {

            // Integer.MAX_VALUE serves as the no-font marker, which leaves the paints on the
            // default typeface.
            int typefaceResID = attributes.getResourceId(StyleableAttrs.TwsSlider_font, Integer.MAX_VALUE);
            if (typefaceResID != Integer.MAX_VALUE) {
                typeface = ResourcesCompat.getFont(context, typefaceResID);
            }

            CharSequence primary = attributes.getText(StyleableAttrs.TwsSlider_primaryText);
            primaryText = primary != null ? primary.toString() : "";

            CharSequence secondary = attributes.getText(StyleableAttrs.TwsSlider_secondaryText);
            secondaryText = secondary != null ? secondary.toString() : "";

            CharSequence active = attributes.getText(StyleableAttrs.TwsSlider_activeText);
            activeText = active != null ? active.toString() : "";

            int defaultColor = AndroidResources.getColor(ColorRes.defaultTextColor);
            primaryColor = attributes.getColor(StyleableAttrs.TwsSlider_primaryColor, defaultColor);
            secondaryColor = attributes.getColor(StyleableAttrs.TwsSlider_secondaryColor, defaultColor);
            accentColor = attributes.getColor(StyleableAttrs.TwsSlider_accentColor, defaultColor);

            float defaultSize = AndroidResources.getDimensionWithSystemFallback(DimenRes.defaultTextSize);
            primaryTextSize = (int)attributes.getDimension(StyleableAttrs.TwsSlider_primaryTextSize, defaultSize);
            secondaryTextSize = (int)attributes.getDimension(StyleableAttrs.TwsSlider_secondaryTextSize, defaultSize);

            toggledBackground = attributes.getDrawable(StyleableAttrs.TwsSlider_toggledBackground);
            // The fallback is the current enabled flag, so an absent attribute leaves it
            // unchanged.
            setEnabled(attributes.getBoolean(StyleableAttrs.TwsSlider_enabled, this.isEnabled()));

            if (toggledBackground == null) {
                int x = AndroidResources.getColor(ColorRes.backgroundColor);
                toggledBackground = new ColorDrawable(x);
            }

            // Icon on the thumb: 0 arrows, 1 cross, 2 triangles
            int iconType = attributes.getInt(StyleableAttrs.TwsSlider_iconType, 0);

            // iconType values other than 0, 1 and 2 leave iconDrawable unset.
            switch (iconType) {
                case 0:
                    this.iconDrawable = new ChevronArrowDrawable(accentColor);
                    break;
                case 2:
                    this.iconDrawable = new TriangleDrawable2(accentColor);
                    break;

                case 1:
                    this.iconDrawable = new CrossDrawable(accentColor);
                    break;
                default:
                    break;
            }

            leftBackground = attributes.getDrawable(StyleableAttrs.TwsSlider_leftBackground);
            if (leftBackground == null) {
                int x = AndroidResources.getColor(ColorRes.leftBackgroundColor);
                leftBackground = new ColorDrawable(x);
            }

            unselectedBackground = attributes.getDrawable(StyleableAttrs.TwsSlider_unselectedBackground);
            if (unselectedBackground == null) {
                unselectedBackground = new ColorDrawable(BaseUIUtil.resolveColorAttr(this, ColorIds.iconColor));
            }

            maxWidth = attributes.getDimension(StyleableAttrs.TwsSlider_maxWidth, Float.MAX_VALUE);
            toggled = attributes.getBoolean(StyleableAttrs.TwsSlider_toggled, false);
            glowPaint = new Paint();
            state = SliderState.INITIAL;


        } finally {
            // Recycled in finally, so the TypedArray is released even if reading an attribute
            // throws.
            attributes.recycle();
        }

        primaryPaint = new Paint();
        primaryPaint.setTextSize(primaryTextSize);
        primaryPaint.setColor(primaryColor);
        primaryPaint.setTextAlign(Paint.Align.CENTER);
        primaryPaint.setAntiAlias(true);
        if (typeface != null) {
            primaryPaint.setTypeface(typeface);
        }

        secondaryPaint = new Paint();
        secondaryPaint.setTextSize(secondaryTextSize);
        secondaryPaint.setColor(secondaryColor);
        secondaryPaint.setTextAlign(Paint.Align.CENTER);
        secondaryPaint.setAntiAlias(true);
        if (typeface != null) {
            secondaryPaint.setTypeface(typeface);
        }

        // The active text uses the secondary text size but takes the accent colour.
        activePaint = new Paint();
        activePaint.setTextSize(secondaryTextSize);
        activePaint.setColor(accentColor);
        activePaint.setTextAlign(Paint.Align.CENTER);
        activePaint.setAntiAlias(true);
        if (typeface != null) {
            activePaint.setTypeface(typeface);
        }

        trackRect = new Rect();
    }

    public final boolean isRtl() {
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
    }

    /**
     * Returns a drawable whose corner radius is radius/2; when radius equals the height, for
     * example 60 giving 30, the ends become semicircles. A GradientDrawable is changed in place,
     * and a ColorDrawable is replaced by a two-stop GradientDrawable of the same colour so it can
     * be rounded. Any other drawable, or any radius of 0 or less, comes back unchanged.
     */
    public final Drawable withCornerRadius(Drawable bg, int radius) {
        if (radius > 0) {
            if (bg instanceof GradientDrawable) {
                ((GradientDrawable) bg).setCornerRadius(radius / 2);
            } else if (bg instanceof ColorDrawable) {
                int color = ((ColorDrawable) bg).getColor();
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{color, color});
                gradientDrawable.setCornerRadius(radius / 2);
                bg = gradientDrawable;
            }
        }
        return bg;
    }

    /**
     * Draws one of two layouts. When toggled, the toggled background fills the track with the
     * active text centred on it. Otherwise layers are painted in order so each covers the last:
     * the unselected track, the secondary text, then the filled track and primary text clipped to
     * the part behind the thumb, then a glow on each side of the thumb, the thumb and its icon.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Snap the thumb to the start or end for the fixed states
        if (state == SliderState.INITIAL) {
            // With thumbSize 60 and width 300 this gives x 30 in left-to-right layouts and 270 in
            // right-to-left ones, so the thumb's edge touches the end of the track.
            thumbPosition = isRtl() ? getWidth() - thumbSize / 2 : thumbSize / 2;
        } else if (state == SliderState.SUBMIT) {
            thumbPosition = isRtl() ? thumbSize / 2 : getWidth() - thumbSize / 2;
        }

        if (toggled) {
            toggledBackground.setBounds(trackRect);
            if (!toggledBackground.isStateful()) {
                toggledBackground.setAlpha(currentAlpha());
            }

            // The baseline is moved by half of descent plus ascent to centre the glyphs
            // vertically; with ascent -30 and descent 8 it sits 11 px below the track centre.
            toggledBackground.draw(canvas);

            // Draw the active text centred on the track
            canvas.drawText(
                    activeText,
                    trackRect.centerX(),
                    trackRect.centerY() - (secondaryPaint.descent() + secondaryPaint.ascent()) / 2,
                    activePaint
            );
        } else {
            // Unselected

            unselectedBackground.setBounds(trackRect);
            if (!unselectedBackground.isStateful()) {
                unselectedBackground.setAlpha(currentAlpha());
            }
            unselectedBackground.draw(canvas);

            // Draw the secondary text beside the thumb
            secondaryPaint.setAlpha(currentAlpha());
            // fitTextSize gets the track width minus one thumb as its room. The secondary text is
            // shifted half a thumb toward the part the thumb has not reached, and the primary text
            // half a thumb the other way.
            BaseUIUtil.fitTextSize(secondaryPaint, secondaryText, trackRect.width() - thumbSize, 1);
            canvas.drawText(
                    secondaryText,
                    isRtl() ? trackRect.centerX() - thumbSize / 2 : trackRect.centerX() + thumbSize / 2,
                    trackRect.centerY() - (secondaryPaint.descent() + secondaryPaint.ascent()) / 2,
                    secondaryPaint
            );

            // Draw the active background up to the thumb
            canvas.save();
            // The clip runs from the start edge to the thumb centre, so the filled track and
            // primary text appear only over the travelled part and hide the secondary text there.
            // restore removes the clip before the glow and thumb are drawn.
            canvas.clipRect(
                    isRtl() ? thumbPosition : trackRect.left,
                    trackRect.top,
                    (isRtl() ? trackRect.right : thumbPosition),
                    trackRect.bottom
            );

            leftBackground.setBounds(trackRect);
            if (!leftBackground.isStateful()) {
                leftBackground.setAlpha(currentAlpha());
            }
            leftBackground.draw(canvas);

            primaryPaint.setAlpha(currentAlpha());
            BaseUIUtil.fitTextSize(primaryPaint, primaryText, trackRect.width() - thumbSize, 1);
            canvas.drawText(
                    primaryText,
                    isRtl() ? trackRect.centerX() + thumbSize / 2 : trackRect.centerX() - thumbSize / 2,
                    trackRect.centerY() - (primaryPaint.descent() + primaryPaint.ascent()) / 2,
                    primaryPaint
            );

            canvas.restore();


            glowPaint.setAlpha(currentAlpha());

            // The two glow copies sit iconInset to either side of the thumb. Each is skipped while
            // the thumb is within iconInset of that end of the track, which keeps the glow from
            // being drawn past the track end.
            if (glowBitmap != null && thumbPosition > thumbSize / 2 + iconInset) {
                canvas.drawBitmap(glowBitmap, thumbPosition - iconInset - thumbSize / 2, trackRect.top, glowPaint);
            }

            if (glowBitmap != null && thumbPosition < trackRect.right - thumbSize / 2 - iconInset) {
                canvas.drawBitmap(glowBitmap, thumbPosition + iconInset - thumbSize / 2, trackRect.top, glowPaint);
            }

            // Draw thumb
            toggledBackground.setBounds(thumbPosition - thumbSize / 2, trackRect.top, thumbPosition + thumbSize / 2, trackRect.bottom);
            if (!toggledBackground.isStateful()) {
                toggledBackground.setAlpha(currentAlpha());
            }
            toggledBackground.draw(canvas);

            // The icon gets half the thumb's width and a quarter of its height, centred on the
            // thumb.
            iconDrawable.setBounds(
                    thumbPosition - thumbSize / 4,
                    trackRect.centerY() + thumbSize / 8,
                    thumbPosition + thumbSize / 4,
                    trackRect.centerY() - thumbSize / 8
            );
            // Alpha has no visible effect on StrokeShapeDrawable icons because their setAlpha does
            // nothing.
            if (!iconDrawable.isStateful()) {
                iconDrawable.setAlpha(currentAlpha());
            }
            iconDrawable.draw(canvas);
        }
    }

    /**
     * The desired height is three times the taller text's height, plus the view's vertical margins
     * when primary text is set. The desired width adds that height to the text width plus two text
     * heights. For example, primary bounds of 100 by 20 with no margins give a height of 60 and a
     * width of 100 + 40 + 60 = 200. The width is resolved against the spec and then capped at
     * maxWidth.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int padding = 0;
        int textWidth = 0;

        if (CoreUtils.isNotBlank(primaryText)) {
            primaryPaint.getTextBounds(primaryText, 0, primaryText.length(), textBounds);
            padding = textBounds.height() * 3;
            if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
                padding += layoutParams.bottomMargin + layoutParams.topMargin;
            }

            textWidth = textBounds.width() + textBounds.height() * 2;
        }

        if (CoreUtils.isNotBlank(secondaryText)) {
            secondaryPaint.getTextBounds(secondaryText, 0, secondaryText.length(), textBounds);
            padding = Math.max(padding, textBounds.height() * 3);

            textWidth = Math.max(textBounds.width() + textBounds.height() * 2, textWidth);
        }

        setMeasuredDimension(
                Math.min(resolveSize(Math.max(textWidth + padding, getSuggestedMinimumWidth()), widthMeasureSpec), (int)maxWidth),
                resolveSize(Math.max(padding, getSuggestedMinimumHeight()), heightMeasureSpec)
        );
    }


    /**
     * Rebuilds everything that depends on size: the track rectangle inside the padding, the pill
     * rounding from the height, and thumbSize. It also resets the state to INITIAL, so a resize
     * puts the thumb back at the start.
     */
    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        trackRect.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());

        unselectedBackground = withCornerRadius(unselectedBackground, height);
        leftBackground = withCornerRadius(leftBackground, height);
        toggledBackground = withCornerRadius(toggledBackground, height);
        thumbSize = height;
        state = SliderState.INITIAL;

        // Skipped at zero height, since Bitmap.createBitmap rejects a zero dimension.
        if (height > 0) {
            // Radial fade from the background colour at the centre to transparent at half the
            // height; Math.max keeps the radius positive, as RadialGradient requires. glowPaint
            // keeps this shader and later draws the bitmap with the current alpha.
            RadialGradient glowRadialGradient = new RadialGradient(
                    height / 2, height / 2, Math.max(height / 2, 1),
                    new int[]{
                            AndroidResources.getColor(ColorRes.backgroundColor),
                            AndroidResources.getColor(android.R.color.transparent)
                    },
                    null,
                    Shader.TileMode.CLAMP
            );

            glowPaint.setShader(glowRadialGradient);
            glowBitmap = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_4444);

            Canvas canvas = new Canvas(glowBitmap);
            // A circle of radius height covers the whole square, so every pixel takes the
            // gradient, and CLAMP leaves the corners transparent.
            canvas.drawCircle(height / 2, height / 2, height, glowPaint);
        }
    }

    /**
     * Input is handled only while enabled; otherwise it falls through to View's default handling.
     * Every enabled event sets the state to MOVING so onDraw stops pinning the thumb, even after
     * markSubmitted.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.isEnabled()) {
            float touchX = event.getX();

            state = SliderState.MOVING;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // In toggled mode a press anywhere just tints the background. In slide mode a
                    // drag starts only if x lies within the thumb, for example 0 to 60 for a thumb
                    // centred at 30 with size 60.
                    if (toggled) {
                        toggledBackground.setColorFilter(pressedFilter);
                        invalidate();
                    } else if (touchX >= thumbPosition - thumbSize / 2 && touchX <= thumbPosition + thumbSize / 2) {
                        // Cancel the previous animation if any
                        if (animator != null) {
                            animator.cancel();
                        }
                        dragging = true;
                        touchStartX = touchX;
                    }

                    // Returning true for every down claims the gesture so move and up events keep
                    // arriving, even when the touch missed the thumb.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        // The thumb moves by the distance since the last event and is clamped to
                        // half a thumb from either edge; with width 300 and thumbSize 60 it stays
                        // between 30 and 270.
                        float dx = touchX - touchStartX;
                        touchStartX = touchX;

                        // Update thumbPosition within bounds
                        thumbPosition = (int) Math.min(Math.max(thumbPosition + dx, thumbSize / 2), getWidth() - thumbSize / 2);

                        invalidate();
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (toggled) {
                        toggledBackground.setColorFilter(null);
                        invalidate();

                        Rect srcRect = new Rect();
                        getHitRect(srcRect);
                        // getHitRect is in parent coordinates, so the view's own x and y are added
                        // to the event position before the test. A release outside the view, or a
                        // cancel, submits nothing.
                        if (event.getAction() == MotionEvent.ACTION_UP && listener != null && srcRect.contains((int) (event.getX() + getX()), (int) (event.getY() + getY()))) {
                            listener.onSubmit(this);
                        }
                        return super.onTouchEvent(event);
                    } else if (dragging) {
                        dragging = false;

                        // A release past a fixed point snaps forward; any other release snaps
                        // back. With width 300 and thumbSize 60, that point is 270 × 0.9 = 243
                        // left to right and 30 × 0.9 + 30 = 57 right to left. The duration is half
                        // the remaining distance in milliseconds, so a release at 250 reaches 270
                        // in 10 ms.
                        if (isRtl() ? thumbPosition < (thumbSize / 2 * 0.9) + (getWidth() * 0.1) : thumbPosition > ((getWidth() - thumbSize / 2) * 0.9)) {
                            animator = createAnimator(
                                    thumbPosition,
                                    isRtl() ? thumbSize / 2 : getWidth() - thumbSize / 2,
                                    isRtl() ? (thumbPosition - thumbSize / 2) / 2 : ((getWidth() - thumbSize / 2) - thumbPosition) / 2);

                            animator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The 10 px tolerance matters because onAnimationEnd also runs
                                    // when the animator is cancelled, for example by a new drag or
                                    // by detachListener, and the thumb may then stop short of the
                                    // end.
                                    boolean validTransToggle = isRtl() ? thumbPosition < thumbSize / 2 + 10
                                            : thumbPosition > getWidth() - thumbSize / 2 - 10;
                                    if (validTransToggle && listener != null) {
                                        listener.onSlideComplete(TwsSlider.this);
                                    }
                                }
                            });

                            animator.start();

                        } else {
                            // Returns to the start at the same rate of half a millisecond per
                            // pixel; a left-to-right release at 150 takes 60 ms to reach 30.
                            animator = createAnimator(
                                    thumbPosition,
                                    isRtl() ? getWidth() - thumbSize / 2 : thumbSize / 2,
                                    isRtl() ? ((getWidth() - thumbSize / 2) - thumbPosition) / 2 : (thumbPosition - thumbSize / 2) / 2);

                            animator.start();
                        }

                    }
                    return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Builds, but does not start, an int animator from start to end. Each frame writes
     * thumbPosition and redraws, and onDraw uses that value only while the state stays MOVING.
     */
    public final ValueAnimator createAnimator(int start, final int end, long duration) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                thumbPosition = (int)animation.getAnimatedValue();
                invalidate();
            }
        });
        return animator;
    }

    /**
     * Pins the thumb at the far end on the next draw, until a touch, resetState or onSizeChanged
     * changes the state.
     */
    public void markSubmitted() {
        this.state = SliderState.SUBMIT;
        invalidate();
    }

    public void setOnSubmitListener(SubmitListener listener) {
        this.listener = listener;
    }

    /**
     * onSlideComplete fires when a slide animation ends within 10 px of the far end; onSubmit
     * fires on a release inside the view while toggled.
     */
    public interface SubmitListener {
        void onSlideComplete(View view);
        void onSubmit(View view);
    }

    /**
     * 70 out of 255 gives roughly 27 percent opacity for the disabled look.
     */
    public final int currentAlpha() {
        return isEnabled() ? 255 : 70;
    }

    /**
     * Base for the thumb icons: a stroked outline whose Path the subclass rebuilds on every
     * setBounds. It is an inner class, so subclasses can call the slider's isRtl. Colour comes
     * only from paint, because alpha and colour filters are ignored.
     */
    public abstract class StrokeShapeDrawable extends Drawable {

        public int color;
        public Paint paint;
        public Path path;

        public StrokeShapeDrawable(int color) {
            this.color = color;
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(AndroidResources.getDimensionPixels(DimenRes.strokeWidth));
            paint.setAntiAlias(true);
            paint.setColor(this.color);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);
            if (path != null) {
                // Rewinding clears the previous shape but keeps the Path's storage, so the
                // repeated setBounds calls from onDraw do not allocate a new Path.
                path.rewind();
            } else {
                path = new Path();
            }
            buildPath(left, top, right, bottom, path);
        }

        public abstract void buildPath(int left, int top, int right, int bottom, Path path);
    }

    public class CrossDrawable extends StrokeShapeDrawable {

        public CrossDrawable(int color) {
            super(color);
        }

        @Override
        public void buildPath(int left, int top, int right, int bottom, Path path) {
            // Example: bounds from 0,0 to 40,20 give a 20 px square spanning x 10 to 30, and the
            // cross joins its opposite corners.
            int height = bottom - top;
            int width = right - left;

            int centerX = left + width / 2;
            int centerY = top + height / 2;
            int minDimension = Math.min(height, width);
            int halfDimension = minDimension / 2;

            Rect rect = new Rect(centerX - halfDimension, centerY - halfDimension, centerX + halfDimension, centerY + halfDimension);
            path.moveTo(rect.left, rect.top);
            path.lineTo(rect.right, rect.bottom);
            path.moveTo(rect.right, rect.top);
            path.lineTo(rect.left, rect.bottom);
        }
    }

    public class ChevronArrowDrawable extends StrokeShapeDrawable {

        public ChevronArrowDrawable(int color) {
            super(color);
        }

        /**
         * Draws a dashed shaft ending in an open arrowhead that points in the slide direction,
         * measured in twelfths of the box. Dashes cover the 1st, 3rd and 5th twelfths, and the
         * last one runs from the 7th to 2 px short of the end. With width 48, for example, the
         * dashes span 4–8, 12–16, 20–24 and 28–46, and the head spans x 36 to the right edge.
         */
        @Override
        public void buildPath(int left, int top, int right, int bottom, Path path) {
            float height = (bottom - top) / 2;
            float width = (right - left) / 12;

            if (isRtl()) {
                path.moveTo(right - width, top + height);
                path.lineTo(right - width * 2, top + height);
                path.moveTo(right - width * 3, top + height);
                path.lineTo(right - width * 4, top + height);
                path.moveTo(right - width * 5, top + height);
                path.lineTo(right - width * 6, top + height);
                path.moveTo(right - width * 7, top + height);
                path.lineTo(left + 2, top + height);

                // The division runs before the multiplication in integer arithmetic, so a width of
                // 50 gives 36 rather than 37.5.
                float x = right - (right - left) / 4 * 3;
                path.moveTo(x, top);
                path.lineTo(left, top + height);
                path.lineTo(x, bottom);
            } else {
                path.moveTo(left + width, top + height);
                path.lineTo(left + width * 2, top + height);
                path.moveTo(left + width * 3, top + height);
                path.lineTo(left + width * 4, top + height);
                path.moveTo(left + width * 5, top + height);
                path.lineTo(left + width * 6, top + height);
                path.moveTo(left + width * 7, top + height);
                path.lineTo(right - 2, top + height);

                float x = left + (right - left) / 4 * 3;
                path.moveTo(x, top);
                path.lineTo(right, top + height);
                path.lineTo(x, bottom);
            }
        }
    }

    public class TriangleDrawable2 extends StrokeShapeDrawable {

        public TriangleDrawable2(int color) {
            super(color);
        }

        /**
         * Draws three open chevrons a third of the box apart. Each runs from the near corner at
         * top, to a point a quarter of the width inward and height above top, then to bottom. With
         * width 48 the rows start at left, left + 16 and left + 32, each 12 px deep.
         */
        @Override
        public void buildPath(int left, int top, int right, int bottom, Path path) {
            float height = Math.abs((bottom - top) / 2);
            float width = (right - left) / 12;

            int rowCount = 3;
            float rowWidth = (right - left) / 3;

            if (isRtl()) {
                for (int i = 0; i < rowCount; i++) {
                    path.moveTo(right, top);
                    path.lineTo(right - width * 3, top - height);
                    path.lineTo(right, bottom);

                    // Moves the row origin inward; right is this method's parameter, so the
                    // drawable's stored bounds stay unchanged.
                    right -= rowWidth;
                }

            } else {
                for (int i = 0; i < rowCount; i++) {
                    path.moveTo(left, top);
                    path.lineTo(left + width * 3, top - height);
                    path.lineTo(left, bottom);

                    left += rowWidth;
                }
            }
        }
    }
}
