package app.shared.ui.component;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import app.shared.util.BaseUIUtil;

/** only scale to fit when hint is show. whenever text is present, textsize is reset to original */
public class ScaledWatermarkEditText extends AppCompatEditText {

	public ScaledWatermarkEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScaledWatermarkEditText(Context context) {
		super(context);
	}

	public ScaledWatermarkEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// original text size in dp / pixel
	private float m_textSize;
	// minimum text size when scaling the hint
	private float m_minTextSizeDip = 7;

	@Override
	public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Focus changes can change whether the hint shows, so force a fresh measure that rescales
		// or restores the text size.
		requestLayout();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Zero marks the size as not yet captured, so the first measure records the original size
		// and later passes restore it before any rescaling.
		if (m_textSize == 0) {
			m_textSize = getPaint().getTextSize();
		}
		// text changed, rollback to original text size
		else {
			getPaint().setTextSize(m_textSize);
		}

		// hint shown scale it to fit
		if (getText().length() == 0) {
			int w = MeasureSpec.getSize(widthMeasureSpec);

			if (!isInEditMode()){
				// Only the content width is offered to the hint; in the layout editor the scaling
				// call is skipped.
				w = w - getPaddingLeft() - getPaddingRight();
				BaseUIUtil.getAutoSize(this, getHint(), w, m_minTextSizeDip);
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		requestLayout();
	}
}
