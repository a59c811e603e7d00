/*
 * A button that paints its own rounded fill, border and single-line centred text without calling
 * Button.onDraw. Colours and sizes start from app resources, and the NewButton attributes can
 * override them in the constructor; the pressed colour is derived from the background.
 * onSizeChanged sets the bounds and fits the text, and setText restores the remembered size and
 * refits. onDraw saves the canvas that drawBackground, drawText and subclasses draw on.
 */
package app.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import app.compat.AndroidResources;

import app.shared.util.BaseUIUtil;

import res.ColorRes;
import res.Drawables;
import res.DimenRes;
import res.StyleableAttrs;

import utils.MessageUtils;

@Deprecated
public class NewButton extends Button {

	public static final float defaultCornerRadius = AndroidResources.getDimensionPixels(DimenRes.buttonCornerRadius);
	
	public static final float strokeWidth = AndroidResources.getDimensionPixels(DimenRes.buttonStrokeWidth);

	public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	public final RectF buttonBounds = new RectF();

	public int pressedBackgroundColor;

	public float cornerRadius;

	/**
	 * Seven density-independent units in pixels, e.g. 14 at density 2, unless the maxTextHeight
	 * attribute overrides it.
	 */
	public float maxTextHeight = (7.0f * BaseUIUtil.getDensity());

	public int backgroundColor = AndroidResources.getColor(ColorRes.buttonBackground);
	
	/**
	 * Set only in applyAttributes; it defaults to the text colour as it stood before the textColor
	 * attribute was read.
	 */
	public int strokeColor;

	public int textColor = AndroidResources.getColor(ColorRes.buttonText);

	/**
	 * Created on the first onSizeChanged; drawText reads its centre.
	 */
	public Rect textBounds;

	/**
	 * Text actually drawn, upper-cased when allCaps is set; when it is empty, onDraw draws only
	 * the background.
	 */
	public String text = "";

	public int textMaxWidth;
	
	/**
	 * Replaced at the start of each onDraw; null before the first draw.
	 */
	public Canvas canvas;

    /**
     * Zero means the paint size has not been captured yet.
     */
    public float defaultTextSize;

	public int disabledBackgroundColor = AndroidResources.getColor(ColorRes.buttonDisabledBackground);

	public int disabledTextColor = AndroidResources.getColor(ColorRes.buttonDisabledText);

	public boolean allCaps = false;

	public NewButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context, attrs);
	}

	public float getMaxTextHeight() {
		return this.maxTextHeight;
	}

	public int getTextColor() {
		return this.textColor;
	}

	public void setNormalColor(int colorValue) {
		backgroundColor = colorValue;
		computePressedColor(backgroundColor);
	}

	/**
	 * Keeps hue and saturation and scales the value by 0.8, e.g. a value of 0.5 becomes 0.4.
	 */
	public void computePressedColor(int color) {
		// Keep hue and saturation, darken the value by 20%
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.80f;
		pressedBackgroundColor = Color.HSVToColor(hsv);
	}

	public Canvas getCanvas() {
		return this.canvas;
	}

	public int getTextMaxWidth() {
		return this.textMaxWidth;
	}

	public void setTextMaxWidth(int w) {
		this.textMaxWidth = w;
	}

	public void drawBackground() {
        // Pressed takes precedence over disabled.
        textPaint.setColor( isPressed()? pressedBackgroundColor
                : (isEnabled()? backgroundColor : disabledBackgroundColor));
		textPaint.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(buttonBounds, cornerRadius, cornerRadius,
				textPaint);
		// When disabled, the border takes the disabled fill colour, so no separate outline shows.
		textPaint.setColor(isEnabled() ? strokeColor : disabledBackgroundColor);
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setStrokeWidth(strokeWidth);
		canvas.drawRoundRect(buttonBounds, cornerRadius, cornerRadius,
				textPaint);
	}

	public void drawText() {
		// Uses the view's own paint, not textPaint, so the size set by updateTextLayout and
		// setText applies.
		final Paint paint = getPaint();

		paint.setColor(isEnabled() ? textColor : disabledTextColor);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);

		// Centre alignment puts the text on the x centre. Subtracting half of ascent plus descent
		// centres it vertically. Text wider than textMaxWidth ends in an ellipsis.
		canvas.drawText((String) TextUtils.ellipsize(text, getPaint(), textMaxWidth, TextUtils.TruncateAt.END),
				textBounds.centerX(),
				textBounds.centerY()
						- (paint.descent() + paint.ascent()) / 2.0f, paint);
	}

	public int getDisabledTextColor() {
		return this.disabledTextColor;
	}

	public final void initView(Context context, AttributeSet attrs) {
		// Attributes are read first, so the pressed colour follows any background attribute.
		readAttributes(context, attrs);
		computePressedColor(this.backgroundColor);
		// Make sure proper background
		this.setBackgroundResource(Drawables.buttonBackground);
		// Single line text only
		this.setMaxLines(1);
	}

	public final void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				StyleableAttrs.NewButton, 0, 0);

		try {
			// Any exception is logged, and values set before the failing line are kept. The array
			// is recycled in every case.
			applyAttributes(a);
		} catch(Exception e){
			MessageUtils.logException(e);
		} finally {
			a.recycle();
		}
	}

	/**
	 * Exceptions thrown here are logged by readAttributes.
	 * @param a
	 */
	public void applyAttributes(TypedArray a) {
		strokeColor = a.getColor(StyleableAttrs.NewButton_strokeColor, textColor);

		backgroundColor = a.getColor(StyleableAttrs.NewButton_backgroundColor, backgroundColor);

		textColor = a.getColor(StyleableAttrs.NewButton_textColor, textColor);

        // Fractional pixel values are truncated.
        cornerRadius = a.getDimensionPixelOffset(StyleableAttrs.NewButton_cornerRadius, (int) defaultCornerRadius);

		// The fallback is the density-scaled value set by the field initialiser.
		maxTextHeight = a.getDimension(StyleableAttrs.NewButton_maxTextHeight, maxTextHeight);

		allCaps = a.getBoolean(StyleableAttrs.NewButton_allCaps, false);
	}

	public final void updateText() {
		// In the layout editor, text stays at its last value, initially empty.
		if (!isInEditMode()) {
			text = getText().toString();
			// Upper-casing uses the default locale.
			if (allCaps) text = text.toUpperCase();
			
			/* shrink the text to fit the available space */
			if (!text.isEmpty())
				BaseUIUtil.autoSizeText(this, text, textMaxWidth, (int) maxTextHeight,
						getMaxLines());
		}
	}

	/**
	 * h is unused here; LinkButton overrides this method to use it.
	 */
	public void updateTextLayout(int w, int h) {
		// Remember the first text size, restore it on later passes
		if (defaultTextSize == 0.0)
			defaultTextSize = getPaint().getTextSize();
		else
			getPaint().setTextSize(defaultTextSize);
		// Must be set before updateText, which fits the text to this width.
		this.textMaxWidth = w;
		updateText();
		}
	
	@Override
	public void onDraw(final Canvas canvas) {
		this.canvas = canvas;

		drawBackground();

		if (!text.isEmpty()) {
			drawText();
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Allocated once and reused on later size changes.
		if (textBounds == null) this.textBounds = new Rect();

		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		textBounds.set(paddingLeft, getPaddingTop(),
				w - paddingRight, h - getPaddingBottom());

		// textBounds must be set first, because the fitting width comes from it.
		updateTextLayout(textBounds.width(), textBounds.height());

		buttonBounds.set(new RectF(0, 0, w, h));
	}

    public float getDefaultTextSize() {
	    return defaultTextSize;
    }

    public void setDefaultTextSize(float f) {
	    defaultTextSize = f;
    }

    // Make sure we always maintain the size on set
	@Override
    public void setText(CharSequence text, TextView.BufferType type) {
    	// Reset text to default size before fitting the new text
		if (getPaint() != null && defaultTextSize != 0.0)
        	getPaint().setTextSize(defaultTextSize);
		// Before the first layout textMaxWidth is 0, and the fit runs against that width.
		super.setText(text, type);
		updateText();
    }
}
