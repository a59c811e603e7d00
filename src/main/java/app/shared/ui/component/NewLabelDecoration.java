/*
 * Fills the view with a triangle in the theme's newLabelColor. It runs from the top left to the
 * middle of the right edge, then to the bottom left. The path and paint are made once, and the
 * path is rebuilt from the current size on every draw.
 */
package app.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import res.ColorIds;

import app.shared.util.BaseUIUtil;

public class NewLabelDecoration extends View {

	public final Paint paint;

	public final Path path;

	public final int fillColor;

	public NewLabelDecoration(Context context, AttributeSet attrs) {
		super(context, attrs);

		fillColor = BaseUIUtil.getThemeColor(getContext(), ColorIds.newLabelColor);
		// Right-pointing triangle
		path = new Path();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	public void onDraw(Canvas canvas) {
		final int height = getHeight();
		final int width = getWidth();
		path.reset();
		path.moveTo(0, 0);
		// Integer division puts the tip at 4 for height 9.
		path.lineTo(width, height / 2);
		path.lineTo(0, height);
		path.close();
		paint.setColor(fillColor);
		paint.setStyle(Paint.Style.FILL);
		// Drawn without a stroke, so the triangle has no outline.
		canvas.drawPath(path, paint);
	}

}
