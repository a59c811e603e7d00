package app.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import app.compat.AndroidResources;

import res.ColorRes;
import res.DimenRes;

public class HorizontalDivider extends TextView {
	public static final float textGap = AndroidResources.getDimensionPixels(DimenRes.dividerTextGap);
	
	public static final float textSize = AndroidResources.getDimensionPixels(DimenRes.dividerTextSize);

	public static final float lineWidth = AndroidResources.getDimensionPixels(DimenRes.dividerLineWidth);
	
	public static final int textColor = AndroidResources.getColor(ColorRes.dividerTextColor);
	
	public static final int lineColor = AndroidResources.getColor(ColorRes.dividerLineColor);

	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public HorizontalDivider(Context context, AttributeSet attrs) {
		super(context, attrs);
		}

	/**
	 * draws horizontal line with label between two lines, e.g.,
	 * -------TEXT-------
	 * label will be vertical middle.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		final String text = getText().toString();
		// Integer division: an odd height rounds the middle down by half a pixel.
		final float middle = getMeasuredHeight() / 2;
		final float width = getMeasuredWidth();
		final float textCenter = width / 2.0f;
		// This is half the text width; the lines stop textGap short of each side of the text.
		paint.setTextSize(textSize);
		final float textWidth = paint.measureText(text) / 2.0f;

		paint.setColor(lineColor);
		paint.setStrokeWidth(lineWidth);
		final float textLeft = textCenter - textWidth;
		// With empty text both lines meet at the centre, leaving a gap of 2 * textGap.
		canvas.drawLine(0, middle, textLeft - textGap, middle, paint);
		canvas.drawLine(textCenter + textWidth + textGap, middle, width, middle, paint);

		paint.setColor(textColor);
		// Subtracting half of ascent plus descent centres the glyphs vertically on the line. Paint
		// text size is set once before measureText, so every draw measures at textSize.
		canvas.drawText(
				text,
				textLeft,
				middle - (paint.descent() + paint.ascent()) / 2.0f,
				paint);
		}
	}
