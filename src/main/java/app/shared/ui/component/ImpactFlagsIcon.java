/*
 * Draws the impact-flags bitmap and, at its right edge, a badge holding a count string. The base
 * class supplies the bitmap, clip rectangle, text bounds and a style helper that measures and
 * draws the badge. setCount passes the text to that helper, then asks for a fresh layout and
 * redraw.
 */
package app.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import res.ColorIds;
import res.Drawables;

import text.CoreUtils;

public class ImpactFlagsIcon extends IconAspectView {
	
	public String count;

	public ImpactFlagsIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int getBaseSize() {
		return ColorIds.impactFlagsBaseSize;
	}

	@Override
	public Rect computeClipRect(int width, int height) {
		// Only the top and right padding are taken off the destination rectangle; left and bottom
		// padding are not.
		return new Rect(0, getPaddingTop(), width - getPaddingRight(), height);
	}

	@Override
	public void measureContent(final int widthSpec, final int heightSpec) {
		// A null or empty count skips measuring, so this method leaves bounds as they were.
		if (CoreUtils.isNotEmpty(count))
			styleHelper.measureText(bounds, count);
	}

	@Override
	public int getIconDrawable() {
		return Drawables.impactFlagsIcon;
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawBitmap(icon, iconBounds, clipRect, paint);

		int textW = bounds.width();
		int textH = bounds.height();
		// Right-aligns the badge text, e.g. measured width 48 and text width 12 put it at x = 36.
		int x = getMeasuredWidth() - textW;
		styleHelper.drawBadge(canvas, textH, x, 0, iconSize);
	}

	public void setCount(String count) {
		// Without a style helper the call does nothing, and count is not stored either.
		if (super.styleHelper != null) {
			this.count = count;
			super.styleHelper.setText(count);
			invalidate();
			requestLayout();
		}
	}

}
