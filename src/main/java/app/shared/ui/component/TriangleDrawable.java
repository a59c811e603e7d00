/*
 * Draws a triangle filling its bounds, pointing in one of four directions, with an optional
 * outline. Each draw rebuilds the shared path from the current bounds and direction and fills it
 * with color. It then strokes the same path in strokeColor when that is set. The public fields and
 * setters take effect on the next draw.
 */
package app.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TriangleDrawable extends Drawable {

	public enum Direction { SOUTH, NORTH, WEST, EAST }

	public int color;

	/**
	 * Null means no outline is drawn.
	 */
	public Integer strokeColor;

	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Path path = new Path();

	public Direction direction = Direction.SOUTH;

	public TriangleDrawable() {
		this.color = Color.RED;
	}

	public TriangleDrawable(int color) {
		this.color = color;
	}

	public TriangleDrawable(int color, Integer strokeColor) {
		this.color = color;
		this.strokeColor = strokeColor;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	@Override
	public void draw(Canvas canvas) {

		final Rect b = getBounds();
		final int w = b.width();
		final int h = b.height();

		// prepare path
		path.reset();
		// The base spans one full edge and the apex sits at the middle of the opposite edge. For
		// bounds 0,0,100,40 pointing SOUTH, the corners are (0,0), (100,0) and (50,40).
		switch (direction) {
			case SOUTH:
				// triangle pointing south
				path.moveTo(b.left, b.top);
				path.lineTo(b.right, b.top);
				path.lineTo(b.left + w/2f, b.bottom);
				break;
			case NORTH:
				// triangle pointing north
				path.moveTo(b.left + w/2f, b.top);
				path.lineTo(b.right, b.bottom);
				path.lineTo(b.left, b.bottom);
				break;
			case WEST:
				// triangle pointing west
				path.moveTo(b.left, b.top + h/2f);
				path.lineTo(b.right, b.top);
				path.lineTo(b.right, b.bottom);
				break;
			case EAST:
				// triangle pointing east
				path.moveTo(b.left, b.top);
				path.lineTo(b.right, b.top + h/2f);
				path.lineTo(b.left, b.bottom);
				break;
		}
		path.close();

		// draw path
		paint.setStyle(Paint.Style.FILL);
		// Fill style is restored on every draw because a previous stroke pass leaves the shared
		// paint in STROKE mode.
		paint.setColor(color);
		canvas.drawPath(path, paint);

		// draw stroke
		if (strokeColor != null) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(strokeColor);
			canvas.drawPath(path, paint);
		}
	}

	@Override
	public void setAlpha(int alpha) { }

	@Override
	public void setColorFilter(ColorFilter colorFilter) { }

	@Override
	public int getOpacity() {
		// Reported translucent since the areas outside the triangle are not painted.
		return PixelFormat.TRANSLUCENT;
	}

}
